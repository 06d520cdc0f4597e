// Stand-in for the app's own backend, which cannot be had here: a small working replacement on
// the JDK's HTTP server. It reads users, modules and module content from the JSON files in
// stubs/backend/data/, keeps what the app sends in memory, and computes each answer from the
// request. Started by the README's command (main) and by the tests on a free loopback port.
package pelvara.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class Backend {

    /** One HTTP request, with its query and form fields merged into params. */
    public static class Request {
        public String method;
        public String path;
        public String host;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, String> cookies = new LinkedHashMap<>();
        public Map<String, List<String>> headers;
        public byte[] body = new byte[0];

        public String param(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }
    }

    /** An answer: status, content type, body and extra headers. */
    public static class Response {
        public int status = 200;
        public String contentType = "application/json; charset=utf-8";
        public byte[] body = new byte[0];
        public final Map<String, String> headers = new LinkedHashMap<>();

        public static Response json(Object json) {
            Response r = new Response();
            r.body = json.toString().getBytes(StandardCharsets.UTF_8);
            return r;
        }

        public static Response html(String html) {
            Response r = new Response();
            r.contentType = "text/html; charset=utf-8";
            r.body = html.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        public static Response status(int status, String text) {
            Response r = html(text);
            r.status = status;
            return r;
        }
    }

    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    /** A request that reached a route, kept for anyone who wants to see what the app sent. */
    public static class Call {
        public final String path;
        public final Map<String, String> params;
        /** The HTTP method, for the requests that reached a route. */
        public String method;

        Call(String path, Map<String, String> params) {
            this.path = path;
            this.params = params;
        }
    }

    private final HttpServer server;
    public final JSONObject data;
    private final Map<String, Handler> exact = new ConcurrentHashMap<>();
    private final Map<String, Handler> prefixes = Collections.synchronizedMap(new LinkedHashMap<>());
    public final List<Call> calls = Collections.synchronizedList(new ArrayList<>());
    /** Messages this stand-in "sends" to users (two-step codes): identity -> last message. */
    public final Map<String, String> outbox = new ConcurrentHashMap<>();
    /** Live sessions: session cookie or jwt -> user object from the data files. */
    public final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    /** Device public keys sent at login: user_id -> (device UUID -> PEM). */
    public final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    /** Push tokens sent at login: user_id -> token. */
    public final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    /** API-button and region calls, in order. */
    public final List<Call> actions = Collections.synchronizedList(new ArrayList<>());

    public Backend(int port, File dataDir) throws IOException {
        data = loadData(dataDir);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newFixedThreadPool(4, run -> {
            Thread t = new Thread(run, "backend-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::serve);
        AccountRoutes.register(this);
        ShellRoutes.register(this);
        NativeRoutes.register(this);
        MessagingRoutes.register(this);
        LocationRoutes.register(this);
    }

    public static Backend start(int port, File dataDir) throws IOException {
        Backend backend = new Backend(port, dataDir);
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** This machine's domain as the app names it: host:port. */
    public String domain() {
        return "127.0.0.1:" + port();
    }

    public void route(String path, Handler handler) {
        exact.put(path, handler);
    }

    public void routePrefix(String prefix, Handler handler) {
        prefixes.put(prefix, handler);
    }

    /** Merges every *.json file of the folder: arrays are joined, objects merged key by key. */
    static JSONObject loadData(File dir) throws IOException {
        JSONObject all = new JSONObject();
        File[] files = dir.listFiles((d, name) -> name.endsWith(".json"));
        if (files == null) {
            throw new IOException("No data folder at " + dir);
        }
        java.util.Arrays.sort(files);
        try {
            for (File f : files) {
                JSONObject part = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                for (Iterator<String> it = part.keys(); it.hasNext(); ) {
                    String key = it.next();
                    Object value = part.get(key);
                    Object old = all.opt(key);
                    if (old instanceof JSONArray && value instanceof JSONArray) {
                        for (int i = 0; i < ((JSONArray) value).length(); i++) {
                            ((JSONArray) old).put(((JSONArray) value).get(i));
                        }
                    } else if (old instanceof JSONObject && value instanceof JSONObject) {
                        for (Iterator<String> k = ((JSONObject) value).keys(); k.hasNext(); ) {
                            String name = k.next();
                            ((JSONObject) old).put(name, ((JSONObject) value).get(name));
                        }
                    } else {
                        all.put(key, value);
                    }
                }
            }
        } catch (JSONException e) {
            throw new IOException("Bad data file: " + e.getMessage(), e);
        }
        return all;
    }

    /** The user of the data files with this identity (case-insensitive), or null. */
    public JSONObject user(String identity) {
        JSONArray users = data.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject u = users.optJSONObject(i);
            if (u != null && u.optString("identity").equalsIgnoreCase(identity)) {
                return u;
            }
        }
        return null;
    }

    /** The user of a request: by its session cookie, its jwt parameter or Bearer header. */
    public JSONObject sessionUser(Request request) {
        JSONObject u = sessions.get(request.cookies.getOrDefault("session", ""));
        if (u == null) {
            u = sessions.get(request.param("jwt"));
        }
        List<String> auth = request.headers.get("Authorization");
        if (u == null && auth != null && !auth.isEmpty() && auth.get(0).startsWith("Bearer ")) {
            u = sessions.get(auth.get(0).substring(7));
        }
        return u;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = parse(exchange);
            Handler handler = exact.get(request.path);
            if (handler == null) {
                String best = null;
                synchronized (prefixes) {
                    for (String prefix : prefixes.keySet()) {
                        if (request.path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                            best = prefix;
                        }
                    }
                }
                handler = best == null ? null : prefixes.get(best);
            }
            if (handler == null) {
                response = Response.status(404, "Not found: " + request.path);
            } else {
                Call call = new Call(request.path, new LinkedHashMap<>(request.params));
                call.method = request.method;
                calls.add(call);
                response = handler.handle(request);
            }
        } catch (Exception e) {
            response = Response.status(500, "Error: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        for (Map.Entry<String, String> h : response.headers.entrySet()) {
            exchange.getResponseHeaders().add(h.getKey(), h.getValue());
        }
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    private static Request parse(HttpExchange exchange) throws IOException {
        Request r = new Request();
        r.method = exchange.getRequestMethod();
        r.path = exchange.getRequestURI().getRawPath();
        r.headers = exchange.getRequestHeaders();
        r.host = exchange.getRequestHeaders().getFirst("Host");
        parseForm(exchange.getRequestURI().getRawQuery(), r.params);
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            in.transferTo(buf);
            r.body = buf.toByteArray();
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (r.body.length > 0 && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
            parseForm(new String(r.body, StandardCharsets.UTF_8), r.params);
        }
        List<String> cookieHeaders = exchange.getRequestHeaders().get("Cookie");
        if (cookieHeaders != null) {
            for (String header : cookieHeaders) {
                for (String part : header.split(";")) {
                    int eq = part.indexOf('=');
                    if (eq > 0) {
                        r.cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
                    }
                }
            }
        }
        return r;
    }

    static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Runs the stand-in until stopped: [port] [data folder]; port 8080 by default. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : "stubs/backend/data");
        Backend backend = start(port, dir);
        System.out.println("Backend stand-in on http://" + backend.domain() + "/ with data from " + dir);
    }
}
