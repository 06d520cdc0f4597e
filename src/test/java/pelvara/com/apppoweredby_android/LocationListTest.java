/*
 * Robolectric tests of the location-list module against the test backend: opening the list, saving
 * its structure, rows and photos, filtering, distance sorting, the slider's heights, the detail
 * screen's fields and buttons, refresh and flush by menu and by push, and unusual server data.
 * Helpers sign in and open "Stores" from the menu, read the RecyclerView's rows after a forced
 * layout, walk view trees, wait for photo files on disk and send synthetic touch drags. Tests that
 * change backend.data save its JSON first and put it back in finally, so every later test sees the
 * module as served at the start.
 */
package pelvara.com.apppoweredby_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.widget.AutocompleteActivity;

import java.io.File;

import pelvara.backend.Backend;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LocationListTest extends AppTestBase {

    /** The user singleton keeps the first test's context (and its preferences) unless renewed. */
    /** Signs alice in and opens the "Stores" location module from the main screen's menu. */
    private LocationListActivity openStores() {
        // Built directly, so the login screen is created without going through the splash.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username_editText)).setText("alice");
        ((EditText) login.findViewById(R.id.login_password_editText)).setText("Wonder1and");
        login.findViewById(R.id.login_login_button).performClick();
        // launchNext skips any other activity started meanwhile and builds only the main screen.
        MainActivity main = launchNext(MainActivity.class);
        return openFromMenu(main);
    }

    private LocationListActivity openFromMenu(android.app.Activity screen) {
        ListView menu = screen.findViewById(R.id.common_menu_listview);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if ("Stores".equals(((ModuleData) menu.getAdapter().getItem(i)).title)) {
                // Clicks each menu row titled "Stores"; the module must then start the location
                // list activity.
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
            }
        }
        LocationListActivity list = launchNext(LocationListActivity.class);
        // Rows load on background threads, so this waits until all four rows served for the module
        // are laid out.
        waitUntil(() -> shown(list).size() == 4);
        return list;
    }

    /** The rows the list shows, as "heading|subheading", after a layout pass. */
    private static List<String> shown(LocationListActivity list) {
        RecyclerView rv = list.findViewById(R.id.locationlist_slider_recyclerView);
        // A RecyclerView creates children only after measure and layout; a 1080 by 4000 pass gives
        // every row room to exist as a child before it is read.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.list_item_location1_textview)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.list_item_location2_textview)).getText());
        }
        return rows;
    }

    private static View row(LocationListActivity list, String heading) {
        // Called only for its layout pass, so the rows are children before they are searched.
        shown(list);
        RecyclerView rv = list.findViewById(R.id.locationlist_slider_recyclerView);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            if (heading.equals(((TextView) row.findViewById(R.id.list_item_location1_textview)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + heading);
    }

    /** Every view under a parent, depth first. */
    private static List<View> views(View v) {
        List<View> all = new ArrayList<>();
        all.add(v);
        // The loop condition stops at once for a view that is not a ViewGroup, so leaves add only
        // themselves.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            all.addAll(views(((ViewGroup) v).getChildAt(i)));
        }
        return all;
    }

    private static View withText(View parent, String text) {
        for (View v : views(parent)) {
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
                return v;
            }
        }
        throw new AssertionError("no view with text " + text);
    }

    private String schemaUrl(String link) {
        return "http://" + backend.domain() + "/" + link;
    }

    /** Waits until every row's photo (display order 6) is downloaded and its file recorded. */
    private static void waitForPhotos(LocationListModule module) {
        waitUntil(() -> {
            int files = 0;
            for (LocationListRow row : Application_PoweredBy.dbHelper.getLocationListRows(module)) {
                // A row counts once the photo field's saved file path is set and a file exists
                // there.
                String file = row.orderedDataTree.get(6L).Location_Module_Field_Detail_Saved_File;
                files += file != null && new File(file).isFile() ? 1 : 0;
            }
            return files == 4;
        });
    }

    /** A finger on the slider handle from y0 to y1 (screen px), moving every stepMs. */
    private static void drag(View handle, float y0, float y1, long stepMs) {
        long t = SystemClock.uptimeMillis();
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, y0, 0));
        // Five MOVE events step evenly from y0 to y1, stepMs apart: from 100 to 300 they pass 140,
        // 180, 220, 260 and 300. Equal ends send none, which makes a tap.
        for (int i = 1; y0 != y1 && i <= 5; i++) {
            handle.dispatchTouchEvent(MotionEvent.obtain(t, t + i * stepMs, MotionEvent.ACTION_MOVE, 40, y0 + (y1 - y0) * i / 5, 0));
        }
        // The whole gesture lasts 6 * stepMs: 60 ms at a step of 10 is a quick swipe, 2.4 s at a
        // step of 400 is a slow drag.
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 6 * stepMs, MotionEvent.ACTION_UP, 40, y1, 0));
    }

    private static List<String> sorted(List<String> rows) {
        // Sorted on a copy, so the order the list shows can still be checked elsewhere from the
        // same rows.
        List<String> copy = new ArrayList<>(rows);
        Collections.sort(copy);
        return copy;
    }

    @Test
    public void opensListSavesStructureDataImagesAndFilters() {
        LocationListActivity list = openStores();
        // Sorted before comparing, because this module geosorts and its shown order depends on
        // location.
        assertEquals(List.of("Airport Kiosk|Rongotai", "Bayview Outlet|Petone", "Harbour Store|Te Aro",
                "Hillside Depot|Kelburn"), sorted(shown(list)));

        LocationListModule saved = Application_PoweredBy.dbHelper.getLocationListModule(
                schemaUrl("cicms/api/v2/poweredapp/location/stores"), "Stores");
        assertEquals(31, saved.Location_Module_ID);
        assertTrue(saved.Location_Module_Geosort);
        waitForPhotos(saved);

        EditText filter = list.findViewById(R.id.locationlist_slider_filter);
        // The filter ignores case: "RO" hits Rongotai and Te Aro but neither of the other two
        // rows.
        filter.setText("RO");
        assertEquals(List.of("Airport Kiosk|Rongotai", "Harbour Store|Te Aro"), sorted(shown(list)));
        // Closing the filter clears it and brings back all four rows.
        list.findViewById(R.id.locationlist_slider_filter_close).performClick();
        assertEquals(4, shown(list).size());
    }

    @Test
    public void geosortsFromTheDeviceAndFromAPickedPlace() {
        // the second visit reads the cached module, whose geosort flag shows the sort field
        LocationListActivity list = openFromMenu(openStores());
        assertEquals(View.VISIBLE, list.findViewById(R.id.locationlist_slider_sort_layout).getVisibility());

        Location device = new Location("fused");
        device.setLatitude(-41.2200);
        device.setLongitude(174.8800);
        // The location is fed straight to the callback; the rows reorder by distance from it,
        // nearest first, and the distance line shows kilometres to two decimals.
        list.onLocationChanged(device);
        assertEquals(List.of("Bayview Outlet|Petone", "Harbour Store|Te Aro", "Hillside Depot|Kelburn",
                "Airport Kiosk|Rongotai"), shown(list));
        assertEquals("1.01 km from your location", ((TextView) row(list, "Bayview Outlet")
                .findViewById(R.id.list_item_location3_textview)).getText().toString());

        // onMapReady starts Places; the map needs Play services, so start it as that callback does
        Places.initialize(app, app.getString(R.string.google_maps_key));
        list.findViewById(R.id.locationlist_slider_sorter).performClick();
        Intent pick = nextStarted();
        AutocompleteActivity places = Robolectric.buildActivity(AutocompleteActivity.class, pick).setup().get();
        Address kelburn = new Address(Locale.UK);
        kelburn.setFeatureName("Kelburn");
        kelburn.setAddressLine(0, "Kelburn, Wellington");
        kelburn.setLatitude(-41.2860);
        kelburn.setLongitude(174.7670);
        // The picker's geocoder is given this one address, so the search below finds it as its
        // only result.
        shadowOf((Geocoder) ReflectionHelpers.getField(places, "geocoder")).setFromLocation(List.of(kelburn));
        ViewGroup form = (ViewGroup) ((ViewGroup) places.findViewById(android.R.id.content)).getChildAt(0);
        EditText query = (EditText) form.getChildAt(0);
        query.setText("Kelburn");
        // Runs the search, then the first result is clicked as the user would.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();
        ListView found = (ListView) form.getChildAt(1);
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        // Hands the picker's result back to the list, as the platform does when the picker closes.
        shadowOf(list).receiveResult(pick, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());

        assertEquals("Kelburn, Wellington", ((EditText) list.findViewById(R.id.locationlist_slider_sorter)).getText().toString());
        assertEquals(List.of("Hillside Depot|Kelburn", "Harbour Store|Te Aro", "Airport Kiosk|Rongotai",
                "Bayview Outlet|Petone"), shown(list));
        // Matched loosely, 11.9 with at most one more digit, so rounding of the distance to the
        // picked place does not break the check.
        assertTrue(((TextView) list.findViewById(R.id.locationlist_slider_recyclerView_subheader_textview))
                .getText().toString().matches("11\\.9\\d? km from the sorting location"));
    }

    @Test
    public void sliderStepsBetweenItsHeights() {
        LocationListActivity list = openStores();
        View slider = list.findViewById(R.id.locationlist_slider_linearlayout);
        View handle = list.findViewById(R.id.locationlist_slider_handle_layout);
        // Pixels per dp from densityDpi / 160; the heights are screen minus 74 dp for max, 96 dp
        // for standard and 44 dp for min, each truncated to an int.
        float dp = list.getResources().getDisplayMetrics().densityDpi / 160f;
        int screen = list.getWindowManager().getDefaultDisplay().getHeight();
        int max = screen - (int) (74 * dp);
        int standard = (int) (96 * dp);
        int min = (int) (44 * dp);
        // the module does not open on the map, so the list starts at full height
        assertEquals(max, slider.getLayoutParams().height);

        // A tap switches between max and standard, so two taps return to max.
        drag(handle, 300, 300, 10);          // tap
        assertEquals(standard, slider.getLayoutParams().height);
        drag(handle, 300, 300, 10);
        assertEquals(max, slider.getLayoutParams().height);
        drag(handle, 100, 300, 10);          // swipe down: max -> standard
        assertEquals(standard, slider.getLayoutParams().height);
        // Starts near the bottom, where the handle sits at standard height.
        drag(handle, screen - 90, screen - 10, 10);  // swipe down: standard -> min
        assertEquals(min, slider.getLayoutParams().height);
        drag(handle, screen - 10, screen - 70, 10);  // short swipe up: min -> standard
        assertEquals(standard, slider.getLayoutParams().height);
        drag(handle, screen - 100, 150, 10);  // long swipe up: -> max
        assertEquals(max, slider.getLayoutParams().height);
        // Six 400 ms steps make a slow drag, which makes the slider follow the finger instead of
        // snapping: ending at y = 250 leaves a height of screen - 250.
        drag(handle, 150, 250, 400);         // slow drag: the slider follows the finger
        assertEquals(screen - 250, slider.getLayoutParams().height);
    }

    @Test
    public void openRowShowsFieldsDirectionsDialApiAndInternalButtons() {
        LocationListActivity list = openStores();
        waitForPhotos(Application_PoweredBy.dbHelper.getLocationListModule(
                schemaUrl("cicms/api/v2/poweredapp/location/stores"), "Stores"));
        shadowOf(Looper.getMainLooper()).idle();
        row(list, "Hillside Depot").performClick();
        Intent open = nextStarted();
        // The row's linker id is what the detail screen receives.
        assertEquals(12L, open.getLongExtra("LinkerID", 0));
        LocationListDetailActivity detail = Robolectric.buildActivity(LocationListDetailActivity.class, open).setup().get();
        assertEquals("Hillside Depot", ((TextView) detail.findViewById(R.id.nativelocationdetail_heading_textview)).getText().toString());

        // no Play services here: the client's error dialog shows, and closing it keeps the screen
        DialogFragment error = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("errordialog");
        // Cancelling the error dialog must leave the detail screen open.
        error.getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();

        View body = detail.findViewById(R.id.nativelocationdetail_container);
        for (String text : List.of("Suburb", "Kelburn", "Phone", "04 555 0122", "Opening hours", "9am - 5pm", "About")) {
            withText(body, text);
        }
        // Exactly one WebView, which holds the About field's HTML with its colour applied.
        assertEquals(1, views(body).stream().filter(v -> v instanceof WebView).count());
        WebView about = (WebView) views(body).stream().filter(v -> v instanceof WebView).findFirst().get();
        assertEquals("<p style=\"color:#2C3E50\">Up the hill, 100% uphill.</p>", shadowOf(about).getLastLoadDataWithBaseURL().data);
        // the photo at the top and the inside picture further down, each from its own file
        waitUntil(() -> views(body).stream().filter(v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null).count() == 2);
        List<String> files = new ArrayList<>();
        for (View v : views(body)) {
            if (v instanceof ImageView && !(v instanceof Button)) {
                files.add(shadowOf(((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap()).getCreatedFromPath());
            }
        }
        assertTrue(files.get(0), files.get(0).contains("/lr12f7t"));
        assertTrue(files.get(1), files.get(1).contains("/lr12f8t"));

        detail.findViewById(R.id.nativelocationdetail_directions_btn).performClick();
        // Directions open a maps URL with the row's latitude and longitude as the destination.
        assertEquals("http://maps.google.com/maps?daddr=-41.2850,174.7680", nextStarted().getDataString());
        withText(body, "04 555 0122").performClick();
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:04 555 0122", dial.getDataString());

        int calls = backend.calls.size();
        withText(body, "Check in here").performClick();
        // The action's reply arrives from a background request, so this waits until its dialog is
        // showing.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog reply = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Recorded checkin-hillside", ((TextView) reply.findViewById(android.R.id.message)).getText().toString());
        assertEquals("/cicms/api/v2/poweredapp/action/checkin-hillside", backend.actions.get(backend.actions.size() - 1).path);
        reply.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The action is itself one call; waiting for more than that shows that the module reload
        // request went out.
        waitUntil(() -> backend.calls.size() > calls + 1);  // OK reloads the module

        // the linked record's module is not on the device yet: its list opens
        withText(body, "Stock here").performClick();
        Intent stock = nextStarted();
        assertEquals(NativeListActivity.class.getName(), stock.getComponent().getClassName());
        assertEquals("Stock", stock.getStringExtra("ModuleName"));
        assertEquals(schemaUrl("cicms/api/v2/poweredapp/list/stock"), stock.getStringExtra("ModuleSchemaLink"));
        // once that module is stored, the record itself opens
        cacheStockRecord7();
        withText(body, "Stock here").performClick();
        Intent record = nextStarted();
        assertEquals(NativeListDetailActivity.class.getName(), record.getComponent().getClassName());
        assertEquals(7L, record.getLongExtra("LinkerID", 0));
        assertEquals("Blue paint", record.getStringExtra("HeadingName"));
    }

    @Test
    public void buttonToALargeRecordNumberAndGetRequests() throws Exception {
        JSONObject stores = backend.data.getJSONObject("location_modules").getJSONObject("stores");
        String original = stores.toString();
        try {
            // the Harbour Store's stock button links to a record numbered beyond 2^31
            stores.getJSONArray("rows").getJSONObject(0).getJSONObject("values").getJSONObject("Stock").put("RecordID", "4000000000");
            int before = backend.calls.size();
            openStores();
            LocationListModule saved = Application_PoweredBy.dbHelper.getLocationListModule(
                    schemaUrl("cicms/api/v2/poweredapp/location/stores"), "Stores");
            for (LocationListRow row : Application_PoweredBy.dbHelper.getLocationListRows(saved)) {
                // Row 11 must carry the large id, row 12 its own link to 7, and any other row 0.
                assertEquals(row.linkerID == 11 ? 4000000000L : row.linkerID == 12 ? 7L : 0L,
                        row.orderedDataTree.get(9L).Location_Module_Field_Detail_Action_Linker_ID);
            }
            // the structure and data requests (and the images) are the GETs their tasks ask for
            for (Backend.Call c : new ArrayList<>(backend.calls.subList(before, backend.calls.size()))) {
                if (c.path.contains("/location/")) {
                    assertEquals(c.path, "GET", c.method);
                }
            }
        } finally {
            // Puts the served module back as it was for the later tests.
            backend.data.getJSONObject("location_modules").put("stores", new JSONObject(original));
        }
    }

    /** Stores the "Stock" list module with record 7, as a visit to that list would have. */
    private void cacheStockRecord7() {
        NativeListModule m = new NativeListModule();
        m.List_Module_Name = "Stock";
        m.List_Module_Schema_Url = schemaUrl("cicms/api/v2/poweredapp/list/stock");
        m.List_Module_Domain = backend.domain();
        // The local id returned by the save is kept on the module, so the fields saved next belong
        // to it.
        m.List_Module_Local_ID = Application_PoweredBy.dbHelper.saveNativeListModule(m);
        NativeListField item = new NativeListField();
        item.List_Module_Field_Name = "Item";
        item.List_Module_Field_Display_Title = "Item";
        item.List_Module_Field_Type = "text";
        item.List_Module_Field_Display_Where = 1;
        NativeListStructureResponseResult structure = new NativeListStructureResponseResult();
        structure.module = m;
        structure.fields = new ArrayList<>(List.of(item));
        Application_PoweredBy.dbHelper.saveNativeListModuleFields(structure);
        NativeListFieldDetail blue = new NativeListFieldDetail();
        // Linker id 7 is the record the detail's button points to, and "Blue paint" becomes its
        // heading.
        blue.List_Module_Row_Linker_ID = 7;
        blue.fk_List_Module_Field_ID = item.List_Module_Field_ID;
        blue.List_Module_Field_Detail_Data = "Blue paint";
        blue.List_Module_Field_Detail_Color = "000000";
        Application_PoweredBy.dbHelper.saveNativeListModuleFieldDetail(new ArrayList<>(List.of(blue)));
    }

    /** The last_updated of each data request the stand-in received, in order. */
    private static List<Long> dataRequests() {
        List<Long> asked = new ArrayList<>();
        // Locked on the list itself because the backend's threads append calls to it.
        synchronized (backend.calls) {
            for (Backend.Call c : backend.calls) {
                if (c.path.endsWith("/location/data")) {
                    // Parsed as a long so the flush check can compare it with 0.
                    asked.add(Long.parseLong(c.params.get("last_updated")));
                }
            }
        }
        return asked;
    }

    /**
     * A push for record 12 of the stores module arrives while the list is open. The app's 2 s timer
     * then shows its message, whose OK starts the intent the push built; that timer is per
     * Application and earlier tests' ones still tick, so the test starts the intent as OK does.
     */
    private LocationListDetailActivity pushForHillside(LocationListActivity list, String action) {
        // The push names the module's link, its domain and record 12, and the given action key set
        // to "true".
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("app")
                .setData(Map.of("message", "Hillside changed", "link", "cicms/api/v2/poweredapp/location/stores",
                        "domain", backend.domain(), "nativeid", "2", "recordid", "12", action, "true")).build());
        // The intent the push stored is started directly, as the message's OK would start it.
        list.startActivity(ReflectionHelpers.getStaticField(Application_PoweredBy.class, "displayIntent"));
        LocationListDetailActivity detail = launchNext(LocationListDetailActivity.class);
        TextView heading = detail.findViewById(R.id.nativelocationdetail_heading_textview);
        // The heading changes only once the record has been fetched again from the server.
        waitUntil(() -> "Hilltop Depot".equals(heading.getText().toString()));
        return detail;
    }

    @Test
    public void refreshesAndFlushesByMenuAndByPush() throws Exception {
        LocationListActivity list = openStores();
        JSONObject stores = backend.data.getJSONObject("location_modules").getJSONObject("stores");
        String original = stores.toString();
        try {
            // on the server: a store is renamed, another is taken out, and the module asks for a flush
            JSONArray rows = stores.getJSONArray("rows");
            // Marked an hour ahead, so the next data request counts this row as updated.
            rows.getJSONObject(1).put("updated", System.currentTimeMillis() / 1000 + 3600)
                    .getJSONObject("values").put("Name", "Hilltop Depot");
            rows.remove(3);
            stores.put("doFlush", "true");

            // Refresh updates the rows it gets and keeps the others
            list.findViewById(R.id.common_menu_refresh_button).performClick();
            waitUntil(() -> shown(list).contains("Hilltop Depot|Kelburn"));
            assertTrue(shown(list).contains("Bayview Outlet|Petone"));
            // with the flush flag now held, the next Refresh rebuilds the module from scratch
            list.findViewById(R.id.common_menu_refresh_button).performClick();
            waitUntil(() -> shown(list).size() == 3);
            assertEquals(List.of("Airport Kiosk|Rongotai", "Harbour Store|Te Aro", "Hilltop Depot|Kelburn"),
                    sorted(shown(list)));

            // a push with doRefresh opens the record and fetches it (the push names no module, so it
            // is kept apart); one with doFlush then reloads it all, whatever was loaded before
            pushForHillside(list, "doRefresh");
            // The push named no module, so the record's module is stored under an empty name, and
            // its updated time shows it was fetched.
            assertTrue(Application_PoweredBy.dbHelper.getLocationListModule(
                    schemaUrl("cicms/api/v2/poweredapp/location/stores"), "").Location_Module_Updated > 0);
            int asked = dataRequests().size();
            pushForHillside(list, "doFlush");
            waitUntil(() -> dataRequests().size() > asked);
            // A flush asks for the data again with last_updated 0, so every row is sent regardless
            // of what was loaded before.
            assertEquals(0L, (long) dataRequests().get(asked));

            // once the server no longer serves the module, Refresh says so and keeps the rows
            backend.data.getJSONObject("location_modules").remove("stores");
            list.findViewById(R.id.common_menu_refresh_button).performClick();
            waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && "Error updating structure".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
            // After the error the three rows already shown stay on screen.
            assertEquals(3, shown(list).size());
        } finally {
            backend.data.getJSONObject("location_modules").put("stores", new JSONObject(original));
        }
    }

    @Test
    public void rowsWithFieldsMissingSingleNumberLocationsAndNumberOrder() throws Exception {
        JSONObject stores = backend.data.getJSONObject("location_modules").getJSONObject("stores");
        String original = stores.toString();
        try {
            // served sorted by a number field, the suburb listed last (three stores have no inside
            // picture), one rank that is no number and one location that holds a single number
            stores.put("geosort", "false").put("orderby", "Rank");
            JSONArray fields = stores.getJSONArray("fields");
            // The suburb field is taken out and added back after the new Rank field, which puts it
            // last.
            JSONObject suburb = (JSONObject) fields.remove(2);
            fields.put(new JSONObject().put("FieldName", "Rank").put("FieldDescriptor", "Rank")
                    .put("FieldType", "integer").put("FieldDisplayWhere", 0)).put(suburb);
            JSONArray rows = stores.getJSONArray("rows");
            // Ranks for rows 0 to 3. The expected order puts the row ranked "new" first, then
            // ranks 1, 2 and 3 in numeric order.
            String[] ranks = {"2", "new", "3", "1"};
            for (int i = 0; i < ranks.length; i++) {
                rows.getJSONObject(i).getJSONObject("values").put("Rank", ranks[i]);
            }
            // A location holding a single number must not keep this row out of the list.
            rows.getJSONObject(1).getJSONObject("values").put("Location", "-41.2850");

            LocationListActivity list = openStores();
            assertEquals(List.of("Hillside Depot|Kelburn", "Bayview Outlet|Petone", "Harbour Store|Te Aro",
                    "Airport Kiosk|Rongotai"), shown(list));
            ((EditText) list.findViewById(R.id.locationlist_slider_filter)).setText("petone");
            // The lowercase "petone" matches the subheading "Petone", so the filter also searches
            // subheadings and ignores case.
            assertEquals(List.of("Bayview Outlet|Petone"), shown(list));
        } finally {
            backend.data.getJSONObject("location_modules").put("stores", new JSONObject(original));
        }
    }

    @Test
    public void aListBelowAnotherOpensItsOwnRows() {
        LocationListActivity stores = openStores();
        ((EditText) stores.findViewById(R.id.locationlist_slider_filter)).setText("hill");
        // a push for the module opens a second list on top; back on the first, a tap opens its row
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("app")
                .setData(Map.of("message", "Stores changed", "link", "cicms/api/v2/poweredapp/location/stores",
                        "domain", backend.domain(), "nativeid", "2")).build());
        // Opens the second list from the push's stored intent, on top of the first.
        stores.startActivity(ReflectionHelpers.getStaticField(Application_PoweredBy.class, "displayIntent"));
        LocationListActivity pushed = launchNext(LocationListActivity.class);
        waitUntil(() -> shown(pushed).size() == 4);
        // Finishing the second list returns to the first, whose filter on "hill" is still set.
        pushed.finish();
        row(stores, "Hillside Depot").performClick();
        // The tap on the first list must open that list's own row 12, not a row of the list that
        // was closed.
        assertEquals(12L, nextStarted().getLongExtra("LinkerID", 0));
    }
}
