package pelvara.com.apppoweredby_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The message centre: contacts, threads, encrypted messages and attachments, pushes. */
@RunWith(RobolectricTestRunner.class)
public class MessageCentreTest extends AppTestBase {
    private static final String API = "/cicms/api/v2/poweredapp/enc_messaging/";

    @Override
    protected JSONObject testConfig() throws Exception {
        return super.testConfig().put("MessageCentreModuleEnabled", true);
    }

    private MainActivity login(String identity, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username_editText)).setText(identity);
        ((EditText) login.findViewById(R.id.login_password_editText)).setText(password);
        login.findViewById(R.id.login_login_button).performClick();
        return launchNext(MainActivity.class);
    }

    /** Taps the main menu's entry with this title. */
    private void openMenu(MainActivity main, String title) {
        ListView menu = main.findViewById(R.id.common_menu_listview);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((ModuleData) menu.getAdapter().getItem(i)).title.equals(title)) {
                menu.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    /** Waits for a row of the list showing this text and returns it. */
    private static View row(Activity activity, int listId, String text) {
        RecyclerView list = activity.findViewById(listId);
        View[] found = new View[1];
        waitUntil(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
            for (int i = 0; i < list.getChildCount() && found[0] == null; i++) {
                found[0] = shows(list.getChildAt(i), text) ? list.getChildAt(i) : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.getVisibility() == View.VISIBLE) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Recipient picker from the menu: no subject gets the hint; bob with a subject opens the new thread. */
    @Test
    public void recipientPickerCreatesThread() {
        openMenu(login("alice", "Wonder1and"), "Messages");
        NativeMessageSendToActivity picker = launchNext(NativeMessageSendToActivity.class);
        row(picker, R.id.native_sendtolist_main_listview, "Carol Cole");
        row(picker, R.id.native_sendtolist_main_listview, "Bob Baker").performClick();
        assertEquals("Please set the Title/Subject field. This is the title of the new message thread.",
                ShadowToast.getTextOfLatestToast());
        ((EditText) picker.findViewById(R.id.native_sendtolist_regarding_edittext)).setText("Rota");
        row(picker, R.id.native_sendtolist_main_listview, "Bob Baker").performClick();
        NativeThreadMessagesActivity thread = launchNext(NativeThreadMessagesActivity.class);
        assertEquals("Bob Baker", ((TextView) thread.findViewById(R.id.native_thread_messages_heading_textview)).getText().toString());
        assertEquals("Rota", ((TextView) thread.findViewById(R.id.native_thread_messages_heading2_textview)).getText().toString());
        assertTrue(picker.isFinishing());
        waitUntil(() -> backend.calls.stream().anyMatch(c -> c.path.equals(API + "get-thread-metadata")
                && c.params.get("thread_id").equals(thread.threadID)));
    }
}
