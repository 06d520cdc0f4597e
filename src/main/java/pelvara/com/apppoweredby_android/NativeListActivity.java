/*
 * Activity that shows the rows of one list module, first from the local database and then
 * refreshed from the network. onCreate reads the module name and schema link from the intent,
 * loads the stored module and its rows sorted by orderValue, and may start a refresh chain. The
 * chain runs in order: getModuleStructure, then getModuleData, then
 * getAllNativeListRequiredImages. Each step writes to the database, reloads the rows and hands
 * them to the adapter. A slide-in menu overlays the list, and the refresh flag and last-fetch time
 * survive recreation through the saved instance state.
 */
package pelvara.com.apppoweredby_android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

public class NativeListActivity extends PelvaRaActivity
        implements AdapterView.OnItemClickListener, SimpleGestureFilter.SimpleGestureListener {

    private static String TAG = "NativeListActivity";

    private RelativeLayout mParentLayout;
    private TextView mHeadingTextView;
    /**
     * Wall-clock milliseconds at which the last refresh chain finished, or 0 if none has finished
     * in this instance's history; onCreate compares it with the current time to decide whether to
     * fetch again.
     */
    private long timeSinceLastAPICall;
    private ProgressBar mSpinner;

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;

    private LinearLayout mMenuContainer;
    private Button mMenuBtn;
    private ListView mMenuListView;
    private ModuleAdapter mModuleAdapter;

    private Button mRefreshButton;
    private Button mWebBackButton;
    private Button mSettingsButton;

    private String moduleName;
    private String schemaLink;

    /**
     * Module this screen shows: replaced by the database copy in onCreate and by the freshly
     * fetched module once its data is stored, so later image reloads read rows of the new module.
     */
    private NativeListModule startModuleDetails;

    /**
     * Rows on screen, kept sorted by orderValue; onItemClick indexes into it by position, so each
     * time it is replaced it is also passed to mAdapter.setDataSet.
     */
    private ArrayList<NativeListRow> listRows;

    private NativeListAdapter mAdapter;

    private Context mContext;

    /**
     * Receives every touch from dispatchTouchEvent and calls back onSwipe, onLeftEdgeSwipe,
     * onDoubleTap and onPan.
     */
    private SimpleGestureFilter detector;

    private Date lastOnActivityDate;

    /**
     * Becomes true once onCreate has considered a refresh; it is saved and restored so that a
     * recreated activity can skip the fetch.
     */
    private boolean haveAlreadyCheckedData;
    private static final String haveAlreadyCheckedDataKey = "haveAlreadyCheckedDataKey";

    private static final String timeSinceLastAPICallKey = "timeSinceLastAPICallKey";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From API 23 the status bar is coloured with the app's navigation colour; older versions
        // fall back to a full theme instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(AppConfig.Instance(this).getApp_NavBackgroundColor());

            // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR makes status bar icons dark, so the light-status
            // style clears it to get light icons and the other style sets it.
            int flags = window.getDecorView().getSystemUiVisibility();
            if(AppConfig.Instance(this).isApp_NavCommonUseLightStatusStyle()) {
                window.getDecorView().setSystemUiVisibility(flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
            else {
                window.getDecorView().setSystemUiVisibility(flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }

        } else {
            setTheme(R.style.AppThemeOldFull);
        }

        // The layout must be set before any findViewById call below.
        setContentView(R.layout.base_activity_native_list);

        if(savedInstanceState != null && savedInstanceState.containsKey(haveAlreadyCheckedDataKey)) {
            haveAlreadyCheckedData = savedInstanceState.getBoolean(haveAlreadyCheckedDataKey);
        }

        // Starting at 0 makes a fresh launch always older than the 5000 ms window, so it fetches.
        timeSinceLastAPICall = 0;

        if(savedInstanceState != null && savedInstanceState.containsKey(timeSinceLastAPICallKey)) {
            timeSinceLastAPICall = savedInstanceState.getLong(timeSinceLastAPICallKey, 0);
            Log.d(TAG, "timeSinceLastAPICall = " + timeSinceLastAPICall);
        }

        detector = new SimpleGestureFilter(this,this);

        listRows = new ArrayList<NativeListRow>();

        mContext = this;

        // The field is still null on a new instance, so creating the screen counts as user
        // interaction.
        if(lastOnActivityDate == null) {
            lastOnActivityDate = new Date();
            Application_PoweredBy.onUserInteraction(lastOnActivityDate);
        }

        mParentLayout = (RelativeLayout) findViewById(R.id.nativelist_parent_layout);

        mSpinner = (ProgressBar) findViewById(R.id.nativelist_progressbar);
        mSpinner.getIndeterminateDrawable().setColorFilter(AppConfig.Instance(mContext).getApp_IndicatorViewColor(), PorterDuff.Mode.MULTIPLY);

        Bundle extras = getIntent().getExtras();

        // Defaults used when the intent carries no extras: heading "List" and an empty link.
        moduleName = "List";
        schemaLink = "";

        if(extras != null) {

            if(extras.containsKey("ModuleName")) {
                moduleName = extras.getString("ModuleName");
            }

            if(extras.containsKey("ModuleSchemaLink")) {
                schemaLink = extras.getString("ModuleSchemaLink");

                // Records the current menu URL; onResume records it again whenever the link is
                // non-empty.
                UserSingleton.Instance(mContext.getApplicationContext()).setCurrentMenuUrl(schemaLink);
            }

        }

        mHeadingTextView = (TextView) findViewById(R.id.nativelist_heading_textview);

        mHeadingTextView.setText(moduleName);

        // Only the schema URL and name of this object are passed to the lookup below, whose result
        // replaces it.
        startModuleDetails = new NativeListModule();
        startModuleDetails.List_Module_Domain = UserSingleton.Instance(mContext.getApplicationContext()).getDomain();
        Log.d(TAG, "Start Module domain = " + startModuleDetails.List_Module_Domain);
        startModuleDetails.List_Module_Cell_Layout = 1;
        startModuleDetails.List_Module_Name = moduleName;
        Log.d(TAG, "Start Module moduleName = " + startModuleDetails.List_Module_Name);
        startModuleDetails.List_Module_Schema_Url = schemaLink;
        Log.d(TAG, "Start Module schemaLink = " + startModuleDetails.List_Module_Schema_Url);

        startModuleDetails = Application_PoweredBy.dbHelper.getNativeListModule(startModuleDetails.List_Module_Schema_Url, startModuleDetails.List_Module_Name);

        Log.d(TAG, "Start Module domain 2= " + startModuleDetails.List_Module_Domain);
        // The domain is re-applied from the user singleton after the lookup, so requests use the
        // current domain.
        startModuleDetails.List_Module_Domain = UserSingleton.Instance(mContext.getApplicationContext()).getDomain();

        // A local ID above 0 means the module was stored before. Its rows are loaded and sorted
        // before the adapter is built, so cached data shows at once while any refresh runs.
        if (startModuleDetails.List_Module_Local_ID > 0) {
            Log.d(TAG, "HAVE LOCAL DATA");

            listRows = Application_PoweredBy.dbHelper.getNativeListRows(startModuleDetails);
            Log.d(TAG, "list rows size = " + listRows.size());
            Collections.sort(listRows, new nativeListComparator());
        }

        Long now = new Date().getTime();
        // A refresh is allowed once more than 5000 ms have passed since the last fetch stored its
        // results (the time is taken at the end of the chain below). A recreation 3000 ms after
        // that keeps the restored flag and skips the fetch; one while a fetch still runs fetches
        // again. A first launch has the time at 0, so it always fetches.
        if (now-timeSinceLastAPICall > 5000) {
            haveAlreadyCheckedData = false;
        }

        // Fetch only when connected and not already checked within the window.
        if(isConnectedForOfflineModules(mContext) && !haveAlreadyCheckedData) {
            getModuleStructure(startModuleDetails);
        }

        // Set even when offline or when the fetch was skipped; only the 5000 ms check above clears
        // it again.
        haveAlreadyCheckedData = true;

        mMenuContainer = (LinearLayout) findViewById(R.id.nativelist_menu_container);
        AppConfig.Instance(mContext).styleMenu(mMenuContainer, mContext);

        mRecyclerView = (RecyclerView) findViewById(R.id.nativelist_main_listview);
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new NativeListAdapter(mContext, listRows, this);

        mRecyclerView.setAdapter(mAdapter);

        // Intercepting while the menu is visible keeps touches from reaching list rows under the
        // open menu.
        mRecyclerView.addOnItemTouchListener(
                new RecyclerView.SimpleOnItemTouchListener() {
                    @Override
                    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                        return mMenuContainer.getVisibility() == View.VISIBLE;
                    }
                }
        );

        LinearLayout topLayout = (LinearLayout) findViewById(R.id.nativelist_heading_layout);

        Typeface font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");

        mMenuBtn = (Button) findViewById(R.id.nativelist_menu_button);

        mMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(mMenuContainer.getVisibility() == View.VISIBLE) {
                    AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);
                }
                else {
                    // The menu data is refreshed before the menu is opened, so it shows the
                    // current module list.
                    mModuleAdapter.notifyDataSetChanged();
                    AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, true);
                }

            }
        });

        mMenuListView = (ListView) findViewById(R.id.common_menu_listview);

        // The menu adapter gets its own copy of the singleton's module list.
        ArrayList<ModuleData> moduleData = new ArrayList<ModuleData>(UserSingleton.Instance(mContext.getApplicationContext()).getModuleArray());

        mModuleAdapter = new ModuleAdapter(mContext, moduleData);
        mMenuListView.setAdapter(mModuleAdapter);
        mMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Log.d(TAG, "cliked on item " + position);

                AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);

                ModuleData module = (ModuleData)mModuleAdapter.getItem(position);

                // Navigation for the chosen module is handled by AppConfig; this screen only
                // closes the menu first.
                AppConfig.Instance(mContext).handleNonMainScreenMenuNavigation(mContext, module);

            }
        });

        // MENU BUTTONS

        mWebBackButton = (Button) findViewById(R.id.common_menu_back_button);
        mWebBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);
                // The back entry in the menu closes the menu and then leaves this screen.
                finish();

            }
        });

        mRefreshButton = (Button) findViewById(R.id.common_menu_refresh_button);
        mRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);
                // A manual refresh ignores the 5000 ms window and the checked flag, and starts the
                // full chain whenever connected.
                if(isConnectedForOfflineModules(mContext)) {
                    getModuleStructure(startModuleDetails);
                }
            }
        });

        Button menuHeaderCloseButton = (Button) findViewById(R.id.common_menu_header_close_button);

        menuHeaderCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);
            }
        });

        AppConfig.Instance(mContext).styleNativeListScreen(findViewById(R.id.nativelist_parent_layout), mContext);
        AppConfig.Instance(mContext).setupMenuForMessageCentre(mMenuContainer, mContext, moduleData);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // An empty link means no extra was given, and then the stored menu URL is left as it is.
        if(schemaLink.length() > 0) {
            UserSingleton.Instance(mContext.getApplicationContext()).setCurrentMenuUrl(schemaLink);
        }

        if(AppConfig.Instance(mContext).isApp_GoogleAnalyticsEnabled()) {
            Tracker mTracker = ((Application_PoweredBy) getApplication()).getDefaultTracker();

            // Analytics Manual Hits
            if (mTracker != null) {
                // The screen name includes the module, so each list module is reported as its own
                // screen.
                mTracker.setScreenName("Native List " + moduleName + " - Android");
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }
    }

    @Override
    public void onUserInteraction() {
        Log.d(TAG, "onUserInteraction");
        // Each interaction refreshes the stored time and reports it to the application.
        lastOnActivityDate = new Date();
        Application_PoweredBy.onUserInteraction(lastOnActivityDate);
    }

    @Override
    public void onBackPressed() {

        // When stackSize reports more than one, finishing returns to the previous screen.
        // Otherwise MainActivity starts in a cleared task, so back lands on the main screen
        // instead of closing the app.
        int count = stackSize();

        if(count > 1) {
            finish();
        }
        else {
            Intent messageCentre = new Intent(this, MainActivity.class);
            messageCentre.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            messageCentre.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(messageCentre);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // onCreate reads both values back, and the 5000 ms check uses the saved time.
        outState.putBoolean(haveAlreadyCheckedDataKey, haveAlreadyCheckedData);
        outState.putLong(timeSinceLastAPICallKey, timeSinceLastAPICall);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // This runs after onCreate, so it replaces the true set there with the saved value; the
        // time is not read here because onCreate already read it.
        haveAlreadyCheckedData = savedInstanceState.getBoolean(haveAlreadyCheckedDataKey);

        super.onRestoreInstanceState(savedInstanceState);
    }

    // implement gestures

    @Override
    public boolean dispatchTouchEvent(MotionEvent me){
        // The detector sees each touch first, but the normal dispatch result is still returned, so
        // views keep receiving events.
        this.detector.onTouchEvent(me);
        return super.dispatchTouchEvent(me);
    }

    @Override
    public void onSwipe(int direction) {
        // only an up swipe closes an open menu
        switch (direction) {
            case SimpleGestureFilter.SWIPE_UP:
                if(mMenuContainer.getVisibility() == View.VISIBLE) {

                    AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);
                }
                break;

        }
    }

    @Override
    public void onLeftEdgeSwipe() {
        Log.d("onLeftEdgeSwipe", "EDGE ************************");
        // A left-edge swipe finishes the screen only when swipe navigation is enabled and this is
        // not the task root, so the last screen of a task is not closed this way.
        if(AppConfig.Instance(mContext).isApp_NavEnableSwipeNavigation())
        {
            if(!isTaskRoot()) {
                finish();
            }
        }
    }

    @Override
    public void onDoubleTap() {

    }

    @Override
    public void onPan(MotionEvent me1, MotionEvent me2, float a, float b) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Log.d(TAG, "onItemClick");

        // A negative position is ignored.
        if(position < 0) { return; }

        AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);

        // The position indexes listRows directly. The detail screen gets the module name, link and
        // linker ID, plus the heading only when it is present.
        NativeListRow row = listRows.get(position);
        Log.d(TAG, "Clicked on " + row.linkerID + " heading " + row.headingName);

        Intent intent = new Intent(this, NativeListDetailActivity.class);
        intent.putExtra("ModuleName", moduleName);
        intent.putExtra("ModuleSchemaLink", schemaLink);
        intent.putExtra("LinkerID", row.linkerID);
        if(row.headingName != null) {
            intent.putExtra("HeadingName", row.headingName);
        }

        startActivity(intent);

    }

    /**
     * Shows the spinner, stamps the current user ID onto the passed module, then runs the
     * structure task; its result drives getModuleData.
     */
    public void getModuleStructure(NativeListModule startModuleDetails) {
        Log.d(TAG, "module domain = " + startModuleDetails.List_Module_Domain);
        mSpinner.setVisibility(View.VISIBLE);
        startModuleDetails.UsersID = UserSingleton.Instance(mContext.getApplicationContext()).getUserID();
        new NativeListStructureTask() {

            @Override
            protected void onPostExecute(NativeListStructureResponseResult structureResult) {

                mSpinner.setVisibility(View.INVISIBLE);

                // A null module means the structure could not be fetched: an error dialog is shown
                // and the chain stops, so timeSinceLastAPICall is not updated.
                if (structureResult.module != null) {
                    Log.d(TAG, "WE HAVE THE STRUCTURE");

                    // On a new structure version the stored data is rebuilt. Field details, fields
                    // and then the module are deleted for the old local ID before the new module
                    // and fields are saved.
                    if (structureResult.isNewVersion) {
                        //Delete old details, save details against new structure
                        Log.d(TAG, "NEED TO DELETE EVERYTHING AND SAVE NEW");

                        if (structureResult.module.List_Module_Local_ID > 0) {

                            //Delete field details
                            Log.d(TAG, "DELETING STUFF");
                            // Field IDs are gathered first because both the detail lookup and both
                            // deletes need them.
                            ArrayList<Long> fieldIDs = Application_PoweredBy.getNativeListFieldIDs(Application_PoweredBy.dbHelper.getNativeListModuleFields(structureResult.module.List_Module_Local_ID));
                            ArrayList<NativeListFieldDetail> existingFieldDetails = Application_PoweredBy.dbHelper.getAllNativeListModuleFieldDetails(fieldIDs);

                            Application_PoweredBy.dbHelper.deleteNativeListDetails(existingFieldDetails, fieldIDs);

                            Application_PoweredBy.dbHelper.deleteNativeListFields(fieldIDs);

                            Application_PoweredBy.dbHelper.deleteNativeListModule(structureResult.module.List_Module_Local_ID);

                        } else {
                            Log.d(TAG, "******** NO LOCAL ID *****************");
                        }

                        // The new row ID becomes the module's local ID, and Updated is reset to 0
                        // before the fields are saved against it.
                        long localModuleID = Application_PoweredBy.dbHelper.saveNativeListModule(structureResult.module);

                        structureResult.module.List_Module_Local_ID = localModuleID;
                        structureResult.module.List_Module_Updated = 0;

                        // The save returns the result used for the data fetch, so the fields carry
                        // their stored IDs.
                        structureResult = Application_PoweredBy.dbHelper.saveNativeListModuleFields(structureResult);
                    } else {
                        Log.d(TAG, "Version has not changed");
                    }


                    //Get data and save using structureResult
                    Date currentDate = new Date();

                    // The date is taken before the data fetch and later stored as the module's
                    // update date.
                    getModuleData(structureResult, currentDate);

                }
                else {

                    AlertDialog alertDialog = new AlertDialog.Builder(NativeListActivity.this).create();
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
        }.execute(startModuleDetails);
    }

    /**
     * Shows the spinner and runs the data task for the given structure; on a non-empty result it
     * stores, reloads and displays rows, then starts the image step.
     */
    public void getModuleData(final NativeListStructureResponseResult structureResult, final Date currentDate) {
        mSpinner.setVisibility(View.VISIBLE);

        new NativeListDataTask() {

            @Override
            protected void onPostExecute(ArrayList<NativeListFieldDetail> details) {

                mSpinner.setVisibility(View.INVISIBLE);

                // The fetch ends here unless the image download follows.
                if (details == null || details.size() == 0) {
                    timeSinceLastAPICall = new Date().getTime();
                }

                // A null or empty result leaves the database, listRows and the adapter unchanged.
                if (details != null) {
                    Log.d(TAG, "WE HAVE THE DATA size = " + details.size());

                    if (details.size() > 0) {
                        // Details are saved before the update date and before the reload, so the
                        // reloaded rows include them.
                        Application_PoweredBy.dbHelper.saveNativeListModuleFieldDetail(details);

                        Application_PoweredBy.dbHelper.saveNativeListDateUpdated(structureResult, currentDate);

                        listRows = Application_PoweredBy.dbHelper.getNativeListRows(structureResult.module);

                        Collections.sort(listRows, new nativeListComparator());

                        Log.d(TAG, "ROW NUMBER = " + listRows.size());

                        mAdapter.setDataSet(listRows);

                        // The fetched module is adopted here so that the image step reloads rows
                        // of the same module.
                        startModuleDetails = structureResult.module;

                        getAllNativeListRequiredImages();
                    }
                }
            }
        }.execute(structureResult);
    }

    /**
     * Collects every image field without a saved file, downloads them to app storage, then records
     * the chain's end time and reloads rows if anything was downloaded.
     */
    public void getAllNativeListRequiredImages() {

        ArrayList<NativeListFieldDetail> data = new ArrayList<NativeListFieldDetail>();

        for(int t = 0; t < listRows.size(); t++) {
            for(Map.Entry<Long, NativeListFieldDetail> entry : listRows.get(t).orderedDataTree.entrySet()) {
                Long key = entry.getKey();
                NativeListFieldDetail value = entry.getValue();

                // Image fields that already have a saved file are skipped and are not downloaded
                // again.
                if(value.fieldData.List_Module_Field_Type.equalsIgnoreCase("image")) {

                    if (value.List_Module_Field_Detail_Saved_File == null) {
                        // The relative path is turned in place into a full URL: API prefix, then
                        // domain, then the stored value. For example, prefix P, domain D and data
                        // /a.png become P + D + /a.png. The change is made on the in-memory row
                        // objects that the adapter currently holds.
                        value.List_Module_Field_Detail_Data = AppConfig.Instance(mContext).getApp_APIHttpString() + UserSingleton.Instance(mContext.getApplicationContext()).getDomain() + value.List_Module_Field_Detail_Data;
                        data.add(value);
                    }
                }
            }

        }

        // The list may be empty, and the task still runs, so the end time below is always
        // recorded.
        ImageDownloaderData downloaderData = new ImageDownloaderData();
        downloaderData.nativeListData = data;

        // The first entry of the external files dirs is the primary storage; its path tells the
        // downloader where to write.
        File[] appPrivateStorageFiles = ContextCompat.getExternalFilesDirs(mContext, null);
        File appPrivateStorage = appPrivateStorageFiles[0];

        downloaderData.path = appPrivateStorage.getAbsolutePath();

        new ImageDownloaderTask() {

            @Override
            protected void onPostExecute(ImageDownloaderData returnedData) {

                // This marks the end of a chain that reached the image step and starts the 5000 ms
                // window that onCreate checks. It is recorded whether or not the download returned
                // data.
                timeSinceLastAPICall = new Date().getTime();
                Log.d(TAG, "timeSinceLastAPICall set as " + timeSinceLastAPICall);

                if (returnedData != null) {
                    Log.d(TAG, "WE HAVE THE DATA size = " + returnedData.nativeListData.size());

                    // Only when images were downloaded are their saved files written and the rows
                    // reloaded, sorted and pushed to the adapter again.
                    if (returnedData.nativeListData.size() > 0) {
                        Application_PoweredBy.dbHelper.updateNativeListImages(returnedData.nativeListData);

                        listRows = Application_PoweredBy.dbHelper.getNativeListRows(startModuleDetails);

                        Collections.sort(listRows, new nativeListComparator());

                        Log.d(TAG, "ROW NUMBER = " + listRows.size());

                        mAdapter.setDataSet(listRows);
                    }
                }
            }
        }.execute(downloaderData);
    }

    /**
     * Orders rows by orderValue in ascending order using its compareTo, so every row needs a
     * non-null orderValue. Collections.sort is stable, so rows with equal values keep the order in
     * which the database returned them.
     */
    public class nativeListComparator implements Comparator<NativeListRow> {
        @Override
        public int compare(NativeListRow c1, NativeListRow c2) {
            return c1.orderValue.compareTo(c2.orderValue);
        }
    }
}
