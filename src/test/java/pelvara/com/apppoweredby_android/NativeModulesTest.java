/*
 * Robolectric tests that drive the native module screens (a list, a grid and a web-page list with
 * voice control) from sign-in through the slide-in menus. They check what each screen shows, what
 * it stores in the local SQLite database and which requests reach the backend. Each test edits the
 * backend's native data in place through row, module and newRow, builds screens, then polls with
 * waitUntil, because fetches and image loads are queued as background work. The before and after
 * hooks snapshot and restore that native section so one test's edits cannot reach the next.
 * Helpers read texts back from view trees, grid adapters and recycler children, answer dialogs,
 * feed recognizer results and hold the serial AsyncTask executor to control timing.
 */
package pelvara.com.apppoweredby_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.ArrayList;
import java.util.List;

import pelvara.backend.Backend;

/**
 * Runs on the Robolectric runner, so activities, dialogs, WebViews, speech and tone classes are
 * simulated and can be inspected through shadowOf.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeModulesTest extends AppTestBase {
    /**
     * Path prefix of every native module request; module ids such as products, gallery and
     * shopping are appended to it, and the loops over backend.calls match against it.
     */
    private static final String BASE = "/cicms/api/v2/poweredapp/native/";
    /**
     * JSON text of the backend's native section as it was before the test, kept as a string so
     * in-place edits to the live JSONObject cannot change it.
     */
    private String nativeData;

    @Before
    public void keepData() throws Exception {
        // Serialising the section takes a copy that no later put or remove on backend.data can
        // touch.
        nativeData = backend.data.getJSONObject("native").toString();
    }

    @After
    public void restoreData() throws Exception {
        // Re-parsing the saved text replaces the edited section with a fresh object, undoing row
        // deletions, added rows and removed modules alike.
        backend.data.put("native", new JSONObject(nativeData));
    }

    /** Signs in as alice and opens the module with this title from the main screen's menu. */
    private <T extends Activity> T openFromMenu(String title, Class<T> type) {
        // setup() runs the login screen through create, start and resume so its views exist before
        // the fields are filled with the test credentials.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username_editText)).setText("alice");
        ((EditText) login.findViewById(R.id.login_password_editText)).setText("Wonder1and");
        // The login click starts the main screen, which launchNext picks up as the next started
        // activity.
        login.findViewById(R.id.login_login_button).performClick();
        MainActivity main = launchNext(MainActivity.class);
        main.findViewById(R.id.main_menu_button).performClick();
        // The menu opened on the previous line lists one ModuleData per module; pick clicks the
        // entry with this title, and that click starts the module screen returned below.
        pick(main, title);
        return launchNext(type);
    }

    /** Taps the module with this title in a screen's slide-in menu. */
    private static void pick(Activity screen, String title) {
        ListView menu = screen.findViewById(R.id.common_menu_listview);
        // Scans the whole adapter by position rather than the visible rows, so an entry is found
        // even if it is off screen.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // The adapter items are cast to ModuleData, so this works only on the shared menu
            // list; every entry whose title matches is clicked, not just the first.
            if (((ModuleData) menu.getAdapter().getItem(i)).title.equals(title)) {
                // Passes a null view with the position as both position and id, which is enough
                // for the screen's item-click listener to act on the chosen module.
                menu.performItemClick(null, i, i);
            }
        }
    }

    /**
     * Titles of the rows the RecyclerView has laid out as children, in screen order; rows scrolled
     * out of view are not counted, so a count such as 3 means three bound cells.
     */
    private static List<String> listTitles(NativeListActivity list) {
        RecyclerView rv = list.findViewById(R.id.nativelist_main_listview);
        List<String> titles = new ArrayList<>();
        // getChildCount covers attached views only, unlike the adapter's item count used in
        // failedStructureFetchIsReported.
        for (int i = 0; i < rv.getChildCount(); i++) {
            titles.add(((TextView) rv.getChildAt(i).findViewById(R.id.list_item_native_textview1)).getText().toString());
        }
        return titles;
    }

    /**
     * Runs a single-value query, such as COUNT(*), on the app's database and returns the first
     * column of the first row.
     */
    private static int count(String sql) {
        // try-with-resources closes the cursor even when getInt throws, so repeated polling inside
        // waitUntil does not leave cursors open.
        try (Cursor c = Application_PoweredBy.dbHelper.getReadableDatabase().rawQuery(sql, null)) {
            // COUNT(*) always yields one row, so moving to it before reading column 0 is enough; a
            // query with no rows would fail at getInt.
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** The texts of the views of a group, depth first. */
    private static List<String> texts(View v, List<String> into) {
        // Any TextView subclass, such as an EditText or a Button, is also collected, and a view's
        // own text is added before its children's (pre-order).
        if (v instanceof TextView) {
            into.add(((TextView) v).getText().toString());
        }
        // The instanceof check sits in the loop condition, so plain views skip the loop and groups
        // recurse into each child in order.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), into);
        }
        return into;
    }

    /**
     * Depth-first search for the first TextView whose text equals this string exactly; returns
     * null when none matches, which waitUntil conditions use as "not shown yet".
     */
    private static TextView textView(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return (TextView) v;
        }
        // Children are searched in order, and the first hit below them ends the search, so an
        // earlier match in the tree wins over a later one.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = textView(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void nativeListSavesStructureDataImagesAndOpensDetail() throws Exception {
        // An html field with a colour and a percentage: loaded as a page, '#' and '%' stay.
        String note = "<p>Boils in <i>90 s</i> at 100% <b style=\"color:#1E5AA8\">power</b>.</p>";
        // row() also sets the row's "updated" to now, so the edited Notes count as a change the
        // app must fetch.
        row("products", "2").getJSONObject("values").put("Notes", note);
        // Counts calls made so far, so only the requests caused by opening the screen are examined
        // below.
        int before = backend.calls.size();
        NativeListActivity list = openFromMenu("Products", NativeListActivity.class);
        // The list is complete only when all three images are saved to rows in the field detail
        // table and three cells are bound; either alone can finish first.
        waitUntil(() -> count("SELECT COUNT(*) FROM List_Module_Field_Detail WHERE List_Module_Field_Detail_Saved_File IS NOT NULL") == 3
                && listTitles(list).size() == 3);
        // Sorted by the module's order-by field; the row meant for another user is not there.
        assertEquals(List.of("Blender", "Kettle", "Toaster"), listTitles(list));
        // Exactly one stored List_Module row, with structure version 1 and a positive update time.
        assertEquals(1, count("SELECT COUNT(*) FROM List_Module WHERE List_Module_Version = 1 AND List_Module_Updated > 0"));
        assertEquals(6, count("SELECT COUNT(*) FROM List_Module_Field"));
        List<String> paths = new ArrayList<>();
        // Walks a copy of the new calls, so requests recorded meanwhile by background work do not
        // change the list being iterated.
        for (Backend.Call c : new ArrayList<>(backend.calls.subList(before, backend.calls.size()))) {
            if (c.path.startsWith(BASE + "products")) {
                // Keeps only the part after the products prefix, so the structure request is ""
                // and the data request is "/data".
                paths.add(c.path.substring((BASE + "products").length()));
            }
        }
        // Structure first, then data: the rows cannot be read before the fields are known.
        assertEquals(List.of("", "/data"), paths.subList(0, 2));
        // The three image downloads follow, in any order, as positions 2 to 4.
        assertTrue(paths.subList(2, 5).containsAll(List.of("/images/blender.png", "/images/kettle.png", "/images/toaster.png")));

        RecyclerView rv = list.findViewById(R.id.nativelist_main_listview);
        // Child 1 is Kettle in the sorted order Blender, Kettle, Toaster.
        rv.getChildAt(1).performClick();
        // The click only starts an intent; the detail screen is built from it on the next line so
        // its extras reach the new activity.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(NativeListDetailActivity.class.getName(), open.getComponent().getClassName());
        NativeListDetailActivity detail = Robolectric.buildActivity(NativeListDetailActivity.class, open).setup().get();
        ViewGroup box = detail.findViewById(R.id.nativelistdetail_container);
        assertEquals("Kettle", ((TextView) detail.findViewById(R.id.nativelistdetail_heading_textview)).getText().toString());
        // Image views carry no text, so the list holds each field's label and value in layout
        // order; the Notes field adds its label only, because its body is a WebView.
        assertEquals(List.of("Title", "Kettle", "Service line", "+441632960002", "Notes"), texts(box, new ArrayList<>()));
        TextView title = textView(box, "Kettle");
        // The opaque ARGB form of #1E5AA8, the colour expected for the title value.
        assertEquals(0xFF1E5AA8, title.getCurrentTextColor());
        // getTextSize is in pixels; the small tolerance allows for float rounding.
        assertEquals(20f, title.getTextSize(), 0.01f);
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
        // Container child 0 is the photo and child 3 is the Notes group, whose second child is the
        // WebView after its label.
        WebView notes = (WebView) ((ViewGroup) box.getChildAt(3)).getChildAt(1);
        // The html reaches loadDataWithBaseURL unchanged, so the '%' in "100%" and the '#' in the
        // colour are not percent-decoded or cut off as a fragment.
        assertEquals(note, shadowOf(notes).getLastLoadDataWithBaseURL().data);
        ImageView photo = (ImageView) box.getChildAt(0);
        // The photo is loaded asynchronously from the saved file; until then the ImageView holds
        // no BitmapDrawable.
        waitUntil(() -> photo.getDrawable() instanceof BitmapDrawable);
        // Tapping the phone value should open the dialler rather than place a call, as the
        // ACTION_DIAL check shows.
        textView(box, "+441632960002").performClick();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+441632960002", dial.getDataString());
    }

    /** The module's row whose key field has this value, in the stand-in's data. */
    private static JSONObject row(String module, String key) throws Exception {
        // Rows live under native.<module>.rows, each an object with "values", "updated" and
        // optionally "deleted".
        org.json.JSONArray rows = backend.data.getJSONObject("native").getJSONObject(module).getJSONArray("rows");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject values = rows.getJSONObject(i).getJSONObject("values");
            // Products rows are keyed by RecordID and gallery rows by ItemID; optString returns ""
            // for a missing key, so each module is matched by its own key only.
            if (values.optString("RecordID").equals(key) || values.optString("ItemID").equals(key)) {
                // Stamps the row with the current time in seconds and returns it, so every lookup
                // marks the row as changed since the app's last fetch. Tests that set an old
                // "updated" afterwards, as in refreshAndFlushShowChangedData, undo this on
                // purpose.
                return rows.getJSONObject(i).put("updated", System.currentTimeMillis() / 1000);
            }
        }
        // Fails the test at once rather than letting a null reach the caller's put.
        throw new AssertionError("no row " + key);
    }

    private static JSONObject module(String id) throws Exception {
        // The module object holds its "fields", "rows", "version" and flags such as "doFlush",
        // which tests edit directly.
        return backend.data.getJSONObject("native").getJSONObject(id);
    }

    /** Opens a pushed list record as the notification tap does: through the splash screen. */
    private NativeListDetailActivity openPushedRecord(String record, String action) {
        // Mirrors the extras a notification tap carries: the record id, the module link without a
        // leading slash, the backend host and the action key (doRefresh or doFlush) set to "true".
        Intent push = new Intent(app, SplashActivity.class)
                .putExtra("nativePush", "1").putExtra("recordid", record)
                .putExtra("link", "cicms/api/v2/poweredapp/native/products").putExtra("domain", backend.domain())
                .putExtra(action, "true");
        // The splash screen reads the push extras and hands on to the detail screen, which
        // launchNext then picks up.
        Robolectric.buildActivity(SplashActivity.class, push).setup();
        // Advances the simulated main-looper clock by three seconds so work the splash screen
        // posts with a delay runs before the next screen is looked for.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        return launchNext(NativeListDetailActivity.class);
    }

    @Test
    public void refreshAndFlushShowChangedData() throws Exception {
        NativeListActivity list = openFromMenu("Products", NativeListActivity.class);
        waitUntil(() -> listTitles(list).size() == 3);

        // Opened again, the screen asks only for rows changed since: a deletion that comes alone goes.
        row("products", "1").put("deleted", true);
        // Building a new activity from the same intent reopens the screen, which requests only
        // rows changed since its last fetch; row 1 (Toaster) comes back with only its deleted flag
        // and must disappear.
        NativeListActivity again = Robolectric.buildActivity(NativeListActivity.class, list.getIntent()).setup().get();
        // Row 1 is Toaster, so Blender and Kettle remain.
        waitUntil(() -> listTitles(again).equals(List.of("Blender", "Kettle")));

        // Same structure version: only the changed and deleted rows come, and both show.
        row("products", "2").getJSONObject("values").put("Title", "Kettle Pro");
        // Calling row() again refreshes the deleted row's time, so it is again in the changed set
        // beside the renamed one.
        row("products", "1").put("deleted", true);
        // The menu's refresh button starts the same fetch as reopening, on the screen already
        // shown.
        list.findViewById(R.id.common_menu_refresh_button).performClick();
        waitUntil(() -> listTitles(list).equals(List.of("Blender", "Kettle Pro")));

        // A new version wipes the stored module and saves it again, here with the module's
        // always-flush flag: from then on every fetch, here the detail screen's, starts afresh.
        module("products").put("version", 2).put("doFlush", "true");
        // Row 3 is Blender; its new title shows that the whole module was saved again.
        row("products", "3").getJSONObject("values").put("Title", "Blender Max");
        list.findViewById(R.id.common_menu_refresh_button).performClick();
        waitUntil(() -> listTitles(list).equals(List.of("Blender Max", "Kettle Pro")));
        assertEquals(1, count("SELECT COUNT(*) FROM List_Module WHERE List_Module_Version = 2 AND List_Module_Always_Flush = 1"));
        // Sets "updated" back to a fixed old time after row() stamped it, so a changed-since fetch
        // would miss the new phone; seeing it proves the detail screen's fetch started afresh.
        row("products", "2").put("updated", 1700000000).getJSONObject("values").put("Phone", "+441632960022");
        RecyclerView rv = list.findViewById(R.id.nativelist_main_listview);
        // Child 1 is Kettle Pro in the order Blender Max, Kettle Pro.
        rv.getChildAt(1).performClick();
        NativeListDetailActivity detail = Robolectric.buildActivity(NativeListDetailActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ViewGroup box = detail.findViewById(R.id.nativelistdetail_container);
        waitUntil(() -> textView(box, "+441632960022") != null);

        // Pushes: refresh, then flush (which fetches every row again).
        row("products", "2").getJSONObject("values").put("Phone", "+441632960033");
        // This edit keeps row() fresh time, so a refresh push alone picks it up.
        ViewGroup pushed = openPushedRecord("2", "doRefresh").findViewById(R.id.nativelistdetail_container);
        waitUntil(() -> textView(pushed, "+441632960033") != null);
        row("products", "2").getJSONObject("values").put("Title", "Kettle Max");
        // The old time hides this title change from a refresh, so only the flush push, which
        // fetches every row again, can show Kettle Max.
        row("products", "2").put("updated", 1700000000);
        ViewGroup flushed = openPushedRecord("2", "doFlush").findViewById(R.id.nativelistdetail_container);
        waitUntil(() -> textView(flushed, "Kettle Max") != null);
    }

    /** Heading/subheading of each cell the grid's adapter makes. */
    private static List<String> cells(GridView grid) {
        // Unlike listTitles, this asks the adapter for a fresh cell at every position, so
        // filtered-out rows are absent and off-screen rows are still counted.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a new cell each time, so no recycled
            // view can carry another row's text.
            View cell = grid.getAdapter().getView(i, null, grid);
            names.add(((TextView) cell.findViewById(R.id.grid_item_native_textview1)).getText() + "/"
                    + ((TextView) cell.findViewById(R.id.grid_item_native_textview2)).getText());
        }
        return names;
    }

    @Test
    public void nativeGridFiltersScansAndOpensDetail() throws Exception {
        // Adds an html field to the gallery structure before the screen opens; it shows only on
        // the detail screen, as the cell and detail checks below show.
        module("gallery").getJSONArray("fields").put(new JSONObject().put("FieldName", "Care").put("FieldDescriptor", "Care")
                .put("FieldType", "html").put("FieldDisplayWhere", 2));
        // Row 13 is the rug, whose detail screen shows this Care body.
        row("gallery", "13").getJSONObject("values").put("Care", "<p style=\"color:#2C3E50\">100% wool</p>");
        NativeGridviewActivity gridScreen = openFromMenu("Gallery", NativeGridviewActivity.class);
        GridView grid = gridScreen.findViewById(R.id.nativegrid_gridview);
        // Waits for all three cells and all three saved images in the grid's own field detail
        // table.
        waitUntil(() -> cells(grid).size() == 3
                && count("SELECT COUNT(*) FROM Gridview_Module_Field_Detail WHERE Gridview_Module_Field_Detail_Saved_File IS NOT NULL") == 3);
        // Each cell is heading/subheading, here name/colour.
        assertEquals(List.of("Lamp/Gold", "Rug/Navy blue", "Vase/Amber"), cells(grid));
        // 320 dp wide: the 300 dp layout of the module, with two columns.
        waitUntil(() -> grid.getNumColumns() == 2);

        EditText filter = gridScreen.findViewById(R.id.nativegrid_filter_edittext);
        // Filtering is case-insensitive: "navy" matches "Navy blue".
        filter.setText("navy");
        waitUntil(() -> cells(grid).equals(List.of("Rug/Navy blue")));
        // Both words must match, here "go" in Gold and "la" in Lamp, so only the lamp remains.
        filter.setText("go la");
        waitUntil(() -> cells(grid).equals(List.of("Lamp/Gold")));
        gridScreen.findViewById(R.id.nativegrid_filter_clear_button).performClick();
        waitUntil(() -> cells(grid).size() == 3);
        // The clear button empties the filter text as well as restoring all cells.
        assertEquals("", filter.getText().toString());

        // A barcode field shows the scan button; the scanner's result fills the filter.
        View scan = gridScreen.findViewById(R.id.nativegrid_filter_barcode_button);
        assertEquals(View.VISIBLE, scan.getVisibility());
        scan.performClick();
        // The scan is started for a result, so the grid screen's shadow records it instead of the
        // application's.
        Intent scanIntent = shadowOf(gridScreen).getNextStartedActivityForResult().intent;
        assertEquals(BarcodeCaptureActivity.class.getName(), scanIntent.getComponent().getClassName());
        Barcode code = new Barcode();
        code.displayValue = "9780201379624";
        // Delivers a SUCCESS result carrying a Barcode under the "Barcode" extra, as the scanner
        // screen would; the screen copies its displayValue into the filter.
        shadowOf(gridScreen).receiveResult(scanIntent, CommonStatusCodes.SUCCESS, new Intent().putExtra("Barcode", code));
        assertEquals("9780201379624", filter.getText().toString());
        // Only the rug row matches the scanned value.
        waitUntil(() -> cells(grid).equals(List.of("Rug/Navy blue")));

        // After filtering, position 0 is the rug.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent detailIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(NativeGridviewDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        NativeGridviewDetailActivity detail = Robolectric.buildActivity(NativeGridviewDetailActivity.class, detailIntent).setup().get();
        ViewGroup box = detail.findViewById(R.id.nativegriddetail_container);
        // Label then value for each text field; Care adds its label only, because its body is a
        // WebView.
        assertEquals(List.of("Name", "Rug", "Colour", "Navy blue", "Care"), texts(box, new ArrayList<>()));
        // Child 3 is the Care group: label first, WebView second.
        WebView care = (WebView) ((ViewGroup) box.getChildAt(3)).getChildAt(1);
        assertEquals("<p style=\"color:#2C3E50\">100% wool</p>", shadowOf(care).getLastLoadDataWithBaseURL().data);
        assertEquals(Typeface.BOLD, textView(box, "Rug").getTypeface().getStyle());
        assertTrue(box.getChildAt(0) instanceof ImageView);

        // Opened again, the screen drops a row deleted alone; a refresh shows a changed cell.
        row("gallery", "11").put("deleted", true);
        // Reopens the grid from the same intent; row 11 (Vase) arrives with only its deleted flag
        // and is dropped.
        GridView again = Robolectric.buildActivity(NativeGridviewActivity.class, gridScreen.getIntent()).setup().get()
                .findViewById(R.id.nativegrid_gridview);
        waitUntil(() -> cells(again).equals(List.of("Lamp/Gold", "Rug/Navy blue")));
        // Row 12 is the lamp.
        row("gallery", "12").getJSONObject("values").put("Colour", "Silver");
        gridScreen.findViewById(R.id.common_menu_refresh_button).performClick();
        waitUntil(() -> cells(grid).contains("Lamp/Silver"));

        // On a 700 dp wide screen the stored 600 dp layout applies: four columns.
        RuntimeEnvironment.setQualifiers("w700dp");
        NativeGridviewActivity wide = Robolectric.buildActivity(NativeGridviewActivity.class, gridScreen.getIntent()).setup().get();
        GridView wideGrid = wide.findViewById(R.id.nativegrid_gridview);
        // The stored 600 dp layout has four columns, and 700 dp is wide enough to use it.
        waitUntil(() -> wideGrid.getNumColumns() == 4);

        // A structure that cannot be fetched shows the screen's error; the stored rows stay.
        backend.data.getJSONObject("native").remove("gallery");
        wide.findViewById(R.id.common_menu_refresh_button).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Error updating structure", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The two rows stored before the failure, lamp and rug, stay in the grid.
        assertEquals(2, cells(wideGrid).size());
    }

    /** Opens the screen again and turns it while its fetch is held back, then lets the fetch run. */
    private static <T extends Activity> T turnedWhileFetching(Class<T> type, Intent intent) throws Exception {
        // One count, released only after the screen has been recreated.
        java.util.concurrent.CountDownLatch hold = new java.util.concurrent.CountDownLatch(1);
        // The serial executor runs one task at a time in queue order, so this blocking task holds
        // back any fetch the screen queues after it.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                // Wraps an interrupt in an AssertionError so the test fails instead of the fetch
                // running early.
                throw new AssertionError(e);
            }
        });
        // Builds the screen and recreate()s it at once, as a rotation does, while its fetch still
        // waits in the queue.
        T turned = Robolectric.buildActivity(type, intent).setup().recreate().get();
        // Releases the held task; the fetch then runs and must update the recreated screen, not
        // the destroyed one.
        hold.countDown();
        return turned;
    }

    @Test
    public void screensTurnedWhileFetchingShowTheFetchedRows() throws Exception {
        NativeListActivity list = openFromMenu("Products", NativeListActivity.class);
        waitUntil(() -> listTitles(list).size() == 3);
        // The list screen has its own menu button, opening the same shared menu list that pick
        // searches.
        list.findViewById(R.id.nativelist_menu_button).performClick();
        pick(list, "Gallery");
        NativeGridviewActivity gridScreen = launchNext(NativeGridviewActivity.class);
        waitUntil(() -> cells(gridScreen.findViewById(R.id.nativegrid_gridview)).size() == 3);

        // Row 2 is Kettle; row() also marks it changed, so the held fetch brings the new title.
        row("products", "2").getJSONObject("values").put("Title", "Kettle Pro");
        NativeListActivity turnedList = turnedWhileFetching(NativeListActivity.class, list.getIntent());
        waitUntil(() -> listTitles(turnedList).contains("Kettle Pro"));
        // Row 12 is the lamp.
        row("gallery", "12").getJSONObject("values").put("Colour", "Silver");
        GridView turnedGrid = turnedWhileFetching(NativeGridviewActivity.class, gridScreen.getIntent())
                .findViewById(R.id.nativegrid_gridview);
        waitUntil(() -> cells(turnedGrid).contains("Lamp/Silver"));
    }

    /** Answers the latest dialog: fills its text boxes in order, then presses a button. */
    private static void answerDialog(int button, String... values) {
        // Takes the dialog the last click opened; calling this with no dialog shown fails with a
        // null pointer.
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view: either a single EditText, as in the add dialog, or a layout
        // holding the four fields of EDIT_IDS.
        View view = shadowOf(dialog).getView();
        for (int i = 0; i < values.length; i++) {
            ((EditText) (view instanceof EditText ? view : view.findViewById(EDIT_IDS[i]))).setText(values[i]);
        }
        // Clicking the button runs its listener; idling the main looper then lets work it posts
        // finish before the test reads the page data.
        dialog.getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Order of the edit dialog's boxes: key value, field, action, value; the edit in
     * listItTemplateDialogsVoiceAndPageCommands fills them as "milk", "Qty", "set", "2".
     */
    private static final int[] EDIT_IDS = {R.id.nativelistit_dialog_keyValue_edittext, R.id.nativelistit_dialog_field_edittext,
            R.id.nativelistit_dialog_action_edittext, R.id.nativelistit_dialog_value_edittext};

    /** The rows the app sends when the page asks for the list (as it does on every load). */
    private String listItData(WebView web) {
        // Sends the page's request URL to the WebViewClient, which answers by evaluating a
        // setListItData(...) call.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://" + backend.domain() + "/xxxrequestlistitdataxxx");
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // "setListItData('2','" is 19 characters, so the rows start at index 19 and end before the
        // "','0','" that follows them; with "[]" as rows, the result is "[]". This assumes a
        // one-character first argument.
        return js.substring(19, js.indexOf("','0','"));
    }

    /** Says a phrase to the recognizer the screen is listening with. */
    private static void say(String phrase) {
        // The recognizer result bundle; the second alternative, with an extra "s", checks that
        // only the first result is used.
        android.os.Bundle results = new android.os.Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(phrase, phrase + "s")));
        // Delivers the results to the listener of the recognizer the screen created most recently.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
    }

    @Test
    public void listItTemplateDialogsVoiceAndPageCommands() throws Exception {
        NativeListItActivity screen = openFromMenu("Shopping", NativeListItActivity.class);
        WebView web = screen.findViewById(R.id.nativelistit_webview);
        String site = "http://" + backend.domain();
        // The screen loads the module's template page from the backend host; until then no
        // WebViewClient calls can be checked.
        waitUntil(() -> (site + BASE + "shopping/template").equals(shadowOf(web).getLastLoadedUrl()));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The loaded page asks for the list.
        assertTrue(client.shouldOverrideUrlLoading(web, site + "/xxxrequestlistitdataxxx"));
        // Arguments: '2', the rows (empty), '0' and the module's column headers.
        assertEquals("setListItData('2','[]','0','[{\"header\":\"Item\"},{\"header\":\"Qty\"}]')",
                shadowOf(web).getLastEvaluatedJavascript());

        screen.findViewById(R.id.nativelistit_add_btn).performClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE, "Milk");
        // A new row sets Item and leaves every other column empty.
        assertEquals("[{\"Item\":\"Milk\",\"Qty\":\"\"}]", listItData(web));
        screen.findViewById(R.id.nativelistit_add_btn).performClick();
        // Names compare case-insensitively, so "milk" counts as the existing "Milk" and is
        // refused.
        answerDialog(DialogInterface.BUTTON_POSITIVE, "milk");
        assertEquals(21, last(ShadowToneGenerator.getPlayedTones()).type()); // the error tone, not "confirm" (32)
        screen.findViewById(R.id.nativelistit_edit_btn).performClick();
        // Finds the row whose key value is "milk", then sets its Qty to "2".
        answerDialog(DialogInterface.BUTTON_POSITIVE, "milk", "Qty", "set", "2");
        assertEquals("[{\"Item\":\"Milk\",\"Qty\":\"2\"}]", listItData(web));
        screen.findViewById(R.id.nativelistit_edit_btn).performClick();
        // Setting Item to an empty value is refused and the reason is spoken.
        answerDialog(DialogInterface.BUTTON_POSITIVE, "milk", "Item", "set", "");
        assertEquals("Either the item you are setting is already added or the value has no value",
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

        // Voice: the recognizer's top result, lower-cased, ending in a command word.
        screen.findViewById(R.id.nativelistit_mic_btn).performClick();
        // "add" is the command word; the name is lower-cased, giving "bread".
        say("Bread add");
        waitUntil(() -> listItData(web).contains("bread"));
        say("read list");
        // Reading speaks every column of every row, with "no value" for empty ones.
        waitUntil(() -> ("Reading list.  Item Milk.  Qty 2.  Item bread.  Qty no value. ")
                .equals(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText()));
        say("milk delete");
        waitUntil(() -> "[{\"Item\":\"bread\",\"Qty\":\"\"}]".equals(listItData(web)));

        // The page's command URLs: add what was said, delete a row after asking, dial.
        say("eggs");
        assertTrue(client.shouldOverrideUrlLoading(web, site + "/xxaddcurrenttranscriptionxx"));
        assertEquals("[{\"Item\":\"bread\",\"Qty\":\"\"},{\"Item\":\"eggs\",\"Qty\":\"\"}]", listItData(web));
        // The row parameter is the zero-based row index; the deletion waits for the dialog.
        assertTrue(client.shouldOverrideUrlLoading(web, site + "/xxdeletelistitrowxx?row=0"));
        assertEquals("Delete item named 'bread'", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("[{\"Item\":\"eggs\",\"Qty\":\"\"}]", listItData(web));
        // tel: links are handled by the app and passed on as a started activity with the same
        // data.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:+441632960050"));
        assertEquals("tel:+441632960050", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void listItKeepsTypedAndSpokenNamesAndReleasesSpeech() throws Exception {
        NativeListItActivity screen = openFromMenu("Shopping", NativeListItActivity.class);
        WebView web = screen.findViewById(R.id.nativelistit_webview);
        // Waits only until the page has loaded, so the add dialog can update it.
        waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        // A typed double quote: the JSON's escape survives the page's string literal.
        screen.findViewById(R.id.nativelistit_add_btn).performClick();
        // The typed text is 12" pizza.
        answerDialog(DialogInterface.BUTTON_POSITIVE, "12\" pizza");
        // JSON escapes the quote as \", and that backslash is escaped again for the page's
        // single-quoted string literal, so the evaluated text reads 12\\" pizza and the page
        // parses it back to 12" pizza.
        assertEquals("[{\"Item\":\"12\\\\\" pizza\",\"Qty\":\"\"}]", listItData(web));

        // A spoken apostrophe is kept as said; after "read list" a new session starts afresh.
        View mic = screen.findViewById(R.id.nativelistit_mic_btn);
        // Starts listening; each later say() goes to the most recent recognizer.
        mic.performClick();
        say("Bob's cake add");
        waitUntil(() -> listItData(web).contains("cake"));
        say("read list");
        // The apostrophe survives and only the case changes: Bob's becomes bob's.
        waitUntil(() -> ("Reading list.  Item 12\" pizza.  Qty no value.  Item bob's cake.  Qty no value. ")
                .equals(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText()));
        mic.performClick();
        mic.performClick();
        say("milk add");
        waitUntil(() -> listItData(web).contains("milk"));
        // The last row must be exactly "milk", so nothing from the earlier session's words is
        // joined to the new name.
        assertTrue(listItData(web).endsWith("{\"Item\":\"milk\",\"Qty\":\"\"}]"));

        // A link without a host, as a mailto link on the page, is handled without a crash.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:shop@example.com");

        // Closing the screen releases the recognizer and the speech engine.
        Robolectric.buildActivity(NativeListItActivity.class, screen.getIntent()).setup().pause().stop().destroy();
        assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
    }

    private static <T> T last(List<T> list) {
        // Throws on an empty list, so a missing tone fails the test.
        return list.get(list.size() - 1);
    }

    @Test
    public void modulesWorkOfflineFromSavedDatabase() throws Exception {
        NativeListActivity list = openFromMenu("Products", NativeListActivity.class);
        // Waits for the three product images, so the list can later show them without the network.
        waitUntil(() -> count("SELECT COUNT(*) FROM List_Module_Field_Detail WHERE List_Module_Field_Detail_Saved_File IS NOT NULL") == 3);
        // The grid, opened from the list screen's own menu.
        list.findViewById(R.id.nativelist_menu_button).performClick();
        pick(list, "Gallery");
        NativeGridviewActivity gridScreen = launchNext(NativeGridviewActivity.class);
        // Likewise waits for the three gallery images.
        waitUntil(() -> count("SELECT COUNT(*) FROM Gridview_Module_Field_Detail WHERE Gridview_Module_Field_Detail_Saved_File IS NOT NULL") == 3);

        // Points the app at a host that cannot resolve, so any request it tries fails instead of
        // reaching the backend.
        AppConfig.Instance(app).setConfigFromData(new JSONObject().put("APIConnectivityString", "http://offline.invalid"));
        // Calls recorded so far; the final assertion shows that nothing below reaches the backend.
        int calls = backend.calls.size();
        NativeListActivity offlineList = Robolectric.buildActivity(NativeListActivity.class, list.getIntent()).setup().get();
        waitUntil(() -> listTitles(offlineList).size() == 3);
        assertEquals(List.of("Blender", "Kettle", "Toaster"), listTitles(offlineList));
        RecyclerView rv = offlineList.findViewById(R.id.nativelist_main_listview);
        ImageView cellImage = rv.getChildAt(0).findViewById(R.id.list_item_native_imageview);
        // The first cell's image comes from the file saved while online.
        waitUntil(() -> cellImage.getDrawable() instanceof BitmapDrawable);
        // Pressing refresh offline must leave the stored rows in place: the detail opened next
        // still shows them.
        offlineList.findViewById(R.id.common_menu_refresh_button).performClick();
        // Child 2 is Toaster.
        rv.getChildAt(2).performClick();
        NativeListDetailActivity detail = Robolectric.buildActivity(NativeListDetailActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertNotNull(textView(detail.findViewById(R.id.nativelistdetail_container), "Toaster"));

        NativeGridviewActivity offlineGrid = Robolectric.buildActivity(NativeGridviewActivity.class, gridScreen.getIntent()).setup().get();
        GridView grid = offlineGrid.findViewById(R.id.nativegrid_gridview);
        assertEquals(List.of("Lamp/Gold", "Rug/Navy blue", "Vase/Amber"), cells(grid));
        // The grid's column count also comes from the stored layout.
        waitUntil(() -> grid.getNumColumns() == 2);
        assertEquals(calls, backend.calls.size());
    }

    /** A row as the stand-in's data holds it: updated long ago, with these field values. */
    private static JSONObject newRow(String... values) throws Exception {
        // Arguments are name, value pairs; an odd count throws when values[i + 1] is read.
        JSONObject v = new JSONObject();
        for (int i = 0; i < values.length; i += 2) {
            v.put(values[i], values[i + 1]);
        }
        // A fixed old "updated" time, unlike row(), which stamps rows with the current time.
        return new JSONObject().put("updated", 1700000000).put("values", v);
    }

    @Test
    public void rowsWithoutSomeFieldsOrANumberAndGetRequests() throws Exception {
        // A mug with no photo, phone or notes, a bowl with no picture or barcode, and a list and a
        // grid draft not numbered yet.
        module("products").getJSONArray("rows").put(newRow("RecordID", "5", "Title", "Mug", "Maker", "Calda"))
                .put(newRow("RecordID", "", "Title", "Draft"));
        // A gallery draft with an empty ItemID, then a Bowl without a picture or barcode.
        module("gallery").getJSONArray("rows").put(newRow("ItemID", "", "Name", "Draft"))
                .put(newRow("ItemID", "14", "Name", "Bowl", "Colour", "Teal"));
        int before = backend.calls.size();
        NativeListActivity list = openFromMenu("Products", NativeListActivity.class);
        waitUntil(() -> listTitles(list).size() == 4);
        // The draft with an empty id is left out; the rows without a photo, phone or notes still
        // show.
        assertEquals(List.of("Blender", "Kettle", "Mug", "Toaster"), listTitles(list));
        RecyclerView rv = list.findViewById(R.id.nativelist_main_listview);
        // Child 2 is Mug; its second line shows the maker value.
        assertEquals("Calda", ((TextView) rv.getChildAt(2).findViewById(R.id.list_item_native_textview2)).getText().toString());

        list.findViewById(R.id.nativelist_menu_button).performClick();
        pick(list, "Gallery");
        NativeGridviewActivity gridScreen = launchNext(NativeGridviewActivity.class);
        GridView grid = gridScreen.findViewById(R.id.nativegrid_gridview);
        waitUntil(() -> cells(grid).size() == 4);
        // The Bowl comes first among four cells; the unnumbered draft is left out here too.
        assertEquals("Bowl/Teal", cells(grid).get(0));
        gridScreen.findViewById(R.id.nativegrid_menu_button).performClick();
        pick(gridScreen, "Shopping");
        WebView web = launchNext(NativeListItActivity.class).findViewById(R.id.nativelistit_webview);
        // Opening the third module adds its requests to the calls checked below.
        waitUntil(() -> ("http://" + backend.domain() + BASE + "shopping/template").equals(shadowOf(web).getLastLoadedUrl()));
        // The structure and data requests (and the images) are the GETs their tasks ask for.
        for (Backend.Call c : new ArrayList<>(backend.calls.subList(before, backend.calls.size()))) {
            if (c.path.startsWith(BASE)) {
                // Every request under the native path, including each image, must use GET; the
                // path is the failure message.
                assertEquals(c.path, "GET", c.method);
            }
        }
    }

    @Test
    public void scrolledListCellsShowNoImageOfAnotherRow() throws Exception {
        // Sixteen more products, every other one without a photo.
        for (int i = 10; i < 26; i++) {
            // i from 10 to 25 gives sixteen rows; the eight even ones reuse the kettle photo.
            module("products").getJSONArray("rows").put(i % 2 == 0
                    ? newRow("RecordID", "" + i, "Title", "Item " + i, "Photo", BASE + "products/images/kettle.png")
                    : newRow("RecordID", "" + i, "Title", "Item " + i));
        }
        NativeListActivity list = openFromMenu("Products", NativeListActivity.class);
        // Eleven saved images: the original three plus the eight even rows.
        waitUntil(() -> count("SELECT COUNT(*) FROM List_Module_Field_Detail WHERE List_Module_Field_Detail_Saved_File IS NOT NULL") == 11);
        // Down and straight back up: the cells are bound again while the loads begun below still run.
        RecyclerView rv = list.findViewById(R.id.nativelist_main_listview);
        // Scrolling far down and back rebinds the top cells while image loads for other rows are
        // still queued.
        rv.scrollBy(0, 5000);
        rv.scrollBy(0, -5000);
        // The loads run one after another: once a load queued after them has run, all have shown.
        java.util.concurrent.CountDownLatch loaded = new java.util.concurrent.CountDownLatch(1);
        // Queued behind every pending load on the serial executor, this task runs only after all
        // of them have finished.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        waitUntil(() -> loaded.getCount() == 0);
        // Runs the main-thread work the loads posted, so each image is set before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (int i = 0; i < rv.getChildCount(); i++) {
            String title = ((TextView) rv.getChildAt(i).findViewById(R.id.list_item_native_textview1)).getText().toString();
            ImageView image = rv.getChildAt(i).findViewById(R.id.list_item_native_imageview);
            // Titles "Item" plus an odd number must show no bitmap, and every other visible cell
            // must; a cell showing another row's image would fail here, named by its title.
            assertEquals(title, !title.matches("Item \\d*[13579]"), image.getDrawable() instanceof BitmapDrawable);
        }
    }

    @Test
    public void failedStructureFetchIsReported() throws Exception {
        // The structure request for products now fails.
        backend.data.getJSONObject("native").remove("products");
        NativeListActivity list = openFromMenu("Products", NativeListActivity.class);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Error updating structure", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Nothing is stored for the module when its structure cannot be fetched.
        assertEquals(0, count("SELECT COUNT(*) FROM List_Module"));
        // The adapter's item count, not just the bound cells, is zero.
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.nativelist_main_listview)).getAdapter().getItemCount());
    }
}
