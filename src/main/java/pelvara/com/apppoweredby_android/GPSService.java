/*
 * Runs as a foreground Android service that watches the device position through the Google Play
 * services fused location provider and checks each fix against circular regions stored as JSON in
 * shared preferences. onCreate builds and connects the API client, and onConnected then requests
 * high-accuracy updates if fine-location permission is held. onLocationChanged sorts each region
 * into the insideRegions or outsideRegions map and fires entry or exit actions only when a region
 * moves from one map to the other. Those actions can post a local notification, queue a dialog
 * through Application_PoweredBy, or record a pending API call in the database and run it, logging
 * the outcome against that record.
 */
package pelvara.com.apppoweredby_android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GPS service
 */
public class GPSService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener  {

    /**
     * Only the start and stop intent logs use this tag; the location and API logs use the literal
     * "GPSService".
     */
    private static final String LOG_TAG = "ForegroundService";

    /**
     * Keyed by region identifier and holding regions last seen inside. After any update a region
     * sits in at most one of the two maps, because it is put into one and removed from the other.
     * Both maps start empty, so the first fix for a region only records its side and fires
     * nothing.
     */
    private TreeMap<String, RegionData> insideRegions;
    /**
     * Regions last seen outside, under the same rules as insideRegions. onCreate replaces both
     * maps, so transition state does not carry over when the service is recreated.
     */
    private TreeMap<String, RegionData> outsideRegions;

    /**
     * Built in onConnected each time the client connects, then passed to requestLocationUpdates.
     */
    LocationRequest locationRequest;
    /**
     * Created and connected in onCreate; onDestroy removes the location updates and disconnects
     * it.
     */
    GoogleApiClient mGoogleApiClient;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is rejected outright, so callers must drive the service with start intents
        // handled in onStartCommand.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A sticky restart can deliver a null intent, and an intent may carry no action; both fall
        // through to the return with no foreground change.
        if(intent != null && null != intent.getAction()) {

            // start foreground service
            if (intent.getAction().equals("pelvara.com.apppoweredby_android.GPSService.action.startforeground")) {
                Log.i(LOG_TAG, "Received Start Foreground Intent");

                // The same channel id is used to create the channel and to build the ongoing
                // notification, so the notification lands on this channel.
                String channelId = AppConfig.Instance(this).getApp_NotificationChannelLocationServiceID();
                String channelName = AppConfig.Instance(this).getApp_NotificationChannelLocationServiceName();

                // Notification channels exist from Android O onward. This one is created with
                // IMPORTANCE_NONE, separate from the general channel that sendNotification uses
                // for alerts.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    int importance = NotificationManager.IMPORTANCE_NONE;
                    NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);

                    // Configure the notification channel.
                    mChannel.setLightColor(Color.BLUE);
                    mChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);

                    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(mChannel);
                }

                Notification notification = new NotificationCompat.Builder(this, channelId)
                        .setContentTitle(AppConfig.Instance(this).getApp_AlertMainTitle())
                        .setTicker(AppConfig.Instance(this).getApp_AlertMainTitle())
                        .setContentText("Region Monitoring Service")
                        .setSmallIcon(R.mipmap.notification_icon_small)
                        .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorNotification))
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setChannelId(channelId)
                        .setOngoing(true)
                        .build();

                // Promotes the service to the foreground with id 101 for the ongoing notification;
                // the stop action's stopForeground(true) removes it again.
                startForeground(101, notification);

            } else if (intent.getAction().equals("pelvara.com.apppoweredby_android.GPSService.action.stopforeground")) {
                Log.i(LOG_TAG, "Received Stop Foreground Intent");
                // Removes the foreground notification first, then stopSelf ends the service, which
                // leads to onDestroy and the release of location updates.
                stopForeground(true);
                stopSelf();
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, which is why a
        // null intent is tolerated above.
        return Service.START_STICKY;
    }

    @Override
    public void onCreate(){
        super.onCreate();

        insideRegions = new TreeMap<>();
        outsideRegions = new TreeMap<>();

        // build google api client
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Connecting is asynchronous; location updates are only requested once the onConnected
        // callback runs.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onLocationChanged(Location location) {

        Log.d("GPSService", "location = " + location.toString());

        // getAccuracy is an estimated error radius in metres. A fix reporting 75 is dropped before
        // any region is checked, so neither map changes.
        float acc = location.getAccuracy();
        Log.d("GPSService", "acc = "+ location.getAccuracy());
        if(acc > 50) {
            // not an acceptable level of accuracy
            return;
        }

        // The region list is read again from shared preferences on every accepted fix, so edits to
        // the stored list take effect at the next fix.
        ArrayList<RegionData> monitoredRegions = getCurrentMonitoredLocationBasedRegions();

        for(int i=0; i < monitoredRegions.size(); i++) {

            RegionData monitoredRegion = monitoredRegions.get(i);
            if(monitoredRegion.lat == null || monitoredRegion.lon == null || monitoredRegion.radius == null) {
                continue;
            }

            // A coordinate that fails to parse becomes 0.0, and the check below then skips the
            // region.
            Double lat = 0.0;
            try {
                lat = Double.valueOf(monitoredRegion.lat);
            } catch (NumberFormatException e) {
                lat = 0.0;
            }
            Double lon = 0.0;
            try {
                lon = Double.valueOf(monitoredRegion.lon);
            } catch (NumberFormatException e) {
                lon = 0.0;
            }
            // A radius that fails to parse becomes 0, so any distance above zero counts as
            // outside.
            Float radius = 0f;
            try {
                radius = Float.valueOf(monitoredRegion.radius);
            } catch (NumberFormatException e) {
                radius = 0f;
            }
            // A latitude or longitude of exactly 0 is treated as unset, so such a region is
            // skipped and its map state is left unchanged.
            if(lat == 0 || lon == 0) {
                continue;
            }

            Location pointA = new Location( "point A");
            pointA.setLatitude( lat);
            pointA.setLongitude( lon);

            // distanceTo returns metres, the same unit the radius string is compared in.
            float distanceToPointA = location.distanceTo(pointA);

            // Only a distance strictly greater than the radius counts as outside. With a radius of
            // 100, a distance of 100 is inside and 100.5 is outside.
            if(distanceToPointA > radius) {

                Log.d("GPSService", monitoredRegion.identifier + " is outside");

                // send exit notification //
                if(!outsideRegions.containsKey(monitoredRegion.identifier) && insideRegions.containsKey(monitoredRegion.identifier)) {

                    boolean localAlertDisplayed = false;
                    boolean linkActionTaken = false;

                    String localNotificationOnExit = monitoredRegion.localNotificationOnExit;
                    String title = AppConfig.Instance(this).getApp_AlertMainTitle();

                    // The display flag is matched case-insensitively, so "y" also shows the exit
                    // notification.
                    if(monitoredRegion.localNotificationExitDisplay.equalsIgnoreCase("Y")) {
                        Log.d("GPSService", monitoredRegion.identifier + " send exit");

                        sendNotification(title, localNotificationOnExit);
                        localAlertDisplayed = true;
                    }

                    // A link containing an http or https scheme is treated as external and only
                    // opened from the dialog below. Any other non-empty link is taken as a path on
                    // the app's API.
                    if(monitoredRegion.linkOnExit.contains("http://") ||
                            monitoredRegion.linkOnExit.contains("https://")) {
                        Log.d("GPSService", "ext Link = " + monitoredRegion.linkOnExit);
                        linkActionTaken = true;
                    } else if(monitoredRegion.linkOnExit.length() > 0){
                        // post details off to the api end point
                        UserSingleton d = UserSingleton.Instance(getApplicationContext());
                        String domain = d.getDomain();
                        if (domain != null && domain.length() > 0) {
                            // The parts are joined with no separator: API base string, then the
                            // user's domain, then the link. The link must supply its own leading
                            // slash if the server expects one.
                            String urlString = AppConfig.Instance(this).getApp_APIHttpString() + domain + monitoredRegion.linkOnExit;
                            postApiLink(urlString, monitoredRegion.identifier);
                        }
                    }
                    // only if the notification is set to display
                    if(localAlertDisplayed) {
                        if (linkActionTaken) {
                            Application_PoweredBy.setDisplayIntentDialog(localNotificationOnExit, title, new Intent(Intent.ACTION_VIEW, Uri.parse(monitoredRegion.linkOnExit)));
                        } else {
                            Application_PoweredBy.setDisplaySimpleDialog(localNotificationOnExit, title);
                        }
                    }
                }
                // Recording the region as outside happens on every outside fix, not only on a
                // transition, so later exits need a fresh inside reading first.
                outsideRegions.put(monitoredRegion.identifier, monitoredRegion);

                // tidy up the inside regions
                if(insideRegions.containsKey(monitoredRegion.identifier)) {
                    insideRegions.remove(monitoredRegion.identifier);
                }

            } else {
                Log.d("GPSService", monitoredRegion.identifier + " is inside");

                // Mirror of the exit rule: entry fires only after the region was last seen
                // outside, never on the first reading or while it stays inside.
                if(!insideRegions.containsKey(monitoredRegion.identifier) && outsideRegions.containsKey(monitoredRegion.identifier)) {
                    // send notification //

                    boolean localAlertDisplayed = false;
                    boolean linkActionTaken = false;

                    Log.d("GPSService", monitoredRegion.identifier + " send entry");

                    String localNotificationOnEntry = monitoredRegion.localNotificationOnEntry;
                    String title = AppConfig.Instance(this).getApp_AlertMainTitle();

                    // Same case-insensitive "Y" test as for exits, using the entry flag and
                    // message.
                    if(monitoredRegion.localNotificationEntryDisplay.equalsIgnoreCase("Y")) {
                        sendNotification(title, localNotificationOnEntry);
                        localAlertDisplayed = true;
                    }

                    // Same link handling as on exit: http or https links go to the dialog, and
                    // other non-empty paths are posted to the API under the user's domain.
                    if(monitoredRegion.linkOnEntry.contains("http://") ||
                            monitoredRegion.linkOnEntry.contains("https://")) {
                        Log.d("GPSService", "ext Link = " + monitoredRegion.linkOnEntry);
                        linkActionTaken = true;
                    } else if(monitoredRegion.linkOnEntry.length()> 0){
                        // post details off to the api end point
                        UserSingleton d = UserSingleton.Instance(getApplicationContext());
                        String domain = d.getDomain();
                        if (domain != null && domain.length() > 0) {
                            String urlString = AppConfig.Instance(this).getApp_APIHttpString() + domain + monitoredRegion.linkOnEntry;
                            postApiLink(urlString, monitoredRegion.identifier);
                        }
                    }
                    // only if the notification is set to display
                    if(localAlertDisplayed) {
                        if (linkActionTaken) {
                            Application_PoweredBy.setDisplayIntentDialog(localNotificationOnEntry, title, new Intent(Intent.ACTION_VIEW, Uri.parse(monitoredRegion.linkOnEntry)));
                        } else {
                            Application_PoweredBy.setDisplaySimpleDialog(localNotificationOnEntry, title);
                        }
                    }
                }

                // Stored on every inside fix; the removal below keeps the two maps disjoint.
                insideRegions.put(monitoredRegion.identifier, monitoredRegion);

                // tidy up the outside regions
                if(outsideRegions.containsKey(monitoredRegion.identifier)) {
                    outsideRegions.remove(monitoredRegion.identifier);
                }

            }

        } // end for

    }

    @Override
    public void onConnected(Bundle connectionHint) {

        // Updates are asked for about every 15 seconds but accepted as often as every 5 seconds,
        // at high-accuracy priority.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(15000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Without fine-location permission no updates are requested, and the service stays in the
        // foreground without ever calling onLocationChanged.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // Guards against the client having dropped its connection between the callback and
            // this request.
            if(mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
            }
        } else {
            // permissions have not been granted - should have been done before service is started
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Updates are removed while the client is still connected, since the removal call needs a
        // connected client; disconnect follows.
        if(mGoogleApiClient.isConnected()) {
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        mGoogleApiClient.disconnect();

    }

    /**
     * retrieves all the regions stored in the local storage and returns them as a list
     *
     * @return list of RegionData
     */
    private ArrayList<RegionData> getCurrentMonitoredLocationBasedRegions() {
        // Returns an empty list when the preference key is absent or the stored text is not a JSON
        // array.
        ArrayList<RegionData> regions = new ArrayList<>();

        SharedPreferences prefs = getSharedPreferences("com.pelvara.quickcheck_android.SharedPrefs", MODE_PRIVATE);
        if(prefs.contains(Application_PoweredBy.REGIONS_KEY)) {

            // get the data //
            String jresult = prefs.getString(Application_PoweredBy.REGIONS_KEY, "[]");
            JSONArray jsonResponse = null;
            // A parse failure leaves jsonResponse null, which yields the empty list.
            try {
                jsonResponse = new JSONArray(jresult);
            } catch (JSONException e) {

            }
            if (jsonResponse != null) {
                // One try wraps the whole loop, so a JSONException on any element ends parsing
                // there and keeps the regions added before it.
                try {
                    for (int i = 0; i < jsonResponse.length(); i++) {

                        JSONObject jsonObj = jsonResponse.getJSONObject(i);

                        RegionData rdata = new RegionData();

                        // Defaults for keys missing from an element; a region with no type keeps
                        // "-1" and is filtered out below.
                        String regionType = "-1";
                        String identifier = "";
                        String linkOnEntry = "";
                        String linkOnExit = "";
                        String localNotificationEntryDisplay = "N";
                        String localNotificationExitDisplay = "N";
                        String localNotificationOnEntry = "";
                        String localNotificationOnExit = "";
                        String major = "";
                        String minor = "";
                        String notifyOnEntry = "Y";
                        String notifyOnExit = "Y";
                        String proximityUUID = "";
                        String lat = "";
                        String lon = "";
                        String radius = "";

                        if (jsonObj.has("type")) {
                            regionType = jsonObj.getString("type");
                        }
                        if (jsonObj.has("identifier")) {
                            identifier = jsonObj.getString("identifier");
                        }
                        if (jsonObj.has("linkOnEntry")) {
                            linkOnEntry = jsonObj.getString("linkOnEntry");
                        }
                        if (jsonObj.has("linkOnExit")) {
                            linkOnExit = jsonObj.getString("linkOnExit");
                        }
                        if (jsonObj.has("localNotificationEntryDisplay")) {
                            localNotificationEntryDisplay = jsonObj.getString("localNotificationEntryDisplay");
                        }
                        if (jsonObj.has("localNotificationExitDisplay")) {
                            localNotificationExitDisplay = jsonObj.getString("localNotificationExitDisplay");
                        }
                        if (jsonObj.has("localNotificationOnEntry")) {
                            localNotificationOnEntry = jsonObj.getString("localNotificationOnEntry");
                        }
                        if (jsonObj.has("localNotificationOnExit")) {
                            localNotificationOnExit = jsonObj.getString("localNotificationOnExit");
                        }
                        if (jsonObj.has("major")) {
                            major = jsonObj.getString("major");
                        }
                        if (jsonObj.has("minor")) {
                            minor = jsonObj.getString("minor");
                        }
                        if (jsonObj.has("notifyOnEntry")) {
                            notifyOnEntry = jsonObj.getString("notifyOnEntry");
                        }
                        if (jsonObj.has("notifyOnExit")) {
                            notifyOnExit = jsonObj.getString("notifyOnExit");
                        }
                        if (jsonObj.has("proximityUUID")) {
                            proximityUUID = jsonObj.getString("proximityUUID");
                        }
                        // Missing lat, lon or radius default to "0", which onLocationChanged
                        // treats as unset for lat and lon.
                        if (jsonObj.has("lat")) {
                            lat = jsonObj.getString("lat");
                        } else {
                            lat = "0";
                        }
                        if (jsonObj.has("lon")) {
                            lon = jsonObj.getString("lon");
                        } else {
                            lon = "0";
                        }
                        if (jsonObj.has("radius")) {
                            radius = jsonObj.getString("radius");
                        } else {
                            radius = "0";
                        }


                        // Only regions whose type is "0" are returned; entries of any other type
                        // are parsed and then discarded.
                        if(regionType.equalsIgnoreCase("0")) {
                            rdata.regionType = regionType;
                            rdata.identifier = identifier;
                            rdata.linkOnEntry = linkOnEntry;
                            rdata.linkOnExit = linkOnExit;
                            rdata.localNotificationEntryDisplay = localNotificationEntryDisplay;
                            rdata.localNotificationExitDisplay = localNotificationExitDisplay;
                            rdata.localNotificationOnEntry = localNotificationOnEntry;
                            rdata.localNotificationOnExit = localNotificationOnExit;
                            rdata.major = major;
                            rdata.minor = minor;
                            rdata.notifyOnEntry = notifyOnEntry;
                            rdata.notifyOnExit = notifyOnExit;
                            rdata.proximityUUID = proximityUUID;
                            rdata.lat = lat;
                            rdata.lon = lon;
                            rdata.radius = radius;

                            regions.add(rdata);
                        }

                    } // end for

                } catch (JSONException e) {
                }
            }

        } //end if

        return regions;

    }// end function

    /**
     * sends a notification to mobile device
     *
     * @param title
     * @param message
     */
    private void sendNotification(String title, String message) {
        // Alerts use the general channel, created at default importance, so they can make a sound,
        // unlike the silent service channel.
        String channelId = AppConfig.Instance(this).getApp_NotificationChannelGeneralID();
        String channelName = AppConfig.Instance(this).getApp_NotificationChannelGeneralName();

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);

            // Configure the notification channel.
            mChannel.setLightColor(Color.BLUE);
            mChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);

            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(mChannel);
        }

        // The default notification sound is attached for devices below Android O, where channel
        // importance does not apply.
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.notification_icon_small)
                        .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorNotification))
                        .setContentTitle(title)
                        .setContentText(message)
                        .setSound(defaultSoundUri)
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setChannelId(channelId)
                        .setAutoCancel(true);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // Every alert uses the same fixed id, so a new entry or exit notification replaces the
            // one still showing.
            mNotificationManager.notify(NotificationAppUtils.NOTIFICATION_ID_GPS_ID, mBuilder.build());
        }
        catch (NullPointerException e){
            e.printStackTrace();
        }


    }

    /**
     * links used by the geolocation class do not have a controller - they are just called
     * to get data into the api
     * @param link
     * @param regionid
     */
    private void postApiLink( String link, String regionid) {

        // Carries the request details into the task, and the task hands the same kind of object
        // back to onPostExecute.
        ApiButtonTaskResponse jTaskResponse = new ApiButtonTaskResponse();
        jTaskResponse.regionid = regionid;

        jTaskResponse.wasSuccessful = false;
        jTaskResponse.urlString = link;
        // create an identifer for the webservice call
        Log.d("GPSService", "postApiLink = " + link);

        // The local identifier is the current epoch seconds, an underscore, then 8 random
        // characters, for example "1234_k3P9xQ2a" when nowTime is 1234.
        String rnid = (new Utils()).randomString(8);
        Long nowTime = (new Date().getTime() / 1000);
        String identifier = nowTime + "_" +rnid;

        // The call is saved as pending before it runs. The value returned by saveApiPendingCall
        // becomes the identifier that onPostExecute uses to record the attempt.
        jTaskResponse.identifier = Application_PoweredBy.dbHelper.saveApiPendingCall(identifier, nowTime, link, regionid);
        jTaskResponse.eventTime = "" + nowTime;

        String userid = UserSingleton.Instance(getApplicationContext()).getUserID();
        // With no user id, the userid field is left at whatever value the response object starts
        // with.
        if(userid != null) {
            jTaskResponse.userid = userid;
        }
        actionApiTask(jTaskResponse);

    }

    /**
     * runs the api task for the request and records the outcome of the call
     *
     * @param jsonRequest
     */
    private void actionApiTask(ApiButtonTaskResponse jsonRequest)
    {
        // Each call gets a fresh task instance. Its onPostExecute records the attempt time in
        // epoch seconds, with 1 for success and 0 for failure, against the saved identifier.
        ApiButtonTask apiTask = new ApiButtonTask() {
            @Override
            protected void onPostExecute(ApiButtonTaskResponse result) {

                String message = "";
                Long nowTime = (new Date().getTime()/1000);
                if(result.wasSuccessful) {
                    message = result.message;
                    Application_PoweredBy.dbHelper.updateApiAttempt(result.identifier, nowTime, 1);
                } else {
                    // The fallback text is only logged; the user never sees it.
                    message = "Something went wrong, please try again";
                    Application_PoweredBy.dbHelper.updateApiAttempt(result.identifier, nowTime, 0);
                }

                Log.d("GPSService", "return message = "+message);

            }
        };
        // Starts the task with the prepared request; the outcome is handled in onPostExecute
        // above.
        apiTask.execute(jsonRequest);
    }

}
