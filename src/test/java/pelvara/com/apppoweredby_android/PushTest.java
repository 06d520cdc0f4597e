package pelvara.com.apppoweredby_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Push messages, regions, geofences, the idle lock and the in-app dialog queue. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestBase {
    private Dialog lastDialog;

    private MainActivity loginErin() {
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
        Notification n = shadowOf(notifications()).getNotification(id);
        return n.extras.getString(Notification.EXTRA_TITLE) + "|" + n.extras.getString(Notification.EXTRA_TEXT);
    }

    /** Waits for the next in-app dialog; gives "title|message". */
    private String dialogShown() {
        waitUntil(() -> ShadowDialog.getLatestDialog() != lastDialog && ShadowDialog.getLatestDialog().isShowing());
        lastDialog = ShadowDialog.getLatestDialog();
        return ((TextView) lastDialog.findViewById(R.id.alertTitle)).getText() + "|"
                + ((TextView) lastDialog.findViewById(android.R.id.message)).getText();
    }

    /** Presses the shown dialog's OK and gives the activity intent that it started. */
    private Intent okOpens() {
        while (shadowOf(app).getNextStartedActivity() != null) {
            // skip what was started before
        }
        ((AlertDialog) lastDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return nextStarted();
    }

    private static RemoteMessage push(String... keysAndValues) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            b.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        return b.build();
    }

    /** The count of the launcher's last badge broadcast (ShortcutBadger's default launcher intent). */
    private int lastBadge() {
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
        loginErin();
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
        assertEquals("Team news|Read the news", notification(NotificationAppUtils.NOTIFICATION_ID_FIREBASE_ID));
        assertEquals(3, lastBadge());
        assertEquals("PoweredBy|Read the news", dialogShown());
        assertEquals(MainActivity.class.getName(), okOpens().getComponent().getClassName());
        assertEquals(site + "/news", UserSingleton.Instance(app).getPendingAction().fullUrlStr);

        // a message alone: the simple dialog under the push's title
        fcm.onMessageReceived(push("title", "Shift", "message", "Starts at 9"));
        assertEquals("Shift|Starts at 9", dialogShown());

        // list, list record, location, message centre and location record, each through the dialog's OK
        String[][] routes = {{"1", "", "", "NativeListActivity"}, {"1", "42", "", "NativeListDetailActivity"},
                {"2", "", "", "LocationListActivity"}, {"7", "", "t-5", "NativeMessageCentreActivity"},
                {"2", "7", "", "LocationListDetailActivity"}};
        for (String[] r : routes) {
            fcm.onMessageReceived(push("message", "See " + r[3], "link", "jobs", "nativeid", r[0], "recordid", r[1],
                    "thread_id", r[2], "domain", backend.domain()));
            assertEquals("PoweredBy|See " + r[3], dialogShown());
            Intent opened = okOpens();
            assertEquals(r[3], opened.getComponent().getShortClassName().replaceFirst(".*\\.", ""));
            assertEquals(r[1].isEmpty() ? 0L : Long.parseLong(r[1]), opened.getLongExtra("LinkerID", 0L));
        }

        // a tap on the last notification goes through the splash to the location record
        Intent tap = shadowOf(shadowOf(notifications()).getNotification(NotificationAppUtils.NOTIFICATION_ID_FIREBASE_ID)
                .contentIntent).getSavedIntent();
        Robolectric.buildActivity(SplashActivity.class, tap).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent detail = nextStarted();
        assertEquals(LocationListDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(7L, detail.getLongExtra("LinkerID", 0L));
        assertEquals(site + "/jobs", detail.getStringExtra("ModuleSchemaLink"));

        // a silent push only sets the badge
        fcm.onMessageReceived(push("silent", "1", "badge", "5", "message", "Quiet"));
        assertEquals(5, lastBadge());
        assertNotEquals("PoweredBy|Quiet", notification(NotificationAppUtils.NOTIFICATION_ID_FIREBASE_ID));

        // a new token is saved and sent with a fresh login
        fcm.onNewToken("token-erin-2");
        assertEquals("token-erin-2", new Utils().getSavedFCMToken(app));
        waitUntil(() -> "token-erin-2".equals(backend.pushTokens.get("106")));
    }
}

