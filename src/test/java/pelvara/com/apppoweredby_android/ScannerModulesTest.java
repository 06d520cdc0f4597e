/*
 * Checks the two scanner modules under Robolectric, each from a logged-in main menu through to the
 * record page the module loads. Each test logs in, taps a module row, builds the activity that the
 * tap started, and drives that activity's WebView through the base class's load and tapLink
 * helpers against the test backend. The barcode test plays the capture screen's part by returning
 * a result. The number test types the number instead. Session state lives in UserSingleton and in
 * the backend's session store, which the barcode test clears to force a renewal.
 */
package pelvara.com.apppoweredby_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ScannerModulesTest extends ShellTestBase {

    /**
     * The module screen is built from the exact intent that the menu tap started, so any extras
     * the menu put on it reach the screen.
     */
    private <T extends android.app.Activity> T openModule(String title, Class<T> screen) {
        MainActivity main = login("erin", "Sh3llTour").get();
        tapRow((ListView) main.findViewById(R.id.common_menu_listview), title);
        return Robolectric.buildActivity(screen, started(screen.getName())).setup().get();
    }

    /**
     * Checks that the screen's next started-for-result activity is the capture screen. It then
     * returns SUCCESS with a Barcode under the "Barcode" extra, whose displayValue is the given
     * value.
     */
    private void scanned(NativeBarcodeActivity screen, String value) {
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(BarcodeCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        Barcode barcode = new Barcode();
        barcode.displayValue = value;
        // Robolectric matches the result to the earlier request by its intent, so the screen's
        // onActivityResult sees the request code it used.
        shadowOf(screen).receiveResult(scan.intent, CommonStatusCodes.SUCCESS, new Intent().putExtra("Barcode", barcode));
    }

    /** A scanned barcode opens the module's record page; an expired session is renewed on refresh. */
    @Test
    public void barcodeModuleOpensTheScannedRecord() throws Exception {
        NativeBarcodeActivity screen = openModule("Parcels", NativeBarcodeActivity.class);
        WebView web = screen.findViewById(R.id.nativebarcode_webview);
        // No button is tapped first, because the screen has already started a capture by the time
        // setup returns.
        scanned(screen, "4006381333931");
        assertEquals("4006381333931", ((TextView) screen.findViewById(R.id.nativebarcode_value_textview)).getText().toString());
        assertEquals(site() + "/shell/parcel?barcode=4006381333931", shadowOf(web).getLastLoadedUrl());
        String page = load(web);
        assertTrue(page, page.contains("two boxes, due Friday") && page.contains("Checked by Erin"));
        // A link on the app's own site stays in the WebView (false). A link to another host is
        // handed to an ACTION_VIEW intent (true).
        assertFalse(tapLink(web, site() + "/shell/parcel?barcode=1"));
        assertTrue(tapLink(web, "http://elsewhere.example.invalid/track"));
        assertEquals("http://elsewhere.example.invalid/track", started(Intent.ACTION_VIEW).getDataString());

        // The token is captured before the backend forgets every session, so a changed token later
        // proves the app renewed the session.
        String jwt = UserSingleton.Instance(app).getJWT();
        backend.sessions.clear();
        screen.findViewById(R.id.common_menu_refresh_button).performClick();
        // The stale session makes the backend redirect, and the client takes that redirect over,
        // so load returns "".
        assertEquals("", load(web));
        waitUntil(() -> !jwt.equals(UserSingleton.Instance(app).getJWT()));
        // The app reloads the record after renewing, and load fetches whatever URL was loaded
        // last.
        assertTrue(load(web).contains("two boxes, due Friday"));

        screen.findViewById(R.id.nativebarcode_scan_button).performClick();
        scanned(screen, "0000");
        assertTrue(load(web).contains("No record for 0000"));
    }

    /** The number read (and corrected by hand) opens the module's record page. */
    @Test
    public void numberScannerOpensTheRecordForTheNumber() throws Exception {
        NativeNumberScannerActivity screen = openModule("Meter Reading", NativeNumberScannerActivity.class);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Granting alone only changes the permission check, so the screen's result callback is
        // called directly.
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ((EditText) screen.findViewById(R.id.nativenumber_number_edittext)).setText("120345");
        screen.findViewById(R.id.nativenumber_open_button).performClick();
        WebView web = screen.findViewById(R.id.nativenumber_webview);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(site() + "/shell/meter?number=120345", shadowOf(web).getLastLoadedUrl());
        assertTrue(load(web).contains("last reading 4,512 kWh"));

        screen.findViewById(R.id.nativenumber_rescan_button).performClick();
        // Rescan empties the number field, ready for the next reading.
        assertEquals("", ((EditText) screen.findViewById(R.id.nativenumber_number_edittext)).getText().toString());
    }
}
