// Part of the backend stand-in (see Backend.java): the native list, grid and List It modules.
// Each module of data "modules" that has a definition in data "native" (by id) is served under
// "/" + its link: the link itself gives the structure, "/data" the rows, "/images/<name>" the
// row images and, for List It, "/template" the page the app shows.
package pelvara.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

class NativeRoutes {
    private final Backend backend;

    private NativeRoutes(Backend backend) {
        this.backend = backend;
    }

    static void register(Backend b) {
        NativeRoutes r = new NativeRoutes(b);
        JSONArray modules = b.data.optJSONArray("modules");
        JSONObject defs = b.data.optJSONObject("native");
        for (int i = 0; modules != null && defs != null && i < modules.length(); i++) {
            JSONObject m = modules.optJSONObject(i);
            if (m != null && defs.has(m.optString("id"))) {
                String base = "/" + m.optString("link");
                String id = m.optString("id");
                b.routePrefix(base, req -> r.serve(id, base, req));
            }
        }
    }

    private Backend.Response serve(String id, String base, Backend.Request req) throws Exception {
        String rest = req.path.substring(base.length());
        JSONObject def = backend.data.getJSONObject("native").optJSONObject(id);
        if (def == null) {
            return Backend.Response.status(404, "No module " + id);
        }
        if (rest.isEmpty() || rest.equals("/")) {
            return Backend.Response.json(structure(def, base, req));
        }
        if (rest.equals("/data")) {
            return Backend.Response.json(data(def, req));
        }
        if (rest.startsWith("/images/")) {
            return image(def, rest.substring("/images/".length()));
        }
        if (rest.equals("/template") && def.optString("kind").equals("listit")) {
            return Backend.Response.html(template(id));
        }
        return Backend.Response.status(404, "Not found: " + req.path);
    }

    /** List and grid use the "ListModule*" keys, List It the "ListItModule*" keys. */
    private JSONObject structure(JSONObject def, String base, Backend.Request req) throws Exception {
        String prefix = def.optString("kind").equals("listit") ? "ListItModule" : "ListModule";
        JSONObject schema = new JSONObject().put("DataFields", def.getJSONArray("fields"));
        if (def.optString("kind").equals("grid")) {
            schema.put("Layout", def.optJSONArray("layouts") == null ? new JSONArray() : def.getJSONArray("layouts"));
        }
        JSONObject answer = new JSONObject()
                .put(prefix + "ID", def.optLong("id"))
                .put(prefix + "URL", base + "/data")
                .put(prefix + "Version", def.optLong("version"))
                .put("orderby", def.optString("orderby"))
                .put("orderdirection", def.optString("orderdirection", "A"))
                .put("doRefresh", def.optString("doRefresh", "false"))
                .put("doFlush", def.optString("doFlush", "false"))
                .put("DataSchema", schema);
        if (def.optString("kind").equals("listit")) {
            answer.put("ListItModuleTemplateURL", "http://" + req.host + base + "/template");
        }
        return answer;
    }

    /**
     * Rows changed at or after last_updated (Unix seconds) that this user may see, each with the
     * requested fields it has; a deleted row is sent as its key and IsDeleted "true".
     */
    private JSONObject data(JSONObject def, Backend.Request req) throws Exception {
        List<String> names = Arrays.asList(req.param("field_names").split(","));
        long since = req.param("last_updated").matches("\\d+") ? Long.parseLong(req.param("last_updated")) : 0;
        String key = null;
        JSONArray fields = def.getJSONArray("fields");
        for (int i = 0; i < fields.length(); i++) {
            if (fields.getJSONObject(i).optBoolean("IsKey")) {
                key = fields.getJSONObject(i).getString("FieldName");
            }
        }
        JSONArray out = new JSONArray();
        JSONArray rows = def.optJSONArray("rows");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            JSONArray users = row.optJSONArray("users");
            boolean visible = users == null;
            for (int u = 0; users != null && u < users.length(); u++) {
                visible |= users.optString(u).equals(req.param("userid"));
            }
            if (row.optLong("updated") < since || !visible) {
                continue;
            }
            JSONObject values = row.getJSONObject("values");
            JSONArray cells = new JSONArray();
            if (row.optBoolean("deleted")) {
                if (key == null) {
                    continue;
                }
                cells.put(cell(key, values.optString(key), null));
                cells.put(cell("IsDeleted", "true", null));
            } else {
                JSONObject styles = row.optJSONObject("styles");
                for (String name : names) {
                    if (values.has(name)) {
                        cells.put(cell(name, values.getString(name), styles == null ? null : styles.optJSONObject(name)));
                    }
                }
            }
            out.put(cells);
        }
        return new JSONObject().put("DataSchema", out);
    }

    private static JSONObject cell(String name, String value, JSONObject style) throws Exception {
        JSONObject c = new JSONObject().put("FieldName", name).put("FieldValue", value);
        for (java.util.Iterator<String> k = style == null ? null : style.keys(); k != null && k.hasNext(); ) {
            String n = k.next();
            c.put(n, style.get(n));
        }
        return c;
    }

    /** A small PNG filled with the colour the module's "images" gives this file name. */
    private Backend.Response image(JSONObject def, String name) throws Exception {
        JSONObject images = def.optJSONObject("images");
        if (images == null || !images.has(name)) {
            return Backend.Response.status(404, "No image " + name);
        }
        int rgb = Integer.parseInt(images.getString(name), 16);
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        Backend.Response r = new Backend.Response();
        r.contentType = "image/png";
        r.body = png.toByteArray();
        return r;
    }

    /**
     * The List It page: it asks the app for the list on load and shows what the app sends through
     * setListItData and setTranscriptionString; its links are the app's command URLs.
     */
    private String template(String id) throws Exception {
        String title = id;
        JSONArray modules = backend.data.optJSONArray("modules");
        for (int i = 0; modules != null && i < modules.length(); i++) {
            if (modules.getJSONObject(i).optString("id").equals(id)) {
                title = modules.getJSONObject(i).optString("title");
            }
        }
        return "<html><head><title>" + title + "</title><script>\n"
                + "function setListItData(a, rows, b, headers) {\n"
                + "  rows = JSON.parse(rows); headers = JSON.parse(headers);\n"
                + "  var h = '<tr>' + headers.map(function (x) { return '<th>' + x.header + '</th>'; }).join('') + '<th></th></tr>';\n"
                + "  rows.forEach(function (r, i) {\n"
                + "    h += '<tr onclick=\"location.href=\\'/xxxtablerowselectedxxx?row=' + (i + 1) + '\\'\">'\n"
                + "      + headers.map(function (x) { return '<td>' + r[x.header] + '</td>'; }).join('')\n"
                + "      + '<td><a href=\"/xxdeletelistitrowxx?row=' + i + '\">Delete</a></td></tr>';\n"
                + "  });\n"
                + "  document.getElementById('list').innerHTML = h;\n"
                + "}\n"
                + "function setTranscriptionString(html) { document.getElementById('transcription').innerHTML = html; }\n"
                + "window.onload = function () { location.href = '/xxxrequestlistitdataxxx'; };\n"
                + "</script></head><body><h1>" + title + "</h1><div id=\"transcription\"></div><table id=\"list\"></table>\n"
                + "<a href=\"/xxaddcurrenttranscriptionxx\">Add</a> <a href=\"/xxdeletecurrenttranscriptionxx\">Delete</a>"
                + " <a href=\"/xxclearcurrenttranscriptionxx\">Clear</a></body></html>";
    }
}
