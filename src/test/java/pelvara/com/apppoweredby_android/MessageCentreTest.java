package pelvara.com.apppoweredby_android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import pelvara.backend.Backend;

/** The message centre: contacts, threads, encrypted messages and attachments, pushes. */
@RunWith(RobolectricTestRunner.class)
public class MessageCentreTest extends AppTestBase {
    private static final String API = "/cicms/api/v2/poweredapp/enc_messaging/";

    @Override
    protected JSONObject testConfig() throws Exception {
        return super.testConfig().put("MessageCentreModuleEnabled", true);
    }

    private final List<ActivityController<? extends Activity>> task = new ArrayList<>();

    /** Each test is a fresh app process: the user singleton of an earlier test's app is dropped. */
    /** The tests run the app's dialog tick themselves, where its timer would. */
    @Before
    public void driveTicks() throws Exception {
        endTimer();
    }

    /** The app leaves the screen: its activities close, so they stop reacting in the next test. */
    @After
    public void closeScreens() {
        if (!task.isEmpty()) {
            task.get(task.size() - 1).pause();
        }
        task.forEach(c -> c.stop().destroy());
    }

    /** Shows the activity in front as the platform does: the one before goes to the background, a cleared task closes all. */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        if (!task.isEmpty()) {
            task.get(task.size() - 1).pause();
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            task.forEach(c -> c.stop().destroy());
            task.clear();
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        task.add(controller);
        return controller.get();
    }

    /** The back key: the front activity closes and the one below comes back. */
    private void back() {
        task.remove(task.size() - 1).pause().stop().destroy();
        task.get(task.size() - 1).resume();
    }

    /** Waits for the app to start an activity of this class and shows it. */
    private <T extends Activity> T open(Class<T> type) {
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            found[0] = i != null && i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()) ? i : found[0];
            return found[0] != null;
        });
        return start(type, found[0]);
    }

    private MainActivity login(String identity, String password) {
        LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        ((EditText) login.findViewById(R.id.login_username_editText)).setText(identity);
        ((EditText) login.findViewById(R.id.login_password_editText)).setText(password);
        login.findViewById(R.id.login_login_button).performClick();
        return open(MainActivity.class);
    }

    private List<Backend.Call> calls(String route) {
        synchronized (backend.calls) {
            return backend.calls.stream().filter(c -> c.path.equals(API + route)).collect(Collectors.toList());
        }
    }

    /** From the menu's message centre module: the picker, then the new thread with this contact. */
    private NativeThreadMessagesActivity newThread(MainActivity main, String contact, String subject) {
        openMenu(main, "Messages");
        NativeMessageSendToActivity picker = open(NativeMessageSendToActivity.class);
        ((EditText) picker.findViewById(R.id.native_sendtolist_regarding_edittext)).setText(subject);
        row(picker, R.id.native_sendtolist_main_listview, contact).performClick();
        return open(NativeThreadMessagesActivity.class);
    }

    /** Types and sends a text once the thread's device keys are in (they are fetched before the first poll). */
    private void send(NativeThreadMessagesActivity thread, String text) {
        waitUntil(() -> calls("get-thread-metadata").stream().anyMatch(c -> c.params.get("thread_id").equals(thread.threadID)));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        EditText draft = thread.findViewById(R.id.native_thread_messages_draft_edittext);
        draft.setText(text);
        thread.findViewById(R.id.native_thread_messages_draft_send_button).performClick();
        waitUntil(() -> draft.getText().length() == 0);
    }

    /** A data message as Firebase delivers it to the app's messaging service. */
    private void push(String threadId, String message) {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("poweredapp@fcm.googleapis.com").setData(Map.of(
                "thread_id", threadId, "message", message, "title", "Messages", "nativeid", "7", "badge", "1")).build());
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

    /** Waits for a row of the list showing all these texts and returns it. */
    private static View row(Activity activity, int listId, String... texts) {
        RecyclerView list = activity.findViewById(listId);
        View[] found = new View[1];
        waitUntil(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
            for (int i = 0; i < list.getChildCount() && found[0] == null; i++) {
                View child = list.getChildAt(i);
                found[0] = java.util.Arrays.stream(texts).allMatch(t -> shows(child, t)) ? child : null;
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
        NativeMessageSendToActivity picker = open(NativeMessageSendToActivity.class);
        row(picker, R.id.native_sendtolist_main_listview, "Carol Cole");
        row(picker, R.id.native_sendtolist_main_listview, "Bob Baker").performClick();
        assertEquals("Please set the Title/Subject field. This is the title of the new message thread.",
                ShadowToast.getTextOfLatestToast());
        ((EditText) picker.findViewById(R.id.native_sendtolist_regarding_edittext)).setText("Rota");
        row(picker, R.id.native_sendtolist_main_listview, "Bob Baker").performClick();
        NativeThreadMessagesActivity thread = open(NativeThreadMessagesActivity.class);
        assertEquals("Bob Baker", ((TextView) thread.findViewById(R.id.native_thread_messages_heading_textview)).getText().toString());
        assertEquals("Rota", ((TextView) thread.findViewById(R.id.native_thread_messages_heading2_textview)).getText().toString());
        assertTrue(picker.isFinishing());
        waitUntil(() -> calls("get-thread-metadata").stream().anyMatch(c -> c.params.get("thread_id").equals(thread.threadID)));
    }

    /** Inbox from the menu's Inbox entry and from a push: unseen counts; reading a thread clears its count. */
    @Test
    public void inboxListsThreadsWithUnseenCounts() {
        NativeThreadMessagesActivity sent = newThread(login("alice", "Wonder1and"), "Bob Baker", "Parking");
        send(sent, "Bay 4 is free");
        openMenu(login("bob", "Build3rBob"), "Inbox");
        row(open(NativeMessageCentreActivity.class), R.id.native_messagecentre_main_listview, "Parking", "Alice Able", "1");
        back();
        // the push queues the in-app dialog; its OK starts the queued intent (PushTest follows the dialog itself)
        push(sent.threadID, "Alice sent you a message");
        start(NativeMessageCentreActivity.class, ReflectionHelpers.getStaticField(Application_PoweredBy.class, "displayIntent"));
        row(task.get(task.size() - 1).get(), R.id.native_messagecentre_main_listview, "Parking").performClick();
        NativeThreadMessagesActivity thread = open(NativeThreadMessagesActivity.class);
        assertEquals(sent.threadID, thread.threadID);
        assertEquals("Alice Able", ((TextView) thread.findViewById(R.id.native_thread_messages_heading_textview)).getText().toString());
        waitUntil(() -> calls("report-user-activity").stream().anyMatch(c -> c.params.get("thread_id").equals(sent.threadID)));
        // bob's device had no key yet when alice sent, so no key was wrapped for it: no text
        assertTrue(!shows(row(thread, R.id.native_thread_messages_recyclerview, "Alice Able"), "Bay 4 is free"));
        back();
        waitUntil(() -> !shows(row(task.get(task.size() - 1).get(), R.id.native_messagecentre_main_listview, "Parking"), "1"));
    }

    /** Alice sends; the stand-in gets only ciphertext and the key wrapped per device; bob reads it decrypted. */
    @Test
    public void sentTextIsReadDecryptedByRecipient() throws Exception {
        login("bob", "Build3rBob");
        send(newThread(login("alice", "Wonder1and"), "Bob Baker", "Lunch"), "Meet at noon");
        Backend.Call sent = calls("send-message").get(calls("send-message").size() - 1);
        assertTrue(!sent.params.get("encrypted_text").isEmpty() && !sent.params.toString().contains("Meet at noon"));
        assertEquals(2, new JSONArray(sent.params.get("keys")).length());
        openMenu(login("bob", "Build3rBob"), "Inbox");
        row(open(NativeMessageCentreActivity.class), R.id.native_messagecentre_main_listview, "Lunch").performClick();
        row(open(NativeThreadMessagesActivity.class), R.id.native_thread_messages_recyclerview, "Meet at noon", "Alice Able");
    }

    /** Alice's own phone, running the same app code: signs in, wraps the key for the thread's devices, sends. */
    private void replyFromAlicesPhone(String threadId, String text) throws Exception {
        String jwt = phone("/cicms/api/v2/poweredapp/login", "", "identity", "alice", "password", "Wonder1and",
                "api_key", "poweredapp-local-api-key").getString("jwt");
        JSONArray devices = phone(API + "get-devices-of-thread", jwt, "user_id", "101", "thread_id", threadId).getJSONArray("devices");
        ArrayList<NativeMessageCentreKeyExchangeModel> keys = new ArrayList<>();
        for (int i = 0; i < devices.length(); i++) {
            JSONObject d = devices.getJSONObject(i);
            keys.add(new NativeMessageCentreKeyExchangeModel(d.getString("user_id"), d.getString("deviceUUID"), d.getString("public_key")));
        }
        NativeThreadMessagesNewMessageModel reply = new NativeThreadMessagesNewMessageModel();
        reply.setKeysToExchange(keys);
        reply.setPlain_text(text);
        phone(API + "send-message", jwt, "user_id", "101", "thread_id", threadId, "device_type", "0", "attachments", "[]",
                "keys", reply.getSendKeysJSONString(), "iv", reply.getText_iv_hex(), "encrypted_text", reply.getEnc_text());
    }

    private JSONObject phone(String path, String jwt, String... params) throws Exception {
        Uri.Builder query = new Uri.Builder();
        for (int i = 0; i < params.length; i += 2) {
            query.appendQueryParameter(params[i], params[i + 1]);
        }
        CommonAPIQueryDetails call = new CommonAPIQueryDetails();
        call.mContext = app;
        call.domain = backend.domain();
        call.jwt = jwt;
        call.requestUrl = path;
        call.requestMethod = "POST";
        call.requestQuery = query.build().getEncodedQuery();
        return new JSONObject(new CommonAPITask().doInBackground(call).jsonStr);
    }

    /** A push for a thread refreshes the open thread, and the inbox (the data's untitled thread moves to the top). */
    @Test
    public void pushRefreshesOpenThreadAndInbox() throws Exception {
        NativeThreadMessagesActivity thread = newThread(login("bob", "Build3rBob"), "Alice Able", "Keys");
        waitUntil(() -> calls("get-thread-metadata").stream().anyMatch(c -> c.params.get("thread_id").equals(thread.threadID)));
        // only the push may fetch now: the screen's 10 s poll is stopped
        ReflectionHelpers.callInstanceMethod(thread, "stopRefreshTimer");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        replyFromAlicesPhone(thread.threadID, "In the drawer");
        push(thread.threadID, "Alice answered");
        row(thread, R.id.native_thread_messages_recyclerview, "In the drawer", "Alice Able");
        NativeMessageCentreActivity inbox = start(NativeMessageCentreActivity.class, new Intent(app, NativeMessageCentreActivity.class));
        assertTrue(!shows(row(inbox, R.id.native_messagecentre_main_listview, "Keys"), "1"));
        replyFromAlicesPhone("9000", "Spare set?");
        push("9000", "Alice asked");
        // every thread of bob's is with alice: her first row is the top one, which showed "Keys"
        waitUntil(() -> shows(row(inbox, R.id.native_messagecentre_main_listview, "Alice Able"), "1"));
        assertTrue(!shows(row(inbox, R.id.native_messagecentre_main_listview, "Alice Able"), "Keys"));
        replyFromAlicesPhone(thread.threadID, "Top drawer");
        push(thread.threadID, "Alice answered again");
        row(inbox, R.id.native_messagecentre_main_listview, "Keys", "1");
    }

    /** The user picks an entry of the app's own options dialog. */
    private static void choose(int item) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
    }

    /** The camera or picker app answers the request the thread screen started. */
    private void deviceApp(NativeThreadMessagesActivity thread, byte[] content, boolean answerWithUri) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(thread).getNextStartedActivityForResult();
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (output == null) { // a picker: it hands back one of its own documents
            output = Uri.parse("content://media.documents/" + System.nanoTime());
            shadowOf(app.getContentResolver()).registerInputStreamSupplier(output, () -> new ByteArrayInputStream(content));
        } else { // a camera: it writes the file the app's FileProvider URI names (files-path "files" is the files dir)
            Files.write(new File(app.getFilesDir(), output.getPath().substring("/files/".length())).toPath(), content);
        }
        shadowOf(thread).receiveResult(request.intent, Activity.RESULT_OK, answerWithUri ? new Intent().setData(output) : null);
    }

    private static byte[] jpeg(int width, int height) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** Photo and video (a gallery image removed from the draft) go encrypted in one zip; bob's phone downloads, decrypts and shows them. */
    @Test
    public void attachmentsTravelEncryptedAndOpenDecrypted() throws Exception {
        login("bob", "Build3rBob");
        NativeThreadMessagesActivity draft = newThread(login("alice", "Wonder1and"), "Bob Baker", "Photos");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        for (String capture : new String[] {MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
            ResolveInfo camera = new ResolveInfo();
            camera.activityInfo = new ActivityInfo();
            camera.activityInfo.packageName = "com.example.camera";
            camera.activityInfo.name = "com.example.camera.Capture";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(capture), camera);
        }
        RecyclerView strip = draft.findViewById(R.id.native_thread_messages_draft_attachments_hr_list);
        byte[] photo = jpeg(640, 480);
        byte[] video = new byte[20000];
        draft.findViewById(R.id.native_thread_messages_draft_camera_button).performClick();
        choose(0);
        deviceApp(draft, photo, false);
        waitUntil(() -> strip.getAdapter().getItemCount() == 1);
        draft.findViewById(R.id.native_thread_messages_draft_attach_button).performClick();
        choose(0);
        deviceApp(draft, jpeg(300, 200), true);
        waitUntil(() -> strip.getAdapter().getItemCount() == 2);
        draft.findViewById(R.id.native_thread_messages_draft_camera_button).performClick();
        choose(1);
        deviceApp(draft, video, false); // the camera wrote the video to the output file and returns no intent
        waitUntil(() -> strip.getAdapter().getItemCount() == 3);
        strip.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        strip.layout(0, 0, 4000, 400);
        strip.getChildAt(1).findViewById(R.id.draft_attachment_delete_label).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> strip.getAdapter().getItemCount() == 2);
        send(draft, "Holiday photos");
        JSONArray attachments = new JSONArray(calls("send-message").get(calls("send-message").size() - 1).params.get("attachments"));
        assertEquals(2, attachments.length());
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals(FileTransferForegroundService.class.getName(), upload.getComponent().getClassName());
        Robolectric.buildService(FileTransferForegroundService.class, upload).create().startCommand(0, 1);
        waitUntil(() -> Application_PoweredBy.dbHelper.getAllFileTransfersRequiringAction().isEmpty());
        wipe(app.getFilesDir()); // bob reads on his own phone, which has none of alice's files
        openMenu(login("bob", "Build3rBob"), "Inbox");
        row(open(NativeMessageCentreActivity.class), R.id.native_messagecentre_main_listview, "Photos").performClick();
        NativeThreadMessagesActivity thread = open(NativeThreadMessagesActivity.class);
        File tmp = new File(app.getFilesDir(), "tmp");
        for (int i = 0; i < 2; i++) {
            JSONObject a = attachments.getJSONObject(i);
            File plain = new File(tmp, a.getString("attachment_id") + "." + a.getString("ext"));
            waitUntil(plain::exists);
            assertArrayEquals(a.getString("ext").equals("jpg") ? photo : video, Files.readAllBytes(plain.toPath()));
        }
        RecyclerView grid = row(thread, R.id.native_thread_messages_recyclerview, "Holiday photos").findViewById(R.id.item_recycler_view);
        for (int i = 0; i < 2; i++) { // the device's media player knows the video file
            JSONObject a = attachments.getJSONObject(i);
            File plain = new File(tmp, a.getString("attachment_id") + "." + a.getString("ext"));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(plain.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(30000, 0));
            grid.getChildAt(i).findViewById(R.id.attachment_thumbnail_imageview).performClick();
            NativeMediaDisplayActivity viewer = open(NativeMediaDisplayActivity.class);
            int shown = a.getString("ext").equals("jpg") ? R.id.native_media_display_imageview : R.id.native_media_display_videoview;
            assertTrue(viewer.findViewById(shown).getVisibility() == View.VISIBLE && !viewer.isFinishing());
            back();
        }
    }

    private static void wipe(File dir) {
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                wipe(f);
            }
            f.delete();
        }
    }
}
