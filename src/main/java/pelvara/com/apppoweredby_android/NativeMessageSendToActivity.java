/*
 * Lets the user pick a contact and start a new message thread with them under a typed subject.
 * onCreate styles the window, restores a 5-second check flag and timestamp, and wires the list,
 * menu, buttons and subject field. onResume calls getContacts, which sends a GET to the module's
 * schema link and turns each contact with a positive user_id into a list row. Tapping a row
 * reaches onItemClick, because this activity is passed to the list adapter, and calls createThread
 * once the subject is non-empty. createThread POSTs the new thread; when a thread_id comes back it
 * opens the thread screen and finishes this one.
 */
package pelvara.com.apppoweredby_android;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the item-click listener so it can be passed to NativeCommonListAdapter as its third
 * argument, and the gesture listener so it can receive callbacks from the SimpleGestureFilter it
 * creates.
 */
public class NativeMessageSendToActivity extends PelvaRaActivity implements AdapterView.OnItemClickListener, SimpleGestureFilter.SimpleGestureListener  {

    private static String TAG = "NativeMessageSendToActivity";

    //Outside objects
    private Context mContext;

    //Misc vars
    private Date lastOnActivityDate;
    /**
     * Kept with timeSinceLastAPICall across recreation through the two bundle keys below; onCreate
     * resets it to false once more than 5000 ms have passed since the stored time, then sets it
     * back to true.
     */
    private boolean haveAlreadyCheckedData;
    /**
     * Holds an epoch time in milliseconds, not a duration: the moment of the last connected check,
     * or 0 when none is recorded.
     */
    private long timeSinceLastAPICall;
    private static final String haveAlreadyCheckedDataKey = "haveAlreadyCheckedDataKey";
    private static final String timeSinceLastAPICallKey = "timeSinceLastAPICallKey";


    //View objects
    private RelativeLayout mParentLayout;
    /**
     * Shown when a request starts and hidden again in that request's onPostExecute.
     */
    private ProgressBar mSpinner;
    private Button mWebBackButton;
    private Button mRefreshButton;
    private Button mSettingsButton;

    //Menu
    private LinearLayout mMenuContainer;
    private Button mMenuBtn;
    private ListView mMenuListView;
    /**
     * Built from a copy of the user's module array; notifyDataSetChanged runs before the menu
     * opens so it shows current data.
     */
    private ModuleAdapter mModuleAdapter;

    private TextView mHeadingTextView;
    /**
     * Defaults to "List" and is overwritten by the ModuleName extra; it is shown as the heading
     * and used in the analytics screen name.
     */
    private String moduleName;
    /**
     * Defaults to "" and is overwritten by the ModuleSchemaLink extra; it is the request URL for
     * getContacts and the current menu URL set in onCreate and onResume.
     */
    private String schemaLink;

    /**
     * Replaced as a whole after a successful non-empty fetch, then handed to the adapter;
     * onItemClick indexes into it, so it must stay the list the adapter shows.
     */
    private ArrayList<NativeCommonListRow> listRows;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private NativeCommonListAdapter mAdapter;
    /**
     * Fed every touch event from dispatchTouchEvent.
     */
    private SimpleGestureFilter detector;
    /**
     * Holds the subject; onItemClick and createThread both require it to be non-empty before a
     * thread is created.
     */
    private EditText regardingEditText;
    /**
     * Setup runs in a fixed order: window styling, then the layout, then restoring the saved
     * state, then looking up views, since findViewById needs setContentView to have run first.
     */
    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On API 23 and up the status bar takes the configured nav colour. The light-status-bar
        // bit is cleared when the config's light style is on and set otherwise; the other
        // visibility bits are kept by masking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(AppConfig.Instance(this).getApp_NavBackgroundColor());
            int systemUiVS = window.getDecorView().getSystemUiVisibility();
            window.getDecorView().setSystemUiVisibility((AppConfig.Instance(this).isApp_NavCommonUseLightStatusStyle()) ? systemUiVS & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : systemUiVS | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        else {
            // Older versions get a fixed theme instead of the runtime status bar styling.
            setTheme(R.style.AppThemeOldFull);
        }

        setContentView(R.layout.base_activity_native_message_send_to);

        // Restored only when the key exists; otherwise the field keeps its default of false.
        if(savedInstanceState != null && savedInstanceState.containsKey(haveAlreadyCheckedDataKey))
        {
            haveAlreadyCheckedData = savedInstanceState.getBoolean(haveAlreadyCheckedDataKey);
        }

        // Reset to 0 first, so with no saved value nowTime minus 0 is far above 5000 and the check
        // flag is cleared below.
        timeSinceLastAPICall = 0;
        if(savedInstanceState != null && savedInstanceState.containsKey(timeSinceLastAPICallKey))
        {
            timeSinceLastAPICall = savedInstanceState.getLong(timeSinceLastAPICallKey, 0);

            Log.d(TAG, "timeSinceLastAPICall = " + timeSinceLastAPICall);

        }

        detector = new SimpleGestureFilter(this,this);

        listRows = new ArrayList<NativeCommonListRow>();

        mContext = this;

        // Always true on a fresh instance, so each creation records an interaction time with the
        // application.
        if(lastOnActivityDate == null)
        {
            //initialize date
            lastOnActivityDate = new Date();

            //set that date
            Application_PoweredBy.onUserInteraction(lastOnActivityDate);
        }

        mParentLayout=(RelativeLayout)findViewById(R.id.native_sendtolist_parent_layout);

        mSpinner=(ProgressBar)findViewById(R.id.native_sendtolist_progressbar);
        // Tints the spinner's indeterminate drawable with the configured indicator colour using
        // MULTIPLY.
        mSpinner.getIndeterminateDrawable().setColorFilter(AppConfig.Instance(mContext).getApp_IndicatorViewColor(), PorterDuff.Mode.MULTIPLY);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        this.moduleName = "List";
        this.schemaLink = "";
        // Extras are optional; with no bundle the screen keeps the "List" heading and an empty
        // schema link.
        if(bundle != null) {
            if (bundle.containsKey("ModuleName")) {
                this.moduleName = bundle.getString("ModuleName");
            }
            if(bundle.containsKey("ModuleSchemaLink")) {
                this.schemaLink = bundle.getString("ModuleSchemaLink");
                // Records the schema link as the current menu URL as soon as it is read; onResume
                // repeats this when the screen comes back.
                UserSingleton.Instance(mContext.getApplicationContext()).setCurrentMenuUrl(this.schemaLink);
            }
        }

        mHeadingTextView = (TextView)findViewById(R.id.native_sendtolist_heading_textview);
        mHeadingTextView.setText(moduleName);

        Long nowTime = new Date().getTime();

        // Example: a saved time of 1,000,000 and a now of 1,003,000 differ by 3000, so the
        // restored flag is kept; at 1,006,000 the difference of 6000 clears it.
        if((nowTime - timeSinceLastAPICall) > 5000)
        {
            //Only check for new data every 5 seconds
            haveAlreadyCheckedData = false;
        }

        // Only a connected first check records a new time, so the 5-second window counts from the
        // last connected check and not from every creation.
        if(isConnectedForOfflineModules(mContext) && !haveAlreadyCheckedData)
        {
            timeSinceLastAPICall = nowTime;

            Log.d(TAG, "timeSinceLastAPICall set as " + timeSinceLastAPICall);
        }

        // Set to true whatever the branch above did, so the saved state marks this creation as
        // checked.
        haveAlreadyCheckedData = true;

        mMenuContainer = (LinearLayout)findViewById(R.id.native_sendtolist_menu_container);
        AppConfig.Instance(mContext).styleMenu(mMenuContainer, mContext);

        mRecyclerView = (RecyclerView) findViewById(R.id.native_sendtolist_main_listview);
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The adapter starts with the same, still empty, listRows reference and receives later
        // lists through setDataSet.
        mAdapter = new NativeCommonListAdapter(mContext, listRows, this);
        mRecyclerView.setAdapter(mAdapter);

        // Intercepting returns true while the menu is visible, which keeps taps on the contact
        // list from reaching rows under the open menu.
        mRecyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener()
        {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                if (mMenuContainer.getVisibility()==View.VISIBLE) {
                    //disallow everything to do with this listview when there is menu
                    return true;
                }

                return false;
            }
        });

        mRecyclerView.setVisibility(View.VISIBLE);

        LinearLayout headingLayout = (LinearLayout)findViewById(R.id.native_sendtolist_heading_layout);

        Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");

        mMenuBtn = (Button)findViewById(R.id.native_sendtolist_menu_button);

        mMenuBtn.setOnClickListener(new View.OnClickListener (){
            public void onClick(final View view)
            {
                // Toggles the menu: animateMenuState with false when it is visible, or with true
                // after refreshing the module data.
                if(mMenuContainer.getVisibility()==  View.VISIBLE)
                {
                    AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);
                }
                else
                {
                    //update menu data
                    mModuleAdapter.notifyDataSetChanged();

                    AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, true);
                }
            }
        });

        mMenuListView = (ListView)findViewById(R.id.common_menu_listview);

        // The module array is copied so the menu adapter owns its own list.
        ArrayList<ModuleData> moduleList = new ArrayList<ModuleData>(UserSingleton.Instance(mContext.getApplicationContext()).getModuleArray());
        mModuleAdapter = new ModuleAdapter(mContext, moduleList);
        mMenuListView.setAdapter(mModuleAdapter);

        // Closes the menu, then hands the chosen module to the shared navigation handler.
        mMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                Log.d(TAG, "cliked on item " + position);

                AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);

                ModuleData itemData = (ModuleData)mModuleAdapter.getItem(position);

                AppConfig.Instance(mContext).handleNonMainScreenMenuNavigation(mContext,itemData);
            }
        });

        mWebBackButton = (Button)findViewById(R.id.common_menu_back_button);
        // Closes the menu and finishes this screen, going back to whatever is below it.
        mWebBackButton.setOnClickListener(new View.OnClickListener (){
            public void onClick(final View view)
            {
                AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);

                finish();
            }
        });

        mRefreshButton = (Button)findViewById(R.id.common_menu_refresh_button);

        // Closes the menu and fetches the contacts again.
        mRefreshButton.setOnClickListener(new View.OnClickListener (){
            public void onClick(final View view)
            {
                AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);

                getContacts();
            }
        });

        Button headerCloseButton = (Button)findViewById(R.id.common_menu_header_close_button);

        headerCloseButton.setOnClickListener(new View.OnClickListener (){
            public void onClick(final View view)
            {
                //hide the menu
                AppConfig.Instance(mContext).animateMenuState(mMenuContainer,mContext,mMenuBtn,false);
            }
        });

        regardingEditText = (EditText)findViewById(R.id.native_sendtolist_regarding_edittext);

        regardingEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String subject = s.toString();
                int thelen = subject.length();

            }
        });

        // Styling is applied last, after every view has been found and wired.
        AppConfig.Instance(mContext).styleNativeSendToScreen(findViewById(R.id.native_sendtolist_parent_layout), mContext);

    }

    /**
     * Each resume re-sets the menu URL, reports a screen view when analytics is on, and fetches
     * the contacts; the fetch is not gated by the 5-second check.
     */
    @Override
    protected void onResume() {
        super.onResume();

        //set current menu url
        if(schemaLink.length() > 0) {
            // Skipped while schemaLink is empty, so no empty URL is stored as the current menu.
            UserSingleton.Instance(mContext.getApplicationContext()).setCurrentMenuUrl(this.schemaLink);
        }

        if(AppConfig.Instance(mContext).isApp_GoogleAnalyticsEnabled()) {
            Application_PoweredBy application = (Application_PoweredBy) this.getApplication();
            Tracker tracker = application.getDefaultTracker();
            // Nothing is sent if the application supplies no tracker.
            if (tracker != null) {
                tracker.setScreenName("Native Message " + moduleName + " - Android");
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }

        // Refreshes the list on every resume, including the first one after onCreate.
        getContacts();

    }


    /**
     * Every touch or key interaction updates the shared last-activity time through the
     * application.
     */
    @Override
    public void onUserInteraction() {
        Log.d(TAG, "onUserInteraction");

        //Reset the last interaction date
        lastOnActivityDate = new Date();

        Application_PoweredBy.onUserInteraction(lastOnActivityDate);

    }


    /**
     * With more than one entry in the stack this screen just closes; otherwise MainActivity is
     * started as the new task root.
     */
    @Override
    public void onBackPressed() {
        if(stackSize() > 1) {
            //close this screen
            finish();
        }
        else
        {
            //go to main screen
            Intent intent = new Intent(NativeMessageSendToActivity.this, MainActivity.class);
            // NEW_TASK with CLEAR_TASK clears the existing task, so back from MainActivity does
            // not return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }












    /**
     * Saves both values so onCreate can apply the 5-second rule after recreation; super is called
     * after the values are put.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        outState.putBoolean(haveAlreadyCheckedDataKey, haveAlreadyCheckedData);
        outState.putLong(timeSinceLastAPICallKey, timeSinceLastAPICall);

        super.onSaveInstanceState(outState);
    }
    /**
     * Restores only the flag, and getBoolean returns false when the key is absent; the timestamp
     * is read only in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.
        haveAlreadyCheckedData = savedInstanceState.getBoolean(haveAlreadyCheckedDataKey);

        //time since last api call is not restored here

        super.onRestoreInstanceState(savedInstanceState);
    }




    /**
     * The gesture detector sees each event before normal dispatch, and the dispatch result is
     * returned unchanged.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent me){
        // Call onTouchEvent of SimpleGestureFilter class
        this.detector.onTouchEvent(me);
        return super.dispatchTouchEvent(me);
    }

    /**
     * Only an up swipe does anything, and then only while the menu is visible.
     */
    @Override
    public void onSwipe(int direction) {


        switch(direction){
            // Only an up swipe is handled. Other swipes are ignored.
            case SimpleGestureFilter.SWIPE_UP:
                //hide menu on this swipe, as otherwise it messes with the view when afterwards swiping
                if(mMenuContainer.getVisibility()==  View.VISIBLE)
                {
                    AppConfig.Instance(mContext).animateMenuState(mMenuContainer,mContext,mMenuBtn,false);
                }
                break;
        }
    }

    /**
     * Double taps are ignored on this screen.
     */
    @Override
    public void onDoubleTap() {

    }

    /**
     * Pans are ignored on this screen.
     */
    @Override
    public void onPan(MotionEvent startEvent, MotionEvent currentEvent, float distanceX, float distanceY) {

    }


    /**
     * When swipe navigation is enabled, a left-edge swipe closes this screen unless it is the task
     * root, so the task is never left empty this way.
     */
    @Override
    public void onLeftEdgeSwipe() {

        Log.d("onLeftEdgeSwipe","EDGE ************************");

        if(AppConfig.Instance(this.mContext).isApp_NavEnableSwipeNavigation()) {
            if (!this.isTaskRoot()) {
                finish();
            }
        }


    }


    // listview click listener
    @Override
    public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
        // Invoked for list rows; it closes the menu first, then starts a thread with the tapped
        // contact if a subject was entered.
        Log.d(TAG, "onItemClick");

        // Negative positions are dropped before anything else happens, including closing the menu.
        if(position<0)
            return;

        //hide the menu if an item is clicked
        AppConfig.Instance(mContext).animateMenuState(mMenuContainer,mContext,mMenuBtn,false);

        // Guards against a position beyond the current listRows, which is replaced after each
        // successful fetch.
        if(position >= listRows.size())
        {
            return;
        }

        NativeCommonListRow rowItem = listRows.get(position);

        Log.d(TAG, "Clicked on " + rowItem.itemID + " heading " + rowItem.headingName);

        if(regardingEditText.getText().toString().length() > 0) {
            createThread(rowItem);
        }
        else
        {
            // With an empty subject nothing is sent, and a long toast asks the user to fill it in.
            Toast.makeText(mContext, "Please set the Title/Subject field. This is the title of the new message thread.", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Fetches the contacts for this module: shows the spinner, sends a form-encoded GET to
     * schemaLink carrying the user and device ids and the JWT, and rebuilds the list from the
     * response's contacts array.
     */
    private void getContacts()
    {
        mSpinner.setVisibility(View.VISIBLE);


        CommonAPIQueryDetails apiQueryDetails = new CommonAPIQueryDetails();
        apiQueryDetails.jwt = UserSingleton.Instance(mContext.getApplicationContext()).getJWT();
        apiQueryDetails.domain = UserSingleton.Instance(mContext.getApplicationContext()).getDomain();
        apiQueryDetails.mContext = mContext;
        apiQueryDetails.requestContentType = "application/x-www-form-urlencoded";

        String userID = UserSingleton.Instance(mContext.getApplicationContext()).getUserID();
        String userDeviceID = UserSingleton.Instance(mContext.getApplicationContext()).getUserDeviceID();
        String jwt = UserSingleton.Instance(mContext.getApplicationContext()).getJWT();


        Uri.Builder uriBuilder = new Uri.Builder();
        // The user id is sent under both user_id and userid, and the JWT goes in the query as well
        // as in apiQueryDetails.jwt.
        uriBuilder.appendQueryParameter("user_id", userID)
                .appendQueryParameter("userid", userID)
                .appendQueryParameter("deviceUUID", userDeviceID)
                .appendQueryParameter("jwt", jwt);


        // Empty when no ModuleSchemaLink extra was given.
        apiQueryDetails.requestUrl = this.schemaLink;
        apiQueryDetails.requestMethod = "GET";
        apiQueryDetails.requestQuery = uriBuilder.build().getEncodedQuery();

        new CommonAPITask() {
            @Override protected void onPostExecute(CommonAPIQueryDetails result){

                //Hide spinner in callback
                mSpinner.setVisibility(View.INVISIBLE);

                if(result.success) {

                    Log.d(TAG, "getContacts SUCCEEDED");
                    Log.d(TAG, "getContacts = " + result.jsonStr);

                    // Both defaults are empty, so a blank body, a parse error or a missing or null
                    // contacts key all leave a zero-length array.
                    JSONArray contactsData = new JSONArray();

                    JSONObject jsonResp = new JSONObject();
                    try {
                        if(result.jsonStr != null && result.jsonStr.length() > 0) {
                            jsonResp = new JSONObject(result.jsonStr);
                        }

                        if(jsonResp.has("contacts") && !jsonResp.isNull("contacts"))
                        {
                            contactsData = jsonResp.getJSONArray("contacts");
                            Log.d(TAG, "contactsData = " + contactsData);
                        }
                    } catch (JSONException jexc) {

                    }
                    // An empty array leaves the current rows on screen unchanged. A non-empty
                    // array whose entries all fail the filter below replaces them with an empty
                    // list.
                    if(contactsData.length() > 0)
                    {
                        ArrayList<NativeCommonListRow> dataArrayList = new ArrayList<NativeCommonListRow>();

                        //load in each contact with a positive user id
                        for(int i=0; i < contactsData.length(); i++)
                        {
                            // Each contact is parsed in its own try, so one bad entry is skipped
                            // without dropping the others.
                            try {
                                JSONObject contactObj = contactsData.getJSONObject(i);
                                Log.d(TAG, "getThreadMetadata msg data = " + contactObj);

                                NativeCommonListRow nativeCommonRow = new NativeCommonListRow();

                                // JSONObject.isNull is true for both a missing and a null key, so
                                // such contacts are skipped, as are ids of zero or below; for
                                // example user_id 0 gives no row.
                                if(!contactObj.isNull("user_id"))
                                {
                                    long itemID = contactObj.getLong("user_id");
                                    if (itemID > 0 )
                                    {
                                        nativeCommonRow.itemID = itemID;

                                        // A missing or null name or image URL becomes "", so rows
                                        // never hold null for these fields.
                                        nativeCommonRow.headingName = contactObj.isNull("contact_name") ? "" : contactObj.getString("contact_name");


                                        nativeCommonRow.imageUrl = contactObj.isNull("image_url") ? "" : contactObj.getString("image_url");



                                        dataArrayList.add(nativeCommonRow);
                                    }
                                }
                            } catch (JSONException jexc) {

                            }
                        }

                        // The new list replaces the old one and is passed to the adapter, keeping
                        // onItemClick's indexes in line with what is shown.
                        listRows = dataArrayList;
                        mAdapter.setDataSet(listRows);
                    }
                }
                else
                {
                    //failure
                    Log.d(TAG, "getContacts Failed");
                }
            }
        }.execute(apiQueryDetails);
    }


    /**
     * Creates a thread with the given contact: POSTs the subject, recipient id and thread type 1
     * to the fixed create-message-thread path, and on a returned thread_id opens that thread.
     */
    private void createThread(NativeCommonListRow recipientData)
    {
        // Checked again here even though onItemClick already checked it.
        if(regardingEditText.getText().toString().length() > 0)
        {
            mSpinner.setVisibility(View.VISIBLE);

            // Final so the callback can use it as the thread title.
            final String subject = regardingEditText.getText().toString();

            // Turns the long id into a string by concatenation; for example 42 gives "42".
            String recipientId = "" + recipientData.itemID;

            CommonAPIQueryDetails apiQueryDetails = new CommonAPIQueryDetails();
            apiQueryDetails.jwt = UserSingleton.Instance(mContext.getApplicationContext()).getJWT();
            apiQueryDetails.domain = UserSingleton.Instance(mContext.getApplicationContext()).getDomain();
            apiQueryDetails.mContext = mContext;
            apiQueryDetails.requestContentType = "application/x-www-form-urlencoded";

            final String userID = UserSingleton.Instance(mContext.getApplicationContext()).getUserID();
            String userDeviceID = UserSingleton.Instance(mContext.getApplicationContext()).getUserDeviceID();
            String jwt = UserSingleton.Instance(mContext.getApplicationContext()).getJWT();


            Uri.Builder uriBuilder = new Uri.Builder();
            uriBuilder.appendQueryParameter("user_id", userID)
                    .appendQueryParameter("userid", userID)
                    .appendQueryParameter("deviceUUID", userDeviceID)
                    .appendQueryParameter("jwt", jwt);

            // The recipient, title and thread type are added after the same user, device and JWT
            // fields that getContacts sends.
            uriBuilder.appendQueryParameter("recipient_id", recipientId)
                      .appendQueryParameter("title", subject)
                      .appendQueryParameter("thread_type", "" + 1);

            apiQueryDetails.requestUrl = "/cicms/api/v2/poweredapp/enc_messaging/create-message-thread";
            apiQueryDetails.requestMethod = "POST";
            apiQueryDetails.requestQuery = uriBuilder.build().getEncodedQuery();

            new CommonAPITask() {
                @Override protected void onPostExecute(CommonAPIQueryDetails result){

                    //Hide spinner in callback
                    mSpinner.setVisibility(View.INVISIBLE);

                    // A failed request only logs; the spinner is already hidden and the user stays
                    // on this screen.
                    if(result.success) {

                        Log.d(TAG, "createThread SUCCEEDED");
                        Log.d(TAG, "createThread = " + result.jsonStr);

                        JSONObject jsonResp = new JSONObject();
                        try {
                            if(result.jsonStr != null && result.jsonStr.length() > 0) {
                                jsonResp = new JSONObject(result.jsonStr);
                            }

                            // Without a thread_id nothing happens, and a non-numeric value makes
                            // getLong throw into the silent catch, so the user stays here in both
                            // cases.
                            if(!jsonResp.isNull("thread_id"))
                            {
                                //build the new thread data from the returned thread id
                                Long threadID = jsonResp.getLong("thread_id");

                                NativeMessageCentreThreadData threadData = new NativeMessageCentreThreadData();

                                threadData.thread_id = threadID;
                                threadData.thread_title = subject;

                                // The members list holds the current user first and the chosen
                                // contact second, using the row's id, name and image URL.
                                ArrayList<NativeMessageCentreMember> members = new ArrayList<NativeMessageCentreMember>();

                                NativeMessageCentreMember currentUserData = new NativeMessageCentreMember();
                                currentUserData.user_id = userID;
                                currentUserData.image_url = "";

                                currentUserData.contact_name = UserSingleton.Instance(mContext).getFullUsername();

                                members.add(currentUserData);

                                NativeMessageCentreMember selectedContactData = new NativeMessageCentreMember();
                                selectedContactData.user_id = "" + recipientData.itemID;
                                selectedContactData.contact_name = recipientData.headingName;
                                selectedContactData.image_url = recipientData.imageUrl;

                                members.add(selectedContactData);

                                threadData.members = members;

                                Log.d(TAG, "Clicked on " + threadData.thread_id + " heading " + threadData.thread_title);


                                //get information about which member is not the current user
                                NativeMessageCentreMember oppositeMemberToCurrentUser = threadData.getOppositeMemberIfUser(userID);

                                //go to specific thread activity
                                Intent intent = new Intent(mContext, NativeThreadMessagesActivity.class);
                                // CLEAR_TOP is set; the thread screen gets the other member's name
                                // and image, the title, the id as a string and the whole thread as
                                // JSON.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("ContactName",oppositeMemberToCurrentUser.contact_name);
                                intent.putExtra("Regarding", threadData.thread_title);
                                intent.putExtra("ContactImage", oppositeMemberToCurrentUser.image_url);
                                intent.putExtra("ThreadID", "" + threadData.thread_id);
                                intent.putExtra("ThreadData", threadData.toJSONString());

                                mContext.startActivity(intent);

                                // This screen finishes after starting the thread, so back from the
                                // thread does not return to the contact picker.
                                finish();
                            }
                        } catch (JSONException jexc) {

                        }
                    }
                    else
                    {
                        //failure
                        Log.d(TAG, "createThread Failed");
                    }
                }
            }.execute(apiQueryDetails);
        }

    }





}
