/*
 * Robolectric tests that start the app from the manifest's launcher intent and follow which screen
 * the splash opens next. launch builds the launcher activity, next advances the main looper until
 * an explicit activity start is recorded and builds that activity, screens makes a config with at
 * most one first screen enabled, and lastCall finds the newest backend call for a route. The tests
 * cover the config-driven first screen, a login that leads to the main screen and is kept across a
 * new process, guest login when login is disabled, and a downloaded config used at once and again
 * at the next start.
 */
package pelvara.com.apppoweredby_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import pelvara.backend.Backend;

/** The app's start as its host runs it: the application, the launcher's splash, and where it leads. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTestBase {

    /** Launches the manifest's launcher activity, as the home screen does. */
    private Activity launch() throws Exception {
        // Resolved through the package manager as the home screen does, so the test follows
        // whichever activity the manifest names.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, launcher).setup().get();
    }

    /**
     * Lets time pass on the main looper until the app starts a screen (the platform's permission
     * dialog aside); checks it is of the given class and opens it.
     */
    private <T extends Activity> T next(Class<T> type) {
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            // Advancing 200 ms per pass lets the splash's delayed starts fire; waitUntil adds its
            // own idle and a 20 ms sleep on each pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Intent i = shadowOf(app).getNextStartedActivity();
            // A start with no component, such as the platform's permission dialog, is taken off
            // the queue and dropped, and waiting goes on.
            return (found[0] = i != null && i.getComponent() != null ? i : null) != null;
        });
        // Only the first explicit start is checked, so a start of another class fails the test
        // here.
        assertEquals(type.getName(), found[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, found[0]).setup().get();
    }

    private JSONObject screens(String enabled) throws Exception {
        JSONObject config = new JSONObject().put("OnBoardingEnabled", false).put("WelcomeEnabled", false)
                .put("LoginOptionsEnabled", false);
        // With null all three flags stay off; that config is the case where the login screen comes
        // first.
        return enabled == null ? config : config.put(enabled, true);
    }

    private Backend.Call lastCall(String route) {
        Backend.Call last = null;
        for (Backend.Call c : backend.calls) {
            // Each match overwrites the last, so the newest matching call wins; null is returned
            // when nothing matches.
            last = c.path.endsWith(route) ? c : last;
        }
        return last;
    }

    @Test
    public void startLeadsByConfigToTheFirstScreenAndALoggedInUserToMain() throws Exception {
        assertTrue(app instanceof Application_PoweredBy);
        assertNotNull(Application_PoweredBy.dbHelper);
        // Paired by index with firsts: each flag on its own must make the splash open the screen
        // at the same index, and the null entry shows that login comes first when none is set.
        String[] flags = {"OnBoardingEnabled", "WelcomeEnabled", null, "LoginOptionsEnabled"};
        Class<?>[] firsts = {OnboardingActivity.class, WelcomeActivity.class, LoginActivity.class, LoginOptionsActivity.class};
        Activity first = null;
        for (int i = 0; i < flags.length; i++) {
            AppConfig.Instance(app).setConfigFromData(screens(flags[i]));
            assertTrue(launch() instanceof SplashActivity);
            first = next(firsts[i].asSubclass(Activity.class));
        }
        // The loop ends on the login-options screen, whose login button must lead to the login
        // form.
        first.findViewById(R.id.login_options_login_button).performClick();
        LoginActivity login = next(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_username_editText)).setText("carol");
        ((EditText) login.findViewById(R.id.login_password_editText)).setText("Tw0Steps");
        login.findViewById(R.id.login_login_button).performClick();
        next(MainActivity.class);

        // The singletons are dropped and the config set again; the saved login must then take the
        // user straight to the main screen.
        newProcess();
        AppConfig.Instance(app).setConfigFromData(testConfig());
        launch();
        next(MainActivity.class);
        assertEquals("103", UserSingleton.Instance(app).getUserID());
    }

    @Test
    public void withLoginDisabledTheSplashLogsInAsGuestOfThisDevice() throws Exception {
        AppConfig.Instance(app).setConfigFromData(new JSONObject().put("LoginEnabled", false));
        launch();
        MainActivity main = next(MainActivity.class);
        String device = AppConfig.Instance(app).getUser_DeviceUUID();
        assertEquals(device, lastCall("/login").params.get("device_uuid"));
        assertEquals("guest", lastCall("/login").params.get("identity"));
        assertEquals("guest-" + device, UserSingleton.Instance(app).getUserID());
        // A guest's main screen lists only the Home module.
        assertEquals(java.util.List.of("Home"), LoginTest.menuTitles(main));
    }

    @Test
    public void downloadedConfigIsUsedAtOnceAndAtTheNextStart() throws Exception {
        AppConfig.Instance(app).setConfigFromData(new JSONObject().put("CanDownloadJSONConfig", true));
        launch();
        next(LoginOptionsActivity.class);
        assertEquals("compelvaraquickcheck_androidconfigandroid1", lastCall("/config").params.get("code"));
        assertEquals("Acme Check", AppConfig.Instance(app).getApp_AlertMainTitle());

        // next start: a new process loads the saved config and does not download it again
        java.lang.reflect.Field f = AppConfig.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        AppConfig.Instance(app).setConfigFromData(testConfig());
        Backend.Call download = lastCall("/config");
        Activity splash = launch();
        // testConfig sets no colour, so this background can only come from the saved downloaded
        // config.
        assertEquals(0xFF2E7D32, ((ColorDrawable) splash.findViewById(R.id.activity_splash).getBackground()).getColor());
        next(LoginOptionsActivity.class);
        // The same object means no new /config request was made at this start.
        assertTrue(download == lastCall("/config"));
    }
}
