/*
 * Downloads a gridview module's schema and builds the result that NativeGridviewDataTask consumes.
 * The scheme follows the schema URL, and a flush setting zeroes the last-updated stamp so the data
 * request is sent with last_updated=0. The response's top-level keys overwrite the module's ID,
 * data URL, version, ordering and refresh and flush settings. Field definitions come from
 * DataSchema.DataFields when the version changed and from local storage otherwise, and layouts
 * come from DataSchema.Layout. The result is always returned, but its module is set only when the
 * layouts were parsed.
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

/**
 * Background task that fetches a module's schema and returns the updated module, its fields and
 * its layouts; a failed fetch (network error, non-200, empty or unparsable body) returns no module.
 */
public class NativeGridviewStructureTask extends AsyncTask<NativeGridviewModule, Void, NativeGridviewStructureResponseResult> {

    private static String TAG = "NativeGridStructureTask";

    @Override
    protected NativeGridviewStructureResponseResult doInBackground(NativeGridviewModule... param){
        NativeGridviewStructureResponseResult resultObj = new NativeGridviewStructureResponseResult();

        /**************
         *
         * get the struture...
         *
         *************/

        BufferedReader reader=null;

        Boolean isHttps = false;
        // Only the first argument is read; its schema URL must be non-null, since it is
        // lower-cased without a check.
        NativeGridviewModule modObj = param[0];

        if (modObj.Gridview_Module_Schema_Url.toLowerCase().startsWith("http://")) {
            isHttps = false;
            // The data task puts this prefix in front of the module domain, so it decides the
            // scheme of the data request too.
            resultObj.httpString = "http://";
        }
        else {
            isHttps = true;
            resultObj.httpString = "https://";
        }

        // This is the caller's own module object, so every field set below changes the caller's
        // copy as well.
        resultObj.module = modObj;
        resultObj.isNewVersion = false;

        Log.d(TAG, "Domain = " + resultObj.module.Gridview_Module_Domain);
        // Copied so the data task can send it as the userid query value.
        resultObj.usersID = modObj.UsersID;

        String alwaysFlush = modObj.Gridview_Module_Always_Flush;
        // Flush applies only when the stored string is "true" in any case; a null or any other
        // value skips it.
        if ((alwaysFlush != null) && alwaysFlush.equalsIgnoreCase("true")) {
            Log.d(TAG, "***** FLUSH ********");
            resultObj.isNewVersion = true;              // this flag will force the update as though this was a new version...
            resultObj.module.Gridview_Module_Updated = 0;
        }

        try {

            String jsonStr = "";

            if (isHttps) {
                URL url = new URL(modObj.Gridview_Module_Schema_Url);
                HttpsURLConnection httpURLConnection = (HttpsURLConnection) url.openConnection();
                // Reads time out after 10 s and connects after 15 s; failures reach the
                // IOException handler.
                httpURLConnection.setReadTimeout(10000);
                httpURLConnection.setConnectTimeout(15000);
                httpURLConnection.setRequestMethod("GET");
                httpURLConnection.setDoInput(true);

                httpURLConnection.connect();

                // On any status other than 200 the body stays empty and no module is returned.
                if (httpURLConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines are joined without separators, which JSON parsing tolerates.
                        jsonStr = jsonStr + line;
                    }
                }
                httpURLConnection.disconnect();
            }
            else {
                URL url = new URL(modObj.Gridview_Module_Schema_Url);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setReadTimeout(10000);
                httpURLConnection.setConnectTimeout(15000);
                httpURLConnection.setRequestMethod("GET");
                httpURLConnection.setDoInput(true);

                httpURLConnection.connect();

                if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        jsonStr = jsonStr + line;
                    }
                }
                httpURLConnection.disconnect();
            }
            Log.d(TAG, "jsonStr = " + jsonStr);
            // An empty body skips parsing, so layouts stay null and the module is dropped at the
            // end.
            if (jsonStr.length() > 0) {
                try {
                    JSONObject obj  = new JSONObject(jsonStr);
                    // An absent ListModuleID stores 0 as the module ID.
                    long tVal = 0;
                    if (obj.has("ListModuleID")) {
                        tVal = obj.getLong("ListModuleID");
                    }
                    resultObj.module.Gridview_Module_ID = tVal;
                    String strVal = "";
                    if (obj.has("ListModuleURL")) {
                        strVal = obj.getString("ListModuleURL");
                    }
                    // An absent ListModuleURL stores an empty data URL, so the data task would
                    // request the domain followed directly by the query.
                    resultObj.module.Gridview_Module_Data_Url = strVal;
                    tVal = 0;
                    if (obj.has("ListModuleVersion")) {
                        tVal = obj.getLong("ListModuleVersion");
                    }
                    // Example: a stored version of 3 and a response version of 4 mark a new
                    // version; an absent key gives 0, which also counts as new against 3.
                    if (tVal != modObj.Gridview_Module_Version) {
                        resultObj.isNewVersion = true;
                    }
                    resultObj.module.Gridview_Module_Version = tVal;

                    strVal = "";
                    if (obj.has("orderby")) {
                        strVal = obj.getString("orderby");
                    }
                    resultObj.module.Gridview_Module_OrderBy_Field_Name = strVal;
                    // Direction defaults to "D" when the server sends none.
                    strVal = "D";
                    if (obj.has("orderdirection")) {
                        strVal = obj.getString("orderdirection");
                    }
                    resultObj.module.Gridview_Module_OrderBy_Direction = strVal;
                    // Refresh defaults to the string "false".
                    strVal = "false";
                    if (obj.has("doRefresh")) {
                        strVal = obj.getString("doRefresh");
                    }
                    resultObj.module.Gridview_Module_Always_Refresh = strVal;
                    // When absent, the stored value is the string "doFlush", which the "true"
                    // check on the next run treats as no flush.
                    strVal = "doFlush";
                    if (obj.has("doFlush")) {
                        strVal = obj.getString("doFlush");
                    }
                    resultObj.module.Gridview_Module_Always_Flush = strVal;


                    // DataSchema must be an object here. If it is missing, the fields above are
                    // already updated but no module is returned.
                    JSONObject sch = obj.getJSONObject("DataSchema");
                    // DataFields is required; missing, it throws JSONException and the module is
                    // dropped.
                    JSONArray nameArray = sch.getJSONArray("DataFields");
                    ArrayList<NativeGridviewField> myFields = new ArrayList<>();
                    for (int i = 0; i < nameArray.length(); i++) {
                        JSONObject n = nameArray.getJSONObject(i);
                        String fName = n.getString("FieldName");
                        String fDesc = n.getString("FieldDescriptor");
                        String fType = n.getString("FieldType");
                        // All four keys are required, and FieldDisplayWhere must be numeric; any
                        // failure aborts parsing, so no module is returned.
                        Long fWhere = n.getLong("FieldDisplayWhere");

                        NativeGridviewField fld = new NativeGridviewField();
                        fld.Gridview_Module_Field_Name = fName;
                        fld.Gridview_Module_Field_Display_Title = fDesc;
                        fld.Gridview_Module_Field_Type = fType;
                        fld.Gridview_Module_Field_Display_Where = fWhere;
                        // Display order is the field's index in DataFields, so the first field
                        // gets 0.
                        fld.Gridview_Module_Field_Display_Order = i;

                        Boolean isKey = false;
                        if (n.has("IsKey")) {
                            // org.json's getBoolean accepts a JSON boolean or the strings "true"
                            // and "false".
                            isKey = n.getBoolean("IsKey");
                        }

                        if (isKey) {
                            fld.Gridview_Module_Field_IsKey = 1;    // set the flag...
                        }
                        else {
                            fld.Gridview_Module_Field_IsKey = 0;
                        }

                        myFields.add(fld);
                    }

                    // Freshly parsed fields have Gridview_Module_Field_ID 0, as nothing here
                    // assigns one.
                    resultObj.fields = myFields;
                    // Unchanged version: the stored fields carry the local field IDs the data task
                    // stamps on every detail.
                    if (!resultObj.isNewVersion) {
                        resultObj.fields = Application_PoweredBy.dbHelper.getNativeGridviewModuleFields(modObj.Gridview_Module_Local_ID);
                    }

                    // obtain the layout hints...
                    JSONArray layoutArr = sch.getJSONArray("Layout");
                    ArrayList<NativeGridviewLayout> layouts = new ArrayList<>();
                    for (int k=0;k<layoutArr.length();k++) {
                        JSONObject la = layoutArr.getJSONObject(k);

                        NativeGridviewLayout l = new NativeGridviewLayout();
                        // Entries without ContainerWidth are skipped; with it, all six keys must
                        // be present, each read as a string and parsed, e.g. "320" gives 320.0.
                        if (la.has("ContainerWidth")) {
                            l.Gridview_Module_Layout_Container_Width = Double.valueOf(la.getString("ContainerWidth"));
                            l.Gridview_Module_Layout_LeftMargin = Double.valueOf(la.getString("LeftMargin"));
                            l.Gridview_Module_Layout_RightMargin = Double.valueOf(la.getString("RightMargin"));
                            l.Gridview_Module_Layout_Min_Cell_Spacing = Double.valueOf(la.getString("MinCellSpacing"));
                            l.Gridview_Module_Layout_Min_Line_Spacing = Double.valueOf(la.getString("MinLineSpacing"));
                            l.Gridview_Module_Layout_Number_Columns = Double.valueOf(la.getString("NumberColumns"));

                            layouts.add(l);
                        }
                    }

                    // Assigned only after every step above succeeds, which makes it the completion
                    // marker checked at the end.
                    resultObj.layouts = layouts;

                } catch (JSONException e) {
                    // Any JSON failure before this point leaves layouts null, so the module is
                    // dropped.
                    Log.d(TAG, "error parsing json");
                }
            }
        } catch (IOException e) {
            // Network errors are logged. The result is still returned, with no module.
            Log.e("Login Task", "Error ", e);
        }

        // Layouts are set last: without them the structure was not fetched and parsed in full.
        if (resultObj.layouts == null) {
            // Only the result's reference is cleared; changes already written to the caller's
            // module, such as a zeroed Updated stamp or a new data URL, remain.
            resultObj.module = null;
        }
        return resultObj;
    }

}
