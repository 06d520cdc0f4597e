/*
 * Shows one module's rows as a grid, filled first from the local database and then refreshed over
 * the network by a chain of three async tasks. The structure task may replace the module's stored
 * tables, the data task saves fresh rows, and the image task downloads missing pictures; each
 * step's onPostExecute starts the next one and reloads the rows. originalListRows holds the full
 * sorted set, while listRows is what the adapter shows after text or barcode filtering. A layout
 * listener picks a column layout from gridLayouts whenever the grid's width changes. A flag and a
 * timestamp kept in the saved state stop a recreated screen from fetching again too soon.
 */
package pelvara.com.apppoweredby_android;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

public class NativeGridviewActivity extends PelvaRaActivity implements AdapterView.OnItemClickListener, SimpleGestureFilter.SimpleGestureListener {
    /**
     * Request code for the barcode scanner; onActivityResult does not compare it, so any result
     * with a SUCCESS code is read as a barcode.
     */
    private static final int RC_BARCODE_CAPTURE = 9001;
    static private String TAG = "NativeGridviewActivity";
    private static final String haveAlreadyCheckedDataKey = "haveAlreadyCheckedDataKey";
    private static final String timeSinceLastAPICallKey = "timeSinceLastAPICallKey";
    /**
     * True once onCreate has decided about fetching; it is saved across recreation and cleared
     * again when the last fetch is more than 5000 ms old.
     */
    private boolean haveAlreadyCheckedData;
    private Context mContext;
    private GridView mGridView;
    private ProgressBar mSpinner;
    private String moduleName, schemaLink;
    private TextView mHeadingTextView;
    /**
     * originalListRows is always given its own copy, so clearing or replacing listRows during
     * filtering leaves the full row set intact.
     */
    private ArrayList<NativeGridviewRow> listRows, originalListRows;
    private NativeGridviewAdapter mAdapter;
    private NativeGridviewModule startModuleDetails;
    /**
     * Candidate layouts, tried in list order; the first one whose container width fits the grid's
     * width in dp is used.
     */
    private ArrayList<NativeGridviewLayout> gridLayouts;
    /**
     * Grid width in pixels at the last layout pass; 0 means no layout applied yet, which makes the
     * next pass apply one.
     */
    private Integer lastWidthOfGrid;
    private SimpleGestureFilter detector;
    private Date lastOnActivityDate;
    private RelativeLayout mParentLayout;
    private LinearLayout mMenuContainer;
    private Button mMenuBtn, mSettingsButton, mWebBackButton, mRefreshButton;
    private ListView mMenuListView;
    private ModuleAdapter mModuleAdapter;
    private Button mBarcodeButton;
    private EditText filterEditText;
    /**
     * Holds the wall-clock time in milliseconds when the last fetch finished, not a duration; 0
     * means no fetch has finished in this or a saved instance.
     */
    private long timeSinceLastAPICall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 23+ the status bar takes the app's nav background colour; clearing
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR gives light icons and setting it gives dark icons. Older
        // versions get a fixed theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            int newColor = AppConfig.Instance(this).getApp_NavBackgroundColor();
            window.setStatusBarColor(newColor);

            View view = window.getDecorView();
            int flags = view.getSystemUiVisibility();
            if (AppConfig.Instance(this).isApp_NavCommonUseLightStatusStyle()) {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            view.setSystemUiVisibility(flags);
        } else {
            setTheme(R.style.AppThemeOldFull);
        }
        setContentView(R.layout.base_activity_native_gridview);
        // The saved flag is read here, before the time check further down, which may still reset
        // it.
        if ((savedInstanceState != null) && savedInstanceState.containsKey(haveAlreadyCheckedDataKey)) {
            haveAlreadyCheckedData = savedInstanceState.getBoolean(haveAlreadyCheckedDataKey);
        }
        timeSinceLastAPICall = 0;
        if ((savedInstanceState != null) && savedInstanceState.containsKey(timeSinceLastAPICallKey)) {
            timeSinceLastAPICall = savedInstanceState.getLong(timeSinceLastAPICallKey, 0);
            Log.d(TAG, "timeSinceLastAPICall = " + timeSinceLastAPICall);
        }
        Log.d(TAG, "onCreate");
        // Camera permission is requested when it is not yet granted, with request code 0; onCreate
        // continues without waiting for the answer.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.CAMERA},
                    0
            );
        }
        listRows = new ArrayList<NativeGridviewRow>();
        originalListRows = new ArrayList<NativeGridviewRow>();
        gridLayouts = new ArrayList<NativeGridviewLayout>();
        // Fallback layout: one column with 16dp margins and spacing. Its container width of 1.0
        // fits any grid at least 1dp wide, so it applies until stored layouts replace the list.
        NativeGridviewLayout nglayout = new NativeGridviewLayout();
        nglayout.Gridview_Module_Layout_LeftMargin = 16.0;
        nglayout.Gridview_Module_Layout_RightMargin = 16.0;
        nglayout.Gridview_Module_Layout_Number_Columns = 1.0;
        nglayout.Gridview_Module_Layout_Container_Width = 1.0;
        nglayout.Gridview_Module_Layout_Min_Cell_Spacing = 16.0;
        nglayout.Gridview_Module_Layout_Min_Line_Spacing = 16.0;
        gridLayouts.add(nglayout);
        mContext = this;
        detector = new SimpleGestureFilter(this, this);
        lastWidthOfGrid = 0;
        // On a new instance the date is always null here, so creation counts as user activity and
        // is reported to the application.
        if (lastOnActivityDate == null) {
            lastOnActivityDate = new Date();
            Application_PoweredBy.onUserInteraction(lastOnActivityDate);
        }
        mParentLayout = (RelativeLayout) findViewById(R.id.nativegrid_parent_layout);
        mSpinner = (ProgressBar) findViewById(R.id.nativegrid_progressbar);
        mSpinner.getIndeterminateDrawable().setColorFilter(AppConfig.Instance(mContext).
                getApp_IndicatorViewColor(), PorterDuff.Mode.MULTIPLY);
        Bundle extras = getIntent().getExtras();
        // Defaults used when the intent carries no module name or schema link.
        moduleName = "Gridview";
        schemaLink = "";
        if (extras != null) {
            if (extras.containsKey("ModuleName")) {
                moduleName = extras.getString("ModuleName");
            }
            if (extras.containsKey("ModuleSchemaLink")) {
                schemaLink = extras.getString("ModuleSchemaLink");
                UserSingleton.Instance(mContext.getApplicationContext()).setCurrentMenuUrl(schemaLink);
            }
        }
        mHeadingTextView = (TextView) findViewById(R.id.nativegrid_heading_textview);
        mHeadingTextView.setText(moduleName);
        startModuleDetails = new NativeGridviewModule();
        startModuleDetails.Gridview_Module_Domain = UserSingleton.Instance(mContext.getApplicationContext()).getDomain();
        Log.d(TAG, "Start Module domain = " + startModuleDetails.Gridview_Module_Domain);
        startModuleDetails.Gridview_Module_Cell_Layout = 1L;
        startModuleDetails.Gridview_Module_Name = moduleName;
        Log.d(TAG, "Start Module moduleName = " + startModuleDetails.Gridview_Module_Name);
        startModuleDetails.Gridview_Module_Schema_Url = schemaLink;
        Log.d(TAG, "Start Module schemaLink = " + startModuleDetails.Gridview_Module_Schema_Url);
        // The database lookup replaces the object built above, keyed by schema url and name, so
        // the domain has to be assigned again afterwards.
        startModuleDetails = Application_PoweredBy.dbHelper.getNativeGridviewModule(startModuleDetails.Gridview_Module_Schema_Url, startModuleDetails.Gridview_Module_Name);
        Log.d(TAG, "Start Module domain 2= " + startModuleDetails.Gridview_Module_Domain);
        startModuleDetails.Gridview_Module_Domain = UserSingleton.Instance(mContext.getApplicationContext()).getDomain();
        // A local ID above 0 means the module is already stored: its rows are shown at once,
        // sorted by orderValue, and its stored layouts replace the fallback.
        if (startModuleDetails.Gridview_Module_Local_ID > 0) {
            Log.d(TAG, "HAVE LOCAL DATA");
            listRows = Application_PoweredBy.dbHelper.getNativeGridviewRows(startModuleDetails);

            Log.d(TAG, "list rows size = " + listRows.size());

            Collections.sort(listRows,new nativeGridviewComparator());
            originalListRows = new ArrayList<NativeGridviewRow>(listRows);
            gridLayouts = Application_PoweredBy.dbHelper.getNativeGridviewModuleLayouts(startModuleDetails.Gridview_Module_Local_ID);
        }
        mGridView = (GridView) findViewById(R.id.nativegrid_gridview);
        // 320 is only a starting cell width; setGridviewLayout overwrites it on the first layout
        // pass with a real width.
        mAdapter = new NativeGridviewAdapter(mContext, listRows, 320);
        mGridView.setAdapter(mAdapter);

        // Layout passes run often, but the width comparison makes a layout apply only when the
        // width changes. For example, 1080 px at 480 dpi is 1080 / 3 = 360 dp, which picks the
        // first layout whose container width is 360 or less.
        ViewTreeObserver vto = mGridView.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Integer widthOfGrid = mGridView.getWidth();
                    Float widthDp = convertPixelsToDp(widthOfGrid, mContext);
                    Log.d(TAG, "width of grid = " + widthOfGrid);
                    // lastWidthOfGrid starts at 0, so a zero-width pass is skipped and the first
                    // real width applies a layout.
                    if (lastWidthOfGrid.intValue() == widthOfGrid.intValue()) {
                        return;
                    }
                    lastWidthOfGrid = widthOfGrid;
                    if (gridLayouts == null || gridLayouts.size() <= 0) {
                        return;
                    }
                    for (int i = 0; i < gridLayouts.size(); i++) {
                        NativeGridviewLayout ngLayout = gridLayouts.get(i);
                        if (widthDp >= ngLayout.Gridview_Module_Layout_Container_Width) {
                            Log.d(TAG, "FOUND A LAYOUT width = " + ngLayout.Gridview_Module_Layout_Container_Width);
                            setGridviewLayout(ngLayout);
                            break;
                        }
                    }
                }
            });
        }
        // mMenuContainer and mMenuBtn are assigned later in onCreate; these listeners only run
        // after onCreate returns, when both are set.
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG,"selected pos "+position);
                // Positions can be stale after filtering shrinks listRows, so out-of-range clicks
                // are ignored.
                if (position < listRows.size()) {
                    mMenuContainer.setVisibility(View.INVISIBLE);
                    mMenuBtn.setText(R.string.down_icon);
                    NativeGridviewRow rowData = listRows.get(position);
                    Intent nativeDetailIntent = new Intent(NativeGridviewActivity.this, NativeGridviewDetailActivity.class);
                    nativeDetailIntent.putExtra("ModuleName",moduleName);
                    nativeDetailIntent.putExtra("ModuleSchemaLink",schemaLink);
                    nativeDetailIntent.putExtra("LinkerID",rowData.linkerID);
                    if (rowData.headingName != null) {
                        nativeDetailIntent.putExtra("HeadingName",rowData.headingName);
                    }
                    startActivity(nativeDetailIntent);
                }
            }
        });
        mGridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //HERE WE NEED TO RETURN TRUE IF THE MENU CONTAINER IS DISPLAYED AS WE DON'T WANT THE USER TO CLICK ANYTHING BELOW THIS WHILE MENU IS SHOWING
                if (mMenuContainer.getVisibility() == View.VISIBLE) {
                    return true;
                }
                return false;
            }
        });
        // If less than 5000 ms have passed since the saved time, taken when the last fetch had
        // stored its results, a recreated activity keeps the saved flag and does not call the API
        // again; one recreated while a fetch still runs calls it again. A fresh start has a time
        // of 0, so it always qualifies for a refresh.
        Long time_now = new Date().getTime();
        //WE NEED TO CHECK TIME SINCE LAST API CALL AND WILL REFRESH THE DATA IF MORE THAN 5 SECONDS
        if (time_now - timeSinceLastAPICall > 5000) {
            // Allows a new fetch once the last one finished more than 5000 ms ago.
            haveAlreadyCheckedData = false;
        }

        // A fetch starts only with a connection and no recent fetch; getModuleStructure runs the
        // whole structure, data and image chain.
        if (isConnectedForOfflineModules(mContext) && !haveAlreadyCheckedData) {
            //LOAD MODULE STRUCTURE
            getModuleStructure(startModuleDetails);
        }
        // Set even when no fetch started; on a later recreation, only the time check above clears
        // it again.
        haveAlreadyCheckedData = true;
        mMenuContainer = (LinearLayout) findViewById(R.id.nativegrid_menu_container);
        AppConfig.Instance(mContext).styleMenu(mMenuContainer, mContext);
        LinearLayout headerMenuLayout = (LinearLayout) findViewById(R.id.nativegrid_heading_layout);
        Typeface font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        mMenuBtn = (Button) findViewById(R.id.nativegrid_menu_button);
        // Toggles the menu; the module list is refreshed only when the menu opens.
        mMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMenuContainer.getVisibility() == View.VISIBLE) {
                    AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);
                } else {
                    mModuleAdapter.notifyDataSetChanged();
                    AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, true);
                }
            }
        });
        mMenuListView = (ListView) findViewById(R.id.common_menu_listview);
        // The menu works on its own copy of the singleton's module list.
        ArrayList<ModuleData> appImportantModuleData = new ArrayList<ModuleData>(UserSingleton.Instance(mContext.getApplicationContext()).getModuleArray());
        mModuleAdapter = new ModuleAdapter(mContext, appImportantModuleData);
        mMenuListView.setAdapter(mModuleAdapter);
        mMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "cliked on item " + position);
                AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);
                ModuleData clickedModule = (ModuleData) mModuleAdapter.getItem(position);
                AppConfig.Instance(mContext).handleNonMainScreenMenuNavigation(mContext, clickedModule);
            }
        });
        mWebBackButton = (Button) findViewById(R.id.common_menu_back_button);
        mWebBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);
                finish();
            }
        });
        mRefreshButton = (Button) findViewById(R.id.common_menu_refresh_button);
        // Refresh skips the throttle and always starts the full fetch chain when connected.
        mRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);
                if (isConnectedForOfflineModules(mContext)) {
                    getModuleStructure(startModuleDetails);
                }
            }
        });
        Button closeFullScreenMenu = (Button) findViewById(R.id.common_menu_header_close_button);
        closeFullScreenMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);
            }
        });
        TextView searchIcon = (TextView) findViewById(R.id.nativegrid_filter_icon);
        searchIcon.setTypeface(font);
        filterEditText = (EditText) findViewById(R.id.nativegrid_filter_edittext);

        // Every text change filters again from originalListRows, so deleting characters widens the
        // results as well.
        filterEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                Log.d(TAG,"text now = "+s);
                doFilterSearch();
            }
        });
        mBarcodeButton = (Button) findViewById(R.id.nativegrid_filter_barcode_button);
        mBarcodeButton.setTypeface(font);
        // The scan result comes back through onActivityResult, which puts it in the filter box.
        mBarcodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG,"OPEN BARCODE SCANNER");
                Intent intent = new Intent(mContext, BarcodeCaptureActivity.class);
                intent.putExtra("AutoFocus", true);
                intent.putExtra("UseFlash", false);

                startActivityForResult(intent, RC_BARCODE_CAPTURE);
            }
        });
        Button clearFilterBtn = (Button) findViewById(R.id.nativegrid_filter_clear_button);
        clearFilterBtn.setTypeface(font);
        // setText("") already resets the grid through the text watcher; the next two lines restore
        // the full set once more.
        clearFilterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG,"CLEAR FILTER");
                filterEditText.setText("");
                listRows = new ArrayList<NativeGridviewRow>(originalListRows);
                mAdapter.setDataSet(listRows);
            }
        });
        // Runs after mBarcodeButton is assigned, because the method returns early while the button
        // is null. It runs again whenever data is reloaded.
        setCanUseBarcodeScanner();
        AppConfig.Instance(mContext).styleNativeGridScreen(findViewById(R.id.nativegrid_parent_layout), mContext);
        AppConfig.Instance(mContext).setupMenuForMessageCentre(mMenuContainer, mContext, appImportantModuleData);
    }

    /**
     * Each time the screen comes to the front, it makes its own schema link the current menu url
     * again, when one was passed, and sends an analytics screen view when analytics is enabled.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //set current schema url on resume
        if (schemaLink.length() > 0) {
            UserSingleton.Instance(mContext.getApplicationContext()).setCurrentMenuUrl(schemaLink);
        }
        if (AppConfig.Instance(mContext).isApp_GoogleAnalyticsEnabled()) {
            Application_PoweredBy aApplication = (Application_PoweredBy) getApplication();
            Tracker t = aApplication.getDefaultTracker();
            if (t != null) {
                t.setScreenName("Native Grid " + moduleName + " - Android");
                t.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }
    }


    /**
     * Saves the fetch flag and the last fetch time; onCreate reads both back to decide whether to
     * fetch again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(haveAlreadyCheckedDataKey, haveAlreadyCheckedData);
        outState.putLong(timeSinceLastAPICallKey, timeSinceLastAPICall);
        super.onSaveInstanceState(outState);
    }

    /**
     * Restores only the flag; onCreate has already read both values from the same bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        haveAlreadyCheckedData = savedInstanceState.getBoolean(haveAlreadyCheckedDataKey);
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Every touch or key event refreshes the activity timestamp held here and in the application.
     */
    @Override
    public void onUserInteraction() {
        Log.d(TAG, "onUserInteraction");
        lastOnActivityDate = new Date();
        Application_PoweredBy.onUserInteraction(lastOnActivityDate);
    }

    /**
     * With more than one entry in stackSize() the screen just closes; otherwise MainActivity
     * starts in a cleared task, so Back never leaves the user with no screen.
     */
    @Override
    public void onBackPressed() {
        if (stackSize() > 1) {
            finish();
        } else {
            Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainIntent);
        }
    }
    @Override
    public void onDoubleTap() {

    }

    /**
     * Opens the list detail screen for row i with the same extras as the grid's own click
     * listener; negative positions are ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
        Log.d(TAG, "onItemClick");
        if (i < 0) {
            return;
        }
        NativeGridviewRow rowData = listRows.get(i);
        Log.d(TAG, "Clicked on " + rowData.linkerID + " heading " + rowData.headingName);
        Intent nativeDetailIntent = new Intent(this, NativeListDetailActivity.class);
        nativeDetailIntent.putExtra("ModuleName", moduleName);
        nativeDetailIntent.putExtra("ModuleSchemaLink", schemaLink);
        nativeDetailIntent.putExtra("LinkerID", rowData.linkerID);
        if (rowData.headingName != null) {
            nativeDetailIntent.putExtra("HeadingName", rowData.headingName);
        }
        startActivity(nativeDetailIntent);
    }

    /**
     * Puts the scanned value into the filter box; setText already filters through the text
     * watcher, and doFilterSearch then runs once more with the same text.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == CommonStatusCodes.SUCCESS) {
            if (data != null) {
                Barcode barcode = data.getParcelableExtra("Barcode");
                Log.d(TAG,"Barcode read: " + barcode.displayValue);
                String barcodeStr = ""+barcode.displayValue;
                filterEditText.setText(barcodeStr);
                doFilterSearch();
            }
            else {
                Log.d(TAG,"No barcode captured, intent data is null");
            }
        }
    }

    /**
     * Every touch event goes to the gesture filter first, which drives onSwipe and
     * onLeftEdgeSwipe. The normal dispatch result is returned unchanged, so views still get the
     * event.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {
        // Call onTouchEvent of SimpleGestureFilter class
        this.detector.onTouchEvent(me);
        return super.dispatchTouchEvent(me);
    }

    @Override
    public void onSwipe(int direction) {
        switch (direction) {
            // Only an up swipe is handled, and it just closes an open menu.
            case SimpleGestureFilter.SWIPE_UP:
                // Close the menu if it is showing
                if (mMenuContainer.getVisibility() == View.VISIBLE) {
                    AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);
                }
                break;
        }
    }

    /**
     * Swiping from the left edge closes the screen only when the config enables swipe navigation
     * and this is not the task root, so the last screen is never closed this way.
     */
    @Override
    public void onLeftEdgeSwipe() {
        Log.d("onLeftEdgeSwipe", "EDGE ************************");
        if (AppConfig.Instance(mContext).isApp_NavEnableSwipeNavigation() && !isTaskRoot()) {
            finish();
        }
    }

    @Override
    public void onPan(android.view.MotionEvent e1, android.view.MotionEvent e2, float distanceX, float distanceY) {
        // Do nothing
    }


    /**
     * Turns a layout given in dp into pixel padding, spacing and column width. Example at 480 dpi
     * (×3) with 2 columns, 16dp spacing and 16dp margins on a 1080 px grid: spacing and margins
     * become 48 px, and the column width is (1080 − 48·1 − 48 − 48) / 2 = 468 px.
     */
    private void setGridviewLayout(NativeGridviewLayout ngLayout) {
        // Without a known width the column width would come out negative or zero.
        if (lastWidthOfGrid < 1) {
            return;
        }
        Double numColumns = ngLayout.Gridview_Module_Layout_Number_Columns;
        Double horSpace = ngLayout.Gridview_Module_Layout_Min_Cell_Spacing;
        Double vertSpace = ngLayout.Gridview_Module_Layout_Min_Line_Spacing;
        Double leftMarginDP = ngLayout.Gridview_Module_Layout_LeftMargin;
        Double rightMarginDP = ngLayout.Gridview_Module_Layout_RightMargin;
        Log.d(TAG,"horSpace = "+ngLayout.Gridview_Module_Layout_Min_Cell_Spacing);
        Log.d(TAG,"vertSpace = "+ngLayout.Gridview_Module_Layout_Min_Line_Spacing);
        Log.d(TAG,"leftMarginDP = "+leftMarginDP);
        Log.d(TAG,"rightMarginDP = "+rightMarginDP);
        Float horizontalSpacing = convertDpToPixel(horSpace.floatValue(), mContext);
        Float verticalSpacing = convertDpToPixel(vertSpace.floatValue(), mContext);
        Float leftMargin = convertDpToPixel(leftMarginDP.floatValue(), mContext);
        Float rightMargin = convertDpToPixel(rightMarginDP.floatValue(), mContext);
        mGridView.setPadding(leftMargin.intValue(), 0, rightMargin.intValue(), 0);
        // The gaps sit only between columns, so there are numColumns − 1 of them.
        Double totalSpacingDouble = horizontalSpacing * (numColumns - 1);
        Double colWidth = (lastWidthOfGrid - totalSpacingDouble - leftMargin - rightMargin) / numColumns;
        // The adapter gets the same integer width, so cells are sized to match the grid's columns.
        mAdapter.setWidthOfCell(colWidth.intValue());
        mGridView.setHorizontalSpacing(horizontalSpacing.intValue());
        mGridView.setVerticalSpacing(verticalSpacing.intValue());
        mGridView.setNumColumns(numColumns.intValue());
        mGridView.setColumnWidth(colWidth.intValue());

    }

    /**
     * Sorts rows by ascending orderValue, using its compareTo.
     */
    public class nativeGridviewComparator implements Comparator<NativeGridviewRow> {
        @Override
        public int compare(NativeGridviewRow w1, NativeGridviewRow w2) {
            return w1.orderValue.compareTo(w2.orderValue);
        }
    }

    /**
     * Starts the fetch chain: the spinner is shown, the user ID is attached, and the structure
     * task runs. On success the result goes to getModuleData even when the version has not
     * changed. When no module comes back, an error dialog is shown and the chain stops.
     */
    public void getModuleStructure(NativeGridviewModule currentModuleDetails) {
        Log.d(TAG, "module domain = " + currentModuleDetails.Gridview_Module_Domain);
        mSpinner.setVisibility(View.VISIBLE);
        //ADD USERS ID
        currentModuleDetails.UsersID = UserSingleton.Instance(mContext.getApplicationContext()).getUserID();


        NativeGridviewStructureTask structureTask = new NativeGridviewStructureTask() {
            @Override
            protected void onPostExecute(NativeGridviewStructureResponseResult result) {
                mSpinner.setVisibility(View.INVISIBLE);
                if (result.module != null) {
                    Log.d(TAG, "WE HAVE THE STRUCTURE");
                    if (result.isNewVersion) {
                        Log.d(TAG, "NEED TO DELETE EVERYTHING AND SAVE NEW");
                        // For a new version, the stored copy is removed child tables first. Field
                        // IDs are collected before the fields are deleted, because finding the
                        // details depends on them.
                        if (result.module.Gridview_Module_Local_ID > 0) {
                            Log.d(TAG, "DELETING STUFF");
                            //IF THERES AN ID FOUND LOCALLY THEN WE NEED TO DELETE THE RELEVANT ENTRIES FROM ALL TABLES
                            ArrayList<Long> fieldIDs = Application_PoweredBy.getNativeGridviewFieldIDs(Application_PoweredBy.dbHelper.getNativeGridviewModuleFields(result.module.Gridview_Module_Local_ID));
                            ArrayList<NativeGridviewFieldDetail> detailsToDelete = Application_PoweredBy.dbHelper.getAllNativeGridviewModuleFieldDetails(fieldIDs);
                            Application_PoweredBy.dbHelper.deleteNativeGridviewDetails(detailsToDelete, fieldIDs);
                            Application_PoweredBy.dbHelper.deleteNativeGridviewFields(fieldIDs);
                            Application_PoweredBy.dbHelper.deleteNativeGridviewLayouts(result.module.Gridview_Module_Local_ID);
                            Application_PoweredBy.dbHelper.deleteNativeGridviewModule(result.module.Gridview_Module_Local_ID);
                        } else {
                            Log.d(TAG, "******** NO LOCAL ID *****************");
                        }
                        //WE NEED TO CREATE A NEW MODULE IN THE DATABASE
                        long newID = Application_PoweredBy.dbHelper.saveNativeGridviewModule(result.module);
                        result.module.Gridview_Module_Local_ID = newID;
                        result.module.Gridview_Module_Updated = 0L;
                        //SAVE ALL OF THE FIELDS
                        result = Application_PoweredBy.dbHelper.saveNativeGridviewModuleFields(result);
                        Application_PoweredBy.dbHelper.saveNativeGridviewModuleLayouts(result);
                    } else {
                        Log.d(TAG, "Version has not changed");
                    }
                    //GET CURRENT TIME FOR LAST UPDATED DATE
                    Date dateNow = new Date();
                    getModuleData(result, dateNow);
                } else {
                    AlertDialog alertDialog = new AlertDialog.Builder(NativeGridviewActivity.this).create();
                    alertDialog.setTitle("Error updating structure");
                    alertDialog.setMessage("");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }
            }
        };
        structureTask.execute(currentModuleDetails);
    }

    /**
     * Second step: fetches row data for the module. A non-empty result is saved with dateNow as
     * its update time, the rows and layouts are reloaded from the database, the filter is cleared,
     * and the image step starts.
     */
    public void getModuleData(NativeGridviewStructureResponseResult result, Date dateNow) {
        //SET THE SPINNER VISIBLE
        mSpinner.setVisibility(View.VISIBLE);
        NativeGridviewDataTask dataTask = new NativeGridviewDataTask() {
            @Override
            protected void onPostExecute(ArrayList<NativeGridviewFieldDetail> nativeGridviewData) {
                mSpinner.setVisibility(View.INVISIBLE);
                // The fetch ends here unless the image download follows.
                if (nativeGridviewData == null || nativeGridviewData.size() == 0) {
                    timeSinceLastAPICall = new Date().getTime();
                }
                // A null result changes nothing on screen; an empty one only records the time
                // above.
                if (nativeGridviewData != null) {
                    Log.d(TAG, "WE HAVE THE DATA size = " + nativeGridviewData.size());
                    //WE NEED TO SAVE ALL OF THE DATA
                    if (nativeGridviewData.size() > 0) {
                        Application_PoweredBy.dbHelper.saveNativeGridviewModuleFieldDetail(nativeGridviewData);
                        Application_PoweredBy.dbHelper.saveNativeGridviewDateUpdated(result, dateNow);
                        //GENERATE THE NATIVE GRIDVIEW ROWS AGAIN
                        listRows = Application_PoweredBy.dbHelper.getNativeGridviewRows(result.module);
                        //REORDER THE DATASET
                        Collections.sort(listRows,new nativeGridviewComparator());
                        originalListRows = new ArrayList<NativeGridviewRow>(listRows);
                        //CLEAR SEARCH
                        filterEditText.setText("");
                        Log.d(TAG, "ROW NUMBER = " + listRows.size());
                        setCanUseBarcodeScanner();
                        //LOAD LAYOUT OPTIONS FROM DATABASE
                        gridLayouts = Application_PoweredBy.dbHelper.getNativeGridviewModuleLayouts(startModuleDetails.Gridview_Module_Local_ID);
                        // Forgetting the width makes the layout pass after setDataSet apply them.
                        lastWidthOfGrid = 0;
                        mAdapter.setDataSet(listRows);
                        // From here on, the image step and later refreshes use the module the
                        // structure task returned.
                        startModuleDetails = result.module;
                        //NEED TO TRIGGER IMAGE SAVING WORK
                        getAllNativeGridviewRequiredImages();
                    }
                }
            }
        };
        dataTask.execute(result);
    }

    /**
     * Last step: collects the image fields of all rows that have no saved file. Each such field's
     * data is rewritten in place, prefixed with the API http string and domain to make a download
     * url. The downloads go to the first external files directory. The task runs even with an
     * empty list, so the fetch time is always recorded.
     */
    public void getAllNativeGridviewRequiredImages() {
        //BUILD ARRAY OF IMAGES THAT NEED TO BE DOWNLOADED
        ArrayList<NativeGridviewFieldDetail> images = new ArrayList<NativeGridviewFieldDetail>();
        for (int i = 0; i < originalListRows.size(); i++) {
            NativeGridviewRow row = originalListRows.get(i);
            for (Map.Entry<Long, NativeGridviewFieldDetail> entry : row.orderedDataTree.entrySet()) {
                Long fieldID = entry.getKey();
                NativeGridviewFieldDetail data = entry.getValue();
                //IF THIS IS AN IMAGE FIELD ADD TO FIELDS TO BE SAVED
                if (data.fieldData.Gridview_Module_Field_Type.equalsIgnoreCase("image")) {
                    //IF THIS IS NULL THEN WE KNOW THAT WE NEED TO GET THIS IMAGE AGAIN
                    if (data.Gridview_Module_Field_Detail_Saved_File == null) {
                        data.Gridview_Module_Field_Detail_Data = AppConfig.Instance(mContext).getApp_APIHttpString() + UserSingleton.Instance(mContext.getApplicationContext()).getDomain() + data.Gridview_Module_Field_Detail_Data;
                        images.add(data);
                    }
                }
            }
        }
        ImageDownloaderGridviewData imageDownloadData = new ImageDownloaderGridviewData();
        imageDownloadData.nativeGridviewData = images;
        imageDownloadData.path = ContextCompat.getExternalFilesDirs(mContext, null)[0].getAbsolutePath();
        ImageGridviewDownloaderTask imageTask = new ImageGridviewDownloaderTask() {
            @Override
            protected void onPostExecute(ImageDownloaderGridviewData result) {
                // The fetch counts as finished here, whether or not any images were downloaded.
                timeSinceLastAPICall = new Date().getTime();
                Log.d(TAG, "timeSinceLastAPICall set as " + timeSinceLastAPICall);
                if (result != null) {
                    Log.d(TAG, "WE HAVE THE DATA size = " + result.nativeGridviewData.size());
                    if (result.nativeGridviewData.size() > 0) {
                        // Stores the saved file paths, then reloads and sorts the rows so the grid
                        // shows the downloaded images.
                        Application_PoweredBy.dbHelper.updateNativeGridviewImages(result.nativeGridviewData);
                        listRows = Application_PoweredBy.dbHelper.getNativeGridviewRows(startModuleDetails);
                        //REORDER THE DATASET
                        Collections.sort(listRows,new nativeGridviewComparator());
                        originalListRows = new ArrayList<NativeGridviewRow>(listRows);
                        Log.d(TAG, "ROW NUMBER = " + listRows.size());
                        mAdapter.setDataSet(listRows);
                    }
                }
            }
        };
        imageTask.execute(imageDownloadData);
    }


    /**
     * A dp value is scaled by densityDpi / 160, so 16 dp at 480 dpi is 48 px.
     */
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * The inverse of convertDpToPixel: 1080 px at 480 dpi is 360 dp.
     */
    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }
    /**
     * Case-insensitive filter. The row's field texts are joined with spaces and split into words,
     * and a row is kept only if every search word is a substring of some row word. For example,
     * "red ca" matches a row with "Red" and "Car"; empty text shows every row.
     */
    private void doFilterSearch() {
        String filterTxt = filterEditText.getText().toString().toLowerCase();
        if (filterTxt == null || filterTxt.length() <= 0) {
            listRows = new ArrayList<NativeGridviewRow>(originalListRows);
            mAdapter.setDataSet(listRows);
            return;
        }
        // Clearing here leaves originalListRows intact, because it is always a separate list.
        listRows.clear();
        for (int i = 0; i < originalListRows.size(); i++) {
            NativeGridviewRow row = originalListRows.get(i);
            String currentRowText = "";
            for (Map.Entry<Long, NativeGridviewFieldDetail> entry : row.orderedDataTree.entrySet()) {
                Long fieldID = entry.getKey();
                NativeGridviewFieldDetail data = entry.getValue();
                String dataStr = data.Gridview_Module_Field_Detail_Data;
                if (dataStr != null && dataStr.length() > 0) {
                    currentRowText = currentRowText+" "+dataStr.toLowerCase();
                }
            }
            // The leading space makes the first word empty. An empty word from doubled spaces in
            // the search text matches any row word, since every string contains "".
            String[] wordsInRow = currentRowText.split(" ");
            String[] wordsToSearch = filterTxt.toLowerCase().split(" ");
            int wordCount = 0;
            for (String wordCheck : wordsToSearch) {
                boolean foundWord = false;
                for (String checkAgainst : wordsInRow) {
                    if (checkAgainst.contains(wordCheck)) {
                        foundWord = true;
                        break;
                    }
                }
                if (foundWord) {
                    wordCount++;
                }
            }
            // wordCount can never exceed the number of search words, so this passes only when all
            // of them matched.
            if (wordCount >= wordsToSearch.length) {
                listRows.add(row);
            }
        }
        mAdapter.setDataSet(listRows);
    }
    /**
     * Shows the barcode button only when at least one field in any row has the type "barcode",
     * ignoring case. GONE also removes the button's space from the layout; both loops stop at the
     * first match.
     */
    private void setCanUseBarcodeScanner() {
        if (mBarcodeButton == null) {
            return;
        }
        boolean showBarcodeButton = false;
        if (originalListRows != null) {
            for (int i = 0; i < originalListRows.size(); i++) {
                NativeGridviewRow row = originalListRows.get(i);
                for (Map.Entry<Long, NativeGridviewFieldDetail> entry : row.orderedDataTree.entrySet()) {
                    Long fieldID = entry.getKey();
                    NativeGridviewFieldDetail data = entry.getValue();
                    // Fields without field data are skipped, since their type can't be read.
                    if (data.fieldData == null) {
                        continue;
                    }
                    String fieldType = data.fieldData.Gridview_Module_Field_Type;
                    if (fieldType != null && fieldType.length() > 0) {
                        if (fieldType.equalsIgnoreCase("barcode")) {
                            showBarcodeButton = true;
                            break;
                        }
                    }
                }
                if (showBarcodeButton) {
                    break;
                }
            }
        }
        if (showBarcodeButton) {
            mBarcodeButton.setVisibility(View.VISIBLE);
        }
        else {
            mBarcodeButton.setVisibility(View.GONE);
        }
    }
}
