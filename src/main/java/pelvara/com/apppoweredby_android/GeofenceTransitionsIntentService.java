package pelvara.com.apppoweredby_android;

import android.app.Application;
import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the geofence transitions that Location Services sends through the PendingIntent made
 * in Application_PoweredBy.getGeofencePendingIntent. For each entered or exited geofence it looks
 * up the monitored region with the same identifier (the geofence request id) and, when that
 * region's entry/exit notification is set to display ("Y"), posts its text as a local
 * notification and queues the same text as the in-app dialog, like GPSService does for its
 * location regions. A geofence with no stored region is announced with a plain
 * "Entered/Left &lt;id&gt;" text.
 */
public class GeofenceTransitionsIntentService extends IntentService {

    private static final String TAG = "GeofenceTransitionsIS";

    public GeofenceTransitionsIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent == null) {
            return;
        }
        if (geofencingEvent.hasError()) {
            Log.e(TAG, "Geofence error: " + GeofenceStatusCodes.getStatusCodeString(geofencingEvent.getErrorCode()));
            return;
        }

        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        boolean entering = geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER;
        if (!entering && geofenceTransition != Geofence.GEOFENCE_TRANSITION_EXIT) {
            Log.d(TAG, "Ignored geofence transition " + geofenceTransition);
            return;
        }

        List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
        if (triggeringGeofences == null || triggeringGeofences.isEmpty()) {
            return;
        }

        String title = AppConfig.Instance(this).getApp_AlertMainTitle();
        ArrayList<String> messages = new ArrayList<String>();

        for (Geofence geofence : triggeringGeofences) {
            String requestId = geofence.getRequestId();
            Log.d(TAG, (entering ? "entered " : "exited ") + requestId);

            RegionData region = findRegion(requestId);
            if (region == null) {
                messages.add(getString(entering ? R.string.geofence_transition_entered : R.string.geofence_transition_exited, requestId));
                continue;
            }

            String display = entering ? region.localNotificationEntryDisplay : region.localNotificationExitDisplay;
            if (!"Y".equalsIgnoreCase(display)) {
                continue;
            }
            String message = "" + (entering ? region.localNotificationOnEntry : region.localNotificationOnExit);
            String link = entering ? region.linkOnEntry : region.linkOnExit;
            messages.add(message);

            // Only one in-app message is queued at a time, so the last displayed region wins.
            if (link != null && (link.contains("http://") || link.contains("https://"))) {
                Application_PoweredBy.setDisplayIntentDialog(message, title, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            } else {
                Application_PoweredBy.setDisplaySimpleDialog(message, title);
            }
        }

        if (messages.isEmpty()) {
            return;
        }
        sendNotification(title, android.text.TextUtils.join("\n", messages));
    }

    /**
     * The region whose identifier matches the geofence request id, ignoring case, as the beacon
     * callbacks in Application_PoweredBy match them; null when there is none.
     */
    private RegionData findRegion(String requestId) {
        Application app = getApplication();
        if (requestId == null || !(app instanceof Application_PoweredBy)) {
            return null;
        }
        ArrayList<RegionData> regions = ((Application_PoweredBy) app).monitoredRegions;
        if (regions == null) {
            return null;
        }
        for (RegionData r : regions) {
            if (r.identifier != null && r.identifier.equalsIgnoreCase(requestId)) {
                return r;
            }
        }
        return null;
    }

    /**
     * Posts the notification on the general channel, with the same look as the GPSService region
     * alerts. The fixed geofence id makes a new transition replace the previous one. Tapping it
     * opens the app.
     */
    private void sendNotification(String title, String message) {
        String channelId = AppConfig.Instance(this).getApp_NotificationChannelGeneralID();
        String channelName = AppConfig.Instance(this).getApp_NotificationChannelGeneralName();

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setLightColor(Color.BLUE);
            mChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(mChannel);
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.notification_icon_small)
                        .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorNotification))
                        .setContentTitle(title)
                        .setContentText(message)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setSound(defaultSoundUri)
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setChannelId(channelId)
                        .setAutoCancel(true);

        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mBuilder.setContentIntent(PendingIntent.getActivity(this, NotificationAppUtils.NOTIFICATION_ID_GEOFENCE_ID,
                    launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            mNotificationManager.notify(NotificationAppUtils.NOTIFICATION_ID_GEOFENCE_ID, mBuilder.build());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
