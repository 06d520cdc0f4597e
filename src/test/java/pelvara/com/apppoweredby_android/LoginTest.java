/*
 * Exercises the login screen end to end against the shared test backend. It covers empty-field and
 * wrong-password checks, a successful login that lands on the main screen, an environment switch
 * carried in the login answer, two-step codes, business-code domain lookup, and the sign-up and
 * forgot-password pages opened in the app or in the browser. Helpers fill the login form, read the
 * main menu's titles and read the latest failure dialog's title. The backend records each call and
 * each code it sends, so tests compare call counts and codes. Config flags are set before each
 * screen is built, and the main looper is idled or stepped so background answers reach the UI.
 */
package pelvara.com.apppoweredby_android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The login screen's jobs: password login, environment switch, two-step, business code, account pages. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ShellTestBase {

    /**
     * The preferences file the tests read the saved user id and domain from.
     */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("com.pelvara.quickcheck_android.SharedPrefs", Context.MODE_PRIVATE);
    }

    /** Opens the login screen, types identity and password (and a domain when given) and taps Login. */
    LoginActivity typeAndLogin(String domain, String identity, String password) {
        // With a null domain the domain field is left alone; it is only filled when a test lets
        // the user set the domain. The screen is returned so two-step tests can keep typing into
        // it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        if (domain != null) {
            ((EditText) login.findViewById(R.id.login_domain_editText)).setText(domain);
        }
        ((EditText) login.findViewById(R.id.login_username_editText)).setText(identity);
        ((EditText) login.findViewById(R.id.login_password_editText)).setText(password);
        login.findViewById(R.id.login_login_button).performClick();
        return login;
    }

    /** The module titles the main screen's menu shows once opened. */
    static List<String> menuTitles(MainActivity main) {
        // Opening the menu needs an idle looper before the list is shown. Each row is then built
        // through the adapter with a null convertView, so titles are read whether or not the row
        // is on screen.
        main.findViewById(R.id.main_menu_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.findViewById(R.id.common_menu_listview);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.list_item_module_title)).getText().toString());
        }
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_menu_container).getVisibility());
        return titles;
    }

    static String failureDialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when there is no dialog or it has been dismissed, so waitUntil can poll for
        // a fresh failure dialog.
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getTitle().toString() : null;
    }

    @Test
    public void loginWithPasswordOpensMainScreen() {
        // The call count taken here shows that an empty password is refused with a toast and never
        // reaches the backend.
        int calls = backend.calls.size();
        typeAndLogin(null, "bob", "");
        assertEquals("Please ensure all fields have been entered", ShadowToast.getTextOfLatestToast());
        assertEquals(calls, backend.calls.size());

        typeAndLogin(null, "bob", "wrong");
        waitUntil(() -> failureDialogTitle() != null);
        assertEquals("Your login failed", failureDialogTitle());
        assertFalse(UserSingleton.Instance(app).isThereALoggedInUser());

        typeAndLogin(null, "bob", "Build3rBob");
        MainActivity main = launchNext(MainActivity.class);
        assertEquals("102", UserSingleton.Instance(app).getUserID());
        // The user id is also saved to preferences under userid_save_key.
        assertEquals("102", prefs(app).getString("userid_save_key", ""));
        assertTrue(menuTitles(main).containsAll(List.of("Home", "News")));
        // The main web view's first page is the domain's /home path, loaded over plain http.
        assertEquals("http://" + backend.domain() + "/home", shadowOf((WebView) main.findViewById(R.id.main_webview)).getLastLoadedUrl());
    }

    @Test
    public void loginGoesOnPastACookieHeaderTheParserRejects() {
        // The backend's answer for this user carries a cookie header the parser rejects, and the
        // login must still go through.
        typeAndLogin(null, "gina", "C00kieJar");
        launchNext(MainActivity.class);
        assertEquals("120", UserSingleton.Instance(app).getUserID());
    }

    @Test
    public void environmentInTheAnswerSwitchesAndLogsInThere() {
        // The moved-to environment is the backend's own address, so the login that follows the
        // switch reaches the same server.
        String moved = "localhost:" + backend.port();
        typeAndLogin(null, "dave", "M0vedAway");
        // Step the main looper one task at a time: the switch must be saved as the domain before
        // the login against the new environment has come back.
        long end = System.currentTimeMillis() + 15000;
        // Queued tasks run one at a time, and the loop yields when the looper is idle so
        // background threads can post; it stops when the new domain is saved or after 15 s. At
        // that moment the saved user id must still be empty.
        while (!moved.equals(prefs(app).getString("domain_save_key", "")) && System.currentTimeMillis() < end) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            } else {
                Thread.yield();
            }
        }
        assertEquals(moved, prefs(app).getString("domain_save_key", ""));
        assertEquals("", prefs(app).getString("userid_save_key", ""));

        launchNext(MainActivity.class);
        assertEquals("104", UserSingleton.Instance(app).getUserID());
        assertEquals(moved, UserSingleton.Instance(app).getDomain());
    }

    @Test
    public void twoStepLoginTakesTheCodeSentByTheServer() throws Exception {
        AppConfig.Instance(app).setConfigFromData(new JSONObject().put("LoginTwoStepAuthEnabled", true));
        // An old code for this user is removed so the code read later is the one sent for this
        // login.
        backend.outbox.remove("carol");
        LoginActivity login = typeAndLogin(null, "carol", "Tw0Steps");
        View codeForm = login.findViewById(R.id.login_twostep_linearlayout);
        waitUntil(() -> codeForm.getVisibility() == View.VISIBLE);
        String code = backend.outbox.get("carol");
        assertNotNull(code);
        assertFalse(UserSingleton.Instance(app).isThereALoggedInUser());

        EditText codeField = login.findViewById(R.id.login_twostep_editText);
        // A code sure to be wrong: 000001 when the real code is 000000, otherwise 000000.
        codeField.setText(code.equals("000000") ? "000001" : "000000");
        login.findViewById(R.id.login_login_twostep_button).performClick();
        waitUntil(() -> failureDialogTitle() != null);
        // Dismissing the failure dialog makes failureDialogTitle return null again before the
        // correct code is tried.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertFalse(UserSingleton.Instance(app).isThereALoggedInUser());

        codeField.setText(code);
        login.findViewById(R.id.login_login_twostep_button).performClick();
        MainActivity main = launchNext(MainActivity.class);
        assertEquals("103", UserSingleton.Instance(app).getUserID());
        // the session cookie of the code's answer opens carol's protected first page: no renewal, no second login
        long logins = backend.calls.stream().filter(call -> call.path.endsWith("/login")).count();
        String page = load((WebView) main.findViewById(R.id.main_webview));
        assertTrue(page, page.contains("Today's news."));
        assertEquals(logins, backend.calls.stream().filter(call -> call.path.endsWith("/login")).count());
    }

    @Test
    public void businessCodeIsResolvedToADomainBeforeLogin() throws Exception {
        // With DomainSetByUser on, the domain field takes a business code; acme resolves to the
        // backend's localhost address before the login is sent.
        AppConfig.Instance(app).setConfigFromData(new JSONObject().put("DomainSetByUser", true));
        typeAndLogin("acme", "alice", "Wonder1and");
        launchNext(MainActivity.class);
        assertEquals("101", UserSingleton.Instance(app).getUserID());
        assertEquals("localhost:" + backend.port(), UserSingleton.Instance(app).getDomain());
    }

    @Test
    public void signUpAndForgotPasswordOpenInAppOrInTheBrowser() throws Exception {
        AppConfig.Instance(app).setConfigFromData(new JSONObject()
                .put("LoginRightTopSignUpButtonEnabled", true).put("LoginTableViewDisplayType", 2));
        String site = "http://" + backend.domain();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        int[] buttons = {R.id.login_signup_button, R.id.login_password_forgot_button};
        String[] pages = {site + "/signup", site + "/forgot-password"};
        for (int i = 0; i < 2; i++) {
            login.findViewById(buttons[i]).performClick();
            NativeAccountManagementActivity page = launchNext(NativeAccountManagementActivity.class);
            assertEquals(pages[i], shadowOf((WebView) page.findViewById(R.id.account_management_webview)).getLastLoadedUrl());
        }

        // With external loading on, the same two buttons send a VIEW intent with the same URLs to
        // the browser.
        AppConfig.Instance(app).setConfigFromData(new JSONObject().put("LoadsSignUpAndPasswordResetExternally", true));
        for (int i = 0; i < 2; i++) {
            login.findViewById(buttons[i]).performClick();
            Intent browser = nextStarted();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(pages[i], browser.getDataString());
        }
    }

    /** The account page: camera and microphone for the app's own site only; mail, phone and document links; its file input. */
    @Test
    public void accountPageLinksPermissionsAndFileInput() throws Exception {
        config("LoginRightTopSignUpButtonEnabled", true);
        Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.login_signup_button).performClick();
        ActivityController<NativeAccountManagementActivity> page = next(NativeAccountManagementActivity.class);
        WebView web = page.get().findViewById(R.id.account_management_webview);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        // The app's own site is asked first and a foreign origin second, so the recorded answers
        // must come in the order granted, then denied.
        for (String origin : new String[]{site(), "http://elsewhere.example.invalid"}) {
            chrome.onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() { return Uri.parse(origin + "/"); }
                public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
                public void grant(String[] resources) { answers.add("granted"); }
                public void deny() { answers.add("denied"); }
            });
        }
        assertEquals(Arrays.asList("granted", "denied"), answers);

        // Activity checks are on for the mail and phone links and off for the document link; the
        // expected return values record how each link is reported handled.
        shadowOf(app).checkActivities(true);
        assertFalse(tapLink(web, "mailto:help@example.test"));
        assertTrue(tapLink(web, "tel:+15550100"));
        shadowOf(app).checkActivities(false);
        assertTrue(tapLink(web, site() + "/files/terms.pdf"));
        // The document opens through a chooser whose wrapped intent is typed application/pdf.
        assertEquals("application/pdf", ((Intent) started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        // a file input of two types; the picker cancelled, answering without a file, or answering a recreated page
        Uri[][] chosen = new Uri[1][];
        assertTrue(chrome.onShowFileChooser(web, value -> chosen[0] = value, MainHooksTest.accepting("image/png", "image/jpeg")));
        ShadowActivity.IntentForResult pick = shadowOf(page.get()).getNextStartedActivityForResult();
        assertEquals("*/*", pick.intent.getType());
        assertArrayEquals(new String[]{"image/png", "image/jpeg"}, pick.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // A cancelled picker hands null to the page's callback.
        shadowOf(page.get()).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);
        // An OK result with no data also hands null; the earlier request intent is reused as the
        // result's request.
        chrome.onShowFileChooser(web, value -> chosen[0] = value, MainHooksTest.accepting("image/png"));
        shadowOf(page.get()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
        assertNull(chosen[0]);
        chrome.onShowFileChooser(web, value -> chosen[0] = value, MainHooksTest.accepting("image/png"));
        // After the page is recreated, a result meant for the old page's picker must not make the
        // new page finish.
        page.recreate();
        shadowOf(page.get()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
        assertFalse(page.get().isFinishing());
    }
}
