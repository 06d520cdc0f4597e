/*
 * Shows one location entry from a location-list module. It reads that entry's stored field details
 * from the local database, lays them out as image, text, phone, HTML and button rows in a scroll
 * view, and pins the entry's lat/long on a Google map with a directions link. onCreate reads the
 * intent extras and draws the local data through setUpView. It may then call getModuleStructure,
 * which chains to getModuleData and then getAllLocationListRequiredImages; each step saves to the
 * database and redraws through setUpView. setUpView and onMapReady share the marker fields, so
 * whichever of the two runs second places the marker. A fused-location client is connected in
 * onResume and its updates are removed in onPause, and a saved flag keeps Play services error
 * handling to one resolution at a time.
 */
package pelvara.com.apppoweredby_android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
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
import android.view.ViewGroup;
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

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

/**
 * The activity is itself the map callback, the Play services connection and failure listener, the
 * fused-location listener and the gesture listener, so every callback below runs on this one
 * instance. stackSize, isConnectedForOfflineModules and parseLatLongString are not defined in this
 * class and are reached through the superclass.
 */
public class LocationListDetailActivity extends PelvaRaActivity implements
        OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        SimpleGestureFilter.SimpleGestureListener{

    /**
     * Set to this activity in onCreate; the anonymous listeners and the async task callbacks use
     * it to reach the configuration and user singletons.
     */
    private Context mContext;
    private static String TAG = "LocationDetailActivity";
    private GoogleMap mMap;
    private SupportMapFragment mapFragment;
    private ScrollView mScrollView;
    private LinearLayout mScrollViewContainer;
    /**
     * Module record whose Local_ID setUpView checks before reading fields. It is reloaded from the
     * database after a structure fetch and replaced by the fetched module after a data fetch.
     */
    private LocationListModule startModuleDetails;
    /**
     * Rows for the whole module, sorted by orderValue. It starts empty and is filled only after a
     * data fetch or an image download, so the image pass finds nothing to download until
     * getModuleData has run.
     */
    private ArrayList<LocationListRow> listRows;
    private ProgressBar mSpinner;
    private LinearLayout mMenuContainer;
    private Button mMenuBtn;
    private ListView mMenuListView;
    private ModuleAdapter mModuleAdapter;
    private Button mWebBackButton, mRefreshButton, mSettingsButton;
    /**
     * Time of the last touch, which is also reported to Application_PoweredBy on every
     * interaction.
     */
    private Date lastOnActivityDate;
    private String moduleName, schemaLink, headingName;
    /**
     * Selects which record of the module this screen shows. It stays 0 when the LinkerID extra is
     * absent, and setUpView then draws nothing.
     */
    private Long linkerID;
    private TextView mHeadingTextView;

    private SimpleGestureFilter detector;
    private LinearLayout getDirectionContainer;
    private Button getDirectionsButton;
    /**
     * Marker state written by setUpView and read by onMapReady, by the end of setUpView and by the
     * directions button. Because both map paths read it, the marker appears whether the map or the
     * data becomes ready first.
     */
    private String markerTitle = "";
    private String markerSubTitle = "";
    /**
     * Raw latlong text of the entry, used unchanged as the directions destination. While it is
     * empty, the directions button does nothing.
     */
    private String markerLocString = "";
    /**
     * Parsed from markerLocString. It stays null until a non-empty latlong field is found, and
     * while it is null neither map path adds a marker.
     */
    private LatLng markerPosition;


    private GoogleApiClient mGoogleApiClient;
    /**
     * Rebuilt on each onConnected with a 10 second interval.
     */
    private LocationRequest mLocationRequest;
    private Location mLastLocation;

    /**
     * Bundle key under which mResolvingError is saved, so a resolution that is in progress
     * survives recreation, such as a rotation while the Play services screen is showing.
     */
    private static final String STATE_RESOLVING_ERROR = "resolving_error";

    // Bool to track whether the app is already resolving an error
    private boolean mResolvingError = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The light-status-bar flag needs API 23, so only those devices get the coloured status
        // bar; older ones switch to the full AppThemeOldFull theme instead.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            Window window = getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // setStatusBarColor only takes effect with translucency cleared and system bar
            // backgrounds drawn, which is why the two flag changes come first.
            window.setStatusBarColor(AppConfig.Instance(this).getApp_NavBackgroundColor());

            View view = window.getDecorView();
            int flags = view.getSystemUiVisibility();

            // Only the light-status-bar bit is changed by masking, so other visibility flags on
            // the decor view are kept. When the config asks for the light style, the bit is
            // cleared and the icons draw light; otherwise it is set and they draw dark.
            if( AppConfig.Instance(this).isApp_NavCommonUseLightStatusStyle()) {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            else {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            view.setSystemUiVisibility(flags);

        }
        else{
            setTheme(R.style.AppThemeOldFull);
        }
        // The flag is false on a fresh start and restored from the bundle after recreation, so a
        // resolution already under way is not started again.
        mResolvingError = savedInstanceState != null
                && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);


        setContentView(R.layout.base_activity_native_location_list_detail);

        // The map loads asynchronously, so onMapReady may arrive before or after setUpView has
        // parsed the marker.
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.nativelocationdetail_map);
        mapFragment.getMapAsync(this);

        mContext = this;
        detector = new SimpleGestureFilter(this,this);
        // On a new instance this field is null, so opening the screen counts as user activity for
        // the application's timer.
        if( lastOnActivityDate == null ) {
            lastOnActivityDate = new Date();
            Application_PoweredBy.onUserInteraction(lastOnActivityDate);
        }
        Bundle extras = getIntent().getExtras();
        // Defaults for missing extras. PushAction becomes startTask, and only doFlush or doRefresh
        // (matched without regard to case) trigger a fetch below; any other value leaves the local
        // data on screen.
        String startTask = "doNothing";
        moduleName = "Location Detail";
        schemaLink = "";
        linkerID = 0L;
        headingName = "Detail";
        if ( extras != null ) {
            if ( extras.containsKey("ModuleName") ) {
                moduleName = extras.getString("ModuleName");
            }
            if ( extras.containsKey("ModuleSchemaLink") ) {
                schemaLink = extras.getString("ModuleSchemaLink");
                // The schema link becomes the user singleton's current menu URL here and again in
                // every onResume.
                UserSingleton.Instance(mContext.getApplicationContext()).setCurrentMenuUrl(schemaLink);
            }
            if ( extras.containsKey("LinkerID") ) {
                linkerID = extras.getLong("LinkerID");
            }
            if ( extras.containsKey("HeadingName") ) {
                headingName = extras.getString("HeadingName");
            }
            if ( extras.containsKey("PushAction") ) {
                startTask = extras.getString("PushAction");
            }
        }

        // Empty until getModuleData loads rows; the image download pass iterates it.
        listRows = new ArrayList<LocationListRow>();
        mSpinner = (ProgressBar) findViewById(R.id.nativelocationdetail_progressbar);
        // MULTIPLY tints the indeterminate drawable with the configured indicator colour.
        mSpinner.getIndeterminateDrawable().setColorFilter(AppConfig.Instance(mContext).getApp_IndicatorViewColor(), android.graphics.PorterDuff.Mode.MULTIPLY);

        mHeadingTextView = (TextView) findViewById(R.id.nativelocationdetail_heading_textview);
        mHeadingTextView.setText(headingName);

        mScrollView = (ScrollView) findViewById(R.id.nativelocationdetail_scrollview);
        mScrollViewContainer = (LinearLayout) findViewById(R.id.nativelocationdetail_container);
        startModuleDetails = new LocationListModule();
        startModuleDetails.Location_Module_Domain = UserSingleton.Instance(mContext.getApplicationContext()).getDomain();
        Log.d(TAG,"Start Module domain = "+startModuleDetails.Location_Module_Domain);

        startModuleDetails.Location_Module_Cell_Layout = 1L;
        startModuleDetails.Location_Module_Name = moduleName;
        startModuleDetails.Location_Module_Schema_Url = schemaLink;

        // The database lookup by schema link and module name replaces the object built above. Its
        // Local_ID is what decides whether setUpView finds any data. The domain is then set again
        // from the user singleton, so the module carries the current domain for any fetch.
        startModuleDetails = Application_PoweredBy.dbHelper.getLocationListModule(schemaLink,moduleName);
        Log.d(TAG,"Start Module domain 2= "+startModuleDetails.Location_Module_Domain);
        Log.d(TAG,"Start Module local 2= "+startModuleDetails.Location_Module_Local_ID);
        startModuleDetails.Location_Module_Domain = UserSingleton.Instance(mContext.getApplicationContext()).getDomain();

        // Must be bound before setUpView, which sizes this container to the map's width.
        getDirectionContainer = (LinearLayout) findViewById(R.id.nativelocationdetail_directions_ll);
//        artificially setup the view
                setUpView();

                // Local data is already shown by setUpView above. Flush takes precedence over
                // refresh; neither runs offline. The flush path marks the module to flush before
                // fetching. Location_Module_Always_Flush and Always_Refresh are never null.
                if(startTask.equalsIgnoreCase("doFlush") || startModuleDetails.Location_Module_Always_Flush.equalsIgnoreCase("true")){
                    if( isConnectedForOfflineModules(mContext) ){
                        startModuleDetails.Location_Module_Always_Flush = "true";
                        getModuleStructure(startModuleDetails);
                    }
                }
                else if(startTask.equalsIgnoreCase("doRefresh") || startModuleDetails.Location_Module_Always_Refresh.equalsIgnoreCase("true")){
                    if( isConnectedForOfflineModules(mContext) ){
                        getModuleStructure(startModuleDetails);
                    }
                }


        mMenuContainer = (LinearLayout) findViewById(R.id.nativelocationdetail_menu_container);
        // The menu container is styled before the menu button can open it.
        AppConfig.Instance(mContext).styleMenu(mMenuContainer,mContext);

        LinearLayout headingLayout = (LinearLayout) findViewById(R.id.nativelocationdetail_heading_layout);
        // FontAwesome glyphs are used for the directions button. createFromAsset throws if the
        // file is missing from assets.
        Typeface font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");


        mMenuBtn = (Button) findViewById(R.id.nativelocationdetail_menu_button);
        mMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button toggles the menu. Before the menu opens, the adapter is told to
                // redraw so the list reflects its current data.
                if( mMenuContainer.getVisibility() == View.VISIBLE ) {
                    AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);
                } else {
                    mModuleAdapter.notifyDataSetChanged();
                    AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, true);
                }
            }
        });
        mMenuListView = (ListView) findViewById(R.id.common_menu_listview);
        // The module array is copied into a new list for the adapter and the message-centre menu
        // setup. The internalbutton handler reads the singleton's array directly instead.
        ArrayList<ModuleData> moduleData = new ArrayList<ModuleData>(UserSingleton.Instance(mContext.getApplicationContext()).getModuleArray());

        mModuleAdapter = new ModuleAdapter(mContext,moduleData);
        mMenuListView.setAdapter(mModuleAdapter);
        mMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG,"cliked on item "+position);
                // The menu is closed first so it is not left open if navigation returns to this
                // screen.
                AppConfig.Instance(mContext).animateMenuState(mMenuContainer,mContext,mMenuBtn, false);
                ModuleData moduleData = (ModuleData) mModuleAdapter.getItem(position);
                AppConfig.Instance(mContext).handleNonMainScreenMenuNavigation(mContext,moduleData);
            }
        });

        mWebBackButton = (Button) findViewById(R.id.common_menu_back_button);
        mWebBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);
                // Same rule as onBackPressed: with more than one entry, finish returns to the
                // previous screen; otherwise MainActivity starts in a cleared task.
                int stackSize = stackSize();
                if( stackSize > 1  ) {
                    finish();

                } else {
                    Intent mainActivityIntent = new Intent(LocationListDetailActivity.this, MainActivity.class);
                    mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(mainActivityIntent);

                }
            }
        });


        // When offline, the refresh button only closes the menu; when online, it reruns the
        // structure and data fetch for the current module.
        mRefreshButton = (Button) findViewById(R.id.common_menu_refresh_button);
        mRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.Instance(mContext).animateMenuState(mMenuContainer,mContext,mMenuBtn, false);
                if( isConnectedForOfflineModules(mContext) ){
                    getModuleStructure(startModuleDetails);
                }

            }
        });

        Button mMenuCloseBtn = (Button) findViewById(R.id.common_menu_header_close_button);
        mMenuCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);
            }
        });

        getDirectionsButton = (Button) findViewById(R.id.nativelocationdetail_directions_btn);
        getDirectionsButton.setTypeface(font);
        getDirectionsButton.setTextColor(Color.parseColor("#FFFFFF"));
        getDirectionsButton.setText(R.string.get_directions);
        getDirectionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // markerLocString is placed as the daddr value of a maps URL and opened with
                // ACTION_VIEW, so any app that handles the link can show the route.
                if( markerLocString != null && markerLocString.length() > 0) {
                    Intent googleIntent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.com/maps?daddr="+markerLocString));
                    startActivity(googleIntent);
                }
            }
        });


        // Screen styling is applied after all views are built so it reaches the views found above.
        AppConfig.Instance(mContext).styleNativeLocationDetailScreen(findViewById(R.id.activity_native_location_list_detail),mContext);
        // The menu is set up for the message centre with the same module list that the adapter
        // holds.
        AppConfig.Instance(mContext).setupMenuForMessageCentre(mMenuContainer,mContext,moduleData);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A client is built only when none exists or the current one is not connected; onConnected
        // then requests location updates.
        if(mGoogleApiClient == null || ! mGoogleApiClient.isConnected()){
            buildGoogleApiClient();
            mGoogleApiClient.connect();
        }

        // schemaLink is empty when no extra was given, so only a real link overwrites the current
        // menu URL.
        if(schemaLink.length()>0) {
            UserSingleton.Instance(mContext.getApplicationContext()).setCurrentMenuUrl(schemaLink);
        }

        // The screen name uses headingName, which setUpView may replace with the entry's first
        // text field, so later resumes report the entry's title.
        if( AppConfig.Instance(mContext).isApp_GoogleAnalyticsEnabled() ) {
            // Get tracker.
            Tracker t = ((Application_PoweredBy) getApplication()).getDefaultTracker();

            if (null != t) {
                // Set screen name.
                t.setScreenName("Native Location Detail "+ headingName + " - Android");

                // Send a screen view.
                t.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Updates are only removed while connected; the client object is kept, and onResume reuses
        // it if it is still connected.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    @Override
    public void onUserInteraction() {
        Log.d(TAG, "onUserInteraction");
        // Every touch anywhere on the screen refreshes the timestamp and notifies the application.
        lastOnActivityDate = new Date();
        Application_PoweredBy.onUserInteraction(lastOnActivityDate);

    }

    @Override
    public void onBackPressed() {
        // With more than one entry, finishing returns to the previous screen. Otherwise
        // MainActivity is started with NEW_TASK and CLEAR_TASK, so back leads to the main screen
        // instead of leaving the app.
        int stackSize = stackSize();
        if( stackSize > 1  ) {
            finish();

        } else {
            Intent mainActivityIntent = new Intent(LocationListDetailActivity.this, MainActivity.class);
            mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainActivityIntent);

        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        /*
         * Call onTouchEvent of SimpleGestureFilter class
         */
        this.detector.onTouchEvent(ev);
        // The gesture filter sees every event before normal dispatch, even over children that
        // consume touches, but the return value comes from super, so children still handle their
        // touches.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onSwipe(int direction) {

        // only an up swipe closes an open menu
        switch (direction) {

            // Down and left swipes are accepted and ignored.
            case SimpleGestureFilter.SWIPE_DOWN:
                break;
            case SimpleGestureFilter.SWIPE_LEFT:
                break;
            case SimpleGestureFilter.SWIPE_UP:
                if( mMenuContainer.getVisibility() == View.VISIBLE ) {
                    AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);
                }
                break;

        }

    }

    @Override
    public void onDoubleTap() {
    }

    @Override
    public void onPan(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    }

    @Override
    public void onLeftEdgeSwipe() {
        Log.d("onLeftEdgeSwipe","EDGE ************************");
        // An edge swipe goes back only when the config enables swipe navigation. The task-root
        // check keeps the last activity in the task from being finished, which would close the
        // app.
        if(AppConfig.Instance(mContext).isApp_NavEnableSwipeNavigation()) {

            if (!this.isTaskRoot() ) {
                this.finish();
            }
        }

    }

    /**
     * This activity is registered for both connection callbacks, and only the LocationServices API
     * is added.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void onConnected(Bundle data) {
            // Both the normal and the fastest interval are 10000 ms, so fixes come at most every
            // 10 seconds with balanced power accuracy.
            mLocationRequest = new LocationRequest();
            mLocationRequest.setInterval(10000);
            mLocationRequest.setFastestInterval(10000);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

            // Updates are requested only with fine-location permission granted and the client
            // connected; without the permission, no updates arrive and no error is raised.
            if (ContextCompat.checkSelfPermission( this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED && mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            }

    }

    @Override
    public void onConnectionSuspended(int i) {

    }
    private static final String DIALOG_ERROR = "dialog_error";
    private static final int REQUEST_RESOLVE_ERROR = 1002;

    @Override
    public void onConnectionFailed(ConnectionResult result) {

            // While a resolution or error dialog is active, later failures are ignored so only one
            // is shown at a time.
            if( mResolvingError) {
                return;
            }
            // A resolvable failure launches the Play services screen, whose result returns to
            // onActivityResult under REQUEST_RESOLVE_ERROR. If that intent cannot be sent, the
            // client simply tries to connect again.
            if( result.hasResolution()) {
                try {
                    mResolvingError = true;
                    result.startResolutionForResult(this,REQUEST_RESOLVE_ERROR);
                } catch (IntentSender.SendIntentException e) {
                    mGoogleApiClient.connect();
                }
            } else {
                // An unresolvable failure shows the error dialog; the flag stays set until
                // onDialogDismissed clears it.
                showErrorDialog(result.getErrorCode());
                mResolvingError = true;
            }

    }

    @Override
    public void onLocationChanged(Location location) {
        // Only the latest fix is kept.
        mLastLocation = location;
        Log.d(TAG,"NEW LOCATION = "+location.toString());
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;
        // The map is configured each time it becomes ready, before any marker is drawn.
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // The my-location layer requires fine-location permission; without it, the map shows no
        // position dot and no exception is raised.
        if (ContextCompat.checkSelfPermission( this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
            Log.d(TAG,"permissions set");

        }
        // Rotation and the map toolbar are turned off, so north stays up and tapping the marker
        // shows no external map shortcuts.
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);

        Log.d(TAG,"onMapReady marker attempt");
        // If setUpView already parsed a position, the marker is drawn here. clear removes any
        // earlier marker so only one pin shows, centred at zoom 13.
        if( markerPosition != null){

                mMap.clear();
                Log.d(TAG,"onMapReady adding marker");
                MarkerOptions mMarker = new MarkerOptions().position(markerPosition).title(markerTitle).snippet(markerSubTitle);
                mMap.addMarker(mMarker);
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markerPosition, 13.0f));


        }

    }
    /**
     * The error code travels in the fragment's arguments rather than a field, so a recreated
     * dialog still knows which error to show.
     */
    private void showErrorDialog(int errorCode) {
        // Create a fragment for the error dialog
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        // Pass the error that should be displayed
        Bundle args = new Bundle();
        args.putInt(DIALOG_ERROR, errorCode);
        dialogFragment.setArguments(args);
        dialogFragment.show(getSupportFragmentManager(), "errordialog");
    }

    /* Called from ErrorDialogFragment when the dialog is dismissed. */
    public void onDialogDismissed() {
        // Clearing the flag lets the next connection failure be handled again.
        mResolvingError = false;
    }

    /**
     * Public, static and with an empty constructor, so the framework can recreate the dialog after
     * a configuration change.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        public ErrorDialogFragment() { }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Get the error code and retrieve the appropriate dialog
            int errorCode = this.getArguments().getInt(DIALOG_ERROR);
            // The dialog uses the same request code as the resolution, so any result it produces
            // also resets the flag in onActivityResult.
            return GoogleApiAvailability.getInstance().getErrorDialog(this.getActivity(),
                    errorCode, REQUEST_RESOLVE_ERROR);
        }

        /**
         * Dismissal reports back to the host; the cast requires the fragment to be shown by a
         * LocationListDetailActivity.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            ((LocationListDetailActivity)getActivity()).onDialogDismissed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The flag is reset for any result. A reconnect happens only when the user resolved the
        // problem (RESULT_OK) and the client is neither connecting nor connected, so a second
        // connect is never started while one is pending.
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            mResolvingError = false;
            if (resultCode == RESULT_OK) {
                // Make sure the app is not already connected or attempting to connect
                if (!mGoogleApiClient.isConnecting() &&
                        !mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.connect();
                }
            }
        }
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the flag lets onCreate restore it, so a recreated activity does not start a
        // second resolution.
        outState.putBoolean(STATE_RESOLVING_ERROR, mResolvingError);
    }


    /**
     * Rebuilds the detail body from the local database. It sorts the entry's field details by
     * display order, sizes the map, adds a top image, derives the marker title, snippet and
     * position, then builds one row per displayable body field and finally pins the marker if the
     * map is ready.
     */
    private void setUpView(){
        mSpinner.setVisibility(View.VISIBLE);
        // Both IDs must be positive. Otherwise only a log line is written and any rows already in
        // the scroll view are left as they were.
        if( startModuleDetails.Location_Module_Local_ID > 0 && linkerID > 0 ) {
            Log.d(TAG, "HAVE LOCAL DATA module id = " + startModuleDetails.Location_Module_Local_ID + "  linkerID = " + linkerID+"  Heading = "+headingName);
            ArrayList<LocationListField> allFields = Application_PoweredBy.dbHelper.getLocationListModuleFields(startModuleDetails.Location_Module_Local_ID);
            ArrayList<LocationListFieldDetail> details = Application_PoweredBy.dbHelper.getLocationListDetail(allFields, linkerID);

            if(details.size()==0){
                Log.d(TAG, "NO DETAILS BEFORE SORT");
            }
            // Fields are sorted ascending by display order; Collections.sort is stable, so fields
            // with equal order keep their database order.
            Collections.sort(details, new locationDetailsComparator());

            if( details.size() == 0 ) {
                Log.d(TAG, "NO DETAILS AFTER SORT");
            }
            else {
                Log.d(TAG, "WE HAVE THE DETAILS ");
            }
//                get screen width
                int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;

                // 180 dp and 16 dp are converted to pixels with the display density; at density
                // 2.0 that gives a 360 px label width and a 32 px margin.
                int labelWidth = Double.valueOf(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, mContext.getResources().getDisplayMetrics())).intValue();
                int margin = Double.valueOf(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, mContext.getResources().getDisplayMetrics())).intValue();
                boolean landscape = false;

                // Orientation is read from the current configuration, and only landscape puts
                // labels beside their values.
                if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                    // Landscape mode
                    landscape = true;
                }

                DisplayMetrics displaymetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                int screenHeight = displaymetrics.heightPixels;
                int displayWidth = displaymetrics.widthPixels;
                // Worked example, portrait 1080x1920: height 1920/1.5 = 1280, width (1280/3)*4 =
                // 1704, which exceeds 1080, so width becomes 1080 minus twice dpToPx(10), 1020 at
                // 30 px; height 1280 then exceeds 1020, so it becomes (1020/4)*3 = 765. Landscape
                // 1920x1080 gives 720 high and 960 wide with no capping.
                int heightToUse = Double.valueOf(screenHeight/1.5).intValue();
                int widthToUse = (heightToUse/3)*4;
                if(widthToUse > displayWidth ){
                    widthToUse = displayWidth-dpToPx(10)*2;
                }

                // This caps the map at a 4:3 aspect. Integer division truncates first, so 1021
                // wide gives (255)*3 = 765, not 765.75.
                if(heightToUse > widthToUse){
                    heightToUse = (widthToUse/4)*3;
                }
                LinearLayout.LayoutParams mapParams = new LinearLayout.LayoutParams(widthToUse, heightToUse);
                mapParams.gravity = Gravity.CENTER;
                // The fragment's view may not exist yet; in that case the map keeps its layout
                // size from the XML.
                if(mapFragment != null && mapFragment.getView() != null) {
                    mapFragment.getView().setLayoutParams(mapParams);
                }

                LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(widthToUse, ViewGroup.LayoutParams.WRAP_CONTENT);
                linearParams.gravity = Gravity.CENTER;
                // The directions container takes the map's width so the button lines up under the
                // map.
                getDirectionContainer.setLayoutParams(linearParams);


                // Every call clears the body and rebuilds it from scratch, so repeated refreshes
                // do not stack duplicate rows.
                mScrollViewContainer.removeAllViews();
                // Records the saved file of the top image so the second loop can skip that same
                // file. It is replaced only when the top image has a non-empty saved file.
                String singleImageUrl = "dsfgdfsh";
                // Only the first image field shown in the body (Display_Where 2 or 3) becomes the
                // top image, a square screenWidth on each side. The loop stops at that field even
                // when it has no saved file.
                for (int d = 0; d < details.size(); d++) {
                    LocationListFieldDetail detail = details.get(d);
                    LocationListField fieldData = detail.fieldData;
                    if (( fieldData.Location_Module_Field_Display_Where == 2L ||
                            fieldData.Location_Module_Field_Display_Where == 3L)
                            && fieldData.Location_Module_Field_Type.equalsIgnoreCase("image")) {
                        ImageView mImageView = new ImageView(this);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenWidth, screenWidth);
                        lp.gravity = Gravity.CENTER;
                        mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        mImageView.setLayoutParams(lp);
                        mScrollViewContainer.addView(mImageView);
                        String fileLink = detail.Location_Module_Field_Detail_Saved_File;
                        if (fileLink != null && fileLink.length() > 0) {
                            singleImageUrl = detail.Location_Module_Field_Detail_Saved_File;
                            ImageHolder holder = new ImageHolder();
                            holder.mImageView = mImageView;
                            holder.file = singleImageUrl;
                            holder.width = screenWidth;
                            holder.height = screenWidth;
                            // The file is loaded into the view asynchronously, so the body appears
                            // before the image does.
                            new ImageHolderSetTask().execute(holder);
                        }
                        break;
                    }
                }
                // Title, snippet and location text are reset on each pass, but markerPosition is
                // not, so it keeps the last parsed value if no latlong field is found.
                markerTitle = "";
                markerSubTitle = "";
                markerLocString = "";
                int textFound = 0;
                for (int d = 0; d < details.size();d++) {
                    LocationListFieldDetail detail = details.get(d);
                    LocationListField fieldData = detail.fieldData;
                    String fieldType = fieldData.Location_Module_Field_Type;

                    // Each non-empty latlong field overwrites the previous one, so the last one in
                    // display order sets the destination and the pin.
                    if( fieldType.equalsIgnoreCase("latlong")){
                        String locString = detail.Location_Module_Field_Detail_Data;
                        if(locString != null && locString.length()>0){
                            Log.d(TAG,"FOUND THE LATLONG");
                            markerLocString = locString;
                            Location location = parseLatLongString(markerLocString);
                            markerPosition = new LatLng(location.getLatitude(), location.getLongitude());
                        }
                    }
                    // Text fields with Display_Where 1 or 3 feed the marker. For example, with
                    // texts A (1), B (3) and C (3) in that order, A becomes the title and screen
                    // heading, B the snippet, and C is not used. A null value still counts toward
                    // the position.
                    if ( fieldType.equalsIgnoreCase("text") &&
                            ( fieldData.Location_Module_Field_Display_Where == 1L ||
                              fieldData.Location_Module_Field_Display_Where == 3L)) {
                        textFound++;
                        if( textFound == 1 ){
                            if( detail.Location_Module_Field_Detail_Data != null ) {
                                markerTitle = detail.Location_Module_Field_Detail_Data;
                                headingName = markerTitle;
                                mHeadingTextView.setText(headingName);
                            }
                        }
                        if( textFound == 2 ){
                            if( detail.Location_Module_Field_Detail_Data != null ) {
                                markerSubTitle = detail.Location_Module_Field_Detail_Data;
                            }
                        }
                    }
                    // Rows are built only for image, text, phone, html, apibutton and
                    // internalbutton fields; other types add nothing to the body.
                    if (fieldData.Location_Module_Field_Display_Where == 2L || fieldData.Location_Module_Field_Display_Where == 3L) {
                        // Body images other than the top one get their own square view. The
                        // comparison ignores case, and a null saved file never equals
                        // singleImageUrl, so a view is still added but left empty.
                        if(fieldType.equalsIgnoreCase("image") && !singleImageUrl.equalsIgnoreCase(detail.Location_Module_Field_Detail_Saved_File) ) {
                            ImageView mImageView = new ImageView(this);
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenWidth, screenWidth);
                            lp.gravity = Gravity.CENTER;
                            mImageView.setLayoutParams(lp);
                            mScrollViewContainer.addView(mImageView);
                            String fileLink = detail.Location_Module_Field_Detail_Saved_File;
                            if( fileLink != null && fileLink.length() > 0 ) {
                                ImageHolder holder = new ImageHolder();
                                holder.mImageView = mImageView;
                                holder.file = fileLink;
                                holder.width = screenWidth;
                                holder.height = screenWidth;
                                new ImageHolderSetTask().execute(holder);
                            }
                        }
                        // Text and phone rows need non-null data; a row holds the field's display
                        // title as a 12 sp label and the value styled from the detail.
                        if ((fieldType.equalsIgnoreCase("text") || fieldType.equalsIgnoreCase("phone")) && detail.Location_Module_Field_Detail_Data != null) {
                            LinearLayout rowLL = new LinearLayout(this);
                            LinearLayout.LayoutParams rowLLParams = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            // In landscape, the label has the fixed 180 dp width and the value
                            // sits beside it; in portrait, the label sits above the value.
                            if( landscape ){
                                rowLL.setOrientation(LinearLayout.HORIZONTAL);

                            } else {
                                rowLL.setOrientation(LinearLayout.VERTICAL);

                            }
                            rowLLParams.topMargin = margin;
                            rowLLParams.bottomMargin = margin;
                            rowLL.setLayoutParams(rowLLParams);
                            mScrollViewContainer.addView(rowLL);


                            TextView mTextView = new TextView(this);
                            mTextView.setText(detail.fieldData.Location_Module_Field_Display_Title);
                            mTextView.setTextSize(12);
                            if( landscape ) {
                                mTextView.setLayoutParams(new LinearLayout.LayoutParams(labelWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                            }
                            else{
                                mTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            }
                            rowLL.addView(mTextView);

                            TextView mTextView1 = new TextView(this);
                            if( fieldData.Location_Module_Field_Type.equalsIgnoreCase("phone")) {
                                Log.d(TAG, "************** IS A PHONE NUMBER *********************");
                            }
                            // The SPANNABLE buffer type keeps the text as a Spannable, which is
                            // the type removeUnderlines works on.
                            mTextView1.setText(detail.Location_Module_Field_Detail_Data , TextView.BufferType.SPANNABLE);
                            mTextView1.setTextSize(detail.Location_Module_Field_Detail_Font_Size);
                            // The colour is stored without the leading hash, so "FF0000" becomes
                            // "#FF0000". parseColor throws IllegalArgumentException for a value it
                            // cannot read.
                            mTextView1.setTextColor(Color.parseColor("#" + detail.Location_Module_Field_Detail_Color));
                            // A font weight of 1 marks the value as bold; any other value keeps
                            // the normal weight.
                            if (detail.Location_Module_Field_Detail_Font_Weight == 1L) {
                                mTextView1.setTypeface(mTextView1.getTypeface(), Typeface.BOLD);
                            }
                            if( fieldData.Location_Module_Field_Type.equalsIgnoreCase("phone")) {
                                final String phone = detail.Location_Module_Field_Detail_Data;
                                mTextView1.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        // ACTION_DIAL only opens the dialer with the number filled
                                        // in; it does not place the call.
                                        Intent intent = new Intent(Intent.ACTION_DIAL);
                                        intent.setData(Uri.parse("tel:" + phone));
                                        startActivity(intent);
                                    }
                                });
                            }
                            // The view ID is the field's index in the sorted list, which is unique
                            // within one pass.
                            mTextView1.setId(d);
                            mTextView1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                            rowLL.addView(mTextView1);
                        }else if( fieldType.equalsIgnoreCase("html") && detail.Location_Module_Field_Detail_Data != null ){
                            LinearLayout rowLL = new LinearLayout(this);
                            LinearLayout.LayoutParams rowLLParams = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            if( landscape ){
                                rowLL.setOrientation(LinearLayout.HORIZONTAL);

                            } else {
                                rowLL.setOrientation(LinearLayout.VERTICAL);

                            }

                            rowLLParams.topMargin = margin;
                            rowLLParams.bottomMargin = margin;
                            rowLL.setLayoutParams(rowLLParams);
                            mScrollViewContainer.addView(rowLL);

                            TextView mTextView = new TextView(this);
                            mTextView.setText(detail.fieldData.Location_Module_Field_Display_Title);
                            mTextView.setTextSize(12);
                            if( landscape ) {
                                mTextView.setLayoutParams(new LinearLayout.LayoutParams(labelWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                            }
                            else{
                                mTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            }
                            rowLL.addView(mTextView);

                            WebView detailWebView = new WebView(this);
                            // HTML is rendered with no base URL or history URL, as UTF-8, so
                            // relative links in the data have no base to resolve against.
                            detailWebView.loadDataWithBaseURL(null, detail.Location_Module_Field_Detail_Data, "text/html; charset=utf-8", "UTF-8", null);


                            detailWebView.setId(d);
                            detailWebView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            rowLL.addView(detailWebView);

                        }
                        else if (fieldType.equalsIgnoreCase("apibutton")) {
                            LinearLayout rowLL = new LinearLayout(this);
                            // Button rows have a fixed height of 44 dp converted through dpToPx.
                            LinearLayout.LayoutParams rowLLParams = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(44));
                            rowLL.setOrientation(LinearLayout.VERTICAL);

                            rowLLParams.topMargin = margin;
                            rowLLParams.bottomMargin = margin;
                            rowLL.setLayoutParams(rowLLParams);
                            mScrollViewContainer.addView(rowLL);

                            Button mActionButton = new Button(this);
                            // Removing the transformation method drops the default all-caps, so
                            // the label shows exactly as stored.
                            mActionButton.setTransformationMethod(null);
                            mActionButton.setText(detail.Location_Module_Field_Detail_Data);
                            mActionButton.setTextSize(detail.Location_Module_Field_Detail_Font_Size);
                            mActionButton.setIncludeFontPadding(false);
                            GradientDrawable gd = new GradientDrawable();
                            // The corner radius of 16 and the elevation of 30 are raw pixel
                            // values, not dp, so they look smaller on denser screens.
                            gd.setCornerRadius(16);
                            gd.setColor(Color.parseColor("#"+detail.Location_Module_Field_Detail_Color));
                            mActionButton.setBackground(gd);
                            mActionButton.setElevation(30);
                            mActionButton.setTextColor(Color.parseColor("#ffffff"));
                            if(detail.Location_Module_Field_Detail_Font_Weight==1) {
                                mActionButton.setTypeface(mActionButton.getTypeface(), Typeface.BOLD);
                            }
                            mActionButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    Log.d(TAG, "detail.Location_Module_Field_Detail_Action_Link = " + detail.Location_Module_Field_Detail_Action_Link);
                                    // The response starts as unsuccessful and carries the action
                                    // link as its URL for ApiButtonTask. A null link means a tap
                                    // does nothing.
                                    ApiButtonTaskResponse response = new ApiButtonTaskResponse();
                                    response.wasSuccessful = false;
                                    response.urlString = detail.Location_Module_Field_Detail_Action_Link;
                                    if( detail.Location_Module_Field_Detail_Action_Link != null ) {
                                        actionApiButton(response);
                                    }
                                }
                            });

                            rowLL.addView(mActionButton);
                        }else if (fieldType.equalsIgnoreCase("internalbutton")) {
                            LinearLayout rowLL = new LinearLayout(this);
                            LinearLayout.LayoutParams rowLLParams = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(44));
                            rowLL.setOrientation(LinearLayout.VERTICAL);

                            rowLLParams.topMargin = margin;
                            rowLLParams.bottomMargin = margin;
                            rowLL.setLayoutParams(rowLLParams);
                            mScrollViewContainer.addView(rowLL);

                            Button mActionButton = new Button(this);
                            mActionButton.setTransformationMethod(null);
                            mActionButton.setText(detail.Location_Module_Field_Detail_Data);
                            mActionButton.setTextSize(detail.Location_Module_Field_Detail_Font_Size);
                            mActionButton.setIncludeFontPadding(false);
                            GradientDrawable gd = new GradientDrawable();
                            gd.setCornerRadius(16);
                            gd.setColor(Color.parseColor("#"+detail.Location_Module_Field_Detail_Color));
                            mActionButton.setBackground(gd);
                            mActionButton.setElevation(30);
                            mActionButton.setTextColor(Color.parseColor("#ffffff"));
                            if(detail.Location_Module_Field_Detail_Font_Weight==1) {
                                mActionButton.setTypeface(mActionButton.getTypeface(), Typeface.BOLD);
                            }
                            mActionButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    Log.d(TAG, "detail.Location_Module_Field_Detail_Action_Link = " + detail.Location_Module_Field_Detail_Action_Link);
                                    // Only a native ID of 1 is handled; for any other value, the
                                    // button does nothing.
                                    if(detail.Location_Module_Field_Detail_Action_Native_ID==1) {
                                        ArrayList<ModuleData> moduleData = UserSingleton.Instance(mContext.getApplicationContext()).getModuleArray();
                                        String moduleName = "";
                                        if( moduleData != null) {
                                            // The target module's title is found by a
                                            // case-insensitive match on its link; it stays empty
                                            // if no module matches or the array is null.
                                            for (int d = 0; d < moduleData.size(); d++) {
                                                ModuleData thisModule = moduleData.get(d);
                                                if (thisModule.link.equalsIgnoreCase(detail.Location_Module_Field_Detail_Action_Link)) {
                                                    moduleName = thisModule.title;
                                                    break;
                                                }
                                            }
                                        }
                                        // The schema link is built as the API prefix, the domain,
                                        // a slash and the action link; getNativeListModule looks
                                        // up the stored module by this link and the title.
                                        String schemaLink = AppConfig.Instance(mContext).getApp_APIHttpString()
                                                +UserSingleton.Instance(mContext.getApplicationContext()).getDomain()
                                                +"/"+detail.Location_Module_Field_Detail_Action_Link;

                                        Long linkerID = detail.Location_Module_Field_Detail_Action_Linker_ID;
                    /*    push new Native List Activity or new Native Token Detail Activity   */
                                        boolean succeeded = false;
                                        // A positive linker ID tries to open one record in
                                        // NativeListDetailActivity; otherwise, or if that record
                                        // cannot be built from local data, the module's list opens
                                        // instead.
                                        if( linkerID != null && linkerID>0) {
                                            NativeListModule listModule = Application_PoweredBy.dbHelper.getNativeListModule(schemaLink, moduleName);

                                            if (listModule != null && listModule.List_Module_Local_ID > 0) {
                                                String detailHeading = "";
                                                ArrayList<NativeListField> listFields = Application_PoweredBy.dbHelper.getNativeListModuleFields(listModule.List_Module_Local_ID);
                                                if (listFields != null) {
                                                    ArrayList<NativeListFieldDetail> details = Application_PoweredBy.dbHelper.getNativeListDetail(listFields, linkerID);
                                                    Collections.sort(details, new nativeDetailComparator());
                                                    if(details!=null) {
                                                        for( int d=0;d<details.size();d++){
                                                            NativeListFieldDetail currentDetail = details.get(d);
                                                            Long currentWhere = currentDetail.fieldData.List_Module_Field_Display_Where;
                                                            // The heading becomes the first text field shown
                                                            // with Display_Where 1 or 3, matching the way this
                                                            // screen picks its own title.
                                                            if( currentDetail.fieldData.List_Module_Field_Type.equalsIgnoreCase("text")){
                                                                if( currentWhere == 1L || currentWhere == 3L ){
                                                                    detailHeading=currentDetail.List_Module_Field_Detail_Data;
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                        Intent relatedInfo = new Intent(LocationListDetailActivity.this, NativeListDetailActivity.class);
                                                        relatedInfo.putExtra("ModuleName", moduleName);
                                                        relatedInfo.putExtra("ModuleSchemaLink", schemaLink);
                                                        relatedInfo.putExtra("LinkerID", linkerID);
                                                        succeeded = true;
                                                        // The HeadingName extra is set only when a heading
                                                        // was found; otherwise it is omitted.
                                                        if(detailHeading.length()>0){
                                                            relatedInfo.putExtra("HeadingName",detailHeading);
                                                        }
                                                        startActivity(relatedInfo);

                                                    }
                                                }
                                            }

                                            // The fallback opens the list with CLEAR_TOP, so an
                                            // existing instance of that list activity in the back
                                            // stack is brought forward with the activities above
                                            // it removed.
                                            if (! succeeded ) {

                                                Intent relatedInfo = new Intent(LocationListDetailActivity.this, NativeListActivity.class);
                                                relatedInfo.putExtra("ModuleName", moduleName);
                                                relatedInfo.putExtra("ModuleSchemaLink", schemaLink);
                                                relatedInfo.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(relatedInfo);
                                            }
                                        }
                                        else{

                                            Intent relatedInfo = new Intent(LocationListDetailActivity.this, NativeListActivity.class);
                                            relatedInfo.putExtra("ModuleName", moduleName);
                                            relatedInfo.putExtra("ModuleSchemaLink", schemaLink);
                                            relatedInfo.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(relatedInfo);
                                        }
                                    }
                                }
                            });
                            rowLL.addView(mActionButton);
                        }
                    }
                }
                Log.d(TAG,"scrollview marker *******************");
                // If the map is ready, the marker is drawn now; if not, onMapReady draws it later
                // from the same fields.
                if( mMap != null && markerPosition != null) {
                    mMap.clear();
                    Log.d(TAG,"adding marker *******************");
                    MarkerOptions mMarker = new MarkerOptions().position(markerPosition).title(markerTitle).snippet(markerSubTitle);
                    mMap.addMarker(mMarker);
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markerPosition, 13.0f));
                }
                else{
                    Log.d(TAG,"attempted to add marker *******************");
                    if( mMap == null){

                        Log.d(TAG,"attempted to add marker but map is NULL *******************");
                    }
                }

        }else{
            Log.d(TAG,"WE HAVE NO DATA *******************");
        }
        // The spinner is hidden again whether or not data was found.
        mSpinner.setVisibility(View.INVISIBLE);
    }

    /**
     * Orders module rows ascending by orderValue.
     */
    public class locationListComparator implements Comparator<LocationListRow> {
        @Override
        public int compare(LocationListRow listRow1, LocationListRow listRow2) {

            return listRow1.orderValue.compareTo(listRow2.orderValue);
        }
    }
    /**
     * Orders field details ascending by display order, so the body follows the module's configured
     * layout.
     */
    public class locationDetailsComparator implements Comparator<LocationListFieldDetail>{
        @Override
        public int compare(LocationListFieldDetail detail1, LocationListFieldDetail detail2) {

            return Long.valueOf(detail1.fieldData.Location_Module_Field_Display_Order).compareTo( detail2.fieldData.Location_Module_Field_Display_Order);
        }
    }
    /**
     * The same ordering for native-list details, used to pick the heading of a linked record.
     */
    public class nativeDetailComparator implements Comparator<NativeListFieldDetail>{
        @Override
        public int compare(NativeListFieldDetail detail1, NativeListFieldDetail detail2) {

            return Long.valueOf(detail1.fieldData.List_Module_Field_Display_Order).compareTo( detail2.fieldData.List_Module_Field_Display_Order);
        }
    }

    /**
     * Fetches the module's structure. If the version is new, it deletes the stored module, fields
     * and details and saves the new ones, then reloads the module record and continues with
     * getModuleData. When the task returns no module, it only hides the spinner.
     */
    public void getModuleStructure(LocationListModule startModuleDetails) {
        Log.d(TAG,"module domain = "+startModuleDetails.Location_Module_Domain);
        // The user ID is filled in from the singleton only when the module does not already carry
        // one.
        if(startModuleDetails.UsersID==null){
            startModuleDetails.UsersID = UserSingleton.Instance(mContext.getApplicationContext()).getUserID();

        }
        mSpinner.setVisibility(View.VISIBLE);
        new LocationListStructureTask(){
            @Override
            protected void onPostExecute(LocationListStructureResponseResult result) {
                LocationListDetailActivity.this.mSpinner.setVisibility(View.INVISIBLE);
                if( result.module != null ) {
                    Log.d(TAG, "WE HAVE THE STRUCTURE");
                    // On a new version, stored data is deleted children first: details, then
                    // fields, then the module row. The timing values are only logged.
                    if( result.isNewVersion ) {
                        Log.d(TAG, "NEED TO DELETE EVERYTHING AND SAVE NEW");
                        // delete everything related to this call
                        if (result.module.Location_Module_Local_ID > 0) {
                            Long startTime = new Date().getTime();
                            ArrayList<Long> fieldIDs = Application_PoweredBy.getLocationListFieldIDs(Application_PoweredBy.dbHelper.getLocationListModuleFields(result.module.Location_Module_Local_ID));
                            ArrayList<LocationListFieldDetail> details = Application_PoweredBy.dbHelper.getAllLocationListModuleFieldDetails(fieldIDs);
                            Long starttime2 = new Date().getTime();
                            Application_PoweredBy.dbHelper.deleteLocationListDetails(details,fieldIDs);
                            Long time2 = new Date().getTime();
                            Application_PoweredBy.dbHelper.deleteLocationListFields(fieldIDs);
                            Long time3 = new Date().getTime();
                            Application_PoweredBy.dbHelper.deleteLocationListModule(result.module.Location_Module_Local_ID);
                            Long time4 = new Date().getTime();
                            Log.d(TAG,"FIRST DEL = "+(starttime2-startTime)+"  2 = "+(time2-starttime2)+"   3 = "+(time3-time2)+"  4 = "+(time4-time3));

                        } else {
                            Log.d(TAG, "NO LOCAL MODULE ID");
                        }
                        // The new module is saved; its local ID and an Updated value of 0 are
                        // written back, and saving the fields returns the result used for the data
                        // fetch.
                        long moduleLocalID = Application_PoweredBy.dbHelper.saveLocationListModule(result.module);
                        Log.d(TAG,"locatio moduleLocalID = "+moduleLocalID);
                        result.module.Location_Module_Updated = 0L;
                        result.module.Location_Module_Local_ID = moduleLocalID;
                        result = Application_PoweredBy.dbHelper.saveLocationListModuleFields(result);
                    }
                    else{
                        Log.d(TAG, "Version has not changed");
                    }
                    // The module is reloaded by schema link and name, so setUpView sees the local
                    // ID just saved.
                    LocationListDetailActivity.this.startModuleDetails = Application_PoweredBy.dbHelper.getLocationListModule(schemaLink,moduleName);
                    Date dateUpdated = new Date();
                    // The date captured here is passed down and saved with the fetched details as
                    // the module's update time.
                    getModuleData(result,dateUpdated);
                }
            }
        }.execute(startModuleDetails);
    }

    /**
     * Fetches the field details for the structure. A non-empty result is saved with its update
     * date; rows are then reloaded and sorted, the body is redrawn, and the image download starts.
     * A null or empty result leaves the current view unchanged.
     */
    public void getModuleData(LocationListStructureResponseResult structure,Date dateUpdated) {
        mSpinner.setVisibility(View.VISIBLE);
        new LocationListDataTask(){
            @Override
            protected void onPostExecute(ArrayList<LocationListFieldDetail> details) {
                LocationListDetailActivity.this.mSpinner.setVisibility(View.INVISIBLE);
                if( details != null ) {
                    Log.d(TAG, "WE HAVE THE DATA size getModuleData = " + details.size());
                    if(details.size()>0){
                        Application_PoweredBy.dbHelper.saveLocationListModuleFieldDetail(details);
                        Application_PoweredBy.dbHelper.saveLocationListDateUpdated(structure, dateUpdated);
                        listRows = Application_PoweredBy.dbHelper.getLocationListRows(structure.module);
                        Log.d(TAG,"PER SORT ROW NUMBER = "+listRows.size());
                        Collections.sort(listRows, new locationListComparator());
                        Log.d(TAG,"ROW NUMBER = "+listRows.size());
                        startModuleDetails = structure.module;
                        setUpView();
                        // The image pass starts after the redraw, so text appears first and images
                        // arrive in a later redraw.
                        getAllLocationListRequiredImages();

                    }

                }
            }
        }.execute(structure);
    }

    /**
     * Collects every image detail in listRows that has no saved file and rewrites its data in
     * place to a full URL. It then downloads them into app external storage, saves the file paths
     * and redraws the screen. If the returned list is empty, nothing is saved or redrawn.
     */
    public void getAllLocationListRequiredImages() {
        //  get every image update every row - if i have a file then don't bother downloading it again
        ArrayList<LocationListFieldDetail> totalData=new ArrayList<LocationListFieldDetail>();
        for(int r=0;r<listRows.size();r++) {
            LocationListRow row = listRows.get(r);
            for (Map.Entry<Long, LocationListFieldDetail> entry : row.orderedDataTree.entrySet())
            {
                Long key = entry.getKey();
                LocationListFieldDetail locationListFieldDetail = entry.getValue();

                //update each detail that we require an image for
                if (locationListFieldDetail.fieldData.Location_Module_Field_Type.equalsIgnoreCase("image")) {
                    // The URL is the API prefix, the domain and the stored value joined with no
                    // separator added. Because the detail objects in listRows are changed in
                    // place, running this twice on the same rows would prefix the value again.
                    if (locationListFieldDetail.Location_Module_Field_Detail_Saved_File == null) {
                        locationListFieldDetail.Location_Module_Field_Detail_Data = AppConfig.Instance(mContext).getApp_APIHttpString()
                                + UserSingleton.Instance(mContext.getApplicationContext()).getDomain()
                                + locationListFieldDetail.Location_Module_Field_Detail_Data;
                        totalData.add(locationListFieldDetail);
                    }
                }
            }
        }
        // once we have all the information load and save that info in async task
        ImageDownloaderLocationData downloaderData = new ImageDownloaderLocationData();
        downloaderData.locationListData = totalData;
        // The first external files directory is the primary shared storage of this app.
        downloaderData.path = ContextCompat.getExternalFilesDirs(mContext, null)[0].getAbsolutePath();
        new ImageLocationDownloaderTask() {
            @Override
            protected void onPostExecute(ImageDownloaderLocationData downloadedData) {

                if( downloadedData != null ) {
                    Log.d(TAG, "WE HAVE THE DATA size ImageLocationDownloaderTask = " + downloadedData.locationListData.size());
                    // save every data item to the database
                    if(downloadedData.locationListData.size()>0){
                        // After saving the image paths, rows are reloaded and sorted, and the body
                        // is redrawn so the new files show.
                        Application_PoweredBy.dbHelper.updateLocationListImages(downloadedData.locationListData);
                        listRows = Application_PoweredBy.dbHelper.getLocationListRows(startModuleDetails);
                        Log.d(TAG,"ImageLocationDownloaderTask PER SORT ROW NUMBER = "+listRows.size());
                        Collections.sort(listRows, new locationListComparator());
                        Log.d(TAG,"ImageLocationDownloaderTask ROW NUMBER = "+listRows.size());
                        setUpView();
                    }
                }
            }
        }.execute(downloaderData);

    }

    /**
     * Sends the button's action request in the background, then shows the server's message, or a
     * fallback text on failure, in a dialog.
     */
    public void actionApiButton(ApiButtonTaskResponse response){
        mSpinner.setVisibility(View.VISIBLE);
        new ApiButtonTask(){
            @Override
            protected void onPostExecute(ApiButtonTaskResponse response) {
                LocationListDetailActivity.this.mSpinner.setVisibility(View.INVISIBLE);

                // The fallback message is shown unless the task reports success, in which case the
                // server's message is shown.
                String message = "Something went wrong, please try again";
                if( response.wasSuccessful ) {
                    message = response.message;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage(message)
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // After OK is tapped, the module structure and data are fetched
                                // again when online, so the body reflects any change made by the
                                // action.
                                if( isConnectedForOfflineModules(mContext) ) {
                                    getModuleStructure(startModuleDetails);
                                }
                            }
                        });
                // Create the AlertDialog object and show it
                builder.create().show();

            }
        }.execute(response);

    }

    /**
     * Converts using the horizontal physical dpi over DENSITY_DEFAULT (160) rather than the
     * logical density. For example, xdpi 320 gives 10 dp = 20 px, and xdpi 403 gives round(25.19)
     * = 25 px.
     */
    public int dpToPx(int dp){

        float px = dp * (mContext.getResources().getDisplayMetrics().xdpi/DisplayMetrics.DENSITY_DEFAULT);
        return Math.round(px);
    }

    /**
     * A URL span that keeps the link's colour and click handling but draws without an underline.
     */
    public class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }
        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }
    /**
     * All URL spans are collected first, then each is removed and replaced by a URLSpanNoUnderline
     * with the same URL and range, using flags 0.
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

}
