/*
 * Shows the signed-in user's message threads, fetched by an asynchronous POST request and drawn in
 * a RecyclerView. The list is reloaded on every resume, from the menu's refresh button, and when a
 * local broadcast reports a new message while the screen is visible. Tapping a row opens the
 * thread screen with the contact, title and the whole thread as JSON. The plus button opens the
 * send-to screen for the module whose native code matches the configured message centre code. A
 * module menu slides over the list, blocks list touches while open, and closes from its buttons,
 * from an item tap or from an up swipe that the gesture filter detects. The filter is fed from
 * dispatchTouchEvent.
 */
package pelvara.com.apppoweredby_android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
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

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeMessageCentreActivity extends PelvaRaActivity implements AdapterView.OnItemClickListener,SimpleGestureFilter.SimpleGestureListener {

    private static String TAG = "NativeMessageCentreActivity";

    /**
     * Bundle keys under which onSaveInstanceState stores the two fields below, so that onCreate
     * can read them back after recreation.
     */
    private final static String haveAlreadyCheckedDataKey = "haveAlreadyCheckedDataKey";
    private final static String timeSinceLastAPICallKey = "timeSinceLastAPICallKey";

    private RelativeLayout mParentLayout;
    private TextView mHeadingTextView;
    private ProgressBar mSpinner;
    private SimpleGestureFilter detector;

    private String moduleName;
    private String schemaLink;
    private NativeListModule startModuleDetails;

    private ArrayList<NativeMessageCentreThreadData> listRows;
    private RecyclerView mRecyclerView;
    private NativeMessageCentreListAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    private Button mMenuBtn;
    private LinearLayout mMenuContainer;
    private ListView mMenuListView;
    private ModuleAdapter mModuleAdapter;

    private Button mPlusButton;

    private Button mWebBackButton;
    private Button mRefreshButton;
    private Button mSettingsButton;


    /**
     * Set true at the end of every onCreate. It is forced back to false there when more than 5000
     * ms have passed since timeSinceLastAPICall.
     */
    private boolean haveAlreadyCheckedData;
    /**
     * Wall-clock milliseconds. It starts at 0, so a fresh instance always counts as stale, because
     * the current epoch time minus 0 is far above 5000.
     */
    private long timeSinceLastAPICall;


    private Context mContext;

    private Date lastOnActivityDate;
    private String currentUserID;

    /**
     * True only between onResume and onPause. The broadcast receiver checks it before reloading
     * threads.
     */
    private boolean activityIsVisible;


    /**
     * Registered in onResume and unregistered in onPause. It compares the "action" extra
     * case-insensitively, and only "new_message_for_thread" triggers a reload.
     */
    private BroadcastReceiver mFirebaseMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getStringExtra("action");

            Log.d("receiver", "Got action: " + action);

            if ( action.equalsIgnoreCase("new_message_for_thread")) {

                if ( activityIsVisible )
                    getMessageThreads();

                if ( intent.hasExtra("thread_id") ) {

                }

            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //////////////////////////////////

        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        // On API 23 and later the status bar takes the configured nav colour. Older versions get a
        // fallback theme instead.
        if (currentapiVersion >= Build.VERSION_CODES.M )
        {
            Window window = getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(AppConfig.Instance(this).getApp_NavBackgroundColor());


            // Common - Force All Nav Bar items to light OR dark
            View decorView = window.getDecorView();

            // Starts from the current flags so that only the light-status bit changes and other
            // system UI flags are kept.
            int uiOptions = decorView.getSystemUiVisibility();

            if ( AppConfig.Instance(this).isApp_NavCommonUseLightStatusStyle() ) {
                // Clearing SYSTEM_UI_FLAG_LIGHT_STATUS_BAR gives light status icons. Setting it,
                // in the else branch, gives dark icons for a light bar.
                uiOptions = uiOptions & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            else {
                uiOptions = uiOptions | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }

            decorView.setSystemUiVisibility(uiOptions);
        }
        else
        {
            // App theme for older Android versions
            setTheme(R.style.AppThemeOldFull);
        }

        // Must come before every findViewById call below, which would otherwise return null.
        setContentView(R.layout.base_activity_native_message_centre );

        // Restores the check flag across recreation. The 5-second test below can still reset it.
        if ( savedInstanceState != null ){
            if ( savedInstanceState.containsKey( haveAlreadyCheckedDataKey )) {
                haveAlreadyCheckedData = savedInstanceState.getBoolean( haveAlreadyCheckedDataKey );
            }
        }


        timeSinceLastAPICall = 0;
        if ( savedInstanceState != null ){
            if ( savedInstanceState.containsKey( timeSinceLastAPICallKey )) {
                timeSinceLastAPICall = savedInstanceState.getLong( timeSinceLastAPICallKey, 0l );
                Log.d(TAG, "timeSinceLastAPICall = " + timeSinceLastAPICall );
            }
        }



        detector = new SimpleGestureFilter(this,this);

        //////////////////////////////
        // APP SPECIFIC


        listRows = new ArrayList<>();

        mContext = this;
        // Fetched again in onResume. onItemClick uses it to pick the other member of a thread.
        currentUserID = UserSingleton.Instance( mContext ).getUserID(  );

        // The field is null on any new instance, so creation time is reported to the application
        // as a user interaction.
        if ( lastOnActivityDate == null ) {
            lastOnActivityDate = new Date();
            Application_PoweredBy.onUserInteraction( lastOnActivityDate );
        }


        mParentLayout = (RelativeLayout) findViewById( R.id.native_messagecentre_parent_layout );
        mSpinner = (ProgressBar) findViewById( R.id.native_messagecentre_progressbar );
        // MULTIPLY tints the indeterminate spinner with the configured indicator colour.
        mSpinner.getIndeterminateDrawable().setColorFilter( AppConfig.Instance(mContext).getApp_IndicatorViewColor(), PorterDuff.Mode.MULTIPLY );

        ////////

        Bundle extras = this.getIntent().getExtras();


        // Fixed title. It is also used in the analytics screen name in onResume.
        moduleName = "Message Centre";

        mHeadingTextView = (TextView) findViewById( R.id.native_messagecentre_heading_textview );
        mHeadingTextView.setText( moduleName );



        Long nowTime = new Date().getTime();

        // Example: saved timestamp 10000, now 16000. The gap is 6000, which is over 5000, so the
        // flag becomes false, and if connected the timestamp becomes 16000.
        if ( nowTime - timeSinceLastAPICall > 5000l )
            haveAlreadyCheckedData = false;

        if (isConnectedForOfflineModules(mContext) )
        {
            if (!haveAlreadyCheckedData )
            {
                timeSinceLastAPICall = nowTime;

                Log.d(TAG, "timeSinceLastAPICall set as " + timeSinceLastAPICall );
            }
        }

        // Set whether or not a connection was found, so a recreation within 5 seconds keeps the
        // earlier timestamp.
        haveAlreadyCheckedData = true;



        ////////////////////
        // Common - Menu


        mMenuContainer = (LinearLayout) findViewById( R.id.native_messagecentre_menu_container );
        AppConfig.Instance(mContext).styleMenu( mMenuContainer,mContext  );


        /////////////////////

        mRecyclerView = (RecyclerView) findViewById(R.id.native_messagecentre_main_listview );

        // Tells the RecyclerView that item changes do not resize it, so it can skip a full layout.
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Local copy with the same value as the field. It is handed to the adapter, which receives
        // listRows and this activity as its AdapterView.OnItemClickListener.
        String currentUserID = UserSingleton.Instance( mContext ).getUserID(  );

        mAdapter = new NativeMessageCentreListAdapter( mContext, listRows, this, currentUserID );
        mRecyclerView.setAdapter(mAdapter);


        // Returning true intercepts the gesture, so rows get no taps while the menu is visible.
        // With the menu hidden, touches pass through normally.
        mRecyclerView.addOnItemTouchListener( new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Block list touches while the menu is open

                if (mMenuContainer.getVisibility() == View.VISIBLE)
                    return true;

                return false;
            }
        });


        //////////////

        LinearLayout mHeading =  (LinearLayout) findViewById( R.id.native_messagecentre_heading_layout );

        // Icon font applied to the plus button, so its label renders as a glyph.
        Typeface font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");



        mMenuBtn = (Button) findViewById( R.id.native_messagecentre_menu_button );
        mMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Toggles the menu. Before opening, the module adapter is told to redraw its rows.
                if (mMenuContainer.getVisibility() == View.VISIBLE )
                {
                    AppConfig.Instance(mContext).animateMenuState( mMenuContainer,mContext,  mMenuBtn,false );
                }
                else
                {
                    mModuleAdapter.notifyDataSetChanged();

                    AppConfig.Instance(mContext).animateMenuState(  mMenuContainer, mContext, mMenuBtn,true );
                }
            }
        });


        mPlusButton = (Button) findViewById( R.id.native_messagecentre_plus_button );
        mPlusButton.setTypeface(font);
        mPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Works on a copy of the module array and stops at the first module whose
                // nativeModule equals the configured message centre code. If none matches, the tap
                // does nothing.
                ArrayList moduleList = new ArrayList< ModuleData>( UserSingleton.Instance(mContext.getApplicationContext()).getModuleArray() );
                for (int i = 0; i < moduleList.size(); i++) {
                    final ModuleData obj = (ModuleData) moduleList.get(i);

                    if ( obj.nativeModule == AppConfig.Instance(mContext).getApp_NativeMessageCentreCode( ).intValue() ) {

                        // The URL is the API scheme prefix, the domain, "/" and the module link.
                        // It is stored as the current menu URL and also passed as the schema link
                        // extra.
                        String niceUrl = AppConfig.Instance(mContext).getApp_APIHttpString() +
                                UserSingleton.Instance(mContext.getApplicationContext()).getDomain() + "/" + obj.link;

                        UserSingleton.Instance(mContext.getApplicationContext()).setCurrentMenuUrl(niceUrl);

                        Intent intent = new Intent( NativeMessageCentreActivity.this, NativeMessageSendToActivity.class);
                        intent.putExtra("ModuleName", obj.title);
                        intent.putExtra("ModuleSchemaLink", niceUrl  );
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);

                        break;
                    }
                }

            }
        });


        ///////////////////////////////



        mMenuListView = (ListView) findViewById( R.id.common_menu_listview );

        // The menu list is built once here from a copy of the user's module array.
        ArrayList moduleList = new ArrayList< ModuleData>( UserSingleton.Instance(mContext.getApplicationContext()).getModuleArray() );
        mModuleAdapter = new ModuleAdapter( mContext, moduleList );
        mMenuListView.setAdapter(mModuleAdapter);
        // Closes the menu first, then lets AppConfig decide where the chosen module navigates.
        mMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                Log.d( TAG, "cliked on item " + position );

                AppConfig.Instance(mContext).animateMenuState( mMenuContainer,mContext,  mMenuBtn, false);

                ModuleData obj = (ModuleData) mModuleAdapter.getItem(position);

                AppConfig.Instance(mContext).handleNonMainScreenMenuNavigation( mContext, obj );

            }
        });

        // Closes the menu and then finishes this screen.
        mWebBackButton = (Button) findViewById( R.id.common_menu_back_button );
        mWebBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppConfig.Instance(mContext).animateMenuState( mMenuContainer,mContext,  mMenuBtn, false);

                NativeMessageCentreActivity.this.finish();
            }
        });

        // Closes the menu and reloads the thread list. The spinner shows until the request
        // returns.
        mRefreshButton = (Button) findViewById( R.id.common_menu_refresh_button );
        mRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppConfig.Instance(mContext).animateMenuState( mMenuContainer,mContext,  mMenuBtn, false);

                getMessageThreads();
            }
        });

        Button headerCloseButton = (Button) findViewById( R.id.common_menu_header_close_button );
        headerCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppConfig.Instance(mContext).animateMenuState( mMenuContainer,mContext,  mMenuBtn, false);
            }
        });



        // Opens the thread messages screen with none of the contact or thread extras that
        // onItemClick supplies.
        Button mTestButton = (Button) findViewById( R.id.native_messagecentre_test_button );
        mTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent( mContext, NativeThreadMessagesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(intent);
            }
        });


        ////////////////

        AppConfig.Instance(mContext).styleNativeMessageCentreScreen( findViewById(R.id.native_messagecentre_parent_layout) , mContext);



    }



    @Override
    protected void onResume() {
        super.onResume();

        // Paired with the unregister in onPause, so broadcasts reach this screen only while it is
        // in the foreground.
        LocalBroadcastManager.getInstance(mContext).registerReceiver( mFirebaseMessageReceiver, new IntentFilter("firebase_notification_broadcast") );

        activityIsVisible = true;

        // Sends a screen view only when analytics is enabled and the application supplies a
        // tracker.
        if ( AppConfig.Instance(mContext).isApp_GoogleAnalyticsEnabled() ) {
            Application_PoweredBy application = (Application_PoweredBy) getApplication();
            Tracker mTracker = application.getDefaultTracker();

            if (mTracker != null) {
                mTracker.setScreenName("Native " + moduleName + " - Android"  );
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }

        // Refreshed so that row taps resolve the other member against the current user.
        currentUserID = UserSingleton.Instance(mContext).getUserID(  );

        // Records this screen's URL as the current menu URL each time it resumes.
        String niceUrl = "https://" + UserSingleton.Instance(mContext.getApplicationContext()).getDomain() + "/messagecenterxxx";
        UserSingleton.Instance(mContext.getApplicationContext()).setCurrentMenuUrl(niceUrl);

        // The thread list is fetched on every resume, including the first one after onCreate.
        getMessageThreads();
    }

    @Override
    protected void onPause() {
        super.onPause();

        activityIsVisible = false;

        LocalBroadcastManager.getInstance(mContext).unregisterReceiver( mFirebaseMessageReceiver );
    }

    @Override
    public void onUserInteraction(){
        Log.d(TAG, "onUserInteraction");

        lastOnActivityDate = new Date();

        Application_PoweredBy.onUserInteraction( lastOnActivityDate );
    }


    @Override
    public void onBackPressed() {

        // stackSize() comes from the base activity. With more than one entry this screen just
        // finishes. Otherwise MainActivity starts in a cleared task, so back does not leave the
        // app.
        if ( stackSize() > 1 )
            finish();
        else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }


    ////////////////////

    @Override
    protected void onSaveInstanceState(Bundle outState) {



        // Saves both values under the keys that onCreate reads.
        outState.putBoolean(haveAlreadyCheckedDataKey,haveAlreadyCheckedData);
        outState.putLong(timeSinceLastAPICallKey,timeSinceLastAPICall);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // Only the flag is read here. The timestamp is read from the same bundle in onCreate.
        haveAlreadyCheckedData = savedInstanceState.getBoolean(haveAlreadyCheckedDataKey);

        super.onRestoreInstanceState(savedInstanceState);
    }





    ///////////////////////////




    @Override
    public boolean dispatchTouchEvent(MotionEvent me){
        // Call onTouchEvent of SimpleGestureFilter class
        this.detector.onTouchEvent(me);
        // The detector sees every touch before normal dispatch, and its result does not stop the
        // event from reaching views.
        return super.dispatchTouchEvent(me);
    }

    @Override
    public void onSwipe(int direction) {
        switch (direction) {
            // Only an up swipe is acted on, and only to close an open menu. All other directions
            // are ignored.
            case SimpleGestureFilter.SWIPE_UP:
                if (mMenuContainer.getVisibility() == View.VISIBLE )
                {
                    AppConfig.Instance(mContext).animateMenuState( mMenuContainer,mContext,  mMenuBtn,false );
                }
                break;
        }
    }

    @Override
    public void onDoubleTap() {
    }


    /**
     * Fires on a swipe from the left edge of the screen.
     */
    @Override
    public void onLeftEdgeSwipe() {
        Log.d( "onLeftEdgeSwipe","EDGE ************************" );


        // Does nothing unless swipe navigation is enabled in config. It then finishes the screen
        // only when another activity lies beneath it in the task.
        if (!AppConfig.Instance(mContext).isApp_NavEnableSwipeNavigation())
            return;

        if ( ! isTaskRoot() )
            finish();
    }


    @Override
    public void onPan(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY ) {
    }





    ////////////////////////





    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "onItemClick");

        // Negative positions are ignored.
        if (position < 0)
            return;

        AppConfig.Instance(mContext).animateMenuState( mMenuContainer,mContext,  mMenuBtn,false );

        // position indexes listRows, which getMessageThreads replaces together with the adapter's
        // data set so the indexes stay aligned.
        NativeMessageCentreThreadData threadData = listRows.get( position );

        Log.d(TAG, "Clicked on " + threadData.thread_id + " heading " + threadData.thread_title ) ;


        // The member other than the current user supplies the contact name and image shown on the
        // thread screen.
        NativeMessageCentreMember threadMember = threadData.getOppositeMemberIfUser( currentUserID );

        Intent intent = new Intent( mContext, NativeThreadMessagesActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("ContactName", threadMember.contact_name);
        intent.putExtra("Regarding", threadData.thread_title );
        intent.putExtra("ContactImage", threadMember.image_url );
        // Concatenation turns the numeric thread id into a String extra.
        intent.putExtra("ThreadID", "" + threadData.thread_id );
        // The whole thread is passed as a JSON string so the next screen can rebuild it.
        intent.putExtra("ThreadData", threadData.toJSONString() );


        mContext.startActivity(intent);
    }


    /**
     * Shows the spinner and sends the user id, under both "user_id" and "userid", and the device
     * UUID as a form-encoded POST body. The JWT and domain go in the request details.
     * CommonAPITask runs it asynchronously, and onPostExecute parses the "threads" array into the
     * list.
     */
    private void getMessageThreads(){

        mSpinner.setVisibility(View.VISIBLE);


        CommonAPIQueryDetails requestDetails = new CommonAPIQueryDetails();

        requestDetails.jwt = UserSingleton.Instance(mContext.getApplicationContext()).getJWT();
        requestDetails.domain = UserSingleton.Instance(mContext.getApplicationContext()).getDomain();
        requestDetails.mContext = mContext;
        requestDetails.requestContentType = "application/x-www-form-urlencoded";

        String userID = UserSingleton.Instance( mContext.getApplicationContext() ).getUserID();
        String deviceUUID = UserSingleton.Instance( mContext.getApplicationContext() ).getUserDeviceID();

        String userJWT = UserSingleton.Instance( mContext.getApplicationContext() ).getJWT();

        // A builder with only query parameters, so getEncodedQuery yields a body like
        // user_id=..&userid=..&deviceUUID=.. with values percent-encoded.
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("user_id", userID );
        builder.appendQueryParameter("userid", userID );
        builder.appendQueryParameter("deviceUUID", deviceUUID );


        requestDetails.requestUrl = "/cicms/api/v2/poweredapp/enc_messaging/get-message-threads";
        requestDetails.requestMethod = "POST";
        requestDetails.requestQuery = builder.build().getEncodedQuery();


        @SuppressWarnings("unchecked")
        CommonAPITask checkTask = new CommonAPITask(){

            @Override
            protected void onPostExecute(CommonAPIQueryDetails apiQueryDetails) {

                // Hidden on both success and failure.
                mSpinner.setVisibility( View.INVISIBLE );

                if ( apiQueryDetails.success ) {

                    Log.d(TAG, "getMessageThreads SUCCEEDED");

                    Log.d(TAG, "getMessageThreads = " + apiQueryDetails.jsonStr);

                    ArrayList<NativeMessageCentreThreadData> listReturn = new ArrayList<>();

                    JSONArray jsonThreads = new JSONArray();
                    JSONObject jObject = new JSONObject();

                    try {

                        // A null or empty body leaves jObject empty. jsonThreads then stays empty,
                        // and the list is cleared. The same happens for a body of "{}".
                        if ( apiQueryDetails.jsonStr != null &&  apiQueryDetails.jsonStr.length() > 0 )
                            jObject = new JSONObject( apiQueryDetails.jsonStr );

                        // A missing or null "threads" key also leaves the list empty. A parse
                        // error caught below has the same effect.
                        if ( jObject.has("threads") && !jObject.isNull("threads") ) {
                            jsonThreads = jObject.getJSONArray("threads");

                            Log.d(TAG, "getMessageThreads threads = " + jsonThreads );
                        }
                    } catch (JSONException e) {
                    }


                    if ( jsonThreads.length() > 0 ) {
                        for (int i = 0; i < jsonThreads.length(); i++) {

                            try {

                                // A bad entry only skips that thread. The rest are still added.
                                JSONObject dataObj = jsonThreads.getJSONObject(i);

                                Log.d(TAG, "getMessageThreads thread data = " + dataObj );

                                listReturn.add( new NativeMessageCentreThreadData( dataObj ) );

                            } catch (JSONException e) {

                            }
                        }
                    }


                    // The field is replaced before the adapter update, so onItemClick indexes the
                    // same list the adapter shows.
                    listRows = listReturn;


                    mAdapter.setDataSet( listRows );
                }
                else
                {
                    // On failure the list already on screen is left as it was.
                    Log.d(TAG, "getMessageThreads Failed");
                }



            }



        };

        checkTask.execute( requestDetails );

    }


}
