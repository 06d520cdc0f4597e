/*
 * Drives the main screen's module menu, web page loading, session renewal and logout against the
 * test backend after a real sign-in. The tests tap menu rows on the main screen and on native
 * module screens, then read back the URL the WebView loaded, the intents started, and the pending
 * action that UserSingleton holds between screens. That pending action carries a tap across
 * screens and across a lost connection: a native screen or an offline main screen stores the
 * target URL, and the main screen loads and clears it later.
 */
package pelvara.com.apppoweredby_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainShellTest extends ShellTestBase {

    /**
     * Linear search by ModuleData.title that returns the first matching position, or -1 when no
     * row has that title.
     */
    private int rowOf(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((ModuleData) list.getAdapter().getItem(i)).title)) return i;
        }
        return -1;
    }

    /**
     * Builds a fresh row from the adapter with no recycled view, so the indicator reflects the
     * adapter's current marking, not rows on screen. The title must exist in the list.
     */
    private boolean marked(ListView list, String title) {
        View row = list.getAdapter().getView(rowOf(list, title), null, list);
        return row.findViewById(R.id.list_item_module_indicator).getVisibility() == View.VISIBLE;
    }

    /** The chosen module page loads from the stand-in and is marked; off-domain links; offline replay. */
    @Test
    public void chosenModulePageOpensAndIsMarked() throws Exception {
        ActivityController<MainActivity> c = login("erin", "Sh3llTour");
        MainActivity main = c.get();
        WebView web = main.findViewById(R.id.main_webview);
        ListView menu = main.findViewById(R.id.common_menu_listview);
        // After sign-in the WebView starts at the site's /home page; load fetches the page content
        // that was served.
        assertEquals(site() + "/home", shadowOf(web).getLastLoadedUrl());
        String home = load(web);
        assertTrue(home.contains("Signed in as Erin"));

        // The menu button is clicked before the row tap, which opens the menu the way a user
        // would.
        main.findViewById(R.id.main_menu_button).performClick();
        tapRow(menu, "Reports");
        assertEquals(site() + "/shell/reports", shadowOf(web).getLastLoadedUrl());
        assertTrue(load(web).contains("Monthly reports."));
        assertEquals("Reports", ((TextView) main.findViewById(R.id.main_heading_textview)).getText().toString());
        // Only the chosen module is marked: Reports shows its indicator and Home does not.
        assertTrue(marked(menu, "Reports"));
        assertFalse(marked(menu, "Home"));

        // own-domain links stay in the web view; others go to the browser when configured
        config("MainWhenNotInDomainLoadExternally", true);
        // tapLink is false for an own-domain link, so the WebView keeps it. It is true for the
        // foreign host, which goes out as ACTION_VIEW because the config flag is on.
        assertFalse(tapLink(web, site() + "/news"));
        assertTrue(tapLink(web, "http://elsewhere.example.invalid/page"));
        Intent browser = started(Intent.ACTION_VIEW);
        assertEquals("http://elsewhere.example.invalid/page", browser.getDataString());

        // offline the tap is kept and replayed once the screen is back with a connection
        setOffline(true);
        tapRow(menu, "News");
        // Offline, the tap starts the no-connection screen instead of loading, so the WebView's
        // URL stays on reports.
        assertNotNull(started(NoConnectionActivity.class.getName()));
        assertEquals(site() + "/shell/reports", shadowOf(web).getLastLoadedUrl());
        assertEquals(site() + "/news", UserSingleton.Instance(app).getPendingAction().fullUrlStr);
        setOffline(false);
        // Pausing and resuming the main screen with the connection back replays the pending URL
        // into the WebView and clears the pending action.
        c.pause().resume();
        assertEquals(site() + "/news", shadowOf(web).getLastLoadedUrl());
        assertNull(UserSingleton.Instance(app).getPendingAction());
    }

    /** Checks the next started screen: its class, ModuleName and ModuleSchemaLink. */
    private Intent assertOpened(Class<?> screen, String title, String link) {
        Intent i = started(screen.getName());
        assertNotNull(screen.getSimpleName() + " not started", i);
        assertEquals(title, i.getStringExtra("ModuleName"));
        assertEquals(site() + "/" + link, i.getStringExtra("ModuleSchemaLink"));
        return i;
    }

    /** Each kind of module row opens its screen, from the main screen and from a native screen's menu. */
    @Test
    public void menuRowsOpenEveryModuleKind() throws Exception {
        MainActivity main = login("erin", "Sh3llTour").get();
        ListView menu = main.findViewById(R.id.common_menu_listview);
        // natives and screens are parallel arrays matched by index. Reordering or resizing one
        // without the other pairs titles with the wrong screen class.
        String[][] natives = {{"Stock List", "shell/stock"}, {"Sites", "shell/sites"}, {"Photo Grid", "shell/gallery"},
                {"Parcels", "shell/parcel"}, {"Meter Reading", "shell/meter"}, {"Checklist", "shell/checklist"},
                {"Team Messages", "shell/messages"}};
        Class<?>[] screens = {NativeListActivity.class, LocationListActivity.class, NativeGridviewActivity.class,
                NativeBarcodeActivity.class, NativeNumberScannerActivity.class, NativeListItActivity.class,
                NativeMessageSendToActivity.class};
        // The intents that actually started each screen are kept, so the later loop can rebuild
        // every native screen with the extras the app supplied.
        Intent[] opened = new Intent[natives.length];
        for (int i = 0; i < natives.length; i++) {
            tapRow(menu, natives[i][0]);
            opened[i] = assertOpened(screens[i], natives[i][0], natives[i][1]);
        }
        tapRow(menu, "Inbox");
        assertNotNull(started(NativeMessageCentreActivity.class.getName()));
        tapRow(menu, "Settings");
        assertNotNull(started(SettingsActivity.class.getName()));
        tapRow(menu, "Help Centre");
        // Help Centre opens an outside URL in the browser, not a screen of the app.
        assertEquals("http://help.example.invalid/app", started(Intent.ACTION_VIEW).getDataString());

        // a native screen's menu: the same rows through AppConfig's navigation
        Intent parcels = new Intent(app, NativeBarcodeActivity.class).putExtra("ModuleName", "Parcels")
                .putExtra("ModuleSchemaLink", site() + "/shell/parcel");
        NativeBarcodeActivity scanner = org.robolectric.Robolectric.buildActivity(NativeBarcodeActivity.class, parcels).setup().get();
        ListView nativeMenu = scanner.findViewById(R.id.common_menu_listview);
        for (int i = 0; i < natives.length; i++) {
            tapRow(nativeMenu, natives[i][0]);
            assertOpened(screens[i], natives[i][0], natives[i][1]);
        }
        tapRow(nativeMenu, "Inbox");
        assertNotNull(started(NativeMessageCentreActivity.class.getName()));
        tapRow(nativeMenu, "Settings");
        assertNotNull(started(SettingsActivity.class.getName()));
        tapRow(nativeMenu, "Help Centre");
        assertEquals("http://help.example.invalid/app", started(Intent.ACTION_VIEW).getDataString());
        // A web module tapped from a native screen starts MainActivity and leaves its URL as the
        // pending action for the main screen to load.
        tapRow(nativeMenu, "Reports");
        assertNotNull(started(MainActivity.class.getName()));
        assertEquals(site() + "/shell/reports", UserSingleton.Instance(app).getPendingAction().fullUrlStr);

        // every other native screen's menu hands its rows to the same navigation
        for (int i = 0; i < opened.length; i++) {
            // The pending action is cleared before each screen, so the assertion below can only
            // pass if that screen's own menu set it.
            UserSingleton.Instance(app).setPendingAction(null);
            android.app.Activity screen = org.robolectric.Robolectric.buildActivity(
                    screens[i].asSubclass(android.app.Activity.class), opened[i]).setup().get();
            tapRow((ListView) screen.findViewById(R.id.common_menu_listview), "News");
            assertNotNull(screens[i].getSimpleName(), started(MainActivity.class.getName()));
            assertEquals(site() + "/news", UserSingleton.Instance(app).getPendingAction().fullUrlStr);
        }
    }

    /** A page that lands on the renewal marker logs in again with the saved credentials and reloads. */
    @Test
    public void expiredSessionLogsInAgainAndReloads() throws Exception {
        MainActivity main = login("erin", "Sh3llTour").get();
        WebView web = main.findViewById(R.id.main_webview);
        main.findViewById(R.id.main_menu_button).performClick();
        tapRow((ListView) main.findViewById(R.id.common_menu_listview), "News");
        String oldJwt = UserSingleton.Instance(app).getJWT();
        // Clearing the backend's sessions makes the current JWT unknown to the site.
        backend.sessions.clear(); // the site's session runs out
        // The expired page loads as an empty string because the app takes over the renewal marker
        // instead of showing it.
        assertEquals("", load(web)); // redirected to the renewal marker, which the app takes over
        // A JWT that differs from the old one shows the app logged in again with its saved
        // credentials. The test waits because the re-login runs asynchronously.
        waitUntil(() -> !oldJwt.equals(UserSingleton.Instance(app).getJWT()));
        assertEquals(site() + "/news", shadowOf(web).getLastLoadedUrl());
        String page = load(web);
        assertTrue(page, page.contains("Today's news.") && page.contains("Signed in as Erin"));
    }

    /** Logout from the menu, from a page and from the settings screen ends the session at the stand-in and returns to the start. */
    @Test
    public void logoutFromMenuAndFromPage() throws Exception {
        // The three passes cover the menu's Sign Out row (0), the page's sign-out hook (1) and the
        // settings screen's Logout row (2). Each pass signs in fresh, so every pass has its own
        // session to end.
        for (int way = 0; way < 3; way++) {
            MainActivity main = login("erin", "Sh3llTour").get();
            String jwt = UserSingleton.Instance(app).getJWT();
            assertTrue(backend.sessions.containsKey(jwt));
            if (way == 0) {
                tapRow((ListView) main.findViewById(R.id.common_menu_listview), "Sign Out");
            } else if (way == 1) {
                assertTrue(tapLink((WebView) main.findViewById(R.id.main_webview), site() + "/xxmobilesignoutxx"));
            } else {
                tapRow((ListView) main.findViewById(R.id.common_menu_listview), "Settings");
                SettingsActivity settings = next(SettingsActivity.class).get();
                tapRow((ListView) settings.findViewById(R.id.settings_listview), "Logout");
            }
            Intent start = started(SplashActivity.class.getName());
            assertNotNull(start);
            // Starting the splash screen with FLAG_ACTIVITY_CLEAR_TASK drops the signed-in screens
            // from the back stack.
            assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
            assertFalse(UserSingleton.Instance(app).isThereALoggedInUser());
            // The backend forgets the session only after the logout request completes, so the test
            // polls rather than checking at once.
            waitUntil(() -> !backend.sessions.containsKey(jwt));
        }
    }
}
