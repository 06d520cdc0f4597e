/*
 * Shows one location-list module as a map with a draggable list sheet over it, loading rows from
 * the local database first and then refreshing them from a web service. onCreate wires the views
 * and shows any stored rows. getModuleStructure starts a chain that runs getModuleData and then
 * getAllLocationListRequiredImages; each step reloads listRows from the database and calls
 * setMarkersAndListData, which filters into filteredListRows, redraws the markers and refills the
 * adapter. The device location from the fused provider, or a place picked through Places
 * autocomplete, feeds updateSorting and GeoOrderByComparator to order rows by ascending distance.
 * The location client connects in onResume and its updates stop in onPause, and the sort picker
 * works only after onMapReady has initialised Places.
 */
package pelvara.com.apppoweredby_android;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own callback target for the map, the location client, fused location
 * updates, list item clicks and the activity-wide gesture filter, so all of those callbacks read
 * and write the shared fields below.
 */
public class LocationListActivity extends PelvaRaActivity implements
        OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener, AdapterView.OnItemClickListener,
        SimpleGestureFilter.SimpleGestureListener {

    //region Private properties

    private static final double EARTHRADIUS = 6366198;
    /**
     * Key under which haveAlreadyCheckedData is saved and restored. The flag is set true at the
     * end of onCreate, and because it is restored, a recreated activity does not fetch the module
     * structure again from onCreate.
     */
    private static final String haveAlreadyCheckedDataKey = "haveAlreadyCheckedDataKey";
    private boolean haveAlreadyCheckedData;
    private static final String TAG = LocationListActivity.class.getSimpleName();
    /**
     * Request code used both for startResolutionForResult and for the GoogleApiAvailability error
     * dialog; onActivityResult matches it to clear mResolvingError and to reconnect after a
     * successful resolution.
     */
    private static final int REQUEST_RESOLVE_ERROR = 1001;
    private static final String DIALOG_ERROR = "dialog_error";
    private static final String STATE_RESOLVING_ERROR = "resolving_error";

    private Context mContext;
    private LocationListModule currentModuleDetails;
    private ListView mMenuListView;
    private GoogleApiClient mGoogleApiClient;
    private Location mLastLocation;
    private LocationRequest mLocationRequest;
    private RecyclerView mRecyclerView;
    private TextView mHeadingTextView;
    private LinearLayout mMenuContainer;
    private Button mMenuBtn;
    private Button mSettingsButton;
    private RecyclerView.LayoutManager mLayoutManager;
    private LocationListAdapter mAdapter;
    private ModuleAdapter mModuleAdapter;
    private Button mRefreshButton;
    private Button mWebBackButton;
    private boolean mResolvingError = false;

    private EditText filterEditView;
    private EditText sortEditView;
    private String moduleName;
    private String schemaLink;

    private GoogleMap mMap;

    /**
     * listRows holds every row of the module as last read from the database. filteredListRows
     * holds the rows that match the filter text, and it is what the markers and the adapter show,
     * so onItemClick indexes into it.
     */
    private ArrayList<LocationListRow> listRows;
    private ArrayList<LocationListRow> filteredListRows;

    private LinearLayout sortLayout;

    private ImageView sliderMarkImageView;

    private Date lastOnActivityDate;
    /**
     * Time of the last finished data fetch, or of onCreate. onResume compares it against a
     * 2-second threshold to decide on a timed refresh.
     */
    private Date lastdataUpdateDate;

    /**
     * 0 means the sheet is at standard or minimum height with the expand arrow; 1 means it is
     * raised above standard height with the collapse arrow.
     */
    private int sliderState;

    /**
     * Place picked in the autocomplete screen. While it is set, distance sorting measures from it
     * instead of from the device; the sort close icon clears it.
     */
    private LatLng selectedLatLng;

    private PlacesClient placesClient;
    private AutocompleteSessionToken token;

    private static final int REQUEST_CODE_AUTOCOMPLETE = 5;

    private SimpleGestureFilter detector;
    /**
     * Pixel heights computed in onCreate. Max is the screen height minus 74dp and standard is
     * 96dp; the handle listeners move selectedLLParams.height between these values and a 44dp
     * minimum.
     */
    private int maxSelectedHeight;
    private int screenHeight;
    private int selectedStandardHeight;
    private RelativeLayout.LayoutParams selectedLLParams;
    private LinearLayout selectedLayout;
    private LinearLayout selectedHandleLayout;
    private RelativeLayout mParentLayout;
    private LinearLayout mRecyclerViewHeadingLayout;
    private TextView mRecyclerViewHeadingHeaderTextView;
    private TextView mRecyclerViewHeadingSubHeaderTextView;

    private ProgressBar mSpinner;

    /**
     * True from the launch of the autocomplete screen until the next onResume, so coming back from
     * the picker does not trigger the timed data refresh.
     */
    private boolean doingAPlacesLookUp;
//endregion

    //region Page Lifecyle Access

    /*****************************************************************************************************************************************
     *Page lifecycle
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // From Android M upward, the status bar gets the app's nav colour and icon style. Older
        // versions use the full-screen theme instead, and it is set before setContentView so the
        // inflated layout uses it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(AppConfig.Instance(this).getApp_NavBackgroundColor());


            View decor = window.getDecorView();
            int uiOptions = decor.getSystemUiVisibility();
            // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR draws dark status icons. Clearing it when the config
            // asks for the light status style keeps the icons light over the nav colour.
            if (AppConfig.Instance(this).isApp_NavCommonUseLightStatusStyle()) {
                uiOptions &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                uiOptions |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decor.setSystemUiVisibility(uiOptions);
        } else {
            this.setTheme(R.style.AppThemeOldFull);
        }

        // Restored before anything connects, so a resolution that was already under way before
        // recreation is not started again by onConnectionFailed.
        mResolvingError = savedInstanceState != null
                && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);

        setContentView(R.layout.base_activity_native_location_list);

        // onRestoreInstanceState reads this flag too, but it runs after onCreate. Reading it here
        // is what lets the structure-fetch check further down see the restored value.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(haveAlreadyCheckedDataKey)) {
                haveAlreadyCheckedData = savedInstanceState.getBoolean(haveAlreadyCheckedDataKey);
            }
        }

        mContext = this;

        detector = new SimpleGestureFilter(this,this);

        // Both lists start out non-null and empty, so the adapter and setMarkersAndListData have
        // lists to work on before any data arrives.
        if (listRows == null) {
            listRows = new ArrayList<LocationListRow>();
        }

        if (filteredListRows == null) {
            filteredListRows = new ArrayList<LocationListRow>( );
        }

        sliderState = 0;
        doingAPlacesLookUp = false;

        checkPermissionLocation(mContext);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // When the map fragment is missing, the lookup yields null and the resulting
        // NullPointerException is caught and printed, so the rest of the screen still loads
        // without a map.
        try {
            mapFragment.getMapAsync(this);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        // Register the time user first interacted with the application.
        if (lastOnActivityDate == null) {
            lastOnActivityDate = new Date( );
            Application_PoweredBy.onUserInteraction(lastOnActivityDate);
        }

        mSpinner = (ProgressBar)findViewById(R.id.locationlist_progressbar);
        mSpinner.getIndeterminateDrawable().setColorFilter(AppConfig.Instance(mContext).getApp_IndicatorViewColor(), PorterDuff.Mode.MULTIPLY);

        Bundle extras = getIntent().getExtras();
        // Defaults used when the intent carries no extras. An empty schemaLink also makes onResume
        // skip setCurrentMenuUrl, because it checks for a length above zero.
        moduleName = "List";
        schemaLink = "";

        if(extras != null){
            if (extras.containsKey("ModuleName")) {
                moduleName = extras.getString("ModuleName");
            }

            if (extras.containsKey("ModuleSchemaLink")) {
                schemaLink = extras.getString("ModuleSchemaLink");
                UserSingleton.Instance(mContext.getApplicationContext()).setCurrentMenuUrl(schemaLink);
            }

        }

        mHeadingTextView = (TextView) findViewById(R.id.locationlist_heading_textview);
        mHeadingTextView.setText(moduleName);

        mMenuContainer = (LinearLayout) findViewById(R.id.locationlist_menu_container);

        AppConfig.Instance(mContext).styleMenu(mMenuContainer, mContext);
        ViewCompat.setElevation(mMenuContainer, 30);

        // The descriptor is filled from the intent only so the stored copy can be looked up by
        // schema URL and name. The lookup result replaces it, and the domain is then overwritten
        // so later requests built from this module use the user singleton's current domain.
        currentModuleDetails = new LocationListModule();
        currentModuleDetails.Location_Module_Domain = UserSingleton.Instance(mContext.getApplicationContext()).getDomain();
        Log.d(TAG, "Start Module domain = " + currentModuleDetails.Location_Module_Domain);
        currentModuleDetails.Location_Module_Cell_Layout = 1;
        currentModuleDetails.Location_Module_Name = moduleName;
        Log.d(TAG, "Start Module moduleName = " + currentModuleDetails.Location_Module_Name);
        currentModuleDetails.Location_Module_Schema_Url = schemaLink;
        Log.d(TAG, "Start Module schemaLink = " + currentModuleDetails.Location_Module_Schema_Url);

        currentModuleDetails = Application_PoweredBy.dbHelper.getLocationListModule(currentModuleDetails.Location_Module_Schema_Url, currentModuleDetails.Location_Module_Name);
        Log.d(TAG, "Start Module domain 2= " + currentModuleDetails.Location_Module_Domain);
        currentModuleDetails.Location_Module_Domain = UserSingleton.Instance(mContext.getApplicationContext()).getDomain();

        Typeface font = Typeface.createFromAsset(this.getAssets(), "fontawesome-webfont.ttf" );

        final LinearLayout handleMarkLayout = (LinearLayout) findViewById(R.id.locationlist_slider_handle_mark);
        final TextView filterIcon = (TextView) findViewById(R.id.locationlist_slider_filter_icon);
        filterIcon.setTypeface(font);

        final TextView sortIcon = (TextView) findViewById(R.id.locationlist_slider_sort_icon);
        sortIcon.setTypeface(font);

        filterEditView = (EditText) findViewById(R.id.locationlist_slider_filter);

        TextView filterCloseIcon = (TextView) findViewById(R.id.locationlist_slider_filter_close);
        filterCloseIcon.setTypeface(font);
        // Clearing the text also fires the text watcher below. The explicit copy of listRows and
        // the redraw then show every row again.
        filterCloseIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, "filterCloseIcon clicked");
                filterEditView.setText("");

                filteredListRows = new ArrayList<LocationListRow>(listRows);
                setMarkersAndListData();


            }
        });

        // Every change to the filter text re-filters listRows and redraws markers and list,
        // because setMarkersAndListData reads the field's current text itself.
        filterEditView.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                setMarkersAndListData();
            }
        });


        sortEditView = (EditText) findViewById(R.id.locationlist_slider_sorter);
        // The field cannot take focus, so a tap reaches the click listener and opens the Places
        // picker instead of the keyboard; the field only displays the chosen address.
        sortEditView.setFocusable(false);
        sortEditView.setClickable(true);

        TextView sortCloseIcon = (TextView) findViewById(R.id.locationlist_slider_sorter_close);
        sortCloseIcon.setTypeface(font);
        // With selectedLatLng cleared, updateSorting and GeoOrderByComparator fall back to the
        // device location.
        sortCloseIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, "sortCloseIcon clicked");
                selectedLatLng = null;
                sortEditView.setText("");

                updateSorting();

            }
        });

        // Placeholder at latitude and longitude 0 until the first fix, so the distance code and
        // the header click always have a Location; onLocationChanged replaces it.
        if (mLastLocation == null) {
            mLastLocation = new Location("new");
            mLastLocation.setLatitude(0);
            mLastLocation.setLongitude(0);

        }

        sortLayout = (LinearLayout) findViewById(R.id.locationlist_slider_sort_layout);

        // The picker opens only when rows exist, because its search bias rectangle is built from
        // the row locations.
        sortEditView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (listRows != null) {
                    if (listRows.size() > 0) {
                        openAutocompleteActivity();
                    }
                }
            }
        });

        mRecyclerView = (RecyclerView) findViewById(R.id.locationlist_slider_recyclerView);
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setNestedScrollingEnabled(false);

        // The adapter starts on the empty filtered list. Several places later replace
        // filteredListRows with a new ArrayList, so each of them hands the new list over through
        // setDataSet.
        mAdapter = new LocationListAdapter(mContext, filteredListRows, this, null, 0);
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerViewHeadingLayout = (LinearLayout) findViewById(R.id.locationlist_slider_recyclerView_header);

        if (mLastLocation == null) {
            mRecyclerViewHeadingLayout.setVisibility(View.GONE);

        }

        // Tapping the list header centres the map on the last known location at zoom 17; before
        // the first fix that is the placeholder.
        mRecyclerViewHeadingLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (mMap != null) {
                    if (mLastLocation != null) {
                        CameraUpdate center =
                                CameraUpdateFactory.newLatLngZoom(new LatLng(mLastLocation.getLatitude(),
                                        mLastLocation.getLongitude()), 17);
                        mMap.animateCamera(center);
                    }
                }


            }
        });
        mRecyclerViewHeadingHeaderTextView = (TextView) findViewById(R.id.locationlist_slider_recyclerView_header_textview);
        mRecyclerViewHeadingSubHeaderTextView = (TextView) findViewById(R.id.locationlist_slider_recyclerView_subheader_textview);

        // A positive local id means the module is already stored, so the cached rows show right
        // away while the network refresh below runs.
        if (currentModuleDetails.Location_Module_Local_ID > 0) {
            Log.d(TAG, "HAVE LOCAL DATA");
            listRows = Application_PoweredBy.dbHelper.getLocationListRows(currentModuleDetails);
            filteredListRows = new ArrayList<LocationListRow>(listRows);

            Log.d(TAG, "PER SORT ROW NUMBER AT START= " + listRows.size());

            setMarkersAndListData();
        }

        // Stamping now means the onResume that follows onCreate normally finds less than 2 seconds
        // elapsed and skips its timed refresh on first launch.
        lastdataUpdateDate = new Date();


        // The structure is fetched at most once per activity life from onCreate, because
        // haveAlreadyCheckedData comes back true from saved state after recreation.
        if (isConnectedForOfflineModules(mContext) && !haveAlreadyCheckedData) {
            getModuleStructure(currentModuleDetails);

        }

        haveAlreadyCheckedData = true;

        // Catch the user pressing menu button.
        mMenuBtn = (Button) findViewById(R.id.locationlist_menu_button);
        mMenuBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (mMenuContainer.getVisibility() == View.VISIBLE) {
                    AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);
                } else {
                    // The menu adapter is refreshed before the menu opens so the list draws its
                    // current state.
                    mModuleAdapter.notifyDataSetChanged();
                    AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, true);
                }
            }
        });

        // region Menu Configure
        mMenuListView = (ListView) findViewById(R.id.common_menu_listview);

        // Load in the module data.

        ArrayList<ModuleData> tempModuleArray = new ArrayList<>(UserSingleton.Instance(mContext.getApplicationContext()).getModuleArray());

        // Create the adapter to convert the array to views
        mModuleAdapter = new ModuleAdapter(mContext, tempModuleArray);
        // Attach the adapter to a ListView
        mMenuListView.setAdapter(mModuleAdapter);
        // Choosing a menu item closes the menu first and then passes the chosen module to
        // AppConfig, which handles the navigation.
        mMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Log.d(TAG, "cliked on item " + position);
                AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);
                ModuleData selectedModuleDetails = (ModuleData) mModuleAdapter.getItem(position);

                AppConfig.Instance(mContext).handleNonMainScreenMenuNavigation(mContext, selectedModuleDetails);

            }
        });

        mWebBackButton = (Button) findViewById(R.id.common_menu_back_button);
        mWebBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);
                finish();
            }
        });

        mRefreshButton = (Button) findViewById(R.id.common_menu_refresh_button);
        // Refresh reruns the whole chain of structure, then data, then images, but only when a
        // connection is available.
        mRefreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);
                if (isConnectedForOfflineModules(mContext)) {
                    getModuleStructure(currentModuleDetails);
                }
            }
        });

        Button closeButton = (Button) findViewById(R.id.common_menu_header_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Close the menu.
                AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);
            }
        });

        sliderMarkImageView = (ImageView) findViewById(R.id.locationlist_slider_handle_mark_imageview);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenHeight = dm.heightPixels;

        // Worked example at densityDpi 480 (3 px per dp): 74dp is 222 px, so on a 2000 px tall
        // screen the maximum sheet height is 1778 px.
        Float impliedHeaderHeight = convertDpToPixel(74, mContext);
        maxSelectedHeight = screenHeight - impliedHeaderHeight.intValue();

        // At 480 dpi the standard height is 288 px and the minimum is 132 px. minHeight is final
        // so the anonymous handle listener can capture it.
        Float selectedHeight = convertDpToPixel(96, mContext);
        final Float minHeight = convertDpToPixel(44, mContext);

        selectedStandardHeight = selectedHeight.intValue();

        selectedLayout = (LinearLayout) findViewById(R.id.locationlist_slider_linearlayout);
        ViewCompat.setElevation(selectedLayout, 20);

        selectedLLParams = (RelativeLayout.LayoutParams)selectedLayout.getLayoutParams();

        // A top margin of 50dp (150 px at 480 dpi) is set on the sheet's layout params.
        Float impliedBottomHeight = convertDpToPixel(50, mContext);
        selectedLLParams.setMargins(0,impliedBottomHeight.intValue(),0,0);


        selectedHandleLayout = (LinearLayout) findViewById(R.id.locationlist_slider_handle_layout);

        // Handle gestures move the sheet between minimum, standard and full height. Each one hides
        // the keyboard first so the filter keyboard does not stay over the sheet.
        selectedHandleLayout.setOnTouchListener(new OnHandleSwipeTouchListener( mContext ) {
            public void onSwipeTop() {

                hideKeyboard();

                // Swiping up from above standard height jumps to full height. From standard or
                // minimum height it goes to standard, so from 132 px it moves to 288 px.
                if (selectedLLParams.height > selectedStandardHeight) {
                    selectedLLParams.height = maxSelectedHeight;
                    sliderMarkImageView.setImageResource(R.drawable.base_collapse_arrow);
                    sliderState = 1;
                } else {
                    selectedLLParams.height = selectedStandardHeight;
                    sliderState = 0;
                }
                selectedLayout.setLayoutParams(selectedLLParams);

            }
            public void onSwipeRight() {
                hideKeyboard();
            }
            public void onSwipeLeft() {
                hideKeyboard();
            }
            public void onSwipeBottom() {
                hideKeyboard();
                sliderMarkImageView.setImageResource(R.drawable.base_expand_arrow);
                sliderState = 0;

                // Swiping down steps down one level: anything above standard drops to standard,
                // and standard or lower drops to minimum. The arrow is always reset to expand.
                if (selectedLLParams.height > selectedStandardHeight) {
                    selectedLLParams.height = selectedStandardHeight;
                } else {
                    selectedLLParams.height = minHeight.intValue();
                }
                selectedLayout.setLayoutParams(selectedLLParams);
            }
            public void onTap(){

                hideKeyboard();

                // A tap toggles only between standard and full height. Any other height, such as
                // minimum or a dragged height, snaps back to standard.
                if (selectedLLParams.height == selectedStandardHeight) {
                    selectedLLParams.height = maxSelectedHeight;
                    selectedLayout.setLayoutParams(selectedLLParams);
                    sliderMarkImageView.setImageResource(R.drawable.base_collapse_arrow);
                    sliderState = 1;
                } else {
                    sliderState = 0;
                    sliderMarkImageView.setImageResource(R.drawable.base_expand_arrow);
                    selectedLLParams.height = selectedStandardHeight;
                    selectedLayout.setLayoutParams(selectedLLParams);

                }
            }

            @Override
            public void onScrollYAxis(float scroll) {

                hideKeyboard();

                Float yAmount = scroll;
                int amount = yAmount.intValue();

                if (yAmount.floatValue() == 0 ) {
                    return;
                }

                // The scroll value is used as the screen Y of the touch, so the sheet height is
                // the distance from it to the bottom, clamped between minimum and maximum. With a
                // 2000 px screen, Y 1500 gives 500 px and Y 1950 gives 50 px, which is raised to
                // 132 px. A value of zero is ignored above.
                amount = screenHeight - amount;
                if (amount > maxSelectedHeight) {
                    amount = maxSelectedHeight;
                }

                if (amount < minHeight.intValue()) {
                    amount = minHeight.intValue();
                }

                // State 1 means the height is above the 96dp standard. The arrow image is swapped
                // only when the state crosses that line, not on every move event; for example, 500
                // px against a 288 px standard gives state 1.
                boolean newState = amount > selectedHeight ? true : false;

                if (sliderState != (newState ? 1 : 0)) {
                    if (newState == false) {
                        sliderState = 0;
                        Log.d(TAG, "setting new arrow");
                        sliderMarkImageView.setImageResource(R.drawable.base_expand_arrow);
                    } else {
                        sliderState = 1;
                        Log.d(TAG, "setting new arrow");
                        sliderMarkImageView.setImageResource(R.drawable.base_collapse_arrow);
                    }
                }


                selectedLLParams.height = amount;

                selectedLayout.setLayoutParams(selectedLLParams);

            }


        });


        // Without geosort the sort picker row is hidden. The sorting in updateSorting and
        // setMarkersAndListData checks the same flag.
        if (currentModuleDetails.Location_Module_Geosort == false) {
            sortLayout.setVisibility(View.GONE);
        }

        // With the map as default, the sheet starts at standard height and leaves the map visible;
        // otherwise it starts at full height with the collapse arrow.
        if (currentModuleDetails.Location_Module_MapDefault == true) {
            sliderState = 0;
            sliderMarkImageView.setImageResource(R.drawable.base_expand_arrow);
            selectedLLParams.height = selectedStandardHeight;
            selectedLayout.setLayoutParams(selectedLLParams);
        } else {
            selectedLLParams.height = maxSelectedHeight;
            selectedLayout.setLayoutParams(selectedLLParams);
            sliderMarkImageView.setImageResource(R.drawable.base_collapse_arrow);
            sliderState = 1;
        }

        AppConfig.Instance(mContext).styleNativeLocationScreen(findViewById(R.id.activity_native_location_list), mContext);
        AppConfig.Instance(mContext).setupMenuForMessageCentre(mMenuContainer, mContext, tempModuleArray);
    }

    @Override
    protected void onResume(){
        super.onResume();

        // A client is built when there is none, and connected when it is not. Location updates
        // are requested in onConnected, called here again when the client stayed connected.
        if (mGoogleApiClient == null) {
            buildGoogleApiClient();
        }
        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        } else {
            onConnected(null);
        }

        // Data is refreshed when the screen comes back more than 2 seconds after the last update
        // (for example 5 seconds later), unless it is returning from the Places picker.
        if (lastdataUpdateDate != null) {
            if (doingAPlacesLookUp == false && (new Date().getTime() - lastdataUpdateDate.getTime()) > 2000) {  // more than 2 secs
                if (isConnectedForOfflineModules(mContext)) {
                    Log.d(TAG, "DOING A TIMED REFRESH ON RESUME");
                    getModuleStructure(currentModuleDetails);
                }
            }
        }
        // The picker flag applies to only one resume, so it is cleared here whatever happened
        // above.
        doingAPlacesLookUp = false;

        if (schemaLink.length() > 0) {
            UserSingleton.Instance(mContext.getApplicationContext()).setCurrentMenuUrl(schemaLink);
        }

        // With the default module name, the screen name sent is "Native Location List - Android".
        if (AppConfig.Instance(mContext).isApp_GoogleAnalyticsEnabled() == true) {
            // Get tracker.
            Tracker t = ((Application_PoweredBy) this.getApplication()).getDefaultTracker();
            if (t != null) {
                // Set screen name.

                String currentAnalyticsScreenName = "Native Location " + moduleName + " - Android";
                t.setScreenName(currentAnalyticsScreenName);

                // Send a screen view hit.
                t.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }
    }

    /**
     * Location updates stop while paused. onResume starts them again either through connect or
     * through a direct call to onConnected.
     */
    @Override
    protected void onPause(){
        super.onPause();
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }

    }

    /**
     * The client disconnects only at destroy, so it stays connected across pause and resume and
     * onResume takes the onConnected path.
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Every interaction records a timestamp on the activity and reports it to the application
     * object.
     */
    @Override
    public void onUserInteraction()
    {
        Log.d(TAG, "onUserInteraction");
        lastOnActivityDate = new Date( );
        Application_PoweredBy.onUserInteraction(lastOnActivityDate);
    }

    /**
     * Every touch goes through the gesture detector before normal dispatch. Swipes anywhere on the
     * screen, such as the menu swipe-up and the left-edge swipe, are seen while the views still
     * receive the event.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){
        this.detector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

//endregion

    //region custom gesture listener


    /*****************************************************************************************************************************************
     *Custom gesture listener handling
     */
    @Override
    public void onSwipe(int direction) {

        // Only an up swipe closes an open menu.
        if (direction == SimpleGestureFilter.SWIPE_UP && mMenuContainer.getVisibility() == View.VISIBLE) {
            AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);
        }
    }

    @Override
    public void onDoubleTap() {
    }

    @Override
    public void onPan(MotionEvent startEvent, MotionEvent currentEvent, float distanceX, float distanceY) {
    }

    /**
     * The left-edge swipe goes back only when swipe navigation is enabled in the config.
     */
    @Override
    public void onLeftEdgeSwipe() {
        Log.d("onLeftEdgeSwipe", "EDGE ************************" );

        if (AppConfig.Instance(mContext).isApp_NavEnableSwipeNavigation() == false) {
            return;
        }

        // Not the task root so go back.
        if (!isTaskRoot()) {
            finish();
        }
    }

//endregion

    //region Common Functions


    /*****************************************************************************************************************************************
     *Common functionality
     */

    private void hideKeyboard() {
        // Check if no view has focus:
        View view = this.getCurrentFocus();
        // No focused view means there is no keyboard target, so there is nothing to hide.
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            try {
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }
        }
    }

    //endregion

    //region Google API Client Related
    /*****************************************************************************************************************************************
     * GoogleApiClient
     */


    protected synchronized void buildGoogleApiClient() {
        // The client registers this activity for connection callbacks and failures and adds only
        // the location services API.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Requests a fix every 10 seconds at balanced power accuracy. Without the fine location
     * permission no updates are requested, and distance sorting keeps using the placeholder or the
     * picked place.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(10000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    /**
     * mResolvingError is true while a resolution activity or the error dialog is showing, and
     * further failures are ignored until onActivityResult or onDialogDismissed clears it.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (mResolvingError) {
            // Already attempting to resolve an error.
            return;
        } else if (result.hasResolution()) {
            try {
                mResolvingError = true;
                // The flag is set before the resolution starts, so a failure callback that arrives
                // meanwhile returns early.
                result.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
            } catch (IntentSender.SendIntentException e) {
                // There was an error with the resolution intent. Try again.
                mGoogleApiClient.connect();
            }
        } else {
            // Show an error dialog for the error code.
            showErrorDialog(result.getErrorCode());
            mResolvingError = true;
        }

    }



    /**
     * Each fix replaces mLastLocation, reveals the list header and re-sorts through updateSorting;
     * the sort still measures from a picked place when one is set.
     */
    @Override
    public void onLocationChanged(Location location) {

        mLastLocation = location;

        if (mRecyclerViewHeadingLayout.getVisibility() != View.VISIBLE) {
            mRecyclerViewHeadingLayout.setVisibility(View.VISIBLE);
        }

        updateSorting();

    }

    /**
     * Picks the reference point, which is the device (type 1) or the picked place (type 2), passes
     * it to the adapter, re-sorts filteredListRows by distance when geosort is on, and hands the
     * list back to the adapter. The spinner shows while this runs.
     */
    private void updateSorting() {

        mSpinner.setVisibility(View.VISIBLE);

        int refLoctype = 1;
        Location refLoc = mLastLocation;

        String subHeaderMessage = "0 km";

        if (mLastLocation != null) {

            // Example: a picked place 2340 m from the device gives "2.34 km from the sorting
            // location", and the #.## pattern turns 1500 m into "1.5". With no place picked, the
            // text stays "0 km".
            if (selectedLatLng != null) {
                refLoc = new Location("");
                refLoc.setLatitude(selectedLatLng.latitude);
                refLoc.setLongitude(selectedLatLng.longitude);
                refLoctype = 2;

                if (mLastLocation != null) {

                    float distanceKM = mLastLocation.distanceTo(refLoc) / 1000;


                    DecimalFormat df = new DecimalFormat("#.##");

                    subHeaderMessage = df.format(distanceKM) + " km from the sorting location";
                }
            }

            if (mAdapter != null) {
                mAdapter.setCompareLocationAndType(refLoc, refLoctype);
            }
        }


        // Only the filtered list is sorted here; setMarkersAndListData sorts listRows itself.
        if (currentModuleDetails.Location_Module_Geosort) {
            Log.d(TAG, "GEOSORTING in updateSorting!!!!!!!!!!!!!!!!!!!");
            Collections.sort(filteredListRows, new GeoOrderByComparator());
        }

        if (mAdapter != null && filteredListRows != null) {
            mAdapter.setDataSet(filteredListRows);
        }

        mRecyclerViewHeadingSubHeaderTextView.setText(subHeaderMessage);
        mSpinner.setVisibility(View.INVISIBLE);
    }

//endregion

    //region Google Map Related

    /*****************************************************************************************************************************************
     * Google map
     */



    @Override
    public void onMapReady(GoogleMap map) {
        // The my-location layer is turned on only with the fine location permission; rotation
        // gestures and the map toolbar are turned off.
        mMap = map;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
            Log.d(TAG, "permissions set");
        }

        mMap.getUiSettings().setRotateGesturesEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);


        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker clickedMarker) {

                // Open details here

                Log.d(TAG, "marker linkerID = " + clickedMarker.getTag());

                AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);
                // The tag is the linkerID that setMarkersAndListData stores on each marker. Like a
                // list click, it goes to the detail screen as LinkerID, and the marker title goes
                // as HeadingName.
                Long linkerID = (Long)clickedMarker.getTag();

                Intent listDetailIntent = new Intent(LocationListActivity.this, LocationListDetailActivity.class);

                listDetailIntent.putExtra("ModuleName", moduleName);
                listDetailIntent.putExtra("ModuleSchemaLink", schemaLink);
                listDetailIntent.putExtra("LinkerID", linkerID);

                if (clickedMarker.getTitle() != null){

                    listDetailIntent.putExtra("HeadingName", clickedMarker.getTitle());
                }

                startActivity(listDetailIntent);
            }
        });

        // Initialize the SDK
        String apiKey = getResources().getString(R.string.google_maps_key);

        // Places is initialised here with the maps key, so the isInitialized check in
        // openAutocompleteActivity passes only after the map is ready.
        Places.initialize(getApplicationContext(), apiKey);

        // Create a new Places client instance
        placesClient = Places.createClient(this);
        // Create a new token for the autocomplete session.
        token = AutocompleteSessionToken.newInstance();

        // Markers are drawn once the map has loaded, because setMarkersAndListData frames them
        // with a bounds camera update, which needs the map laid out.
        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // Map is loaded
                if (filteredListRows != null) {
                    setMarkersAndListData();
                }
            }
        });
    }


    /**
     * The north-east point is center1 moved north and east by the padding, and the south-west
     * point is center2 moved south and west. All four points are included, so the bounds cover
     * both centres with a margin. At the equator, 100 m of padding is about 0.0009 degrees.
     */
    public LatLngBounds createBoundsWithPadding(LatLng center1, LatLng center2, double paddingMeters) {
        LatLngBounds.Builder latLngBoundsBuilder = new LatLngBounds.Builder();
        latLngBoundsBuilder.include(center1);
        latLngBoundsBuilder.include(center2);

        LatLng northEast = move(center1, paddingMeters, paddingMeters);
        LatLng southWest = move(center2, -paddingMeters, -paddingMeters);
        latLngBoundsBuilder.include(southWest);
        latLngBoundsBuilder.include(northEast);
        return latLngBoundsBuilder.build();
    }


    /**
     * Gives a box centred on one point, with each side about twice the padding in metres.
     */
    public LatLngBounds createBoundsFromCenterWithPadding(LatLng center, double paddingMeters) {
        LatLngBounds.Builder latLngBoundsBuilder = new LatLngBounds.Builder();
        latLngBoundsBuilder.include(center);

        LatLng northEast = move(center, paddingMeters, paddingMeters);
        LatLng southWest = move(center, -paddingMeters, -paddingMeters);
        latLngBoundsBuilder.include(southWest);
        latLngBoundsBuilder.include(northEast);
        return latLngBoundsBuilder.build();
    }


    /**
     * The north and east offsets are converted separately, and the start latitude sets the
     * longitude scale.
     */
    private static LatLng move(LatLng startLL, double toNorth, double toEast) {
        double lonDiff = meterToLongitude(toEast, startLL.latitude);
        double latDiff = meterToLatitude(toNorth);
        return new LatLng(startLL.latitude + latDiff, startLL.longitude
                + lonDiff);
    }


    /**
     * The parallel's radius shrinks with the cosine of the latitude. At latitude 60 the cosine is
     * 0.5, so the radius is 3,183,099 m and 1000 m east is about 0.018 degrees.
     */
    private static double meterToLongitude(double meterToEast, double latitude) {
        double latArc = Math.toRadians(latitude);
        double radius = Math.cos(latArc) * EARTHRADIUS;
        double rad = meterToEast / radius;
        return Math.toDegrees(rad);
    }


    /**
     * With EARTHRADIUS in metres, 1000 m north is 1000 / 6366198 radians, about 0.009 degrees at
     * any latitude.
     */
    private static double meterToLatitude(double meterToNorth) {
        double rad = meterToNorth / EARTHRADIUS;
        return Math.toDegrees(rad);
    }


//endregion

    //region Recycler View Adapter Interface


    /*****************************************************************************************************************************************
     * Recycler view
     */


    @Override
    public void onItemClick(AdapterView<?> av, View v, int position, long id) {

        Log.d(TAG, "onItemClick");

        // A negative position is ignored. The row comes from filteredListRows, so the position has
        // to refer to the list the adapter is showing.
        if (position < 0) {
            return;
        }

        AppConfig.Instance(mContext).animateMenuState(mMenuContainer, mContext, mMenuBtn, false);

        LocationListRow selectedRow = filteredListRows.get(position);

        Log.d(TAG, "Clicked on " + selectedRow.linkerID + " heading " + selectedRow.headingName);


        Intent listDetailIntent = new Intent(this, LocationListDetailActivity.class);

        listDetailIntent.putExtra("ModuleName", moduleName);
        listDetailIntent.putExtra("ModuleSchemaLink", schemaLink);
        listDetailIntent.putExtra("LinkerID", selectedRow.linkerID);

        if (selectedRow.headingName != null){

            listDetailIntent.putExtra("HeadingName", selectedRow.headingName);
        }

        startActivity(listDetailIntent);
    }



//endregion


    //region Utility Related
    /*****************************************************************************************************************************************
     * Utility
     */


    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Scales by densityDpi over 160 using float division, so 240 dpi gives 1.5 rather than 1,
        // and at 320 dpi 44dp becomes 88 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

//endregion

    //region Error handling when adding google client api

    /*****************************************************************************************************************************************
     * Error handling
     */


    private void showErrorDialog(int errorCode) {
        // Create a fragment for the error dialog
        LocationListActivity.ErrorDialogFragment dialogFragment = new LocationListActivity.ErrorDialogFragment();
        // Pass the error that should be displayed
        Bundle args = new Bundle();
        // The error code travels in the fragment arguments, so a fragment recreated by the
        // framework can rebuild the same dialog.
        args.putInt(DIALOG_ERROR, errorCode);
        dialogFragment.setArguments(args);
        dialogFragment.show(getSupportFragmentManager(), "errordialog");
    }

    /* Called from ErrorDialogFragment when the dialog is dismissed. */
    public void onDialogDismissed() {
        // Clearing the flag lets the next connection failure be handled again.
        mResolvingError = false;
    }

    /* A fragment to display an error dialog */
    public static class ErrorDialogFragment extends DialogFragment {
        /**
         * The framework needs a public no-argument constructor to recreate the fragment.
         */
        public ErrorDialogFragment() { }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Get the error code and retrieve the appropriate dialog
            int errorCode = this.getArguments().getInt(DIALOG_ERROR);
            return GoogleApiAvailability.getInstance().getErrorDialog(
                    this.getActivity(), errorCode, REQUEST_RESOLVE_ERROR);
        }

        /**
         * Dismissal is reported back through a cast to this activity, so the fragment is meant to
         * be shown only by it.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            ((LocationListActivity) getActivity()).onDialogDismissed();
        }
    }

//endregion

    //region Number Comparitor for Geosorting

    /*****************************************************************************************************************************************
     * Number compariTor helper class
     */


    public class GeoOrderByComparator implements Comparator<LocationListRow> {
        /**
         * The picked place is copied into a Location when the comparator is built, while
         * mLastLocation is read on every compare.
         */
        Location selectedLoc;

        public GeoOrderByComparator() {
            selectedLoc = new Location("");

            if (selectedLatLng != null) {
                selectedLoc.setLatitude(selectedLatLng.latitude);
                selectedLoc.setLongitude(selectedLatLng.longitude);

            }
        }

        @Override
        public int compare(LocationListRow row1, LocationListRow row2) {
            Float distance1 = 0f;
            Float distance2 = 0f;

            // Null rows and rows without a location count as distance 0, so they sort first. Rows
            // at 500 m and 1200 m compare negative, so the nearer row comes first.
            if (selectedLatLng != null) {
                if (row1 != null) {
                    if (row1.location != null) {
                        distance1 = selectedLoc.distanceTo(row1.location);
                    }

                }
                if (row2 != null) {
                    if (row2.location != null) {
                        distance2 = selectedLoc.distanceTo(row2.location);
                    }

                }
            } else if (mLastLocation != null) {
                if (row1 != null) {
                    if (row1.location != null) {
                        distance1 = mLastLocation.distanceTo(row1.location);
                    }

                }
                if (row2 != null) {
                    if (row2.location != null) {
                        distance2 = mLastLocation.distanceTo(row2.location);
                    }
                }

            }

            return distance1.compareTo(distance2); //asc

        }
    }
//endregion

    //region Places API Call

    private void openAutocompleteActivity() {

        // Nothing happens until onMapReady has initialised Places.
        if (Places.isInitialized()) {

            LatLngBounds.Builder latLngBoundsBuilder = new LatLngBounds.Builder();
            // The bias rectangle spans every row that has a location, so suggestions lean toward
            // the area the list covers.
            for (int i = 0; i < listRows.size(); i++) {
                LocationListRow row = listRows.get(i);

                if (row.location != null) {
                    LatLng cornerLL = new LatLng(row.location.getLatitude(), row.location.getLongitude());
                    latLngBoundsBuilder.include(cornerLL);
                }
            }
            LatLngBounds latLngBounds = latLngBoundsBuilder.build();

            // Set before launching so the onResume that follows the picker skips the timed
            // refresh.
            doingAPlacesLookUp = true;

            // Set the fields to specify which types of place data to
            // return after the user has made a selection.
            List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG);

            // Start the autocomplete intent.
            Intent intent = new Autocomplete.IntentBuilder(
                    AutocompleteActivityMode.FULLSCREEN, fields)
                    .setLocationBias(RectangularBounds.newInstance(latLngBounds))
                    .setTypeFilter(TypeFilter.GEOCODE)
                    .build(this);
            // The picker returns through onActivityResult with this request code and gives the
            // place's ID, name, address and coordinates, limited to geocode results.
            startActivityForResult(intent, REQUEST_CODE_AUTOCOMPLETE);
        }
    }



    /**
     * Handles the results of the error resolution and of the autocomplete activity.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Check whether the result was from the error resolution.
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            // The resolving flag is cleared for any result. The client reconnects only when the
            // resolution succeeded and the client is neither connecting nor connected.
            mResolvingError = false;
            if (resultCode == RESULT_OK) {
                // Make sure the app is not already connected or attempting to connect
                if (!mGoogleApiClient.isConnecting() &&
                        !mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.connect();
                }
            }
        }

        // Check whether the result was from the autocomplete widget.
        if (requestCode == REQUEST_CODE_AUTOCOMPLETE) {
            // The chosen place's address fills the sort field and its coordinates become the sort
            // reference, and updateSorting re-orders the list at once. A cancelled picker leaves
            // the previous sort unchanged.
            if (resultCode == RESULT_OK) {
                // Get the user's selected place from the Intent.
                Place place = Autocomplete.getPlaceFromIntent(intent);
                Log.i(TAG, "Place Selected: " + place.getName());
                Log.i(TAG, "Place Selected Address: " + place.getAddress());

                sortEditView.setText(place.getAddress());
                selectedLatLng = place.getLatLng();
                updateSorting();

            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                Status status = Autocomplete.getStatusFromIntent(intent);
                Log.e(TAG, "Error: Status = " + status.toString());

            }
            return;
        }
    }


//endregion

    //region Saved state handling

    /*****************************************************************************************************************************************
     * Saved state handling
     */



    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Both flags are saved so onCreate and onRestoreInstanceState can read them back after
        // recreation.
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_RESOLVING_ERROR, mResolvingError);
        outState.putBoolean(haveAlreadyCheckedDataKey,haveAlreadyCheckedData);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // With no saved value, getBoolean returns false.
        haveAlreadyCheckedData = savedInstanceState.getBoolean(haveAlreadyCheckedDataKey);

        super.onRestoreInstanceState(savedInstanceState);
    }

//endregion

    //region Async Calls To WebService
    /*****************************************************************************************************************************************
     * Handle Async Calls
     */

    public void getModuleStructure(LocationListModule currentModuleDetails) {

        Log.d(TAG, "module domain = " + currentModuleDetails.Location_Module_Domain);
        // The current user's id is attached to the module before it is sent with the request.
        currentModuleDetails.UsersID = UserSingleton.Instance(mContext.getApplicationContext()).getUserID();

        mSpinner.setVisibility(View.VISIBLE);
        new LocationListStructureTask() {
            @Override
            protected void onPostExecute(LocationListStructureResponseResult result){
                mSpinner.setVisibility(View.INVISIBLE);

                if (result.module != null) {
                    Log.d(TAG, "WE HAVE THE STRUCTURE");

                    // On a new version, the stored structure and data are replaced. Details go
                    // first, then fields, then the module, because the details are found through
                    // the stored field ids.
                    if(result.isNewVersion) {

                        Log.d(TAG, "NEED TO DELETE EVERYTHING AND SAVE NEW");

                        // delete all structure and data
                        if (result.module.Location_Module_Local_ID > 0) {
                            ArrayList<Long> fieldIDs = Application_PoweredBy.getLocationListFieldIDs(Application_PoweredBy.dbHelper.getLocationListModuleFields(result.module.Location_Module_Local_ID));

                            ArrayList<LocationListFieldDetail> allLocationListModuleFieldDetails = Application_PoweredBy.dbHelper.getAllLocationListModuleFieldDetails(fieldIDs);

                            Application_PoweredBy.dbHelper.deleteLocationListDetails(allLocationListModuleFieldDetails, fieldIDs);
                            Application_PoweredBy.dbHelper.deleteLocationListFields(fieldIDs);
                            Application_PoweredBy.dbHelper.deleteLocationListModule(result.module.Location_Module_Local_ID);



                        }

                        // add all new
                        long moduleLocalID = Application_PoweredBy.dbHelper.saveLocationListModule(result.module);
                        Log.d(TAG, "locatio moduleLocalID = " + moduleLocalID);
                        // Updated is reset to 0 and the new local id is set on result.module
                        // before the fields are saved from the same result, which is then replaced
                        // by what the save returns.
                        result.module.Location_Module_Updated = 0;
                        result.module.Location_Module_Local_ID = moduleLocalID;

                        result = Application_PoweredBy.dbHelper.saveLocationListModuleFields(result);

                    }
                    else
                    {
                        Log.d(TAG, "Version has not changed");
                    }

                    Date dateUpdated = new Date();
                    // The data fetch follows every successful structure fetch, changed version or
                    // not; this timestamp is stored with the data once it arrives.
                    getModuleData(result, dateUpdated);
                } else {
                    // The structure could not be retrieved so show an error dialog.
                    AlertDialog alertDialog = new AlertDialog.Builder(LocationListActivity.this).create();
                    // A null module shows an alert with just a title and an OK button, and the
                    // stored rows stay on screen.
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
        }.execute(currentModuleDetails);

    }

    public void getModuleData(LocationListStructureResponseResult moduleStructure, Date dateUpdated) {

        mSpinner.setVisibility(View.VISIBLE);
        new LocationListDataTask() {
            @Override
            protected void onPostExecute(ArrayList<LocationListFieldDetail> result){
                mSpinner.setVisibility(View.INVISIBLE);


                if (result != null) {
                    Log.d(TAG, "WE HAVE THE DATA size getModuleData = " + result.size());

                    // An empty result leaves the rows as they were. Any non-null result still
                    // updates lastdataUpdateDate, while a null one leaves it, so a later onResume
                    // can retry.
                    if (result.size() > 0) {

                        Application_PoweredBy.dbHelper.saveLocationListModuleFieldDetail(result);

                        Application_PoweredBy.dbHelper.saveLocationListDateUpdated(moduleStructure, dateUpdated);

                        // Rows are read back from the database instead of being built from the
                        // response, so the screen shows what was stored.
                        listRows = Application_PoweredBy.dbHelper.getLocationListRows(moduleStructure.module);
                        Log.d(TAG, "PER SORT ROW NUMBER = " + listRows.size());


                        Log.d(TAG, "ROW NUMBER = " + listRows.size());

                        filteredListRows = new ArrayList<LocationListRow>(listRows);
                            setMarkersAndListData();
                        // The fetched module becomes current before the image fetch, because the
                        // image callback reloads rows with currentModuleDetails.
                        currentModuleDetails = moduleStructure.module;
                        getAllLocationListRequiredImages();


                    }


                    lastdataUpdateDate = new Date();
                }
            }
        }.execute(moduleStructure);

    }


    public void getAllLocationListRequiredImages() {

        ArrayList<LocationListFieldDetail> locationListFieldDetailFiltered = new ArrayList<LocationListFieldDetail>();

        // Collects every image field in every row that has no saved file yet.
        for (int i = 0; i < listRows.size(); i++) {
            LocationListRow detailRow = listRows.get(i);

            Iterator it = detailRow.orderedDataTree.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();

                Long sortOrder = (Long)pair.getKey();
                LocationListFieldDetail item = (LocationListFieldDetail)pair.getValue();

                if (item.fieldData.Location_Module_Field_Type.equalsIgnoreCase("image")) {
                    if (item.Location_Module_Field_Detail_Saved_File == null) {
                        // The stored relative path is made into a full URL by prefixing the API
                        // string and the domain, and it is changed in place on the row's item.
                        item.Location_Module_Field_Detail_Data = AppConfig.Instance(mContext).getApp_APIHttpString() + UserSingleton.Instance(mContext.getApplicationContext()).getDomain() + item.Location_Module_Field_Detail_Data;
                        locationListFieldDetailFiltered.add(item);
                    }
                }
            }


        }

        ImageDownloaderLocationData locationListDetails = new ImageDownloaderLocationData();

        locationListDetails.locationListData = locationListFieldDetailFiltered;
        // Images download into the first external files directory of the app.
        locationListDetails.path = ContextCompat.getExternalFilesDirs(mContext, null)[0].getAbsolutePath();

        new ImageLocationDownloaderTask() {
            @Override
            protected void onPostExecute(ImageDownloaderLocationData result){

                if (result != null) {
                    Log.d(TAG, "WE HAVE THE DATA size ImageLocationDownloaderTask = " + result.locationListData.size());
                    if (result.locationListData.size() > 0) {

                        // Downloaded image records are written to the database, then rows are
                        // reloaded and redrawn so the saved files show.
                        Application_PoweredBy.dbHelper.updateLocationListImages(result.locationListData);

                        listRows = Application_PoweredBy.dbHelper.getLocationListRows(currentModuleDetails);
                        Log.d(TAG, "PER SORT ROW NUMBER = " + listRows.size());


                        Log.d(TAG, "ROW NUMBER = " + listRows.size());

                        filteredListRows = new ArrayList<LocationListRow>(listRows);
                        setMarkersAndListData();

                    }
                }
            }
        }.execute(locationListDetails);


    }
    //endregion

    private void setMarkersAndListData() {


        // The full listRows is sorted so the filtered copy made below keeps distance order.
        if (currentModuleDetails.Location_Module_Geosort) {
            Log.d(TAG, "GEOSORTING !!!!!!!!!!!!!!!!!!!");
            Collections.sort(listRows, new GeoOrderByComparator());
        }

        // We now have  valid rows matching the filter string or filtered list is cleared
        String filterText = filterEditView.getText().toString().toLowerCase();

        // Filtering is a case-insensitive substring match on the heading or subheading, with null
        // names treated as empty; for example, "park" matches "Central Park".
        if (filterText != null && filterText.length() > 0) {


            filteredListRows.clear();

            for (int i = 0; i < listRows.size(); i++) {


                LocationListRow row = listRows.get(i);


                String rowHeading = row.headingName != null ? row.headingName.toLowerCase() : "";
                String rowSubHeading = row.subHeadingName != null ? row.subHeadingName.toLowerCase() : "";

                if (rowHeading.contains(filterText) || rowSubHeading.contains(filterText)) {

                    filteredListRows.add(row);
                }

            }


        } else {
            // An empty filter means a copy of every row.
            filteredListRows = new ArrayList<LocationListRow>(listRows);
        }

        if (mMap != null) {

            // All markers are removed and rebuilt on every call.
            mMap.clear();

            LatLngBounds.Builder latLngBoundsBuilder = new LatLngBounds.Builder();

            // The device location is part of the bounds, so the camera frames the user together
            // with the rows.
            if (mLastLocation != null) {
                LatLng myLatlng = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
                latLngBoundsBuilder.include(myLatlng);
            }

            for (int i = 0; i < filteredListRows.size(); i++) {
                LocationListRow listRow = filteredListRows.get(i);

                if (listRow.location != null) {
                    LatLng rowLatLng = new LatLng(listRow.location.getLatitude(), listRow.location.getLongitude());
                    String rowHeading = "";
                    if (listRow.headingName != null) {
                        rowHeading = listRow.headingName;
                    }

                    String rowSubHeading = "";
                    if (listRow.subHeadingName != null) {
                        rowSubHeading = listRow.subHeadingName;
                    }

                    latLngBoundsBuilder.include(rowLatLng);

                    Marker marker = mMap.addMarker(new MarkerOptions().position(rowLatLng).title(rowHeading).snippet(rowSubHeading));
                    // The linkerID tag is what the info window click reads back to open the detail
                    // screen.
                    marker.setTag(listRow.linkerID);
                }
            }

            // 60 px of padding keeps the outer markers off the map edges.
            int zoomPadding = 60;

            CameraUpdate zoomView;
            zoomView = CameraUpdateFactory.newLatLngBounds(latLngBoundsBuilder.build(), zoomPadding);
            mMap.animateCamera(zoomView);

        }

        // The adapter gets the current filtered list even when the map is not ready yet.
        mAdapter.setDataSet(filteredListRows);


    }

}
