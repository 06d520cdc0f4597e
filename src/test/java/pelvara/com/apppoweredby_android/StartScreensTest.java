/*
 * Drives the screens shown before the main menu. Each step writes config flags, starts the app at
 * SplashActivity, lets three seconds of main-looper time pass, and takes the activity the splash
 * started. The welcome test follows the welcome WebView and its menu. It checks which rows and
 * links load inside the WebView, which go to ACTION_VIEW and which open the login screen. The
 * onboarding test relies on the app remembering, across startApp calls within a test, that each
 * onboarding flow was already shown.
 */
package pelvara.com.apppoweredby_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartScreensTest extends ShellTestBase {

    /** Opens the app at the splash screen and lets its start delay pass. */
    private void startApp() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Three seconds of looper time must cover the splash delay; otherwise no activity has been
        // started when the test looks for the next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /**
     * Builds one WelcomeMenuItems entry. In this test "1" marks the row opened outside the app
     * (Store ends in ACTION_VIEW), and "0" marks rows loaded in the WebView.
     */
    private static JSONObject item(String title, String link, String external) throws Exception {
        return new JSONObject().put("title", title).put("link", link).put("externallink", external);
    }

    private String nextScreen() {
        return nextStarted().getComponent().getClassName();
    }

    /** The welcome page, its menu, links and sign-in; login options lead to the login screen. */
    @Test
    public void welcomeScreenAndLoginOptions() throws Exception {
        String store = "https://play.google.com/store/apps/details?id=com.example";
        // Keys and values alternate, so this sets two keys; the menu array holds three rows.
        config("WelcomeEnabled", true, "WelcomeMenuItems", new JSONArray().put(item("Welcome", site() + "/welcome", "0"))
                .put(item("About", site() + "/welcome/about", "0")).put(item("Store", store, "1")));
        startApp();
        WelcomeActivity welcome = next(WelcomeActivity.class).get();
        WebView web = welcome.findViewById(R.id.welcome_webview);
        assertTrue(load(web).contains("Sign in to continue."));

        welcome.findViewById(R.id.welcome_signin_button).performClick();
        // The sign-in button opens the welcome menu instead of going straight to login.
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.welcome_menu_container).getVisibility());
        ListView menu = welcome.findViewById(R.id.welcome_menu_listview);
        tapRow(menu, "About");
        assertEquals(site() + "/welcome/about", shadowOf(web).getLastLoadedUrl());
        assertTrue(load(web).contains("About"));
        tapRow(menu, "Store");
        assertEquals(store, started(Intent.ACTION_VIEW).getDataString());

        assertFalse(tapLink(web, site() + "/welcome"));
        assertTrue(tapLink(web, "http://elsewhere.example.invalid/news"));
        assertEquals("http://elsewhere.example.invalid/news", started(Intent.ACTION_VIEW).getDataString());
        // mailto and tel links are also handed off as ACTION_VIEW with the link unchanged as data.
        for (String link : new String[]{"mailto:help@example.test", "tel:+15550100"}) {
            assertTrue(tapLink(web, link));
            assertEquals(link, started(Intent.ACTION_VIEW).getDataString());
        }
        // This path on the app's own site is taken over by the client and opens the login screen
        // instead of loading.
        assertTrue(tapLink(web, site() + "/appsigninGh1ee"));
        assertNotNull(started(LoginActivity.class.getName()));
        welcome.findViewById(R.id.welcome_menu_footer_signin_button).performClick();
        assertNotNull(started(LoginActivity.class.getName()));

        // Welcome is off this time, so the splash goes to the login options screen.
        config("WelcomeEnabled", false, "LoginOptionsEnabled", true);
        startApp();
        LoginOptionsActivity options = next(LoginOptionsActivity.class).get();
        options.findViewById(R.id.login_options_login_button).performClick();
        assertNotNull(started(LoginActivity.class.getName()));
    }

    /** Onboarding before login and the post-login onboarding, each shown once. */
    @Test
    public void onboardingIsShownOnceBeforeAndAfterLogin() throws Exception {
        config("OnBoardingEnabled", true, "PostLoginOnboardingEnabled", true);
        startApp();
        OnboardingActivity before = next(OnboardingActivity.class).get();
        before.findViewById(R.id.onboarding_next_button).performClick();
        // The second tap lands on the last page, whose button finishes onboarding and starts
        // login.
        before.findViewById(R.id.onboarding_next_button).performClick(); // the last page's Done
        assertTrue(before.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextScreen());
        // A second start skips onboarding, because it is shown only once.
        startApp();
        assertEquals(LoginActivity.class.getName(), nextScreen());

        // Round 0 sees the post-login onboarding wait for Get started. Round 1 sees it finish on
        // its own.
        for (int round = 0; round < 2; round++) {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            ((EditText) login.findViewById(R.id.login_username_editText)).setText("erin");
            ((EditText) login.findViewById(R.id.login_password_editText)).setText("Sh3llTour");
            login.findViewById(R.id.login_login_button).performClick();
            OnboardingStyle2Activity after = next(OnboardingStyle2Activity.class).get();
            if (round == 0) {
                assertFalse(after.isFinishing());
                after.findViewById(R.id.onboarding2_next_button).performClick(); // Get started
            }
            // In round 0 the tap finished it; in round 1 it is already finishing on creation.
            assertTrue(after.isFinishing()); // the second time it passes straight through
            assertEquals(MainActivity.class.getName(), nextScreen());
        }
    }
}
