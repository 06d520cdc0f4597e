/*
 * Robolectric tests that drive the shell screens through a logged-in session, using inherited
 * helpers (login, tapRow, next, started, site, waitUntil). One test turns connectivity off with
 * setOffline so that a menu tap lands on the no-connection screen. It then checks which menu rows
 * that screen opens while offline and while online, and that the menu stays shut after signing
 * out. The other test opens Settings from the main menu and compares its rows with the user's
 * module array. It also checks that refresh replaces the JWT with one the backend holds as a
 * session.
 */
package pelvara.com.apppoweredby_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineAndSettingsTest extends ShellTestBase {

    /** A failed connectivity check shows the no-connection screen; try again and its menu. */
    @Test
    public void noConnectionScreenRetriesAndOffersTheMenu() throws Exception {
        MainActivity main = login("erin", "Sh3llTour").get();
        // Going offline before the tap makes the connectivity check fail, so the next screen is
        // NoConnectionActivity rather than the Reports page.
        setOffline(true);
        tapRow((ListView) main.findViewById(R.id.common_menu_listview), "Reports");
        NoConnectionActivity screen = next(NoConnectionActivity.class).get();
        // Try again while still offline must leave the screen open.
        screen.findViewById(R.id.noconnection_try_again_button).performClick();
        assertFalse(screen.isFinishing());

        View menu = screen.findViewById(R.id.noconnection_menu_container);
        ListView rows = screen.findViewById(R.id.common_menu_listview);
        // The menu container is hidden until the menu button is pressed.
        screen.findViewById(R.id.noconnection_menu_button).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        // A native list module still opens offline; its intent carries the module's schema link.
        tapRow(rows, "Stock List");
        Intent list = started(NativeListActivity.class.getName());
        assertEquals(site() + "/shell/stock", list.getStringExtra("ModuleSchemaLink"));
        tapRow(rows, "News"); // a page needs the connection: the screen stays
        assertFalse(screen.isFinishing());
        // The row tap closes the menu even though the screen itself stays.
        assertNotEquals(View.VISIBLE, menu.getVisibility());

        // Back online, the same row stores the page as the pending action and finishes the screen.
        setOffline(false);
        tapRow(rows, "News");
        assertEquals(site() + "/news", UserSingleton.Instance(app).getPendingAction().fullUrlStr);
        assertTrue(screen.isFinishing());
        // A further no-connection screen is taken from the started queue; with the connection
        // back, try again finishes it.
        NoConnectionActivity again = next(NoConnectionActivity.class).get();
        again.findViewById(R.id.noconnection_try_again_button).performClick();
        assertTrue(again.isFinishing());

        // logged out, the menu stays shut
        tapRow((ListView) again.findViewById(R.id.common_menu_listview), "Sign Out");
        assertNotNull(started(SplashActivity.class.getName()));
        // A fresh screen is built after sign-out so that its menu button sees the logged-out
        // state.
        NoConnectionActivity loggedOut = org.robolectric.Robolectric.buildActivity(NoConnectionActivity.class).setup().get();
        loggedOut.findViewById(R.id.noconnection_menu_button).performClick();
        assertNotEquals(View.VISIBLE, loggedOut.findViewById(R.id.noconnection_menu_container).getVisibility());
    }

    /** Settings, reached as a custom screen, opens modules from its list and logs in again on refresh. */
    @Test
    public void settingsOpensModulesAndRefreshLogsInAgain() throws Exception {
        MainActivity main = login("erin", "Sh3llTour").get();
        tapRow((ListView) main.findViewById(R.id.common_menu_listview), "Settings");
        SettingsActivity settings = next(SettingsActivity.class).get();
        ListView list = settings.findViewById(R.id.settings_listview);
        int modules = UserSingleton.Instance(app).getModuleArray().size();
        assertEquals(modules + 1, list.getAdapter().getCount()); // and a Logout row

        // A barcode module opens NativeBarcodeActivity with its schema link.
        tapRow(list, "Parcels");
        Intent parcels = started(NativeBarcodeActivity.class.getName());
        assertEquals(site() + "/shell/parcel", parcels.getStringExtra("ModuleSchemaLink"));
        // A web module returns to MainActivity and leaves its URL as the pending action.
        tapRow(list, "Reports");
        assertNotNull(started(MainActivity.class.getName()));
        assertEquals(site() + "/shell/reports", UserSingleton.Instance(app).getPendingAction().fullUrlStr);
        settings.findViewById(R.id.settings_menu_button).performClick();
        tapRow((ListView) settings.findViewById(R.id.settings_menu_listview), "Sites");
        assertNotNull(started(LocationListActivity.class.getName()));

        // The token is read before the click because the refresh runs asynchronously; the wait
        // polls until it differs.
        String jwt = UserSingleton.Instance(app).getJWT();
        settings.findViewById(R.id.settings_menu_refresh_button).performClick();
        waitUntil(() -> !jwt.equals(UserSingleton.Instance(app).getJWT()));
        assertTrue(backend.sessions.containsKey(UserSingleton.Instance(app).getJWT()));
        // The rows are rebuilt after the refresh, so the test waits for the progress bar to hide
        // before counting again.
        waitUntil(() -> list.getAdapter() != null && settings.findViewById(R.id.settings_progressbar).getVisibility() != View.VISIBLE);
        assertEquals(modules + 1, ((ListView) settings.findViewById(R.id.settings_listview)).getAdapter().getCount());
    }
}
