// Part of the backend stand-in (see Backend.java): the end-to-end encrypted message centre under
// /cicms/api/v2/poweredapp/enc_messaging/. Contacts come from data "messaging"."contacts"
// (user_id -> user_ids), threads that exist from the start from "messaging"."threads" ({thread_id,
// title, members, created_at}); threads, messages, per-device wrapped keys, read marks and
// attachment zips are kept in memory. Device public keys are the ones the login route keeps (Backend.devices).
// Only ciphertext, wrapped keys and IVs ever arrive here.
package pelvara.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class MessagingRoutes {
    static final String BASE = AccountRoutes.API + "enc_messaging/";

    static class MessageThread {
        long id;
        String title;
        int type;
        String createdAt;
        String msgCreatedAt;
        final List<String> members = new ArrayList<>();
        /** user_id -> highest msg_id that user has reported as read */
        final Map<String, Long> readUpTo = new ConcurrentHashMap<>();
    }

    static class Message {
        long id;
        MessageThread thread;
        String senderId;
        String createdAt;
        String iv;
        String encryptedText;
        /** "user_id|deviceUUID" -> message key wrapped for that device */
        final Map<String, String> keys = new LinkedHashMap<>();
        JSONArray attachments = new JSONArray();
        byte[] zip;
    }

    private final Backend backend;
    private final AtomicLong nextThreadId = new AtomicLong(300);
    private final AtomicLong nextMessageId = new AtomicLong(5000);
    private final Map<Long, MessageThread> threads = new ConcurrentHashMap<>();
    private final Map<Long, Message> messages = new ConcurrentHashMap<>();

    private MessagingRoutes(Backend backend) {
        this.backend = backend;
        JSONObject messaging = backend.data.optJSONObject("messaging");
        JSONArray seeded = messaging == null ? null : messaging.optJSONArray("threads");
        for (int i = 0; seeded != null && i < seeded.length(); i++) {
            JSONObject s = seeded.optJSONObject(i);
            MessageThread t = new MessageThread();
            t.id = s.optLong("thread_id");
            t.title = s.optString("title");
            t.type = 1;
            t.createdAt = t.msgCreatedAt = s.optString("created_at");
            for (int j = 0; j < s.optJSONArray("members").length(); j++) {
                t.members.add(s.optJSONArray("members").optString(j));
            }
            threads.put(t.id, t);
        }
    }

    static void register(Backend b) {
        MessagingRoutes r = new MessagingRoutes(b);
        b.route(BASE + "get-contacts", r::contacts);
        b.route(BASE + "create-message-thread", r::createThread);
        b.route(BASE + "get-message-threads", r::threads);
        b.route(BASE + "get-devices-of-thread", r::devices);
        b.route(BASE + "send-message", r::send);
        b.route(BASE + "get-thread-metadata", r::metadata);
        b.route(BASE + "get-message-content", r::content);
        b.route(BASE + "report-user-activity", r::report);
        b.routePrefix(BASE + "send-message-attachment/", r::upload);
        b.routePrefix(BASE + "get-message-attachment/", r::download);
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date());
    }

    private static Backend.Response fail(int status, String message) throws Exception {
        Backend.Response r = Backend.Response.json(new JSONObject().put("error", message));
        r.status = status;
        return r;
    }

    /** The caller: a live session whose user matches the user_id sent (when one is sent). */
    private String caller(Backend.Request req) {
        JSONObject u = backend.sessionUser(req);
        if (u == null) {
            return null;
        }
        String id = u.optString("user_id");
        String sent = req.param("user_id");
        return sent.isEmpty() || sent.equals(id) ? id : null;
    }

    private JSONObject findUser(String userId) {
        JSONArray users = backend.data.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            if (users.optJSONObject(i).optString("user_id").equals(userId)) {
                return users.optJSONObject(i);
            }
        }
        return null;
    }

    private Set<String> contactIds(String userId) {
        Set<String> ids = new HashSet<>();
        JSONObject messaging = backend.data.optJSONObject("messaging");
        JSONArray list = messaging == null ? null : messaging.optJSONObject("contacts").optJSONArray(userId);
        for (int i = 0; list != null && i < list.length(); i++) {
            ids.add(list.optString(i));
        }
        return ids;
    }

    private JSONObject person(String userId) throws Exception {
        JSONObject u = findUser(userId);
        String name = u == null ? "" : (u.optString("first_name") + " " + u.optString("last_name")).trim();
        return new JSONObject().put("user_id", Long.parseLong(userId)).put("contact_name", name)
                .put("image_url", u == null ? "" : u.optString("profile_image"));
    }

    /** The thread named by thread_id when the caller is one of its members, else null. */
    private MessageThread memberThread(String threadId, String caller) {
        try {
            MessageThread t = threads.get(Long.parseLong(threadId));
            return t != null && t.members.contains(caller) ? t : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Message memberMessage(String msgId, String caller) {
        try {
            Message m = messages.get(Long.parseLong(msgId));
            return m != null && m.thread.members.contains(caller) ? m : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Backend.Response contacts(Backend.Request req) throws Exception {
        String me = caller(req);
        if (me == null) {
            return fail(401, "Not signed in");
        }
        JSONArray out = new JSONArray();
        for (String id : contactIds(me)) {
            if (!id.equals(me) && findUser(id) != null) {
                out.put(person(id));
            }
        }
        return Backend.Response.json(new JSONObject().put("contacts", out));
    }

    private Backend.Response createThread(Backend.Request req) throws Exception {
        String me = caller(req);
        if (me == null) {
            return fail(401, "Not signed in");
        }
        String recipient = req.param("recipient_id");
        if (!contactIds(me).contains(recipient) || req.param("title").trim().isEmpty()) {
            return fail(400, "Unknown recipient or no title");
        }
        MessageThread t = new MessageThread();
        t.id = nextThreadId.incrementAndGet();
        t.title = req.param("title").trim();
        t.type = req.param("thread_type").isEmpty() ? 1 : Integer.parseInt(req.param("thread_type"));
        t.createdAt = now();
        t.msgCreatedAt = t.createdAt;
        t.members.add(me);
        t.members.add(recipient);
        threads.put(t.id, t);
        return Backend.Response.json(new JSONObject().put("thread_id", t.id));
    }

    private List<Message> messagesOf(MessageThread t) {
        List<Message> out = new ArrayList<>();
        for (Message m : messages.values()) {
            if (m.thread == t) {
                out.add(m);
            }
        }
        out.sort((a, b) -> Long.compare(a.id, b.id));
        return out;
    }

    private Backend.Response threads(Backend.Request req) throws Exception {
        String me = caller(req);
        if (me == null) {
            return fail(401, "Not signed in");
        }
        List<MessageThread> mine = new ArrayList<>();
        for (MessageThread t : threads.values()) {
            if (t.members.contains(me)) {
                mine.add(t);
            }
        }
        mine.sort((a, b) -> b.msgCreatedAt.compareTo(a.msgCreatedAt) != 0
                ? b.msgCreatedAt.compareTo(a.msgCreatedAt) : Long.compare(b.id, a.id));
        JSONArray out = new JSONArray();
        for (MessageThread t : mine) {
            List<Message> all = messagesOf(t);
            JSONArray members = new JSONArray();
            for (String id : t.members) {
                long read = t.readUpTo.getOrDefault(id, 0L);
                int unseen = 0;
                long latest = 0;
                for (Message m : all) {
                    if (!m.senderId.equals(id)) {
                        latest = m.id;
                        unseen += m.id > read ? 1 : 0;
                    }
                }
                members.put(person(id).put("user_id", id).put("unseen_count", unseen).put("latest_received", latest));
            }
            out.put(new JSONObject().put("thread_id", t.id).put("thread_title", t.title).put("thread_type", t.type)
                    .put("created_at", t.createdAt).put("msg_created_at", t.msgCreatedAt).put("members", members));
        }
        return Backend.Response.json(new JSONObject().put("threads", out));
    }

    /** The registered devices of every member, the caller's own included. */
    private Backend.Response devices(Backend.Request req) throws Exception {
        String me = caller(req);
        MessageThread t = me == null ? null : memberThread(req.param("thread_id"), me);
        if (t == null) {
            return fail(me == null ? 401 : 404, "No such thread");
        }
        JSONArray out = new JSONArray();
        for (String id : t.members) {
            for (Map.Entry<String, String> d : backend.devices.getOrDefault(id, Map.of()).entrySet()) {
                out.put(new JSONObject().put("user_id", Long.parseLong(id)).put("deviceUUID", d.getKey())
                        .put("public_key", d.getValue()));
            }
        }
        return Backend.Response.json(new JSONObject().put("devices", out));
    }

    private Backend.Response send(Backend.Request req) throws Exception {
        String me = caller(req);
        MessageThread t = me == null ? null : memberThread(req.param("thread_id"), me);
        if (t == null) {
            return fail(me == null ? 401 : 404, "No such thread");
        }
        JSONArray keys = new JSONArray(req.param("keys").isEmpty() ? "[]" : req.param("keys"));
        JSONArray attachments = new JSONArray(req.param("attachments").isEmpty() ? "[]" : req.param("attachments"));
        if (req.param("iv").isEmpty() || (req.param("encrypted_text").isEmpty() && attachments.length() == 0)) {
            return fail(400, "Nothing to send");
        }
        Message m = new Message();
        m.id = nextMessageId.incrementAndGet();
        m.thread = t;
        m.senderId = me;
        m.createdAt = now();
        m.iv = req.param("iv");
        m.encryptedText = req.param("encrypted_text");
        for (int i = 0; i < keys.length(); i++) {
            JSONObject k = keys.getJSONObject(i);
            String user = k.optString("user_id");
            String device = k.optString("deviceUUID");
            // keys only for registered devices of the thread's members
            if (t.members.contains(user) && backend.devices.getOrDefault(user, Map.of()).containsKey(device)
                    && !k.optString("enc_shared_secret").isEmpty()) {
                m.keys.put(user + "|" + device, k.optString("enc_shared_secret"));
            }
        }
        for (int i = 0; i < attachments.length(); i++) {
            JSONObject a = attachments.getJSONObject(i);
            m.attachments.put(new JSONObject().put("app_attachment_id", a.optString("attachment_id"))
                    .put("msg_id", m.id).put("ext", a.optString("ext")).put("iv", a.optString("iv")));
        }
        messages.put(m.id, m);
        t.msgCreatedAt = m.createdAt;
        t.readUpTo.merge(me, m.id, Math::max);
        return Backend.Response.json(new JSONObject().put("msg_id", m.id));
    }

    /** The thread's messages, oldest first, each with the message key wrapped for the caller's device. */
    private Backend.Response metadata(Backend.Request req) throws Exception {
        String me = caller(req);
        MessageThread t = me == null ? null : memberThread(req.param("thread_id"), me);
        if (t == null) {
            return fail(me == null ? 401 : 404, "No such thread");
        }
        JSONArray out = new JSONArray();
        for (Message m : messagesOf(t)) {
            out.put(new JSONObject().put("msg_id", m.id).put("sender_id", Long.parseLong(m.senderId))
                    .put("created_at", m.createdAt).put("iv", m.iv).put("content_available", 1)
                    .put("enc_shared_secret", m.keys.getOrDefault(me + "|" + req.param("deviceUUID"), ""))
                    .put("attachment_url", m.zip == null ? "" : BASE + "get-message-attachment/" + m.id)
                    .put("attachments", m.attachments));
        }
        return Backend.Response.json(new JSONObject().put("data", out));
    }

    private Backend.Response content(Backend.Request req) throws Exception {
        String me = caller(req);
        Message m = me == null ? null : memberMessage(req.param("msg_id"), me);
        if (m == null) {
            return fail(me == null ? 401 : 404, "No such message");
        }
        return Backend.Response.json(new JSONObject().put("encrypted_text", m.encryptedText).put("iv", m.iv));
    }

    private Backend.Response report(Backend.Request req) throws Exception {
        String me = caller(req);
        MessageThread t = me == null ? null : memberThread(req.param("thread_id"), me);
        Message m = t == null ? null : memberMessage(req.param("msg_id"), me);
        if (m == null || m.thread != t || !req.param("state_id").equals("2")) {
            return fail(me == null ? 401 : 400, "Unknown message or state");
        }
        t.readUpTo.merge(me, m.id, Math::max);
        return Backend.Response.json(new JSONObject().put("success", true));
    }

    /** multipart/form-data from the sender: part "file" is the zip of the message's encrypted attachments. */
    private Backend.Response upload(Backend.Request req) throws Exception {
        List<String> type = req.headers.get("Content-Type");
        Map<String, byte[]> parts = type == null ? Map.of() : multipart(req.body, type.get(0));
        for (Map.Entry<String, byte[]> p : parts.entrySet()) {
            if (!p.getKey().equals("file")) {
                req.params.putIfAbsent(p.getKey(), new String(p.getValue(), StandardCharsets.UTF_8));
            }
        }
        String me = caller(req);
        Message m = me == null ? null : memberMessage(req.path.substring((BASE + "send-message-attachment/").length()), me);
        if (m == null || !m.senderId.equals(me)) {
            return fail(me == null ? 401 : 404, "No such message");
        }
        byte[] zip = parts.get("file");
        Set<String> expected = new HashSet<>();
        for (int i = 0; i < m.attachments.length(); i++) {
            JSONObject a = m.attachments.getJSONObject(i);
            expected.add(a.optString("app_attachment_id") + "." + a.optString("ext"));
        }
        Set<String> found = new HashSet<>();
        if (zip != null) {
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
                for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                    found.add(e.getName());
                }
            }
        }
        if (found.isEmpty() || !found.equals(expected)) {
            return fail(400, "The zip must hold exactly the message's attachments");
        }
        m.zip = zip;
        return Backend.Response.json(new JSONObject().put("success", true).put("msg_id", m.id));
    }

    private Backend.Response download(Backend.Request req) throws Exception {
        String me = caller(req);
        Message m = me == null ? null : memberMessage(req.path.substring((BASE + "get-message-attachment/").length()), me);
        if (m == null || m.zip == null) {
            return fail(me == null ? 401 : 404, "No attachments");
        }
        Backend.Response r = new Backend.Response();
        r.contentType = "application/zip";
        r.body = m.zip;
        return r;
    }

    /** name -> content of each part of a multipart/form-data body. */
    static Map<String, byte[]> multipart(byte[] body, String contentType) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        int b = contentType.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        byte[] delimiter = ("--" + contentType.substring(b + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, start);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int n = headers.indexOf("name=\"");
            if (n >= 0) {
                String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
                int contentEnd = next - 2; // the CRLF before the delimiter
                byte[] content = new byte[Math.max(0, contentEnd - (headersEnd + 4))];
                System.arraycopy(body, headersEnd + 4, content, 0, content.length);
                parts.put(name, content);
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
