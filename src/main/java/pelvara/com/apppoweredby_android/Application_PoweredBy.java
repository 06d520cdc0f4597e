/*
 * Sets up process-wide services at startup. It configures an AltBeacon beacon manager and restores
 * saved region definitions from shared preferences into beacon monitoring, and starts a GPS
 * foreground service when any location-type region exists. A fixed-rate timer then shows any
 * queued alert dialog, locks the app after an idle timeout, and resends stored API calls. Region
 * enter and exit callbacks find the matching RegionData and send a local notification, queue a
 * dialog through the static display fields, or record and post an API link. Static setters called
 * from other code and activity resume events drive region updates and dialogs, and only take
 * effect on later timer ticks or resumes.
 */
package pelvara.com.apppoweredby_android;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the Application and as the receiver of beacon callbacks: BootstrapNotifier delivers
 * region enter, exit and state events from the RegionBootstrap built in addAllRegions,
 * RangeNotifier delivers ranged beacons, and LocationListener delivers location fixes.
 */
public class Application_PoweredBy extends Application implements BootstrapNotifier, RangeNotifier, LocationListener {

    private static final String DIALOG_ERROR = "dialog_error";
    private static final String LOG_TAG = Application_PoweredBy.class.getSimpleName();
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;
    private static final int REQUEST_RESOLVE_ERROR = 1005;

    /**
     * Created in onCreate after the saved regions are loaded, and used by the API-call methods and
     * the timer's pending-call check.
     */
    public static DatabaseHelper dbHelper;

    /**
     * Set by onTrimMemory when the UI is hidden and cleared on the next activity resume; read
     * through isAppInBackground.
     */
    private static boolean isInBackground;

    //arrays of region details
    public ArrayList<RegionData> monitoredRegions;

    /**
     * Raw region definitions, set by setNewRegions or parsed from preferences, and written back by
     * saveMonitoredRegions; monitoredRegions is derived from it by populateRegionArrays.
     */
    public static JSONArray regionsJSON;
    /**
     * Consumed in onActivityResumed, so regions passed to setNewRegions or setUpdateRegions are
     * applied only when some activity next resumes.
     */
    private static Boolean requiresRegionsUpdate = false;

    /**
     * Time of the last user interaction; checkIdleTime measures the idle gap from it and moves it
     * forward whenever it triggers the lock.
     */
    public static Date lastOnActivityDate;
    /**
     * Written by lifecycle callbacks on the main thread and read by the Timer thread, hence
     * volatile; null while no activity is between start or resume and pause.
     */
    protected volatile Activity currentActivity;
    public static String REGIONS_KEY = "regions_save_key";

    /**
     * Together with the fields below this forms a single pending-dialog slot: each setter
     * overwrites it, so only the last message set before a timer tick is shown.
     */
    private static boolean displayAMessage = false;

    private static String displayMessage;
    private static String displayTitle;
    /**
     * 0 shows the dialog unconditionally; 1 marks a message-centre push that displaySimpleDialog
     * may suppress based on displayThread.
     */
    private static int displayType = 0;
    private static Intent displayIntent;
    private static String displayThread;

    /**
     * Consumed on the next activity resume, after any pending region update in the same callback.
     */
    private static boolean needToClearRegions = false;

    private static GoogleAnalytics sAnalytics;
    private static Tracker sTracker;

    private GeofencingClient mGeofencingClient;
    private ArrayList<com.google.android.gms.location.Geofence> mGeofenceList;

    private GoogleApiClient mGoogleApiClient; // entry point to Google Play services
    private Location mLastLocation;
    /**
     * Starts as NONE, so performPendingGeofenceTask does nothing until it changes.
     */
    private PendingGeofenceTask mPendingGeofenceTask = PendingGeofenceTask.NONE;
    /**
     * Set to null in onCreate; getGeofencePendingIntent returns it when set and otherwise builds
     * an intent for the geofence transition service.
     */
    private PendingIntent mGeofencePendingIntent;
    private Timer idleTimer;

    /**
     * Constructing it hooks the activity lifecycle so the beacon manager switches between
     * foreground and background scan modes; the field keeps the instance referenced.
     */
    private BackgroundPowerSaver backgroundPowerSaver;

    private LocationRequest mLocationRequest;
    private List<Region> mBeaconRegions;
    private static Context mContext;
    private RegionBootstrap regionBootstrap;
    private BeaconManager beaconManager;

    /**
     * Epoch milliseconds of the last pending-call pass; zero means the first timer tick always
     * passes the threshold in checkForPendingAPICalls.
     */
    private Long lastCheckOfPendingApiCalls;

    private boolean mResolvingError = false;

    /**
     * Order matters: the beacon manager must be configured before loadSavedRegions creates the
     * RegionBootstrap, and loadSavedRegions must run before the GPS service check because it sets
     * hasLocationBasedRegionsToMonitor.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        FirebaseApp.initializeApp(this);

        // Kept static so the static dialog setters can reach AppConfig for the default title; they
        // depend on this having run.
        mContext = this;
        sAnalytics = GoogleAnalytics.getInstance(this);

        lastCheckOfPendingApiCalls = 0L;

        // Stops any GPSService still running so that it is restarted below only when the loaded
        // regions include a location type.
        this.stopService(new Intent(this, GPSService.class));

        mGeofencingClient  = LocationServices.getGeofencingClient(this);
        mGeofencePendingIntent = null;

        beaconManager = BeaconManager.getInstanceForApplication(this);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // use the pre-Lollipop scanning APIs
            BeaconManager.setAndroidLScanningDisabled(true);
        }

        // Detect iBeacon -- uuid/major/minor fields.
        beaconManager.getBeaconParsers().add(new BeaconParser().
                setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

        // Background cycles scan for 10000 ms and then pause for 15000 ms, so a background beacon
        // is seen within about 25 seconds.
        beaconManager.setBackgroundBetweenScanPeriod(15000);
        beaconManager.setBackgroundScanPeriod(10000);


        backgroundPowerSaver = new BackgroundPowerSaver(this);

        // Pushes the new periods to the scanner if it is already running; a RemoteException is
        // ignored and startup continues.
        try {
            beaconManager.updateScanPeriods();
        } catch (RemoteException e) {
        }

        // listen for beacon ranging updates
        beaconManager.addRangeNotifier(this);

        // When no regions were ever saved this leaves monitoredRegions and regionsJSON unset and
        // creates no RegionBootstrap, so no region callbacks arrive.
        loadSavedRegions();

        if (hasLocationBasedRegionsToMonitor) {

            Intent startIntent = new Intent(this, GPSService.class);
            // The action tells GPSService to run in foreground mode; on Android O and later a
            // service started with startForegroundService must call startForeground soon after or
            // the platform stops the app.
            startIntent.setAction("pelvara.com.apppoweredby_android.GPSService.action.startforeground");

            // start as a foreground service if we have GPS regions
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.startForegroundService(startIntent);

            } else {
                this.startService(startIntent);
            }

        }


        dbHelper = new DatabaseHelper(this);

        // A new process starts with this null, so the idle clock begins at launch rather than the
        // lock check being skipped until the first interaction.
        if (lastOnActivityDate == null) {
            lastOnActivityDate = new Date();
        }

        idleTimer = new Timer();
        // The task runs on the Timer's own thread, first immediately and then every 2000 ms.
        // Because Timer cancels itself when a task throws, an uncaught exception in any of the
        // three calls stops all later ticks.
        idleTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Runs before the idle check so a queued message is posted to the current activity
                // before a possible lock-screen switch on the same tick.
                displaySimpleDialog();
                checkIdleTime();
                checkForPendingAPICalls();
            }
        }, 0, 2000);

        // The callbacks keep currentActivity pointing at the foreground activity and apply
        // deferred region changes when an activity resumes.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                currentActivity = activity;
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Clearing on pause stops the timer from showing dialogs or locking over an
                // activity that is leaving the screen; the next start or resume sets it again.
                currentActivity = null;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
                Log.d("App", "resumed " + currentActivity.getClass().getName());

                if (requiresRegionsUpdate) {

                    // Cleared first so the update runs once per setNewRegions or setUpdateRegions
                    // call, however many activities resume afterwards.
                    requiresRegionsUpdate = false; // set to false so only done if updates have been set

                    // Rebuilds monitoredRegions and the beacon regions and recomputes
                    // hasLocationBasedRegionsToMonitor before the check below. setUpdateRegions
                    // only raises the flag, so it relies on regionsJSON having been set already.
                    saveMonitoredRegions(); //saves the most recent batch of regions

                    // Stopped and started again so the service restarts under the new region set;
                    // with no location regions it stays stopped.
                    stopService(new Intent(activity, GPSService.class));

                    // start as a foreground service if we have GPS regions
                    if (hasLocationBasedRegionsToMonitor) {

                        Intent startIntent = new Intent(activity, GPSService.class);

                        startIntent.setAction("pelvara.com.apppoweredby_android.GPSService.action.startforeground");

                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(startIntent);

                        } else {
                            startService(startIntent);
                        }
                    }
                }

                // Runs after the update branch, so when both flags are set in one resume the
                // regions end up cleared.
                if (needToClearRegions) {
                    needToClearRegions = false;
                    stopService(new Intent(activity, GPSService.class));
                    clearMonitoredRegions();
                }

                if (isInBackground) {
                    Log.d(LOG_TAG, "app went to foreground");
                    isInBackground = false;
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

        });

    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // TRIM_MEMORY_UI_HIDDEN arrives when every UI of the app is hidden; other trim levels
        // leave the flag unchanged.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            Log.d(LOG_TAG, "app went to background");
            isInBackground = true;
        }
    }

    /**
     * Resets the idle clock that checkIdleTime compares against; callers pass the time of the
     * interaction.
     */
    public static void onUserInteraction(Date date) {
        Log.d("Aplication", "onUserInteraction set");
        lastOnActivityDate = date;
    }

    /**
     * Reads a text column from the cursor's current row, returning "" when the value is SQL NULL;
     * fieldname must name a column of the cursor.
     */
    public static String sqlString(Cursor c, String fieldname) {
        String output = "";

        int nameColIndex = c.getColumnIndex(fieldname);
        if (!c.isNull(nameColIndex)) {
            output = c.getString(nameColIndex);
        }

        return output;
    }

    /**
     * Returns 0 for a NULL column value, so a stored 0 and a NULL cannot be told apart by the
     * caller.
     */
    public static int sqlInt(Cursor c, String fieldname) {
        int output = 0;

        int nameColIndex = c.getColumnIndex(fieldname);
        if (!c.isNull(nameColIndex)) {
            output = c.getInt(nameColIndex);
        }

        return output;
    }

    /**
     * Same NULL rule as sqlInt, returning 0L.
     */
    public static long sqlLong(Cursor c, String fieldname) {
        long output = 0;

        int nameColIndex = c.getColumnIndex(fieldname);
        if (!c.isNull(nameColIndex)) {
            output = c.getLong(nameColIndex);
        }

        return output;
    }

    /**
     * Only a stored integer of exactly 1 gives true; NULL, 0, 2 and -1 all give false.
     */
    public static boolean sqlBoolean(Cursor c, String fieldname) {
        boolean output = false;

        int nameColIndex = c.getColumnIndex(fieldname);
        if (!c.isNull(nameColIndex)) {
            int val = c.getInt(nameColIndex);
            if (val == 1) {
                output = true;
            }
        }

        return output;
    }

    /**
     * Returns 0.0 for NULL.
     */
    public static double sqlDouble(Cursor c, String fieldname) {
        double output = 0.0;

        int nameColIndex = c.getColumnIndex(fieldname);
        if (!c.isNull(nameColIndex)) {
            output = c.getDouble(nameColIndex);
        }

        return output;
    }

    /**
     * Maps each field to its List_Module_Field_ID in list order; an empty list gives an empty
     * result and duplicates are kept.
     */
    public static ArrayList<Long> getNativeListFieldIDs(ArrayList<NativeListField> fields) {

        ArrayList<Long> output = new ArrayList<Long>();

        for (int i = 0; i < fields.size(); i++) {

            NativeListField f = fields.get(i);
            output.add(new Long(f.List_Module_Field_ID));
        }

        return output;

    }

    /**
     * Same mapping as above using Location_Module_Field_ID.
     */
    public static ArrayList<Long> getLocationListFieldIDs(ArrayList<LocationListField> fields) {

        ArrayList<Long> output = new ArrayList<Long>();

        for (int i = 0; i < fields.size(); i++) {

            LocationListField f = fields.get(i);
            output.add(new Long(f.Location_Module_Field_ID));
        }

        return output;
    }


    /**
     * Same mapping using Gridview_Module_Field_ID.
     */
    public static ArrayList<Long> getNativeGridviewFieldIDs(ArrayList<NativeGridviewField> fields) {

        ArrayList<Long> output = new ArrayList<Long>();

        for (int i = 0; i < fields.size(); i++) {

            NativeGridviewField f = fields.get(i);
            output.add(new Long(f.Gridview_Module_Field_ID));
        }

        return output;

    }


    /**
     * Returns true whenever the idle gap exceeds the timeout, even when no lock happens because no
     * user is saved; does nothing without both a last-interaction time and a current activity.
     */
    private boolean checkIdleTime() {

        boolean output = false;

        if (lastOnActivityDate != null && currentActivity != null) {

            Date now = new Date();

            // Milliseconds since the last interaction, held as a double to compare against the
            // scaled timeout.
            double timeGap = now.getTime() - lastOnActivityDate.getTime();
            Log.d("Application", "idle time is " + timeGap);

            SharedPreferences prefs = getSharedPreferences("com.pelvara.quickcheck_android.SharedPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Stored every tick as the decimal string of epoch milliseconds, so the last
            // interaction time is kept in preferences across process restarts.
            editor.putString("lastOnActivityTime", "" + lastOnActivityDate.getTime());
            editor.apply();

            // The configured interval is in seconds: with 300 the limit is 300000 ms, so an
            // interaction 301 seconds ago gives a gap of 301000 and triggers the lock.
            if (timeGap > (AppConfig.Instance(currentActivity).getApp_BiometricsTimeOutInterval() * 1000.0)) {

                // The saved user id key marks a signed-in account; without it the timeout is
                // reported but no lock screen is shown and the clock is not reset.
                if (prefs.contains("userid_save_key")) {
                    //only do this if we have a user account

                    ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
                    List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(10);
                    // Takes the top activity of the first returned task, so at least one task must
                    // be listed.
                    ComponentName topActivity = taskInfo.get(0).topActivity;

                    String currentActivityName = topActivity.getShortClassName();
                    Log.d("Application", "top app = " + currentActivityName);

                    String lockScreenClass = LockScreenActivity.class.getSimpleName();
                    lockScreenClass = "." + lockScreenClass;

                    Log.d("Application", "lockscreen test name = " + lockScreenClass);

                    // Matches short names such as ".LockScreenActivity" or
                    // ".ui.LockScreenActivity"; the suffix test ignores the package part.
                    if (currentActivityName != null && currentActivityName.endsWith("." + LockScreenActivity.class.getSimpleName())) {
                        Log.d("Application", "Already the top");
                        // Resetting the clock while the lock screen is on top keeps it from being
                        // re-locked on every 2-second tick.
                        lastOnActivityDate = new Date();
                    } else if (currentActivity != null) {
                        // The clock is reset before the call, so if the activity is not a
                        // PelvaRaActivity the exception is swallowed and no lock happens until
                        // another full timeout passes.
                        lastOnActivityDate = new Date();
                        try {
                            ((PelvaRaActivity) (currentActivity)).goToLockScreen();
                        } catch (Exception e) {
                        }
                    }
                }

                output = true;
            }

        }
        return output;

    }

    public static boolean isAppInBackground() {
        return isInBackground;
    }


    /**
     * Stores the definitions and defers applying them to the next activity resume.
     */
    public static void setNewRegions(JSONArray rjson) {
        regionsJSON = rjson;
        requiresRegionsUpdate = true;
    }

    /**
     * Reapplies the current regionsJSON on the next resume without replacing it.
     */
    public static void setUpdateRegions() {
        requiresRegionsUpdate = true;
    }

    /**
     * Checks the raw JSON only, so entries without a type, which populateRegionArrays drops, still
     * count.
     */
    public static boolean doWeHaveRegionsToMonitor() {
        boolean output = false;

        if (regionsJSON != null && regionsJSON.length() > 0) {
            output = true;
        }

        return output;
    }


    /**
     * Persists before rebuilding so the next launch restores the same set; populateRegionArrays
     * must run before addAllRegions, which reads monitoredRegions.
     */
    public void saveMonitoredRegions() {

        Log.d(LOG_TAG, "setMonitoredRegions");

        SharedPreferences prefs = getSharedPreferences("com.pelvara.quickcheck_android.SharedPrefs", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        String regionsJsonString = regionsJSON.toString();

        editor.putString(REGIONS_KEY, regionsJsonString);

        editor.apply();

        populateRegionArrays();

        addAllRegions();
    }

    /**
     * Replaces monitoredRegions with a new list rather than merging. A JSONException, for example
     * when an element is not an object, ends the loop and keeps the entries parsed so far.
     */
    private void populateRegionArrays() {

        monitoredRegions = new ArrayList<RegionData>();

        try {
            for (int i = 0; i < regionsJSON.length(); i++) {

                JSONObject obj = regionsJSON.getJSONObject(i);

                RegionData region = new RegionData();

                // Every field is read as a string; the platform JSONObject.getString converts
                // numbers, so a lat of 51.5 becomes "51.5". A missing type becomes "-1", which
                // causes the entry to be skipped.
                String regionType = (obj.has("type")) ? obj.getString("type") : "-1";
                String identifier = (obj.has("identifier")) ? obj.getString("identifier") : "";
                String linkOnEntry = (obj.has("linkOnEntry")) ? obj.getString("linkOnEntry") : "";
                String linkOnExit = (obj.has("linkOnExit")) ? obj.getString("linkOnExit") : "";
                // Display flags default to "N", so a region shows no notification unless the JSON
                // asks for one.
                String localNotificationEntryDisplay = (obj.has("localNotificationEntryDisplay")) ? obj.getString("localNotificationEntryDisplay") : "N";
                String localNotificationExitDisplay = (obj.has("localNotificationExitDisplay")) ? obj.getString("localNotificationExitDisplay") : "N";
                String localNotificationOnEntry = (obj.has("localNotificationOnEntry")) ? obj.getString("localNotificationOnEntry") : "";
                String localNotificationOnExit = (obj.has("localNotificationOnExit")) ? obj.getString("localNotificationOnExit") : "";
                String major = (obj.has("major")) ? obj.getString("major") : "";
                String minor = (obj.has("minor")) ? obj.getString("minor") : "";
                // These flags default to "Y", while lat, lon and radius default to "0".
                String notifyOnEntry = (obj.has("notifyOnEntry")) ? obj.getString("notifyOnEntry") : "Y";
                String notifyOnExit = (obj.has("notifyOnExit")) ? obj.getString("notifyOnExit") : "Y";
                String proximityUUID = (obj.has("proximityUUID")) ? obj.getString("proximityUUID") : "";
                String lat = (obj.has("lat")) ? obj.getString("lat") : "0";
                String lon = (obj.has("lon")) ? obj.getString("lon") : "0";
                String radius = (obj.has("radius")) ? obj.getString("radius") : "0";

                //only process if we know the type
                if (!regionType.equalsIgnoreCase("-1")) {
                    region.regionType = regionType;
                    region.identifier = identifier;
                    region.linkOnEntry = linkOnEntry;
                    region.linkOnExit = linkOnExit;
                    region.localNotificationEntryDisplay = localNotificationEntryDisplay;
                    region.localNotificationExitDisplay = localNotificationExitDisplay;
                    region.localNotificationOnEntry = localNotificationOnEntry;
                    region.localNotificationOnExit = localNotificationOnExit;
                    region.major = major;
                    region.minor = minor;
                    region.notifyOnEntry = notifyOnEntry;
                    region.notifyOnExit = notifyOnExit;
                    region.proximityUUID = proximityUUID;
                    region.lat = lat;
                    region.lon = lon;
                    region.radius = radius;

                    monitoredRegions.add(region);
                }

            }

        } catch (JSONException e) {
        }

    }

    private void loadSavedRegions() {

        SharedPreferences prefs = getSharedPreferences("com.pelvara.quickcheck_android.SharedPrefs", Context.MODE_PRIVATE);

        // With no saved key nothing is restored; a stored string that is not valid JSON is
        // ignored, leaving the regions unset.
        if (prefs.contains(REGIONS_KEY)) {
            String jsonString = prefs.getString(REGIONS_KEY, "[]");

            try {
                regionsJSON = new JSONArray(jsonString);
                populateRegionArrays();
                addAllRegions();

            } catch (JSONException e) {
            }

        }

    }

    /**
     * Deferred like region updates: the clearing happens on the next activity resume.
     */
    public static void setNeedToClearRegions() {
        needToClearRegions = true;
    }

    private void clearMonitoredRegions() {

        // Iterates over a copy because stopping monitoring removes regions from the manager's own
        // collection during the loop.
        for (Region region : new ArrayList<>(beaconManager.getMonitoredRegions())) {
            try {
                beaconManager.stopMonitoringBeaconsInRegion(region);

            } catch (RemoteException e) {
            }
        }

        // mBeaconRegions and regionBootstrap are assigned together in addAllRegions, so a non-null
        // list means a bootstrap exists to remove from.
        if (mBeaconRegions != null) {
            for (int i = 0; i < mBeaconRegions.size(); i++) {
                Region region = mBeaconRegions.get(i);
                regionBootstrap.removeRegion(region);
            }
        }

        SharedPreferences prefs = getSharedPreferences("com.pelvara.quickcheck_android.SharedPrefs", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        // Saving an empty array makes the next launch restore no regions; the in-memory
        // regionsJSON and monitoredRegions are not changed here.
        editor.putString(REGIONS_KEY, "[]");

        editor.apply();

    }

    /**
     * Tears down previous beacon regions and geofences, then rebuilds the beacon list from
     * monitoredRegions and creates a new RegionBootstrap, whose construction starts monitoring and
     * routes enter and exit events to this object.
     */
    private void addAllRegions() {

        //clean up all previous regions already being monitored
        if (mBeaconRegions != null) {
            for (int i = 0; i < mBeaconRegions.size(); i++) {
                Region region = mBeaconRegions.get(i);
                regionBootstrap.removeRegion(region);
            }
        }

        if (mGeofenceList != null) {
            removeGeofences();
        }

        mBeaconRegions = new ArrayList<Region>();
        mGeofenceList = new ArrayList<com.google.android.gms.location.Geofence>();
        // Reset so the flag reflects only the regions in the current list.
        hasLocationBasedRegionsToMonitor = false;

        for (int i = 0; i < monitoredRegions.size(); i++) {

            RegionData r = monitoredRegions.get(i);

            // Type "1" is a beacon region, type "0" a location region; any other type is ignored
            // here.
            if (r.regionType.equalsIgnoreCase("1")) {

                try {

                    // If any of the three identifiers fails to parse, the IllegalArgumentException
                    // below skips only this region.
                    final Identifier proximityID = Identifier.parse(r.proximityUUID);
                    final Identifier majorID = Identifier.parse(r.major);
                    final Identifier minorID = Identifier.parse(r.minor);

                    // The region's unique id is the JSON identifier, which didEnterRegion and
                    // didExitRegion match against monitoredRegions.
                    final Region rbeacon = new Region(r.identifier, proximityID, majorID, minorID);

                    Log.d(LOG_TAG, "adding beacon");
                    mBeaconRegions.add(rbeacon);

                } catch (IllegalArgumentException e) {

                }

            } else if (r.regionType.equalsIgnoreCase("0")) {

                // Location regions only set the flag that starts GPSService; they add nothing to
                // the beacon list or mGeofenceList.
                hasLocationBasedRegionsToMonitor = true;
            }

        }

        regionBootstrap = new RegionBootstrap(this, mBeaconRegions);

    }

    private boolean hasLocationBasedRegionsToMonitor = false;

    /**
     * Posts a notification on the general channel from AppConfig. On Android O and later the
     * channel is created on every call; re-creating an existing channel leaves its user settings
     * in place.
     */
    private void sendSimpleLocalNotification(String title, String message) {

        String channelId = AppConfig.Instance(this).getApp_NotificationChannelGeneralID();
        String channelName = AppConfig.Instance(this).getApp_NotificationChannelGeneralName();

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setLightColor(Color.BLUE);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.notification_icon_small)
                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorNotification))
                .setContentTitle(title)
                .setContentText(message)
                .setSound(notificationSound)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setChannelId(channelId)
                .setAutoCancel(true);

        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Builds the notification and issues it.
        try {
            // Uses one fixed id, so each new region notification replaces the previous one instead
            // of stacking.
            mNotifyMgr.notify(NotificationAppUtils.NOTIFICATION_ID_SIMPLE_LOCAL_ID, notificationBuilder.build());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the call in the database before sending it, so a failed or interrupted request stays
     * pending for checkForPendingAPICalls to retry.
     */
    private void postApiLink(String apiLink, String regionID) {

        ApiButtonTaskResponse tr = new ApiButtonTaskResponse();

        tr.regionid = regionID;
        tr.wasSuccessful = false;
        tr.urlString = apiLink;

        Log.d(LOG_TAG, "postApiLink = " + tr.urlString);

        Utils u = new Utils();

        String randstr = u.randomString(8);

        Long creationDate = (new Date()).getTime() / 1000L;
        // The id is the creation time in seconds, an underscore and eight random characters: a
        // clock reading of 5000 ms gives "5_" followed by the eight characters.
        String apiPendingID = "" + creationDate + "_" + randstr;

        // The identifier used from here on is whatever saveApiPendingCall returns, and
        // actionApiTask uses it to update the same database row.
        tr.identifier = dbHelper.saveApiPendingCall(apiPendingID, creationDate, apiLink, tr.regionid);

        tr.eventTime = "" + creationDate;

        String userid = UserSingleton.Instance(this).getUserID();
        if (userid != null) {
            // The user id is only attached when one is known; otherwise the response object keeps
            // its default.
            tr.userid = userid;
        }

        actionApiTask(tr);

    }

    /**
     * Rebuilds the request from a stored row, reusing its stored id and creation time so the
     * result updates that row instead of creating a new one.
     */
    private void postPendingApiLink(ApiPendingCall call) {

        ApiButtonTaskResponse tr = new ApiButtonTaskResponse();

        tr.regionid = call.API_Pending_Region_ID;
        tr.wasSuccessful = false;
        tr.urlString = call.API_Pending_Link;

        Log.d(LOG_TAG, "postApiLink = " + tr.urlString);

        tr.identifier = call.API_Pending_Droid_ID;

        tr.eventTime = "" + call.API_Pending_Creation_Date;

        String userid = UserSingleton.Instance(this).getUserID();
        if (userid != null) {
            tr.userid = userid;
        }

        actionApiTask(tr);

    }

    /**
     * Runs the request through ApiButtonTask and records each attempt with the current time in
     * seconds: success is marked 1 and failure 0.
     */
    private void actionApiTask(ApiButtonTaskResponse tr) {

        new ApiButtonTask() {

            @Override
            protected void onPostExecute(ApiButtonTaskResponse data) {

                String returnMessage = "";

                Long now = (new Date()).getTime() / 1000L;

                if (data.wasSuccessful) { //the call has been made

                    returnMessage = data.message;

                    dbHelper.updateApiAttempt(data.identifier, now, 1);

                } else {

                    dbHelper.updateApiAttempt(data.identifier, now, 0);

                    // The message is only logged; it is not shown to the user.
                    returnMessage = "Something went wrong, please try again";

                }

                Log.d(LOG_TAG, "return message = " + returnMessage);

            }
        }.execute(tr);

    }

    @Override
    public void didDetermineStateForRegion(int i, Region region) {
        Log.d(LOG_TAG, "Got a didDetermineStateForRegion call state = " + i + " region = " + region.toString());
    }

    @Override
    public void didEnterRegion(Region region) {
        Log.d(LOG_TAG, "Got a didEnterRegion call uniquieid = " + region.toString());

        String identifier = region.getUniqueId();

        boolean hasMessage = false;
        boolean hasIntent = false;

        for (int i = 0; i < monitoredRegions.size(); i++) {

            RegionData r = monitoredRegions.get(i);

            if (r.identifier.equalsIgnoreCase(identifier)) {

                String messageStr = "" + r.localNotificationOnEntry;
                String title = AppConfig.Instance(this).getApp_AlertMainTitle();

                //only if there's something to display
                if (r.localNotificationEntryDisplay.equalsIgnoreCase("y")) {
                    Log.d(LOG_TAG, "" + r.localNotificationOnEntry);

                    sendSimpleLocalNotification(title, messageStr);
                    hasMessage = true;
                }

                //handle as an intent or IN APP MESSAGE

                if (r.linkOnEntry.contains("http://") || r.linkOnEntry.contains("https://")) {
                    Log.d(LOG_TAG, "ext Link = " + r.linkOnEntry);

                    hasIntent = true;

                } else {

                    if (r.linkOnEntry.length() > 0) {

                        String domain = UserSingleton.Instance(getApplicationContext()).getDomain();

                        if (domain != null && domain.length() > 0) {

                            // No separator is added: base + "shop" + "/enter" gives base followed
                            // by "shop/enter", so relative links must start with "/".
                            String fullURLLink = AppConfig.Instance(this).getApp_APIHttpString() + domain + r.linkOnEntry;
                            postApiLink(fullURLLink, identifier);
                        }

                    }
                }

                // A dialog is queued only when a notification was sent; a web link alone produces
                // no notification and no dialog.
                if (hasMessage) {
                    if (hasIntent) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(r.linkOnEntry));

                        displayMessage = messageStr;
                        displayTitle = title;
                        displayIntent = intent;

                    } else {

                        displayMessage = messageStr;
                        displayTitle = title;
                        displayIntent = null;

                    }

                    // Type 0 means region dialogs never go through the message-centre suppression
                    // in displaySimpleDialog.
                    displayType = 0;
                    displayAMessage = true;
                }

                break;
            }

        }

    }

    /**
     * Same flow as didEnterRegion, using the exit fields of the matched region.
     */
    @Override
    public void didExitRegion(Region region) {
        Log.d(LOG_TAG, "Got a didExitRegion call uniquieid = " + region.toString());

        String identifier = region.getUniqueId();

        boolean hasMessage = false;
        boolean hasIntent = false;

        for (int i = 0; i < monitoredRegions.size(); i++) {

            RegionData r = monitoredRegions.get(i);

            if (r.identifier.equalsIgnoreCase(identifier)) {

                String messageStr = "" + r.localNotificationOnExit;
                String title = AppConfig.Instance(mContext).getApp_AlertMainTitle();

                //only if there's something to display
                if (r.localNotificationExitDisplay.equalsIgnoreCase("y")) {
                    Log.d(LOG_TAG, "" + r.localNotificationOnExit);

                    sendSimpleLocalNotification(title, messageStr);
                    hasMessage = true;
                }

                //handle as an intent or IN APP MESSAGE

                if (r.linkOnExit.contains("http://") || r.linkOnExit.contains("https://")) {
                    Log.d(LOG_TAG, "ext Link = " + r.linkOnExit);

                    hasIntent = true;

                } else {
                    if (r.linkOnExit.length() > 0) {

                        String domain = UserSingleton.Instance(getApplicationContext()).getDomain();

                        if (domain != null && domain.length() > 0) {

                            String fullURLLink = AppConfig.Instance(Application_PoweredBy.this).getApp_APIHttpString() + domain + r.linkOnExit;

                            postApiLink(fullURLLink, identifier);

                        }

                    }
                }

                if (hasMessage) {
                    if (hasIntent) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(r.linkOnExit));

                        displayMessage = messageStr;
                        displayTitle = title;
                        displayIntent = intent;

                    } else {

                        displayMessage = messageStr;
                        displayTitle = title;
                        displayIntent = null;

                    }

                    displayType = 0;
                    displayAMessage = true;
                }

                break;
            }

        }

    }

    /**
     * Only logs each ranged beacon; an empty collection logs nothing.
     */
    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region) {

        for (Beacon beacon : collection) {
            Log.d(LOG_TAG, "Got a didRangeBeaconsInRegion call beacon = " + beacon.toString());
        }

    }

    private void performPendingGeofenceTask() {
        if (mPendingGeofenceTask == PendingGeofenceTask.ADD) {
            addGeofences();
        } else if (mPendingGeofenceTask == PendingGeofenceTask.REMOVE) {
            removeGeofences();
        }
    }


    /*
     * Add Google Geofences
     */
    private void addGeofences() {

        // Without fine location permission the geofencing client refuses the request with a
        // SecurityException, so this returns first and nothing is added.
        if (!checkLocationPermissions()) {
            return;
        }

        mGeofencingClient.addGeofences(getGeofencingRequest(), getGeofencePendingIntent());
    }

    private void removeGeofences() {
        if (!checkLocationPermissions()) {
            return;
        }
        mGeofencingClient.removeGeofences(getGeofencePendingIntent());
    }

    /**
     * Gets a PendingIntent to send with the request to add or remove Geofences. Location Services
     * issues the Intent inside this PendingIntent whenever a geofence transition occurs for the
     * current list of geofences.
     *
     * @return A PendingIntent for the IntentService that handles geofence transitions.
     */
    private PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent;
        }
        // Request code 0 with the same target service gives an equivalent PendingIntent each time,
        // so removal matches what was added.
        Intent intent = new Intent(this, GeofenceTransitionsIntentService.class);
        // We use FLAG_UPDATE_CURRENT so that we get the same pending intent back when calling
        // addGeofences() and removeGeofences().
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Builds and returns a GeofencingRequest. Specifies the list of geofences to be monitored.
     * Also specifies how the geofence notifications are initially triggered.
     */
    private GeofencingRequest getGeofencingRequest() {
        // Builder.build rejects a request with no geofences, so mGeofenceList must hold at least
        // one geofence when this runs.
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        // The INITIAL_TRIGGER_ENTER flag indicates that geofencing service should trigger a
        // GEOFENCE_TRANSITION_ENTER notification when the geofence is added and if the device
        // is already inside that geofence.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

        // Add the geofences to be monitored by geofencing service.
        builder.addGeofences(mGeofenceList);

        // Return a GeofencingRequest.
        return builder.build();
    }

    /**
     * Check fine location permissions.
     */
    private boolean checkLocationPermissions() {
        // Only ACCESS_FINE_LOCATION is checked; both geofence operations silently skip without it.
        int permissionState = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    private void showSnackbar(final int mainTextStringId, final int actionStringId,
                              View.OnClickListener listener) {
    }

    @Override
    public void onLocationChanged(Location location) {

        // Keeps the latest fix; nothing else here reads it.
        mLastLocation = location;

        Log.d(LOG_TAG, "location = " + location.toString());
    }

    private static enum PendingGeofenceTask {
        ADD, REMOVE, NONE
    }

    /**
     * Queues a plain dialog with the given title; it replaces any message still waiting for a
     * tick.
     */
    public static void setDisplaySimpleDialog(String messageStr, String title) {
        displayAMessage = true;
        displayMessage = messageStr;
        displayTitle = title;
        displayIntent = null;
        displayType = 0;
        displayThread = "";
    }

    public static void setDisplayIntentDialog(String messageStr, String title, Intent intent) {
        displayAMessage = true;
        displayMessage = messageStr;
        displayTitle = title;
        displayIntent = intent;
        displayType = 0;
        displayThread = "";
    }

    /**
     * Uses the configured alert title, which needs mContext from onCreate.
     */
    public static void setDisplaySimpleDialog(String messageStr) {
        displayAMessage = true;
        displayMessage = messageStr;
        displayTitle = AppConfig.Instance(mContext).getApp_AlertMainTitle();
        displayIntent = null;
        displayType = 0;
        displayThread = "";
    }

    public static void setDisplayIntentDialog(String messageStr, Intent intent) {
        displayAMessage = true;
        displayMessage = messageStr;
        displayTitle = AppConfig.Instance(mContext).getApp_AlertMainTitle();
        displayIntent = intent;
        displayType = 0;
        displayThread = "";
    }

    /**
     * Type 1 with a thread id lets displaySimpleDialog skip the popup when the user is already
     * viewing that conversation.
     */
    public static void setDisplayIntentDialogForMessageCentre(String messageStr, Intent intent, String threadID) {
        displayAMessage = true;
        displayMessage = messageStr;
        displayTitle = AppConfig.Instance(mContext).getApp_AlertMainTitle();
        displayIntent = intent;
        displayType = 1;
        displayThread = threadID;
    }

    /**
     * Runs on the Timer thread every 2 seconds. Without a current activity the message stays
     * queued until an activity starts or resumes.
     */
    public void displaySimpleDialog() {
        //need to check activity state first
        // Read once: onActivityPaused may clear the field on the main thread at any moment, also
        // before the Runnable below runs.
        final Activity currentActivity = this.currentActivity;

        if (displayAMessage && currentActivity != null) {

            // Cleared before the UI work is posted so the same message is shown only once, even if
            // the next tick comes before the dialog appears.
            displayAMessage = false;

            boolean skipPopup = true;

            // For a message-centre push (type 1), the popup is skipped when the message centre is
            // open, or when the open thread matches displayThread. Only a thread screen showing a
            // different, non-empty thread sets skipPopup to false, which skips the early return
            // and lets the dialog appear.
            if (displayType == 1) {

                String currentActivityName = currentActivity.getClass().getSimpleName();

                Log.d("App", "current for dialog = " + currentActivityName);

                // Matching is by simple class name, so renaming either activity class changes when
                // pushes are suppressed.
                if (currentActivityName.equalsIgnoreCase("NativeMessageCentreActivity")
                        || currentActivityName.equalsIgnoreCase("NativeThreadMessagesActivity")) {


                    if (currentActivityName.equalsIgnoreCase("NativeThreadMessagesActivity")) {

                        NativeThreadMessagesActivity threadActivity = (NativeThreadMessagesActivity) currentActivity;

                        if (threadActivity != null) {

                            Log.d("App", "Thread id = " + threadActivity.threadID);

                            if (displayThread != null && displayThread.length() > 0 && !displayThread.equalsIgnoreCase(threadActivity.threadID)) { // a different thread is open, so still show the popup
                                skipPopup = false;
                            }
                        }

                    }

                    if (skipPopup) { // the message centre or the matching thread is already open, so skip the popup
                        // The message text is left in place, but with the flag cleared it is not
                        // shown unless a setter queues a new one.
                        displayIntent = null;
                        displayType = 0;
                        return;
                    }
                }

            }

            // This method runs on the Timer thread, so the dialog is built on the activity's UI
            // thread. The static display fields are read only when the Runnable runs, so a
            // setDisplay call in between changes what is shown. OK keeps the intent read here.
            currentActivity.runOnUiThread(new Runnable() {
                public void run() {

                    Log.d(LOG_TAG, "show message");

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(currentActivity);
                    final Intent shownIntent = displayIntent;

                    // Concatenating with "" turns a null message or title into the text "null"
                    // rather than throwing.
                    alertDialog.setMessage("" + displayMessage).setTitle("" + displayTitle);
                    // Without an intent the dialog offers only Close.
                    if (shownIntent != null) {
                        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                boolean handled = false;

                                Bundle extras = shownIntent.getExtras();

                                // A push is handled here only when its nativePush extra equals the
                                // configured native message code; anything else falls through to
                                // starting the intent as is.
                                if (extras != null && extras.containsKey("nativePush") && extras.getInt("nativePush", 0) == AppConfig.Instance(mContext).getApp_NativeMessageCode()) {

                                    handled = true;

                                    String link = "";

                                    if (extras.containsKey("ModuleSchemaLink")) {
                                        link = extras.getString("ModuleSchemaLink");
                                    }

                                    // With no ModuleSchemaLink, handled is already true, so OK
                                    // opens nothing.
                                    if (link.length() > 0) {


                                        // Absolute web links open in a viewer in place of the
                                        // dialog's own intent.
                                        if (link.contains("http://") || link.contains("https://")) {

                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                            currentActivity.startActivity(intent);

                                        } else {

                                            // A relative link without a domainPush extra also
                                            // opens nothing.
                                            if (extras.containsKey("domainPush")) {
                                                String domain = extras.getString("domainPush");

                                                PendingAction action = new PendingAction();

                                                action.isAnExternalLink = false;
                                                // Relative push links become API base + domain + "/"
                                                // + link. This is stored as a pending action before
                                                // the dialog's intent is started.
                                                action.fullUrlStr = AppConfig.Instance(mContext).getApp_APIHttpString() + domain + "/" + link;
                                                UserSingleton.Instance(currentActivity).setPendingAction(action);

                                                currentActivity.startActivity(shownIntent);
                                            }

                                        }
                                    }

                                }

                                if (!handled) {
                                    // Non-native intents are started exactly as they were queued.
                                    currentActivity.startActivity(shownIntent);
                                }

                            }
                        });
                    }

                    // The Close button has no action of its own; the dialog closes itself when
                    // either button is pressed.
                    alertDialog.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });

                    AlertDialog dialog = alertDialog.create();
                    dialog.show();


                }
            });

        }

    }

    /**
     * Throttles resends: with a configured threshold of 20 seconds, a pass runs at most once every
     * 20000 ms, about every tenth 2-second tick.
     */
    public void checkForPendingAPICalls() {

        Date now = new Date();

        Long timeGap = now.getTime() - lastCheckOfPendingApiCalls;

        Double checkThreshold = AppConfig.Instance(getApplicationContext()).getApp_PendingCallLastCheckThreshold() * 1000.0;

        // longValue drops any fraction: a 2.5-second threshold becomes 2500 ms.
        if (timeGap > checkThreshold.longValue()) {
            // Recorded before sending so a slow request is not sent again on the next tick.
            lastCheckOfPendingApiCalls = now.getTime();

            Log.d("App", "checkForPendingAPICalls is greater then 20");

            ArrayList<ApiPendingCall> calls = dbHelper.getAllApiPendingRequiringAction();

            if (calls != null) {

                if (calls.size() > 0) {
                    // Only the first pending call is sent per pass; the rest are logged and wait
                    // for later passes.
                    ApiPendingCall call = calls.get(0);

                    Log.d("App", "call = " + call.API_Pending_ID + "  link = " + call.API_Pending_Link);

                    postPendingApiLink(call);
                }

                for (int i = 1; i < calls.size(); i++) {

                    ApiPendingCall call = calls.get(i);

                    Log.d("App", "call still in pending = " + call.API_Pending_ID + "  link = " + call.API_Pending_Link);

                }

            }

        }

    }

    /**
     * Lazily creates one tracker shared across the process, synchronized so concurrent callers do
     * not create two; sAnalytics is set in onCreate, so this must be called after it.
     */
    public synchronized Tracker getDefaultTracker() {
        if (sTracker == null) {
            String trackerId = AppConfig.Instance(this).getApp_GoogleAnalyticsTrackerId();
            sTracker = sAnalytics.newTracker(trackerId);
        }
        return sTracker;
    }

}
