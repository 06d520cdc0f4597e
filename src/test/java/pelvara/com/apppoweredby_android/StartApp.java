package pelvara.com.apppoweredby_android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app as its host does, against a running backend stand-in (see README): Robolectric
 * creates Application_PoweredBy, the manifest's launcher activity is started, time passes on the
 * main looper, and each activity the app starts is opened in turn. On the login screen it types
 * -Didentity and -Dpassword and taps Login. Prints each screen reached (activity, visible texts).
 * -Dbackend=host:port points the config at another stand-in than the bundled 127.0.0.1:8080.
 * Not a test of surefire's default includes: run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String backend = System.getProperty("backend", "");
        if (!backend.isEmpty()) {
            String site = "http://" + backend;
            AppConfig.Instance(app).setConfigFromData(new JSONObject().put("MainDomainString", backend)
                    .put("APIConnectivityString", "http://" + backend.replaceAll(":\\d+$", ""))
                    .put("LoginSignUpLink", site + "/signup").put("LoginForgotPasswordLink", site + "/forgot-password")
                    .put("WelcomeUrlString", site + "/welcome"));
        }
        System.out.println("Application: " + app.getClass().getName());
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        boolean typed = false;
        while (intent != null) {
            Activity screen = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            print(screen);
            if (screen instanceof MainActivity) {
                return;
            }
            if (screen instanceof LoginActivity && !typed) {
                typed = true;
                ((EditText) screen.findViewById(R.id.login_username_editText)).setText(System.getProperty("identity", "alice"));
                ((EditText) screen.findViewById(R.id.login_password_editText)).setText(System.getProperty("password", "Wonder1and"));
                System.out.println("  (typed identity and password, tapped Login)");
                screen.findViewById(R.id.login_login_button).performClick();
            }
            intent = nextStarted(app);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        throw new AssertionError("The app stopped before the main screen"
                + (dialog != null && dialog.isShowing() ? ": dialog \"" + shadowOf(dialog).getTitle() + "\"" : ""));
    }

    /** The next activity the app starts (the platform's permission dialog aside), within 30 s of running time. */
    private static Intent nextStarted(Application app) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && i.getComponent() != null) {
                return i;
            }
            Thread.sleep(20);
        }
        return null;
    }

    private static void print(Activity screen) {
        List<String> texts = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), texts);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String t : texts) {
            System.out.println("  " + t);
        }
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof WebView && ((WebView) v).getUrl() != null) {
            out.add("[web page " + ((WebView) v).getUrl() + "]");
        } else if (v instanceof TextView) {
            TextView tv = (TextView) v;
            // icon-font glyphs (private use area) are not text
            String text = tv.getText().toString().replaceAll("[\\uE000-\\uF8FF]", "").trim();
            if (text.isEmpty() && tv instanceof EditText && tv.getHint() != null) {
                text = "[" + tv.getHint() + "]";
            }
            if (!text.isEmpty()) {
                out.add(text);
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
