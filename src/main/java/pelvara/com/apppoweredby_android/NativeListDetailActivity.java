/*
 * Shows one record of a native list module as a scrolling page of images, labelled text, phone
 * numbers and HTML, drawn from the local database. onCreate reads the intent extras, loads the
 * stored module definition and calls setUpView, which draws the cached record at once. If a flush
 * or refresh is requested by a push action or by the stored module flags, and the device is
 * connected, onCreate calls getModuleStructure. That fetch chains through getModuleData into
 * getAllNativeListRequiredImages, each async step writing to the database in its onPostExecute
 * before starting the next. The final step redraws through setUpView. The fields
 * startModuleDetails and listRows carry the module and its reloaded rows between these steps,
 * while a slide-in menu and swipe gestures are wired up beside them.
 */
package pelvara.com.apppoweredby_android;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

/**
 * Implements SimpleGestureListener so that the SimpleGestureFilter built in onCreate can call back
 * into onSwipe, onDoubleTap and onPan for touches forwarded from dispatchTouchEvent.
 */
public class NativeListDetailActivity extends PelvaRaActivity implements SimpleGestureFilter.SimpleGestureListener {
    private static String TAG = "NativeDetailActivity";
    /**
     * Module definition read from the database in onCreate. setUpView reads its local ID, and the
     * refresh button passes it to getModuleStructure. After a fetch that returns data rows,
     * getModuleData replaces it with the fetched module.
     */
    private NativeListModule startModuleDetails;
    private Context mContext;
    private String moduleName;
    private String schemaLink;
    /**
     * Identifies which record of the module is shown. It stays 0 when no LinkerID extra is passed,
     * and setUpView then draws nothing.
     */
    private Long linkerID;
    private ProgressBar mSpinner;
    /**
     * Rows reloaded from the database after a fetch. They are read only by
     * getAllNativeListRequiredImages; setUpView builds its views from its own database query
     * instead.
     */
    private ArrayList<NativeListRow> listRows;
    private ScrollView mScrollView;
    private LinearLayout mScrollViewContainer;
    private TextView mHeadingTextView;
    private String headingName;
    private SimpleGestureFilter detector;
    /**
     * Time of the latest touch on this screen, also reported to the application object on each
     * interaction.
     */
    private Date lastOnActivityDate;
    private LinearLayout mMenuContainer;
    private Button mMenuBtn;
    private Button mWebBackButton;
    private Button mRefreshButton;
    private ModuleAdapter mModuleAdapter;
    private ListView mMenuListView;
    private Button mSettingsButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 23 and above the status bar takes the configured navigation colour. When the
        // light-status style is configured, the light-status-bar flag is cleared so the icons draw
        // light; otherwise the flag is set so they draw dark.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(AppConfig.Instance(this).getApp_NavBackgroundColor());

            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            window.getDecorView().setSystemUiVisibility(AppConfig.Instance(this).isApp_NavCommonUseLightStatusStyle() ? (flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) : (flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
        }
        else
        {
            // Older versions cannot recolour the status bar this way and fall back to the full
            // theme. That theme must be set before setContentView below so the layout inflates
            // with it.
            setTheme(R.style.AppThemeOldFull);
        }
        setContentView(R.layout.base_activity_native_list_detail);
        this.mContext = this;

        // monitor swipe event
        detector = new SimpleGestureFilter(this, this);

        // In a freshly created activity this is still null, so opening the screen counts as the
        // first user interaction.
        if(lastOnActivityDate == null)
        {
            lastOnActivityDate = new Date();
            Application_PoweredBy.onUserInteraction(lastOnActivityDate);
        }

        ////////////////////////////////////////////////////////////
        ///////////      GET ALL VARIABLES PASSED INTO THE ACTIVITY
        ////////////////////////////////////////////////////////////
        Bundle extras = getIntent().getExtras();
        // Defaults used when the intent has no extras or lacks a key. With pushActn left as
        // doNothing, only the stored module flags can trigger a fetch.
        String pushActn = "doNothing";
        this.moduleName = "List Detail";
        this.schemaLink = "";
        this.linkerID = 0L;
        this.headingName = "Detail";
        if (extras != null) {
            if(extras.containsKey("ModuleName")) this.moduleName = extras.getString("ModuleName");
            if(extras.containsKey("ModuleSchemaLink")){
                this.schemaLink = extras.getString("ModuleSchemaLink");
                // Marks this module's schema link as the current menu URL; onResume repeats this
                // whenever the screen returns to the front.
                UserSingleton.Instance(this.mContext.getApplicationContext()).setCurrentMenuUrl(this.schemaLink);
            }
            if(extras.containsKey("LinkerID")) this.linkerID = extras.getLong("LinkerID");
            if(extras.containsKey("HeadingName")) this.headingName = extras.getString("HeadingName");
            if(extras.containsKey("PushAction")) pushActn = extras.getString("PushAction");
        }

        listRows = new ArrayList<NativeListRow>();

        mSpinner = (ProgressBar)findViewById(R.id.nativelistdetail_progressbar);
        // Tints the spinner with the configured indicator colour. MULTIPLY blends that colour with
        // the drawable's own colours rather than replacing them.
        mSpinner.getIndeterminateDrawable().setColorFilter(AppConfig.Instance(this.mContext).getApp_IndicatorViewColor(), PorterDuff.Mode.MULTIPLY);
        mHeadingTextView = (TextView)findViewById(R.id.nativelistdetail_heading_textview);
        mHeadingTextView.setText(this.headingName);
        mScrollView = (ScrollView)findViewById(R.id.nativelistdetail_scrollview);
        mScrollViewContainer = (LinearLayout)findViewById(R.id.nativelistdetail_container);

        // This object only supplies the schema URL and name for the database lookup that follows,
        // which replaces it. The domain and cell layout set here are therefore not kept.
        startModuleDetails = new NativeListModule();
        startModuleDetails.List_Module_Domain = UserSingleton.Instance(this.mContext.getApplicationContext()).getDomain();
        Log.d(TAG, "Start Module domain = "+startModuleDetails.List_Module_Domain);
        startModuleDetails.List_Module_Cell_Layout = 1L;
        startModuleDetails.List_Module_Name = moduleName;
        startModuleDetails.List_Module_Schema_Url = schemaLink;

        //////////////////////////////////////////////////////////////////////////////////////
        ////////         CHECK AGAINST DATABASE FOR LOCAL VERSION AND CELL LAYOUT.
        //////////////////////////////////////////////////////////////////////////////////////
        startModuleDetails = Application_PoweredBy.dbHelper.getNativeListModule(startModuleDetails.List_Module_Schema_Url, startModuleDetails.List_Module_Name);
        Log.d(TAG, "Start Module domain 2= "+startModuleDetails.List_Module_Domain);
        Log.d(TAG, "Start Module local 2= "+startModuleDetails.List_Module_Local_ID);
        // The domain is applied again because the object returned by the lookup replaced the one
        // whose domain was set above.
        startModuleDetails.List_Module_Domain = UserSingleton.Instance(this.mContext.getApplicationContext()).getDomain();

        // Draws from cached data before any network fetch, so the screen shows the stored record
        // even when offline or when no refresh is requested.
        setUpView();

        // Flush is checked before refresh, so a "doFlush" push action wins over a stored refresh
        // flag. The stored flags are null when no module is stored (a push opens this screen with
        // ModuleName ""), so they are compared null-safely. When offline, nothing is fetched and
        // the cached view from setUpView stays on screen.
        if (pushActn.equalsIgnoreCase("doFlush") || "true".equalsIgnoreCase(startModuleDetails.List_Module_Always_Flush)) {
            Log.d(TAG, "ALWAYS FLUSH");
            if (isConnectedForOfflineModules(this.mContext)) {
                // Forces the flush flag on the module handed to the fetch, so a push-requested
                // flush is passed along even when the stored flag was not set.
                startModuleDetails.List_Module_Always_Flush = "true";
                getModuleStructure(startModuleDetails);
            }
        }
        else if (pushActn.equalsIgnoreCase("doRefresh") || "true".equalsIgnoreCase(startModuleDetails.List_Module_Always_Refresh)) {
            Log.d(TAG, "ALWAYS REFRESH");
            if (isConnectedForOfflineModules(this.mContext)) {
                getModuleStructure(startModuleDetails);
            }
        }
        else{
            Log.d(TAG, "DO NOTHING");
        }

        mMenuContainer = (LinearLayout)findViewById(R.id.nativelistdetail_menu_container);
        //Styling to the container / Background area
        AppConfig.Instance(this.mContext).styleMenu(mMenuContainer, this.mContext);


        LinearLayout headingLayout = (LinearLayout) findViewById(R.id.nativelistdetail_heading_layout);
        Typeface font = Typeface.createFromAsset(getAssets(),"fontawesome-webfont.ttf");

        mMenuBtn = (Button)findViewById(R.id.nativelistdetail_menu_button);
        // Toggles the slide-in menu. Before opening, the adapter is told to redraw so the list
        // shows its items' current state.
        mMenuBtn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                if (mMenuContainer.getVisibility() == View.VISIBLE) {
                    AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);
                } else {
                    mModuleAdapter.notifyDataSetChanged();
                    AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, true);
                }
            }
        });

        mMenuListView = (ListView)findViewById(R.id.common_menu_listview);

        // The adapter gets its own ArrayList copy of the singleton's module list, so changes to
        // that list after this point do not reach the menu directly.
        ArrayList<ModuleData> headings = new ArrayList<ModuleData>(UserSingleton.Instance(this.mContext.getApplicationContext()).getModuleArray());
        mModuleAdapter = new ModuleAdapter(this.mContext, headings);
        mMenuListView.setAdapter(mModuleAdapter);
        // Closes the menu first, then lets AppConfig navigate to the module at the tapped
        // position.
        mMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "cliked on item " + position);
                AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);
                ModuleData clickedMod = (ModuleData) mModuleAdapter.getItem(position);
                AppConfig.Instance(mContext).handleNonMainScreenMenuNavigation(mContext, clickedMod);
            }
        });

        mWebBackButton = (Button)findViewById(R.id.common_menu_back_button);
        // Closes the menu and leaves this screen.
        mWebBackButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);
                finish();
            }
        });

        mRefreshButton = (Button)findViewById(R.id.common_menu_refresh_button);
        // Closes the menu and, when connected, reruns the full structure, data and image fetch for
        // the current module. Unlike onCreate, it does not force a flush here.
        mRefreshButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);
                if (isConnectedForOfflineModules(mContext)) {
                    getModuleStructure(startModuleDetails);
                }
            }
        });

        // Header close button only hides the menu and keeps the user on this screen.
        Button mBackBtn = (Button) findViewById(R.id.common_menu_header_close_button);
        mBackBtn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);
            }
        });

        // Styling runs after all views exist, so the configured colours reach the menu and list
        // views found above.
        AppConfig.Instance(this.mContext).styleNativeListDetailScreen(findViewById(R.id.activity_native_list_detail), this.mContext);
        AppConfig.Instance(this.mContext).setupMenuForMessageCentre(mMenuContainer, this.mContext, headings);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An empty schema link, the default when no extra was given, leaves the current menu URL
        // unchanged.
        if(schemaLink.length()>0) UserSingleton.Instance(this.mContext.getApplicationContext()).setCurrentMenuUrl(schemaLink);

        // Sends one analytics screen view per resume when analytics is enabled. The heading is
        // part of the screen name, so each record heading is reported separately.
        if(AppConfig.Instance(this.mContext).isApp_GoogleAnalyticsEnabled()) {
            Tracker mTracker = ((Application_PoweredBy) getApplication()).getDefaultTracker();
            if (mTracker != null) {
                mTracker.setScreenName("Native List Detail " + headingName +" - Android");
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }
    }

    @Override
    public void onUserInteraction(){
        Log.d(TAG, "onUserInteraction");
        // Records every touch or key interaction with a fresh timestamp and passes it to the
        // application object.
        lastOnActivityDate = new Date();
        Application_PoweredBy.onUserInteraction(lastOnActivityDate);
    }

    public void onBackPressed() {

        // When stackSize reports more than one screen, this screen just closes. Otherwise
        // MainActivity is started in a new, cleared task, so back leads to the main screen instead
        // of leaving the app.
        if (stackSize() > 1) {
            finish();
        } else {
            Intent i = new Intent(this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent me){
        // Call onTouchEvent of SimpleGestureFilter class
        this.detector.onTouchEvent(me);
        // Every touch reaches the gesture detector before normal dispatch, so swipes are seen even
        // over child views. Returning super's result keeps normal touch handling for buttons and
        // scrolling.
        return super.dispatchTouchEvent(me);
    }

    @Override
    public void onSwipe(int direction) {


        // Only an upward swipe is handled; it closes the menu if it is open. Other directions fall
        // through with no effect.
        switch (direction) {

            case SimpleGestureFilter.SWIPE_UP:
                // this swipe direction closes an open menu
                if (mMenuContainer.getVisibility() == View.VISIBLE) {
                    AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);
                }
                break;
        }
    }

    public void onLeftEdgeSwipe() {

        Log.d("onLeftEdgeSwipe", "EDGE ************************");
        // Closes the screen only when swipe navigation is enabled and this is not the task's root
        // activity, so an edge swipe never closes the last screen of the task.
        if(AppConfig.Instance(this.mContext).isApp_NavEnableSwipeNavigation() && !this.isTaskRoot()) finish();
    }

    @Override
    public void onDoubleTap() {
    }

    @Override
    public void onPan(MotionEvent event, MotionEvent event1, float x, float y) {
        Log.d("onPan", "distanceX ************************ " + x);
    }

    /**
     * Rebuilds the record's views from the database. Nothing is drawn unless the module has a
     * local ID and linkerID is positive; otherwise the spinner is only shown and hidden again.
     */
    private void setUpView(){
        mSpinner.setVisibility(View.VISIBLE);
        if(startModuleDetails.List_Module_Local_ID > 0 && linkerID > 0) {
            Log.d(TAG, "HAVE LOCAL DATA module id = "+startModuleDetails.List_Module_Local_ID+"  linkerID = "+linkerID+"  Heading = "+this.headingName);
            ArrayList<NativeListField> localFields = Application_PoweredBy.dbHelper.getNativeListModuleFields(startModuleDetails.List_Module_Local_ID);
            ArrayList<NativeListFieldDetail> rowData = Application_PoweredBy.dbHelper.getNativeListDetail(localFields, linkerID);
            // Fields are sorted by display order before both passes below, so the top image and
            // the field list follow that order.
            Collections.sort(rowData, new nativeDetailComparator());

            DisplayMetrics displaymetrics = mContext.getResources().getDisplayMetrics();
            int displayWidth = displaymetrics.widthPixels;

            // The label column is 180dp wide in landscape, and each field block gets 16dp above
            // and below. On a screen with density 2.0, these come to 360px and 32px.
            final float fieldLabelLandscapeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, mContext.getResources().getDisplayMetrics());
            final float subviewPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, mContext.getResources().getDisplayMetrics());
            //Reading phone orientation
            boolean isLandscape = false;
            int rotation = mContext.getResources().getConfiguration().orientation;
            if (rotation == Configuration.ORIENTATION_LANDSCAPE) {
                isLandscape = true;
            }

            // Earlier views are removed first because this method runs again after images
            // download; without this, the record would be drawn twice.
            mScrollViewContainer.removeAllViews();
            // The second pass skips an image only when its saved file equals this value. Once a
            // top image is drawn, it holds that image's path so the image is not drawn again.
            String firstImageURL = "dsfgdfsh";

            // First pass: finds the first image field shown in display-where 2 or 3 and places it
            // at the top. The loop stops at that field even if it has no saved file, and in that
            // case no top image is drawn.
            for(int k=0; k<rowData.size(); k++) {

                NativeListFieldDetail row = rowData.get(k);
                NativeListField fieldDef = row.fieldData;

                if((fieldDef.List_Module_Field_Display_Where == 2 || fieldDef.List_Module_Field_Display_Where == 3) && fieldDef.List_Module_Field_Type.equalsIgnoreCase("image")) {

                    if(row.List_Module_Field_Detail_Saved_File != null && row.List_Module_Field_Detail_Saved_File.length() > 0) {
                        ImageView imageView = new ImageView(this);
                        // Images are square at the full screen width; on a 1080px-wide display
                        // that is 1080 by 1080. FIT_CENTER keeps the picture's aspect ratio inside
                        // that box.
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(displayWidth, displayWidth);
                        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        imageView.setLayoutParams( lp );

                        mScrollViewContainer.addView(imageView);

                        firstImageURL = row.List_Module_Field_Detail_Saved_File;

                        ImageHolder imgHolder = new ImageHolder();
                        imgHolder.mImageView = imageView;
                        imgHolder.file = firstImageURL;
                        imgHolder.width = displayWidth;
                        imgHolder.height = displayWidth;

                        // The file is loaded into the view in the background, so the layout is
                        // built without waiting for decoding.
                        new ImageHolderSetTask().execute(imgHolder);
                    }
                    // only the first image field is considered for the top image
                    break;
                }
            }

            // Second pass: adds every field shown in display-where 2 or 3, in sorted order, below
            // the top image.
            for(int i=0; i<rowData.size(); i++) {
                NativeListFieldDetail row = rowData.get(i);
                NativeListField fieldDef = row.fieldData;
                if(row.fieldData != null) {


                    if ((fieldDef.List_Module_Field_Display_Where == 2 || fieldDef.List_Module_Field_Display_Where == 3)) {
                        //Display Image

                        if (fieldDef.List_Module_Field_Type.equalsIgnoreCase("image") && firstImageURL != null && (row.List_Module_Field_Detail_Saved_File != null && !row.List_Module_Field_Detail_Saved_File.equalsIgnoreCase(firstImageURL))) {

                            if(row.List_Module_Field_Detail_Saved_File != null && row.List_Module_Field_Detail_Saved_File.length() > 0) {

                                ImageView imageView = new ImageView(this);
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(displayWidth, displayWidth);
                                lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                imageView.setLayoutParams(lp);

                                mScrollViewContainer.addView(imageView);

                                ImageHolder imgHolder = new ImageHolder();
                                imgHolder.mImageView = imageView;
                                imgHolder.file = row.List_Module_Field_Detail_Saved_File;
                                imgHolder.width = displayWidth;
                                imgHolder.height = displayWidth;

                                new ImageHolderSetTask().execute(imgHolder);

                            }
                        }

                        //Display text or phone number
                        if ((fieldDef.List_Module_Field_Type.equalsIgnoreCase("text") || fieldDef.List_Module_Field_Type.equalsIgnoreCase("phone")) && row.List_Module_Field_Detail_Data != null) {

                            LinearLayout containingLayout = new LinearLayout(this);
                            LinearLayout.LayoutParams containingLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            // In landscape, the label and value sit side by side with a
                            // fixed-width label column; in portrait, the value sits under its
                            // label.
                            if (isLandscape) {
                                containingLayout.setOrientation(LinearLayout.HORIZONTAL);
                            } else {
                                containingLayout.setOrientation(LinearLayout.VERTICAL);
                            }
                            containingLayoutParams.topMargin = (int) subviewPadding;
                            containingLayoutParams.bottomMargin = (int) subviewPadding;
                            containingLayout.setLayoutParams(containingLayoutParams);

                            mScrollViewContainer.addView(containingLayout);

                            TextView label = new TextView(this);
                            label.setText(row.fieldData.List_Module_Field_Display_Title);
                            label.setTextSize(12);
                            if (isLandscape) {
                                label.setLayoutParams(new LinearLayout.LayoutParams((int) fieldLabelLandscapeWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
                            } else {
                                label.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            }

                            containingLayout.addView(label);

                            TextView dataField = new TextView(this);
                            if (fieldDef.List_Module_Field_Type.equalsIgnoreCase("phone")) {
                                Log.d(TAG, "************** IS A PHONE NUMBER *********************");
                            }
                            dataField.setText(row.List_Module_Field_Detail_Data);
                            Log.d(TAG, "Size = " + row.List_Module_Field_Detail_Font_Size);
                            // The stored size is applied as scaled pixels, the unit setTextSize
                            // uses by default.
                            dataField.setTextSize(row.List_Module_Field_Detail_Font_Size);
                            Log.d(TAG, "Color = " + row.List_Module_Field_Detail_Color);
                            // The colour is stored without a leading hash, so one is added; for
                            // example, FF0000 becomes #FF0000, which is red. Color.parseColor
                            // throws IllegalArgumentException for text it cannot parse.
                            dataField.setTextColor(Color.parseColor("#" + row.List_Module_Field_Detail_Color));
                            Log.d(TAG, "weight = " + row.List_Module_Field_Detail_Font_Weight);

                            // A weight of 1 makes the value bold; any other value keeps the
                            // default typeface.
                            if (row.List_Module_Field_Detail_Font_Weight == 1) {
                                dataField.setTypeface(dataField.getTypeface(), Typeface.BOLD);
                            }

                            // Tapping a phone value opens the dialer with the number filled in.
                            // ACTION_DIAL does not place the call, so no call permission is
                            // needed.
                            if (fieldDef.List_Module_Field_Type.equalsIgnoreCase("phone")) {
                                final String phone = row.List_Module_Field_Detail_Data;
                                dataField.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(Intent.ACTION_DIAL);
                                        intent.setData(Uri.parse("tel:" + phone));
                                        startActivity(intent);
                                    }
                                });
                            }

                            // The row's index in the sorted list is used as the view ID.
                            dataField.setId(i);
                            dataField.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            containingLayout.addView(dataField);
                        }

                        //Display HTML
                        if (fieldDef.List_Module_Field_Type.equalsIgnoreCase("html") && row.List_Module_Field_Detail_Data != null) {

                            LinearLayout containingLayout = new LinearLayout(this);
                            LinearLayout.LayoutParams containingLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            if (isLandscape) {
                                containingLayout.setOrientation(LinearLayout.HORIZONTAL);
                            } else {
                                containingLayout.setOrientation(LinearLayout.VERTICAL);
                            }

                            containingLayoutParams.topMargin = (int) subviewPadding;
                            containingLayoutParams.bottomMargin = (int) subviewPadding;
                            containingLayout.setLayoutParams(containingLayoutParams);

                            mScrollViewContainer.addView(containingLayout);

                            TextView label = new TextView(this);
                            label.setText(row.fieldData.List_Module_Field_Display_Title);
                            label.setTextSize(12);
                            if (isLandscape) {
                                label.setLayoutParams(new LinearLayout.LayoutParams((int) fieldLabelLandscapeWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
                            } else {
                                label.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            }

                            containingLayout.addView(label);

                            WebView dataField = new WebView(this);
                            // The HTML is loaded with no base URL, so relative links and images
                            // inside it have nothing to resolve against.
                            dataField.loadDataWithBaseURL(null, row.List_Module_Field_Detail_Data, "text/html; charset=utf-8", "UTF-8", null);
                            dataField.setId(i);
                            dataField.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                            containingLayout.addView(dataField);
                        }
                    }

                }
            }
        }
        mSpinner.setVisibility(View.INVISIBLE);
    }

    /**
     * Fetches the module structure in the background. If the version changed, the stored module is
     * replaced, and in every case getModuleData is started with the fetch time. UsersID is filled
     * from the current user when the caller left it unset.
     */
    public void getModuleStructure(NativeListModule module){
        Log.d(TAG, "module domain = "+module.List_Module_Domain);

        if (module.UsersID == null) {
            module.UsersID = UserSingleton.Instance(this.mContext.getApplicationContext()).getUserID();
        }
        mSpinner.setVisibility(View.VISIBLE);
        NativeListStructureTask listStructureTask = new NativeListStructureTask(){
            @Override
            protected void onPostExecute(NativeListStructureResponseResult result) {
                // The spinner is hidden before the result is checked. When no module comes back,
                // nothing further happens and the cached view stays on screen.
                mSpinner.setVisibility(View.INVISIBLE);
                if(result.module != null){
                    Log.d(TAG, "WE HAVE THE STRUCTURE");

                    if(result.isNewVersion){
                        Log.d(TAG, "NEED TO DELETE EVERYTHING AND SAVE NEW");

                        // Old data is deleted only if the module was stored before. The field IDs
                        // are collected first because the stored details are looked up through
                        // them, and details, fields and module are removed in that order.
                        if(result.module.List_Module_Local_ID > 0){
                            Log.d(TAG, "DELETING STUFF");
                            ArrayList<NativeListField> currentLocal = Application_PoweredBy.dbHelper.getNativeListModuleFields(result.module.List_Module_Local_ID);
                            ArrayList<Long> IDs = Application_PoweredBy.getNativeListFieldIDs(currentLocal);
                            ArrayList<NativeListFieldDetail> fields = Application_PoweredBy.dbHelper.getAllNativeListModuleFieldDetails(IDs);
                            Application_PoweredBy.dbHelper.deleteNativeListDetails(fields, IDs);
                            Application_PoweredBy.dbHelper.deleteNativeListFields(IDs);
                            Application_PoweredBy.dbHelper.deleteNativeListModule(result.module.List_Module_Local_ID);
                        }
                        else {
                            Log.d(TAG, "******** NO LOCAL ID *****************");
                        }


                        //now save new stuff
                        long rowID = Application_PoweredBy.dbHelper.saveNativeListModule(result.module);
                        result.module.List_Module_Local_ID = rowID;
                        result.module.List_Module_Updated = 0L;
                        // The result returned by the field save replaces the local one and is what
                        // getModuleData receives.
                        result = Application_PoweredBy.dbHelper.saveNativeListModuleFields(result);

                    }
                    else{
                        Log.d(TAG, "Version has not changed");

                    }

                    // The time is taken when the structure arrives, but it is saved as the update
                    // date only when data rows come back.
                    Date getDataSinceDate = new Date();

                    getModuleData(result, getDataSinceDate);
                }
            }
        };
        listStructureTask.execute(module);
    }

    /**
     * Fetches the module's data rows in the background. A null or empty result only hides the
     * spinner, leaving the database and the view unchanged.
     */
    public void getModuleData(NativeListStructureResponseResult structureResult, Date updatedAt){
        mSpinner.setVisibility(View.VISIBLE);
        NativeListDataTask nativeListDataTask = new NativeListDataTask(){

            @Override
            protected void onPostExecute(ArrayList<NativeListFieldDetail> result) {
                mSpinner.setVisibility(View.INVISIBLE);
                if(result != null) {
                    Log.d(TAG, "WE HAVE THE DATA size = " + result.size());

                    if(result.size()>0) {
                        // The saved rows are reloaded from the database into listRows, and the
                        // fetched module becomes startModuleDetails, so the image step and the
                        // later setUpView read the new local ID.
                        Application_PoweredBy.dbHelper.saveNativeListModuleFieldDetail(result);
                        Application_PoweredBy.dbHelper.saveNativeListDateUpdated(structureResult, updatedAt);
                        listRows = Application_PoweredBy.dbHelper.getNativeListRows(structureResult.module);
                        Log.d(TAG, "ROW NUMBER = "+listRows.size());
                        startModuleDetails = structureResult.module;
                        getAllNativeListRequiredImages();
                    }
                }
            }
        };
        nativeListDataTask.execute(structureResult);
    }

    /**
     * Collects the image details that have no saved file, downloads them into the app's first
     * external files directory, and then redraws the screen.
     */
    public void getAllNativeListRequiredImages(){
        //go through all the rows and get all the images we need
        ArrayList<NativeListFieldDetail> imagesToDownload = new ArrayList<NativeListFieldDetail>();
        for(int i=0; i<listRows.size(); i++) {
            NativeListRow row = listRows.get(i);
            for (Map.Entry<Long, NativeListFieldDetail> entry : row.orderedDataTree.entrySet()) {
                Long key = entry.getKey();
                NativeListFieldDetail value = entry.getValue();
                if (value.fieldData.List_Module_Field_Type.equalsIgnoreCase("image") && value.List_Module_Field_Detail_Saved_File == null) {
                    // The stored value is a path relative to the server, so it is prefixed with
                    // the configured API address and then the user's domain. The change is made on
                    // the listRows objects in memory.
                    value.List_Module_Field_Detail_Data = AppConfig.Instance(this.mContext).getApp_APIHttpString()+UserSingleton.Instance(this.mContext.getApplicationContext()).getDomain()+value.List_Module_Field_Detail_Data;
                    imagesToDownload.add(value);
                }
            }
        }
        //Download Image
        ImageDownloaderData data = new ImageDownloaderData();
        data.nativeListData = imagesToDownload;
        // Uses the first entry of the app-specific external storage directories as the download
        // target.
        data.path = ContextCompat.getExternalFilesDirs(this.mContext, null)[0].getAbsolutePath();

        ImageDownloaderTask imgTask = new ImageDownloaderTask(){
            @Override
            protected void onPostExecute(ImageDownloaderData result) {
                if(result != null) {
                    Log.d(TAG, "WE HAVE THE DATA size = " + result.nativeListData.size());

                    if(result.nativeListData.size()>0) {
                        Application_PoweredBy.dbHelper.updateNativeListImages(result.nativeListData);

                        listRows = Application_PoweredBy.dbHelper.getNativeListRows(startModuleDetails);
                    }
                }
                setUpView();
            }
        };

        imgTask.execute(data);
    }

    /**
     * Replaces each URLSpan in the text with an underline-free span covering the same range. The
     * text keeps its link targets but loses the underline.
     */
    public void removeUnderlines(Spannable p_Text) {
        URLSpan[] spans = p_Text.getSpans(0, p_Text.length(), URLSpan.class);

        for(URLSpan span:spans) {
            int start = p_Text.getSpanStart(span);
            int end = p_Text.getSpanEnd(span);
            p_Text.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            p_Text.setSpan(span, start, end, 0);
        }
    }

    public class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }
        /**
         * The parent call applies the link colour and turns underlining on, so underlining must be
         * switched off after it.
         */
        @Override public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    /**
     * Sorts field details by ascending display order; for example, orders 3, 1 and 2 come out as
     * 1, 2, 3. Collections.sort is stable, so fields with equal order keep the order the database
     * returned.
     */
    public class nativeDetailComparator implements Comparator<NativeListFieldDetail> {
        @Override
        public int compare(NativeListFieldDetail left, NativeListFieldDetail right) {
            return Long.valueOf(left.fieldData.List_Module_Field_Display_Order).compareTo(right.fieldData.List_Module_Field_Display_Order);
        }
    }


}
