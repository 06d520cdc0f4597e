/*
 * Fetches the schema of a list-it module and records it on that same module object. doInBackground
 * picks the scheme from the module's schema URL, honours a pending flush request by marking a new
 * version and zeroing the Updated value, then GETs the schema URL. From the JSON body it
 * overwrites the module's ID, data and template URLs, version, ordering, refresh and flush
 * settings, and builds the field list from DataSchema.DataFields. The result carries the changed
 * module, the fields, a new-version flag and the user ID. Fields stays null when the request or
 * parsing fails before the list is complete.
 */
package pelvara.com.apppoweredby_android;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeListItStructureTask extends AsyncTask<NativeListItModule, Void, NativeListItStructureResponseResult> {

    private static String TAG = "NativeListItStructureTa";

    @Override
    protected NativeListItStructureResponseResult doInBackground(NativeListItModule... params) {

        NativeListItStructureResponseResult returnResult = new NativeListItStructureResponseResult();

        NativeListItModule module = params[0];

        boolean isHttps = true;

        if ((module.List_It_Module_Schema_Url.toLowerCase().startsWith("http://"))) {
            returnResult.httpString = "http://";
            isHttps = false;
        } else {
            returnResult.httpString = "https://";
        }


        // The result holds the caller's module object, so every write below changes the caller's
        // instance.
        returnResult.module = module;
        returnResult.isNewVersion = false;
        Log.d(TAG, "Domain = " + returnResult.module.List_It_Module_Domain);

        returnResult.usersID = module.UsersID;

        String doFlush = module.List_It_Module_Always_Flush;

        // The flush flag comes from the stored module before any request; when it is true in any
        // letter case, the result is a new version and Updated becomes 0, and a null flag means no
        // flush.
        if ((doFlush != null) && (doFlush.equalsIgnoreCase("true"))) {
            Log.d(TAG, "***** FLUSH ********");
            returnResult.isNewVersion = true;
            returnResult.module.List_It_Module_Updated = 0;
        }

        try {
            HttpsURLConnection httpsConnection;
            HttpURLConnection connection;
            URL url;

            String targetURL = "";

            String jsonStr = "";

            // Same GET in both branches with a 15 s connect and 10 s read timeout; a status other
            // than 200 leaves jsonStr empty, so the module keeps its earlier values and fields
            // stays null.
            if (isHttps) {
                targetURL = module.List_It_Module_Schema_Url;

                url = new URL(targetURL);

                httpsConnection = (HttpsURLConnection)url.openConnection();

                httpsConnection.setReadTimeout(10000);
                httpsConnection.setConnectTimeout(15000);

                httpsConnection.setRequestMethod("GET");
                httpsConnection.setDoInput(true);

                httpsConnection.connect();

                int HttpResult = httpsConnection.getResponseCode();
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(httpsConnection.getInputStream()));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        jsonStr = jsonStr + line;
                    }
                }
                httpsConnection.disconnect();
            } else {
                targetURL = module.List_It_Module_Schema_Url;

                url = new URL(targetURL);

                connection = (HttpURLConnection)url.openConnection();

                connection.setReadTimeout(10000);
                connection.setConnectTimeout(15000);

                connection.setRequestMethod("GET");
                connection.setDoInput(true);

                connection.connect();

                int HttpResult = connection.getResponseCode();
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(connection.getInputStream()));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        jsonStr = jsonStr + line;
                    }
                }
                connection.disconnect();
            }

            Log.d(TAG, "jsonStr = " + jsonStr);

            if (jsonStr.length() > 0) {
                try {

                    JSONObject dataJsonObj = new JSONObject(jsonStr);

                    // This variable first carries ListItModuleID and is reused for the version
                    // below; a missing key stores 0.
                    long version = 0;
                    if (dataJsonObj.has("ListItModuleID")) {
                        version = dataJsonObj.getLong("ListItModuleID");
                    }
                    // These module-level writes happen before DataSchema is read, so if the schema
                    // part later fails to parse they remain applied while fields stays null.
                    returnResult.module.List_It_Module_ID = version;

                    String remoteURL = "";
                    if (dataJsonObj.has("ListItModuleURL")) {
                        remoteURL = dataJsonObj.getString("ListItModuleURL");
                    }
                    returnResult.module.List_It_Module_Data_Url = remoteURL;

                    String templateName = "";
                    if (dataJsonObj.has("ListItModuleTemplateURL")) {
                        templateName = dataJsonObj.getString("ListItModuleTemplateURL");
                    }
                    returnResult.module.List_It_Module_Template_Url = templateName;

                    version = 0;
                    if (dataJsonObj.has("ListItModuleVersion")) {
                        version = dataJsonObj.getLong("ListItModuleVersion");
                    }

                    // Example: stored version 3 and response version 4 mark a new version and
                    // store 4; a response without ListItModuleVersion counts as 0, so a module
                    // stored with a non-zero version is also marked new.
                    if (version != module.List_It_Module_Version) {
                        returnResult.isNewVersion = true;
                    }
                    returnResult.module.List_It_Module_Version = version;

                    String orderbyField = "";
                    if (dataJsonObj.has("orderby")) {
                        orderbyField = dataJsonObj.getString("orderby");
                    }
                    returnResult.module.List_It_Module_OrderBy_Field_Name = orderbyField;

                    // Defaults when keys are missing: order field empty, direction D, refresh
                    // false.
                    String orderbyDirection = "D";
                    if (dataJsonObj.has("orderdirection")) {
                        orderbyDirection = dataJsonObj.getString("orderdirection");
                    }
                    returnResult.module.List_It_Module_OrderBy_Direction = orderbyDirection;

                    String doRefresh = "false";
                    if (dataJsonObj.has("doRefresh")) {
                        doRefresh = dataJsonObj.getString("doRefresh");
                    }
                    returnResult.module.List_It_Module_Always_Refresh = doRefresh;

                    // Without a doFlush key the stored flag becomes the text doFlush, which is not
                    // true, so the next run does not flush.
                    doFlush = "doFlush";
                    if (dataJsonObj.has("doFlush")) {
                        doFlush = dataJsonObj.getString("doFlush");
                    }
                    returnResult.module.List_It_Module_Always_Flush = doFlush;




                    // Get DataSchema object from JSON
                    JSONObject schema = dataJsonObj.getJSONObject("DataSchema");

                    // Get all Field(s)
                    JSONArray list = schema.getJSONArray("DataFields");

                    // Fetch data - row by row
                    if (list != null) {
                        int len = list.length();
                        ArrayList<NativeListItField> fields = new ArrayList<>();

                        for (int i=0; i<len; i++) {
                            JSONObject jsonObject = list.getJSONObject(i);

                            // Get all value from object
                            NativeListItField field = new NativeListItField();

                            // FieldName, FieldDescriptor, FieldType and FieldDisplayWhere are
                            // required; a missing one throws JSONException and leaves fields null,
                            // since the list is assigned only after the loop. Text size, colour
                            // and IDs are not set here and keep their defaults.
                            field.List_It_Module_Field_Name = jsonObject.getString("FieldName");
                            field.List_It_Module_Field_Display_Title = jsonObject.getString("FieldDescriptor");
                            field.List_It_Module_Field_Type = jsonObject.getString("FieldType");
                            field.List_It_Module_Field_Display_Where = jsonObject.getLong("FieldDisplayWhere");
                            // The display order is the field's position in the DataFields array,
                            // starting at 0.
                            field.List_It_Module_Field_Display_Order = i;

                            boolean isKey = false;
                            if (jsonObject.has("IsKey")) {
                                isKey = jsonObject.getBoolean("IsKey");
                            }

                            if (isKey) {
                                field.List_It_Module_Field_IsKey = 1;
                            } else {
                                field.List_It_Module_Field_IsKey = 0;
                            }

                            fields.add(field);

                        }

                        returnResult.fields = fields;
                    }

                } catch (final JSONException e) {
                    Log.d(TAG, "error parsing json");
                }
            }
        } catch (final IOException e) {
            // On a network or URL error the result keeps the module as it was before the request,
            // apart from any flush reset, with fields null.
            Log.e("Login Task", "Error ", e);
        }

        // The result is never null, but its fields list can be, so callers need to check it.
        return returnResult;
    }

}
