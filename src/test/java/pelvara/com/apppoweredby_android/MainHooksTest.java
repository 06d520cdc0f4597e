/*
 * Checks how the main web screen handles hook links, web-view callbacks and page requests after a
 * real sign-in. Each test calls openMain first, which fills the two shared fields. It then drives
 * the WebView through its Robolectric shadow: it taps a link, reads the intent the app started,
 * answers it with a result, and inspects the JavaScript the app evaluated back into the page. The
 * ShellTestBase helpers (login, tapLink, started, waitUntil, config) carry the plumbing.
 */
package pelvara.com.apppoweredby_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainHooksTest extends ShellTestBase {

    /**
     * Null until openMain runs, so every test must call openMain before touching main or web.
     */
    private MainActivity main;
    private WebView web;

    private void openMain() {
        main = login("erin", "Sh3llTour").get();
        web = main.findViewById(R.id.main_webview);
    }

    /**
     * Returns only the most recent script evaluated in the WebView, so each assertion checks
     * whatever the step just before it produced.
     */
    private String js() {
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /** The scanner, drawing and file-input hooks hand their results back to the page. */
    @Test
    public void scannerDrawingAndFileInputFillThePage() throws Exception {
        openMain();
        // tapLink is asserted true for every hook link; the fieldid query value is what the result
        // is sent back to.
        assertTrue(tapLink(web, site() + "/xxopenscannerxx?fieldid=serial"));
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BarcodeCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        Barcode barcode = new Barcode();
        barcode.displayValue = "O'Hara 42";
        shadowOf(main).receiveResult(scan.intent, CommonStatusCodes.SUCCESS, new Intent().putExtra("Barcode", barcode));
        // The apostrophe in O'Hara comes back backslash-escaped, so the single-quoted JavaScript
        // string stays closed and the field id 'serial' is still the second argument.
        assertEquals("updateFieldData('O\\'Hara 42','serial')", js());

        assertTrue(tapLink(web, site() + "/xxxopendrawingxxx?desc=Sign%20here&type=signature&ref=sig1"));
        ShadowActivity.IntentForResult draw = shadowOf(main).getNextStartedActivityForResult();
        // The drawing screen is built from the exact intent the main screen started, so the desc,
        // type and ref extras reach it as the app set them.
        DrawingActivity drawing = Robolectric.buildActivity(DrawingActivity.class, draw.intent).setup().get();
        View canvas = ((ViewGroup) drawing.findViewById(R.id.drawing_canvas_container)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // A down, move and up sequence inside the canvas child leaves a stroke, so the Done button
        // has a drawing to return.
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 80, 60, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 120, 90, 0));
        drawing.findViewById(R.id.drawing_done_button).performClick();
        assertTrue(drawing.isFinishing());
        // The drawing screen's result code and intent are passed back by hand, since Robolectric
        // does not deliver results between activities on its own.
        shadowOf(main).receiveResult(draw.intent, shadowOf(drawing).getResultCode(), shadowOf(drawing).getResultIntent());
        // The image result is not in place right after receiveResult, so the test polls. The
        // prefix is 25 characters, and requiring more than 100 means encoded image data follows
        // the ref 'sig1'.
        waitUntil(() -> js().startsWith("updateFieldImage('sig1','"));
        assertTrue(js().length() > 100);

        // A one-element array lets the lambda store the value, because a captured local must be
        // effectively final.
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> chosen[0] = value;
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, accepting("image/*")));
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        Uri photo = Uri.parse("content://media/external/images/1");
        shadowOf(main).receiveResult(pick.intent, MainActivity.RESULT_OK, new Intent().setData(photo));
        assertEquals(photo, chosen[0][0]);

        // the picker cancelled, or answering without a file: the page gets no file
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, accepting("image/*"));
        // Reusing pick.intent routes this result to the newest chooser callback. The assertNull
        // only passes if the callback was called with null, because chosen[0] held the photo
        // before.
        shadowOf(main).receiveResult(pick.intent, MainActivity.RESULT_CANCELED, null);
        assertNull(chosen[0]);
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, accepting("image/*"));
        shadowOf(main).receiveResult(pick.intent, MainActivity.RESULT_OK, new Intent());
        assertNull(chosen[0]);
    }

    /** A page's file input that accepts these types. */
    static WebChromeClient.FileChooserParams accepting(String... types) {
        // createIntent returns null, so the ACTION_GET_CONTENT intent checked above must come from
        // the app itself, built from the accept types.
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return types; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    /** A page's location request is answered for the user's own site only; a phone link on a tablet (no dialer) leaves the page. */
    @Test
    public void locationForTheOwnSiteAndPhoneLinksWithoutADialer() throws Exception {
        openMain();
        // The permission is granted first, so the prompt's answer depends only on the origin.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        List<String> answers = new ArrayList<>();
        for (String origin : new String[]{site() + "/", "http://elsewhere.example.invalid/"}) {
            shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin,
                    (o, allow, retain) -> answers.add(o + " " + allow + " " + retain));
        }
        // Own site is allowed and remembered (true true); any other origin is refused and not
        // retained (false false).
        assertEquals(Arrays.asList(site() + "/ true true", "http://elsewhere.example.invalid/ false false"), answers);

        // With activity checking on, Robolectric throws when no activity resolves the intent,
        // which is the case for tel: here with no dialer. The app is expected to absorb this and
        // keep the main screen open.
        shadowOf(app).checkActivities(true);
        assertTrue(tapLink(web, "tel:+15550100"));
        assertFalse(main.isFinishing());
    }

    /** The hooks that leave the page: directions, status bar, badge, documents, onboarding, custom screen, back. */
    @Test
    public void navigationHooks() throws Exception {
        openMain();
        assertTrue(tapLink(web, site() + "/xxdirectionsxx?lat=51.5&lng=-0.12"));
        Intent maps = started(Intent.ACTION_VIEW);
        // lat and lng are copied in order into the navigation URI, and the intent is pinned to the
        // Maps package.
        assertEquals("google.navigation:q=51.5,-0.12", maps.getDataString());
        assertEquals("com.google.android.apps.maps", maps.getPackage());

        View decor = main.getWindow().getDecorView();
        assertTrue(tapLink(web, site() + "/xxchangestatusbarcolorxx?theme=dark"));
        // theme=dark sets the light-status-bar flag and theme=light clears it. The flag is masked,
        // so other UI flags on the decor view do not affect the checks.
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        assertTrue(tapLink(web, site() + "/xxchangestatusbarcolorxx?theme=light"));
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // a launcher that shows badges (the library's default broadcast)
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.launcher";
        home.activityInfo.name = "com.example.launcher.Home";
        // The launcher resolves both the home intent and the badge action, so the badge broadcast
        // has a receiver to target.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), home);
        assertTrue(tapLink(web, site() + "/xxupdatebadgexx?badge=3&page_title=Inbox%20(3)"));
        // Only the newest broadcast is read, which is the one this tap sent.
        Intent badge = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(3, badge.getIntExtra("badge_count", 0));
        // page_title is URL-decoded, so Inbox%20(3) becomes the heading "Inbox (3)".
        assertEquals("Inbox (3)", ((TextView) main.findViewById(R.id.main_heading_textview)).getText().toString());

        // a document link opens the "Open with" chooser for the document's type
        assertTrue(tapLink(web, site() + "/files/report.pdf"));
        // The .pdf extension gives the MIME type of the wrapped intent inside the chooser.
        Intent document = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", document.getType());

        // Onboarding is switched on in config before the hook fires. nav_id must be 0 rather than
        // the -1 default to prove the extra was set.
        config("OnBoardingEnabled", true);
        assertTrue(tapLink(web, site() + "/xxopenonboardingxx"));
        assertEquals(0, started(OnboardingActivity.class.getName()).getIntExtra("nav_id", -1));
        assertTrue(tapLink(web, site() + "/xxcustomscreenxx?id=1"));
        assertNotNull(started(SettingsActivity.class.getName()));
        assertTrue(tapLink(web, site() + "/xxmobilebacknavxx"));
        assertTrue(main.isFinishing());
    }

    /** A page's trigger runs it at the stand-in and shows the reply; the page can ask for the triggers. */
    @Test
    public void triggerHooks() throws Exception {
        openMain();
        assertTrue(tapLink(web, site() + "/xxxrequesttriggerdataxxx"));
        // The script is passed as the failure message. The check requires open-gate in the trigger
        // data and open-orders left out.
        assertTrue(js(), js().startsWith("setTriggerData('2','[{") && js().contains("open-gate") && !js().contains("open-orders"));

        assertTrue(tapLink(web, site() + "/xxxtriggerxxx?identifier=open-gate"));
        // The trigger's reply arrives asynchronously, so the test waits for a dialog. The message
        // includes the signed-in user's name.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog reply = ShadowDialog.getLatestDialog();
        assertEquals("The gate is opening, Erin", ((TextView) reply.findViewById(android.R.id.message)).getText().toString());
    }
}
