// Part of the backend stand-in (see Backend.java): the pages of the scanner modules (barcode and
// number scanner), which look up the scanned value in the "lookups" of the data files.
package pelvara.backend;

import org.json.JSONArray;
import org.json.JSONObject;

class ShellRoutes {

    private final Backend backend;

    private ShellRoutes(Backend backend) {
        this.backend = backend;
    }

    /** One route per module with a "lookup": "/" + its link. */
    static void register(Backend b) {
        ShellRoutes r = new ShellRoutes(b);
        JSONArray modules = b.data.optJSONArray("modules");
        for (int i = 0; modules != null && i < modules.length(); i++) {
            JSONObject m = modules.optJSONObject(i);
            if (m != null && m.has("lookup")) {
                b.route("/" + m.optString("link"), req -> r.lookup(m, req));
            }
        }
    }

    /**
     * The record for the scanned value (parameter "barcode" or "number"). Like the module pages,
     * a "protected" module without a live session redirects to the session renewal path.
     */
    private Backend.Response lookup(JSONObject module, Backend.Request req) throws Exception {
        JSONObject user = backend.sessionUser(req);
        if (module.optBoolean("protected") && user == null) {
            Backend.Response r = Backend.Response.status(302, "");
            r.headers.put("Location", backend.data.optString("session_renewal_path", "/xxsessionrenewalxx"));
            return r;
        }
        String value = req.param("barcode").isEmpty() ? req.param("number") : req.param("barcode");
        JSONObject lookups = backend.data.optJSONObject("lookups");
        JSONObject table = lookups == null ? null : lookups.optJSONObject(module.optString("lookup"));
        String record = table == null ? "" : table.optString(value, "");
        if (record.isEmpty()) {
            return Backend.Response.status(404, "<html><body><p>No record for " + value + "</p></body></html>");
        }
        return Backend.Response.html("<html><body><h1>" + module.optString("title") + "</h1><p>" + record
                + "</p><p>Checked by " + (user == null ? "guest" : user.optString("first_name")) + "</p></body></html>");
    }
}
