package pelvara.com.apppoweredby_android;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background task that fetches a location module's schema from its schema URL and returns the updated
 * module and its fields. A failed fetch (network error, non-200, empty or unparsable body) returns
 * a result whose module is null, and the caller's module is left untouched. When the version is
 * unchanged the fields are the stored ones, so they carry the local field IDs the data task needs.
 */
public class LocationListStructureTask extends AsyncTask<LocationListModule, Void, LocationListStructureResponseResult> {

    private static String TAG = "LocationListStructureTask";

    @Override
    protected LocationListStructureResponseResult doInBackground(LocationListModule... param) {
        LocationListStructureResponseResult resultObj = new LocationListStructureResponseResult();

        LocationListModule modObj = param[0];

        if (modObj.Location_Module_Schema_Url != null && modObj.Location_Module_Schema_Url.toLowerCase().startsWith("http://")) {
            resultObj.httpString = "http://";
        }
        else {
            resultObj.httpString = "https://";
        }

        resultObj.usersID = modObj.UsersID;
        resultObj.isNewVersion = false;
        // Stays null unless the schema is fetched and parsed completely.
        resultObj.module = null;

        Log.d(TAG, "Domain = " + modObj.Location_Module_Domain);

        if (modObj.Location_Module_Schema_Url == null || modObj.Location_Module_Schema_Url.length() == 0) {
            Log.d(TAG, "no schema url");
            return resultObj;
        }

        String jsonStr;
        try {
            jsonStr = fetchSchema(modObj.Location_Module_Schema_Url);
        } catch (Exception e) {
            // Network errors, a malformed URL or a non-http scheme all count as a failed fetch.
            Log.e(TAG, "Error ", e);
            return resultObj;
        }

        Log.d(TAG, "jsonStr = " + jsonStr);
        if (jsonStr.length() == 0) {
            return resultObj;
        }

        try {
            JSONObject obj = new JSONObject(jsonStr);

            // Everything is read into locals first, so a parse error leaves the caller's module
            // as it was.
            long moduleID = obj.has("ListModuleID") ? obj.getLong("ListModuleID") : 0;
            String dataUrl = obj.has("ListModuleURL") ? obj.getString("ListModuleURL") : "";
            long version = obj.has("ListModuleVersion") ? obj.getLong("ListModuleVersion") : 0;
            String orderBy = obj.has("orderby") ? obj.getString("orderby") : "";
            // Sort direction defaults to "D".
            String orderDirection = obj.has("orderdirection") ? obj.getString("orderdirection") : "D";
            String doRefresh = obj.has("doRefresh") ? obj.getString("doRefresh") : "false";
            // A missing doFlush stores text that never equals "true", so the next run does not
            // flush.
            String doFlush = obj.has("doFlush") ? obj.getString("doFlush") : "doFlush";
            // Location-only flags, sent as "true"/"false" like doRefresh. Missing means false.
            boolean geosort = readFlag(obj, "geosort");
            boolean mapDefault = readFlag(obj, "mapdefault");

            JSONObject sch = obj.getJSONObject("DataSchema");
            JSONArray nameArray = sch.getJSONArray("DataFields");
            ArrayList<LocationListField> parsedFields = new ArrayList<>();
            for (int i = 0; i < nameArray.length(); i++) {
                JSONObject n = nameArray.getJSONObject(i);
                // These four keys are required. Missing any one of them abandons the whole schema.
                LocationListField fld = new LocationListField();
                fld.Location_Module_Field_Name = n.getString("FieldName");
                fld.Location_Module_Field_Display_Title = n.getString("FieldDescriptor");
                fld.Location_Module_Field_Type = n.getString("FieldType");
                fld.Location_Module_Field_Display_Where = n.getLong("FieldDisplayWhere");
                // Display order is the 0-based position, as in the other structure tasks.
                fld.Location_Module_Field_Display_Order = i;

                boolean isKey = false;
                if (n.has("IsKey")) {
                    isKey = n.getBoolean("IsKey");
                }
                fld.Location_Module_Field_IsKey = isKey ? 1 : 0;

                parsedFields.add(fld);
            }

            // The flush check uses the value stored before this fetch. The new doFlush value is
            // saved with the module for the next run.
            boolean newVersion = false;
            if (modObj.Location_Module_Always_Flush != null && modObj.Location_Module_Always_Flush.equalsIgnoreCase("true")) {
                Log.d(TAG, "***** FLUSH ********");
                newVersion = true;
            }
            if (version != modObj.Location_Module_Version) {
                newVersion = true;
            }
            // A module that was never stored has to be saved, whatever its version.
            if (modObj.Location_Module_Local_ID <= 0) {
                newVersion = true;
            }

            ArrayList<LocationListField> fields = parsedFields;
            if (!newVersion) {
                // Unchanged version: use the stored fields, which carry the local field IDs that
                // the data task stamps on every detail. If the stored fields do not match the
                // schema, the structure is saved again as though it were a new version.
                ArrayList<LocationListField> storedFields = Application_PoweredBy.dbHelper.getLocationListModuleFields(modObj.Location_Module_Local_ID);
                if (storedFieldsMatch(parsedFields, storedFields)) {
                    fields = storedFields;
                }
                else {
                    Log.d(TAG, "stored fields do not match the schema, saving again");
                    newVersion = true;
                }
            }

            // This is the caller's module object, not a copy, so the updates below change it in
            // place.
            resultObj.module = modObj;
            resultObj.module.Location_Module_ID = moduleID;
            resultObj.module.Location_Module_Data_Url = dataUrl;
            resultObj.module.Location_Module_Version = version;
            resultObj.module.Location_Module_OrderBy_Field_Name = orderBy;
            resultObj.module.Location_Module_OrderBy_Direction = orderDirection;
            resultObj.module.Location_Module_Always_Refresh = doRefresh;
            resultObj.module.Location_Module_Always_Flush = doFlush;
            resultObj.module.Location_Module_Geosort = geosort;
            resultObj.module.Location_Module_MapDefault = mapDefault;
            if (newVersion) {
                // Zero makes the data task request all rows rather than only changes.
                resultObj.module.Location_Module_Updated = 0;
            }
            resultObj.isNewVersion = newVersion;
            resultObj.fields = fields;

        } catch (JSONException e) {
            Log.d(TAG, "error parsing json");
            resultObj.module = null;
            resultObj.fields = null;
            resultObj.isNewVersion = false;
        }

        return resultObj;
    }

    /**
     * Reads an optional flag sent as "true"/"false". A JSON boolean or 1/0 is accepted too.
     */
    private static boolean readFlag(JSONObject obj, String key) {
        if (!obj.has(key) || obj.isNull(key)) {
            return false;
        }
        String val = obj.optString(key, "false").trim();
        return val.equalsIgnoreCase("true") || val.equals("1");
    }

    /**
     * True when every schema field has a stored field of the same name and the counts agree.
     */
    private static boolean storedFieldsMatch(ArrayList<LocationListField> parsed, ArrayList<LocationListField> stored) {
        if (stored == null || stored.size() == 0 || stored.size() != parsed.size()) {
            return false;
        }
        HashMap<String, LocationListField> byName = new HashMap<>();
        for (LocationListField f : stored) {
            if (f.Location_Module_Field_Name == null || f.Location_Module_Field_ID <= 0) {
                return false;
            }
            byName.put(f.Location_Module_Field_Name, f);
        }
        for (LocationListField f : parsed) {
            if (!byName.containsKey(f.Location_Module_Field_Name)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requests the schema URL the same way the other structure tasks do (a GET without a body)
     * and returns the body of a 200 reply, or "" for any other status.
     */
    private String fetchSchema(String schemaUrl) throws IOException {
        String jsonStr = "";
        BufferedReader reader = null;

        URL url = new URL(schemaUrl);
        // HttpsURLConnection extends HttpURLConnection, so one path serves http and https.
        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
        try {
            httpURLConnection.setReadTimeout(10000);
            httpURLConnection.setConnectTimeout(15000);
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setDoInput(true);

            httpURLConnection.connect();

            if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                jsonStr = sb.toString();
            }
            else {
                Log.d(TAG, "response code = " + httpURLConnection.getResponseCode());
            }
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.d(TAG, "close error " + e);
                }
            }
            httpURLConnection.disconnect();
        }
        return jsonStr;
    }
}
