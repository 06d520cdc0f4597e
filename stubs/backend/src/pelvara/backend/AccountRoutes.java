// Part of the backend stand-in (see Backend.java): login, two-step login, business codes, config
// download, logout, triggers, action links (API buttons and regions) and the module web pages.
package pelvara.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class AccountRoutes {
    static final String API = "/cicms/api/v2/poweredapp/";

    private final Backend backend;
    private final SecureRandom random = new SecureRandom();
    /** user_id -> code sent for the second login step */
    private final Map<String, String> pendingCodes = new ConcurrentHashMap<>();

    private AccountRoutes(Backend backend) {
        this.backend = backend;
    }

    static void register(Backend b) {
        AccountRoutes r = new AccountRoutes(b);
        b.route(API + "login", r::login);
        b.route(API + "login_twostep", r::loginTwoStep);
        b.route(API + "login_twostep_code", r::loginTwoStepCode);
        b.route(API + "businesscode", r::businessCode);
        b.route(API + "config", r::config);
        b.route(API + "logout", r::logout);
        b.routePrefix(API + "trigger/", r::trigger);
        b.routePrefix(API + "action/", r::action);
        b.routePrefix("/", r::page);
    }

    private static JSONObject error(String message) throws Exception {
        return new JSONObject().put("error", message);
    }

    /** The user for these credentials, a guest made from the device's UUID, or null. */
    private JSONObject authenticate(Backend.Request req) throws Exception {
        String apiKey = backend.data.optString("api_key", "");
        if (!apiKey.isEmpty() && !apiKey.equals(req.param("api_key"))) {
            return null;
        }
        JSONObject guest = backend.data.optJSONObject("guest");
        if (guest != null && guest.optString("identity").equals(req.param("identity"))
                && guest.optString("password").equals(req.param("password"))) {
            String device = req.param("device_uuid");
            if (device.isEmpty()) {
                return null;
            }
            JSONObject u = new JSONObject(guest.toString());
            u.put("user_id", "guest-" + device);
            return u;
        }
        JSONObject u = backend.user(req.param("identity"));
        if (u == null || !u.optString("password").equals(req.param("password"))) {
            return null;
        }
        return u;
    }

    /** The user's environment on this machine: its "environment" host with this port, else the request's host. */
    private String environment(JSONObject user, Backend.Request req) {
        String env = user.optString("environment", "");
        return env.isEmpty() ? req.host : env + ":" + backend.port();
    }

    private JSONObject userFields(JSONObject u, Backend.Request req, String deviceUuid) throws Exception {
        return new JSONObject()
                .put("user_id", u.optString("user_id"))
                .put("first_name", u.optString("first_name"))
                .put("last_name", u.optString("last_name"))
                .put("email", u.optString("email"))
                .put("username", u.optString("username", u.optString("identity")))
                .put("profile_image", u.optString("profile_image"))
                .put("environment", environment(u, req))
                .put("device_uuid", deviceUuid);
    }

    /** The full login answer, with a new session (cookie and jwt); keeps the device's key and push token. */
    private Backend.Response loggedIn(JSONObject u, Backend.Request req) throws Exception {
        String device = req.param("install_uuid");
        if (device.isEmpty()) {
            device = req.param("device_uuid");
        }
        if (device.isEmpty()) {
            device = UUID.nameUUIDFromBytes(u.optString("user_id").getBytes()).toString();
        }
        if (!req.param("public_key").isEmpty()) {
            backend.devices.computeIfAbsent(u.optString("user_id"), k -> new ConcurrentHashMap<>())
                    .put(device, req.param("public_key"));
        }
        if (!req.param("push_token").isEmpty()) {
            backend.pushTokens.put(u.optString("user_id"), req.param("push_token"));
        }
        String token = UUID.randomUUID().toString();
        backend.sessions.put(token, u);
        JSONObject answer = new JSONObject()
                .put("jwt", token)
                .put("user", userFields(u, req, device))
                .put("modules", u.has("modules") ? pick("modules", u.optJSONArray("modules"))
                        : backend.data.optJSONArray("modules"))
                .put("regions", pick("regions", u.optJSONArray("regions")))
                .put("user_shortcuts", pick("shortcuts", u.optJSONArray("shortcuts")));
        Backend.Response r = Backend.Response.json(answer);
        r.headers.put("Set-Cookie", "session=" + token + "; Path=/");
        if (u.has("extra_cookie")) {
            // a second Set-Cookie header (header names ignore case), as the user's site sends it
            r.headers.put("set-cookie", u.optString("extra_cookie"));
        }
        return r;
    }

    /** The objects of data[list] whose "id" is named in ids, in the order of ids. */
    private JSONArray pick(String list, JSONArray ids) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray all = backend.data.optJSONArray(list);
        for (int i = 0; ids != null && i < ids.length(); i++) {
            for (int j = 0; all != null && j < all.length(); j++) {
                JSONObject item = all.getJSONObject(j);
                if (item.optString("id").equals(ids.optString(i))) {
                    out.put(item);
                }
            }
        }
        return out;
    }

    private Backend.Response login(Backend.Request req) throws Exception {
        JSONObject u = authenticate(req);
        if (u == null) {
            return Backend.Response.json(error("Invalid identity or password"));
        }
        return loggedIn(u, req);
    }

    private Backend.Response loginTwoStep(Backend.Request req) throws Exception {
        JSONObject u = authenticate(req);
        if (u == null) {
            return Backend.Response.json(error("Invalid identity or password"));
        }
        String code = String.format("%06d", random.nextInt(1000000));
        pendingCodes.put(u.optString("user_id"), code);
        backend.outbox.put(u.optString("identity"), code);
        return Backend.Response.json(new JSONObject().put("user", userFields(u, req, "")));
    }

    private Backend.Response loginTwoStepCode(Backend.Request req) throws Exception {
        JSONObject u = authenticate(req);
        String expected = u == null ? null : pendingCodes.get(u.optString("user_id"));
        if (expected == null || !u.optString("user_id").equals(req.param("user_id"))
                || !expected.equals(req.param("phone_code"))) {
            return Backend.Response.json(error("Invalid code"));
        }
        pendingCodes.remove(u.optString("user_id"));
        return loggedIn(u, req);
    }

    private Backend.Response businessCode(Backend.Request req) throws Exception {
        JSONObject codes = backend.data.optJSONObject("business_codes");
        String host = codes == null ? "" : codes.optString(req.param("business_code").toLowerCase(), "");
        if (host.isEmpty()) {
            return Backend.Response.json(error("Unknown business code"));
        }
        return Backend.Response.json(new JSONObject().put("domain", host + ":" + backend.port()));
    }

    private Backend.Response config(Backend.Request req) throws Exception {
        JSONObject configs = backend.data.optJSONObject("configs");
        JSONObject config = configs == null ? null : configs.optJSONObject(req.param("code"));
        return Backend.Response.json(config == null ? error("Unknown config " + req.param("code")) : config);
    }

    private Backend.Response logout(Backend.Request req) throws Exception {
        JSONObject u = backend.sessions.remove(req.param("jwt"));
        backend.sessions.values().removeIf(s -> u != null && s.optString("user_id").equals(u.optString("user_id")));
        return Backend.Response.json(new JSONObject().put("success", u != null));
    }

    /** A shortcut's trigger: answered with the shortcut's reply, for the user who sent it. */
    private Backend.Response trigger(Backend.Request req) throws Exception {
        JSONArray shortcuts = backend.data.optJSONArray("shortcuts");
        for (int i = 0; shortcuts != null && i < shortcuts.length(); i++) {
            JSONObject s = shortcuts.getJSONObject(i);
            if (req.path.equals(s.optString("data_url")) || req.path.endsWith("/" + s.optString("data_url"))) {
                JSONObject u = findUser(req.param("userid"));
                String who = u == null ? "guest" : u.optString("first_name");
                return Backend.Response.json(new JSONObject().put("success", true)
                        .put("message", s.optString("reply", s.optString("title")) + ", " + who));
            }
        }
        return Backend.Response.json(new JSONObject().put("success", false).put("message", "Unknown trigger"));
    }

    /** An API button or region link: recorded, and answered with what was recorded. */
    private Backend.Response action(Backend.Request req) throws Exception {
        String name = req.path.substring((API + "action/").length());
        backend.actions.add(new Backend.Call(req.path, new java.util.LinkedHashMap<>(req.params)));
        String message = "Recorded " + name;
        if (!req.param("userid").isEmpty()) {
            message += " for user " + req.param("userid");
        }
        if (!req.param("regionid").isEmpty()) {
            message += " at region " + req.param("regionid");
        }
        return Backend.Response.json(new JSONObject().put("success", true).put("message", message));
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

    /**
     * A web page: a module's page at "/" + its link, or one of data "pages" by path. A module
     * marked "protected" needs a live session; without one the page redirects to the session
     * renewal path of the data files, as the real site does when its session has run out.
     */
    private Backend.Response page(Backend.Request req) throws Exception {
        String path = req.path;
        JSONArray modules = backend.data.optJSONArray("modules");
        for (int i = 0; modules != null && i < modules.length(); i++) {
            JSONObject m = modules.getJSONObject(i);
            if (path.equals("/" + m.optString("link")) && m.optInt("nativemodule", 0) == 0) {
                JSONObject u = backend.sessionUser(req);
                if (m.optBoolean("protected") && u == null) {
                    Backend.Response r = Backend.Response.status(302, "");
                    r.headers.put("Location", backend.data.optString("session_renewal_path", "/xxsessionrenewalxx"));
                    return r;
                }
                String who = u == null ? "" : "<p>Signed in as " + u.optString("first_name") + "</p>";
                return Backend.Response.html("<html><head><title>" + m.optString("title") + "</title></head><body><h1>"
                        + m.optString("title") + "</h1>" + who + m.optString("content") + "</body></html>");
            }
        }
        JSONObject pages = backend.data.optJSONObject("pages");
        if (pages != null && pages.has(path)) {
            return Backend.Response.html("<html><body>" + pages.getString(path) + "</body></html>");
        }
        return Backend.Response.status(404, "Not found: " + path);
    }
}
