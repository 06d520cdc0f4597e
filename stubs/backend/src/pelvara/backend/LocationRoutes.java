// Part of the backend stand-in (see Backend.java): the location list modules. Each module of
// data "location_modules" answers its structure at API + "location/<id>" and its rows at
// API + "location/data?module=<id>" (the data URL already holds its "?", the app appends
// "&field_names=...&last_updated=...&userid=..."). Images of data "location_images" are drawn
// as PNGs of their size and colour.
package pelvara.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

class LocationRoutes {
    private static final String BASE = AccountRoutes.API + "location/";

    private final Backend backend;

    private LocationRoutes(Backend backend) {
        this.backend = backend;
    }

    static void register(Backend b) {
        LocationRoutes r = new LocationRoutes(b);
        b.route(BASE + "data", r::data);
        b.routePrefix(BASE + "image/", r::image);
        b.routePrefix(BASE, r::structure);
    }

    private JSONObject module(String id) {
        JSONObject modules = backend.data.optJSONObject("location_modules");
        return modules == null ? null : modules.optJSONObject(id);
    }

    /** The module's schema: ids, version, order, flags and its fields in display order. */
    private Backend.Response structure(Backend.Request req) throws Exception {
        String id = req.path.substring(BASE.length());
        JSONObject m = module(id);
        if (m == null) {
            return Backend.Response.status(404, "No location module " + id);
        }
        return Backend.Response.json(new JSONObject()
                .put("ListModuleID", m.getLong("id"))
                .put("ListModuleURL", BASE + "data?module=" + id)
                .put("ListModuleVersion", m.getLong("version"))
                .put("orderby", m.optString("orderby"))
                .put("orderdirection", m.optString("orderdirection", "A"))
                .put("doRefresh", m.optString("doRefresh", "false"))
                .put("doFlush", m.optString("doFlush", "false"))
                .put("geosort", m.optString("geosort", "false"))
                .put("mapdefault", m.optString("mapdefault", "false"))
                .put("DataSchema", new JSONObject().put("DataFields", m.getJSONArray("fields"))));
    }

    /**
     * The rows changed after last_updated (epoch seconds), each as the asked field_names in that
     * order. Relative action links ("/...") are made absolute on the host the app called.
     */
    private Backend.Response data(Backend.Request req) throws Exception {
        JSONObject m = module(req.param("module"));
        if (m == null) {
            return Backend.Response.status(404, "No location module " + req.param("module"));
        }
        long since = req.param("last_updated").isEmpty() ? 0 : Long.parseLong(req.param("last_updated"));
        String[] names = req.param("field_names").split(",");
        JSONArray rows = m.getJSONArray("rows");
        JSONArray out = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.optLong("updated") <= since) {
                continue;
            }
            JSONObject values = row.getJSONObject("values");
            JSONArray fields = new JSONArray();
            for (String name : names) {
                if (!values.has(name)) {
                    continue;
                }
                Object v = values.get(name);
                JSONObject f = v instanceof JSONObject ? new JSONObject(v.toString())
                        : new JSONObject().put("FieldValue", v.toString());
                f.put("FieldName", name);
                if (f.optString("Link").startsWith("/")) {
                    f.put("Link", "http://" + req.host + f.getString("Link"));
                }
                fields.put(f);
            }
            out.put(fields);
        }
        return Backend.Response.json(new JSONObject().put("DataSchema", out));
    }

    /** A PNG of the image's width, height and colour from data "location_images". */
    private Backend.Response image(Backend.Request req) throws Exception {
        String name = req.path.substring((BASE + "image/").length());
        JSONObject images = backend.data.optJSONObject("location_images");
        JSONObject spec = images == null ? null : images.optJSONObject(name);
        if (spec == null) {
            return Backend.Response.status(404, "No image " + name);
        }
        BufferedImage img = new BufferedImage(spec.getInt("width"), spec.getInt("height"), BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(Integer.parseInt(spec.getString("colour"), 16)).getRGB();
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ImageIO.write(img, "png", buf);
        Backend.Response r = new Backend.Response();
        r.contentType = "image/png";
        r.body = buf.toByteArray();
        return r;
    }
}
