/*
 * Robolectric tests for the app-wide event paths: pushes through MyFirebaseMessagingService,
 * beacon regions, GPS location regions, geofence transitions, the idle lock and the dialog queue
 * that Application_PoweredBy shows on the current screen. Most tests log in as frank, feed one
 * event and then check the posted notification, the badge broadcast, the dialog that
 * displaySimpleDialog shows and the intent its OK starts. dialogShown and okOpens share
 * lastDialog: the first waits for a dialog newer than it, the second presses its OK. okOpens
 * drains earlier started activities so that nextStarted returns only what OK started. backend is
 * the stub server, whose recorded calls, actions and push tokens the tests read.
 */
package pelvara.com.apppoweredby_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.location.Geofence;
import com.google.firebase.messaging.RemoteMessage;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Timer;

import pelvara.backend.Backend;

/** Push messages, regions, geofences, the idle lock and the in-app dialog queue. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestBase {
    /**
     * The latest dialog seen by dialogShown; okOpens presses its OK, and a test may set it back to
     * an earlier dialog to answer that one instead.
     */
    private Dialog lastDialog;

    /**
     * Starts as a fresh process would. The apps of earlier tests are ended: their timers would
     * otherwise show this test's queued dialogs, or lock, on their own stale screens (they are the
     * application contexts AppConfig has seen replaced). The UserSingleton, bound to the context
     * of the first app that asked for it, is dropped so that it keeps this app's preferences.
     */
    private static void endTimer(Application_PoweredBy app) throws Exception {
        // The private Timer is reached by reflection and cancelled so that only the test's own
        // calls run the idle and dialog steps.
        Field timer = Application_PoweredBy.class.getDeclaredField("idleTimer");
        timer.setAccessible(true);
        ((Timer) timer.get(app)).cancel();
    }

    /**
     * Fills the real login form and clicks, so the session comes from the stub backend; returns
     * the MainActivity that the login started.
     */
    private MainActivity loginFrank() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username_editText)).setText("frank");
        ((EditText) login.findViewById(R.id.login_password_editText)).setText("Reg1onsOn");
        login.findViewById(R.id.login_login_button).performClick();
        return launchNext(MainActivity.class);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** "title|text" of the posted notification with this id. */
    private String notification(int id) {
        // Title and text come from the notification's extras, joined with "|" so one assertion
        // checks both; a missing extra reads as "null".
        Notification n = shadowOf(notifications()).getNotification(id);
        return n.extras.getString(Notification.EXTRA_TITLE) + "|" + n.extras.getString(Notification.EXTRA_TEXT);
    }

    /** Runs the timer's dialog step and waits for the next in-app dialog; gives "title|message". */
    private String dialogShown() {
        ((Application_PoweredBy) app).displaySimpleDialog();
        // The dialog may be built later on the main looper, so this polls; comparing by identity
        // skips the dialog already returned.
        waitUntil(() -> ShadowDialog.getLatestDialog() != lastDialog && ShadowDialog.getLatestDialog().isShowing());
        lastDialog = ShadowDialog.getLatestDialog();
        // Reads the title view and the message view of the shown alert dialog.
        return ((TextView) lastDialog.findViewById(R.id.alertTitle)).getText() + "|"
                + ((TextView) lastDialog.findViewById(android.R.id.message)).getText();
    }

    private void skipStarted() {
        // Empties the shadow's queue of started activities; the loop body is empty because each
        // call removes one intent.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // started before the step under test
        }
    }

    /** Presses the shown dialog's OK and gives the activity intent that it started. */
    private Intent okOpens() {
        // Intents started before this point are dropped, so the returned intent is the one the OK
        // button started.
        skipStarted();
        ((AlertDialog) lastDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return nextStarted();
    }

    /**
     * Arguments are taken in pairs as key then value: push("badge", "3") adds badge=3, and an odd
     * count fails at keysAndValues[i + 1].
     */
    private static RemoteMessage push(String... keysAndValues) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            b.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        return b.build();
    }

    /** The count of the launcher's last badge broadcast (ShortcutBadger's default launcher intent). */
    private int lastBadge() {
        // Stays -1 when no badge broadcast was sent; later matches overwrite earlier ones, so
        // broadcasts of 3 then 5 give 5.
        int count = -1;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())) {
                count = i.getIntExtra("badge_count", -1);
            }
        }
        return count;
    }

    @Test
    public void pushNotifiesSetsBadgeQueuesDialogAndRoutesToItsScreen() {
        loginFrank();
        // A resolve entry for the badge action is registered so that the badge intent resolves in
        // the package manager during the test.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.launcher";
        launcher.activityInfo.name = "com.example.launcher.BadgeReceiver";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
        MyFirebaseMessagingService fcm = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        String site = "http://" + backend.domain();

        // a web page push: notification, badge, dialog; OK opens the page in the main screen
        fcm.onMessageReceived(push("title", "Team news", "message", "Read the news", "link", "news",
                "nativeid", "9", "domain", backend.domain(), "badge", "3"));
        // A push with a title posts the Firebase notification under the push's own title and
        // message.
        assertEquals("Team news|Read the news", notification(NotificationAppUtils.NOTIFICATION_ID_FIREBASE_ID));
        assertEquals(3, lastBadge());
        // The in-app dialog for a linked push is titled PoweredBy, not with the push title.
        assertEquals("PoweredBy|Read the news", dialogShown());
        assertEquals(MainActivity.class.getName(), okOpens().getComponent().getClassName());
        // Link "news" on the backend's domain becomes the pending URL site + "/news" in the main
        // screen.
        assertEquals(site + "/news", UserSingleton.Instance(app).getPendingAction().fullUrlStr);

        // a message alone: the simple dialog under the push's title, shown over a record's dialog
        // whose OK still opens that record
        fcm.onMessageReceived(push("title", "Stock", "message", "Open product 31", "link", "products",
                "nativeid", "1", "recordid", "31", "domain", backend.domain()));
        assertEquals("PoweredBy|Open product 31", dialogShown());
        // The product dialog is kept so that its OK can be pressed after the Shift dialog has been
        // shown over it.
        Dialog product = lastDialog;
        fcm.onMessageReceived(push("title", "Shift", "message", "Starts at 9"));
        assertEquals("Shift|Starts at 9", dialogShown());
        // Points lastDialog back at the product dialog; its OK must still open record 31.
        lastDialog = product;
        Intent record = okOpens();
        assertEquals(NativeListDetailActivity.class.getName(), record.getComponent().getClassName());
        // The push's recordid "31" arrives as the long LinkerID extra.
        assertEquals(31L, record.getLongExtra("LinkerID", 0L));

        // list, list record, location, message centre and location record, each through the dialog's OK
        String[][] routes = {{"1", "", "", "NativeListActivity"}, {"1", "42", "", "NativeListDetailActivity"},
                {"2", "", "", "LocationListActivity"}, {"7", "", "t-5", "NativeMessageCentreActivity"},
                {"2", "7", "", "LocationListDetailActivity"}};
        // Each row holds nativeid, recordid, thread_id and the expected screen; for example {"1",
        // "42", "", ...} must open NativeListDetailActivity with LinkerID 42.
        for (String[] r : routes) {
            fcm.onMessageReceived(push("message", "See " + r[3], "link", "jobs", "nativeid", r[0], "recordid", r[1],
                    "thread_id", r[2], "domain", backend.domain()));
            assertEquals("PoweredBy|See " + r[3], dialogShown());
            Intent opened = okOpens();
            // The short class name may begin with a dot or a package; the regex keeps the text
            // after the last dot, so ".NativeListActivity" gives "NativeListActivity".
            assertEquals(r[3], opened.getComponent().getShortClassName().replaceFirst(".*\\.", ""));
            // An empty recordid expects the default 0.
            assertEquals(r[1].isEmpty() ? 0L : Long.parseLong(r[1]), opened.getLongExtra("LinkerID", 0L));
        }

        // a tap on the last notification goes through the splash to the location record
        Intent tap = shadowOf(shadowOf(notifications()).getNotification(NotificationAppUtils.NOTIFICATION_ID_FIREBASE_ID)
                .contentIntent).getSavedIntent();
        // Activities started by the routes above are drained so that nextStarted gives the
        // splash's result.
        skipStarted();
        // The splash is started with the intent saved in the notification's content PendingIntent,
        // as a tap would deliver it.
        Robolectric.buildActivity(SplashActivity.class, tap).setup();
        // Advancing the main looper by three seconds lets delayed work scheduled by the splash
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent detail = nextStarted();
        assertEquals(LocationListDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(7L, detail.getLongExtra("LinkerID", 0L));
        // The last route pushed nativeid 2, recordid 7 and link "jobs", so the record opens with
        // LinkerID 7 and the jobs schema link.
        assertEquals(site + "/jobs", detail.getStringExtra("ModuleSchemaLink"));

        // a silent push only sets the badge
        fcm.onMessageReceived(push("silent", "1", "badge", "5", "message", "Quiet"));
        // A silent push still sets the badge, here to 5.
        assertEquals(5, lastBadge());
        // The notification under the Firebase id must not show the silent message.
        assertNotEquals("PoweredBy|Quiet", notification(NotificationAppUtils.NOTIFICATION_ID_FIREBASE_ID));

        // a new token is saved and sent with a fresh login
        fcm.onNewToken("token-frank-2");
        // The new token is saved locally first.
        assertEquals("token-frank-2", new Utils().getSavedFCMToken(app));
        // The backend stores tokens by user id; frank is user 106, as the region action's userid
        // shows.
        waitUntil(() -> "token-frank-2".equals(backend.pushTokens.get("106")));
    }

    @Test
    public void threadPushTapOpensTheMessageCentreOnceTheLoginIsRefreshed() {
        loginFrank();
        MyFirebaseMessagingService fcm = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        fcm.onMessageReceived(push("title", "Team", "message", "New reply", "link", "inbox", "nativeid", "7",
                "thread_id", "t-5", "domain", backend.domain()));
        Intent tap = shadowOf(shadowOf(notifications()).getNotification(NotificationAppUtils.NOTIFICATION_ID_FIREBASE_ID)
                .contentIntent).getSavedIntent();
        skipStarted();
        // Logins are counted before the tap so the check can require exactly one more.
        long logins = backend.calls.stream().filter(c -> c.path.endsWith("/login")).count();
        Robolectric.buildActivity(SplashActivity.class, tap).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent thread = nextStarted();
        assertEquals(NativeMessageCentreActivity.class.getName(), thread.getComponent().getClassName());
        // The push's thread_id reaches the message centre as the ThreadID extra.
        assertEquals("t-5", thread.getStringExtra("ThreadID"));
        assertEquals(logins + 1, backend.calls.stream().filter(c -> c.path.endsWith("/login")).count());
    }

    /**
     * Builds a fused-provider fix with 10 m accuracy at the given coordinates.
     */
    private static Location fix(double lat, double lon) {
        Location l = new Location("fused");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(10f);
        return l;
    }

    /** Waits until the stand-in has recorded this action; gives its parameters. */
    private static Map<String, String> action(String name) {
        // A one-element array lets the lambda store its find; the lock guards the read of the
        // actions list on the stub backend.
        Backend.Call[] found = new Backend.Call[1];
        waitUntil(() -> {
            synchronized (backend.actions) {
                backend.actions.stream().filter(c -> c.path.endsWith("/action/" + name)).findFirst().ifPresent(c -> found[0] = c);
            }
            return found[0] != null;
        });
        // Gives the parameters of the first recorded action whose path ends in /action/ followed
        // by the name.
        return found[0].params;
    }

    @Test
    public void regionsFromLoginNotifyOfferLinksAndPostActionsUntilDone() throws Exception {
        AppConfig.Instance(app).setConfigFromData(new JSONObject().put("PendingCallLastCheckThreshold", 1));
        loginFrank();
        Application_PoweredBy pb = (Application_PoweredBy) app;

        // beacon entry: a visible local notification and the absolute link offered in a dialog
        Region lobby = new Region("lobby", Identifier.parse("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6"),
                Identifier.parse("1"), Identifier.parse("2"));
        // Entering the beacon region posts a local notification under the simple local id.
        pb.didEnterRegion(lobby);
        assertEquals("PoweredBy|Welcome to the lobby", notification(NotificationAppUtils.NOTIFICATION_ID_SIMPLE_LOCAL_ID));
        Notification alert = shadowOf(notifications()).getNotification(NotificationAppUtils.NOTIFICATION_ID_SIMPLE_LOCAL_ID);
        // The channel's importance must not be NONE, so the notification is visible.
        assertNotEquals(NotificationManager.IMPORTANCE_NONE, notifications().getNotificationChannel(alert.getChannelId()).getImportance());
        assertEquals("PoweredBy|Welcome to the lobby", dialogShown());
        // OK starts a view intent whose data is the region's absolute link.
        assertEquals("https://example.test/lobby-map", okOpens().getDataString());
        // beacon exit: the relative link is posted for the user and region
        pb.didExitRegion(lobby);
        // The exit's relative link is posted as an action carrying the region id and the user id.
        Map<String, String> exit = action("lobby-exit");
        assertEquals("lobby", exit.get("regionid"));
        assertEquals("106", exit.get("userid"));
        // The pending table empties once the action has been delivered.
        waitUntil(() -> Application_PoweredBy.dbHelper.getAllApiPendingRequiringAction().isEmpty());

        // location regions: the app started GPSService for them; fixes come as the fused provider gives them
        Intent start;
        // Other started services are skipped until the GPSService start intent is found.
        do {
            start = shadowOf(app).getNextStartedService();
        } while (!start.getComponent().getClassName().equals(GPSService.class.getName()));
        // The service is built from that intent and run through onStartCommand, as the system
        // would start it.
        GPSService gps = Robolectric.buildService(GPSService.class, start).create().startCommand(0, 1).get();
        // The first fix is outside the yard; the backend is then stopped so that the entry post
        // fails.
        gps.onLocationChanged(fix(51.51, -0.1246));
        // The port is kept so that the stub can be restarted at the same address.
        int port = backend.port();
        backend.stop();
        // This fix is inside the yard, so it triggers the entry notification and dialog.
        gps.onLocationChanged(fix(51.5005, -0.1245));
        assertEquals("PoweredBy|You are in the yard", notification(NotificationAppUtils.NOTIFICATION_ID_GPS_ID));
        assertEquals("PoweredBy|You are in the yard", dialogShown());
        // the post fails while the backend is unreachable and stays pending; the timer sends it again
        waitUntil(() -> Application_PoweredBy.dbHelper.getAllApiPendingRequiringAction().get(0).API_Pending_Last_Attempt > 0);
        // The stub is restarted on the same port with the same data; the backend field now points
        // at the new instance, which action() reads.
        backend = Backend.start(port, new File("stubs/backend/data"));
        assertEquals("yard", action("yard-entry").get("regionid"));
        waitUntil(() -> Application_PoweredBy.dbHelper.getAllApiPendingRequiringAction().isEmpty());

        // leaving: exit notification and the survey link in a dialog
        gps.onLocationChanged(fix(51.51, -0.1246));
        assertEquals("PoweredBy|You left the yard", notification(NotificationAppUtils.NOTIFICATION_ID_GPS_ID));
        assertEquals("PoweredBy|You left the yard", dialogShown());
        assertEquals("https://example.test/yard-survey", okOpens().getDataString());
    }

    @Test
    public void geofenceTransitionGivesItsNotification() {
        loginFrank();
        // Each geofence is written to a Parcel and marshalled to bytes, the form the geofence list
        // extra takes in the transition intent.
        ArrayList<byte[]> fences = new ArrayList<>();
        for (String id : new String[] {"yard", "gate-7"}) {
            Parcel p = Parcel.obtain();
            ((Parcelable) new Geofence.Builder().setRequestId(id).setCircularRegion(51.5007, -0.1246, 100)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build()).writeToParcel(p, 0);
            fences.add(p.marshall());
            p.recycle();
        }
        // The extras give the transition type, the two fences and the triggering fix inside the
        // yard.
        Intent event = new Intent(app, GeofenceTransitionsIntentService.class)
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", fix(51.5005, -0.1245));
        Robolectric.buildService(GeofenceTransitionsIntentService.class, event).create().startCommand(0, 1);
        waitUntil(() -> shadowOf(notifications()).getNotification(NotificationAppUtils.NOTIFICATION_ID_GEOFENCE_ID) != null);
        // Both fences add their line to the one notification, joined by a newline; the dialog
        // shows only the first.
        assertEquals("PoweredBy|You are in the yard\nEntered gate-7", notification(NotificationAppUtils.NOTIFICATION_ID_GEOFENCE_ID));
        assertEquals("PoweredBy|You are in the yard", dialogShown());
    }

    @Test
    public void idleTimerLocksAfterTheTimeOutOnlyWhenTheLockIsOn() throws Exception {
        MainActivity main = loginFrank();
        Application_PoweredBy pb = (Application_PoweredBy) app;
        // With the timer cancelled, checkIdleTime runs only when the test invokes it through
        // reflection.
        endTimer(pb);
        Method tick = Application_PoweredBy.class.getDeclaredMethod("checkIdleTime");
        tick.setAccessible(true);
        // The shadow's task list puts MainActivity on top, so the idle check sees the app in the
        // foreground.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = main.getComponentName();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        // A 60-second time-out: a last interaction 61000 ms ago is past it, and one 59000 ms ago
        // is not.
        AppConfig.Instance(app).setConfigFromData(new JSONObject().put("BiometricsTimeOutInterval", 60));
        skipStarted();

        // lock off: past the time-out the idle window restarts, nothing is started
        Application_PoweredBy.onUserInteraction(new Date(System.currentTimeMillis() - 61000));
        // The first tick reports the time-out and restarts the idle window, so the next tick at
        // once reports false.
        assertEquals(true, tick.invoke(pb));
        assertEquals(false, tick.invoke(pb));
        assertNull(shadowOf(app).getNextStartedActivity());

        // lock on: not before the time-out, then the lock screen
        AppConfig.Instance(app).setConfigFromData(new JSONObject().put("BiometricsScreenEnabled", true));
        Application_PoweredBy.onUserInteraction(new Date(System.currentTimeMillis() - 59000));
        assertEquals(false, tick.invoke(pb));
        assertNull(shadowOf(app).getNextStartedActivity());
        Application_PoweredBy.onUserInteraction(new Date(System.currentTimeMillis() - 61000));
        assertEquals(true, tick.invoke(pb));
        // Past the time-out with the lock on, the tick starts LockScreenActivity.
        assertEquals(new ComponentName(app, LockScreenActivity.class), shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void queuedDialogStillShowsWhenItsScreenPausesBeforeItIsBuilt() throws Exception {
        endTimer();
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        // Queues a simple dialog with message and title for the next tick to show.
        Application_PoweredBy.setDisplaySimpleDialog("Your order is ready", "Orders");
        // a tick on a thread of its own, as the app's timer runs it; the screen pauses before the dialog is built
        Thread tick = new Thread(((Application_PoweredBy) app)::displaySimpleDialog);
        tick.start();
        tick.join();
        screen.pause();
        shadowOf(Looper.getMainLooper()).idle();
        // The queued message must still reach a dialog although the screen paused in between.
        assertEquals("Your order is ready", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void queuedDialogWaitsForAScreenThenShowsOnIt() {
        // The screen is paused before anything is queued, so no screen is resumed when the tick
        // runs.
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup().pause();
        Application_PoweredBy.setDisplayIntentDialog("Your order is ready", "Orders",
                new Intent(app, NativeMessageCentreActivity.class));
        ((Application_PoweredBy) app).displaySimpleDialog();
        shadowOf(Looper.getMainLooper()).idle();
        // While no screen is resumed, no dialog is built.
        assertNull(ShadowDialog.getLatestDialog());
        // Resuming the screen lets the queued dialog show on it.
        screen.resume();
        assertEquals("Orders|Your order is ready", dialogShown());
        Context owner = lastDialog.getContext();
        // The dialog's context may be a chain of wrappers; unwrapping base contexts reaches the
        // activity that owns it.
        while (!(owner instanceof Activity)) {
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        assertSame(screen.get(), owner);
        // The queued intent is what the dialog's OK starts.
        assertEquals(NativeMessageCentreActivity.class.getName(), okOpens().getComponent().getClassName());
    }
}
