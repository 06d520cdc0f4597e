/*
 * Fetches the data rows of a gridview module in the background, driven by the structure result
 * that NativeGridviewStructureTask produces: its field list, module URL parts, last-updated stamp
 * and user ID. The field names and those values go into a GET query, and the whole response body
 * is read into one string. That body's "DataSchema" is parsed as an array of rows, each an array
 * of field objects. Each field value becomes a NativeGridviewFieldDetail stamped with the row's
 * key value as linker ID and with the column's field ID, and the details are appended in the
 * schema's field order; a row flagged deleted also adds a marker record. Network and JSON failures
 * are logged, and the details collected up to that point are returned.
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
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The output is one flat list; the rows are told apart only by each detail's
 * Gridview_Module_Row_Linker_ID.
 */
public class NativeGridviewDataTask extends AsyncTask<NativeGridviewStructureResponseResult, Void, ArrayList<NativeGridviewFieldDetail>> {

    private static String TAG = "NativeGridviewDataTask";


    @Override
    protected ArrayList<NativeGridviewFieldDetail> doInBackground(NativeGridviewStructureResponseResult... param){
        BufferedReader reader=null;
        // Only the first argument is read, and its fields and module are dereferenced without
        // checks, so both must be set.
        NativeGridviewStructureResponseResult resultObj = param[0];
        // Set by an IsDeleted field within a row and reset after each row, so one row's flag never
        // carries into the next.
        Boolean isDeleted = false;

        ArrayList<NativeGridviewFieldDetail> myModules = new ArrayList<>();

        try {
            // get the fields into a string...
            ArrayList<NativeGridviewField> myFields = resultObj.fields;
            // orderedFields keeps the schema order for the output; fieldArray maps each name to
            // its definition so the field ID can be looked up.
            ArrayList<String> orderedFields = new ArrayList<String>();
            TreeMap<String, NativeGridviewField> fieldArray = new TreeMap<String, NativeGridviewField>();
            // Used when no field has IsKey set to 1; if several are flagged, the last one wins.
            String keyStr = "RecordID";
            // Example: fields Name and Price with IsKey on Name, updated 0 and user 7 give
            // "?field_names=Name,Price&last_updated=0&userid=7".
            String fieldsStr = "?field_names=";
            for (int i=0;i<myFields.size();i++) {
                NativeGridviewField fld = myFields.get(i);

                String fldName = fld.Gridview_Module_Field_Name;
                if (i != 0) {
                    fieldsStr += ",";
                }
                fieldsStr += fldName;
                orderedFields.add(fldName);
                fieldArray.put(fldName, fld);
                if (fld.Gridview_Module_Field_IsKey == 1) {
                    keyStr = fldName;
                }

            }
            fieldsStr += "&last_updated=" + Long.toString(resultObj.module.Gridview_Module_Updated) + "&userid=" + resultObj.usersID;

            Log.d(TAG, "fieldsStr = " + fieldsStr);

            URL url = null;
            // Built from the scheme prefix, the module domain, the data URL taken from the
            // schema's ListModuleURL, and the query above.
            String urlStr = resultObj.httpString + resultObj.module.Gridview_Module_Domain + resultObj.module.Gridview_Module_Data_Url + fieldsStr;
            Log.d(TAG, "url = " + urlStr);


            HttpURLConnection httpURLConnection = null;
            HttpsURLConnection httpsURLConnection = null;
            // httpString is set by the structure task from the schema URL's scheme, so both
            // requests use the same scheme.
            boolean isHttps = resultObj.httpString.startsWith("https://");
            if (isHttps) {
                // we are using https...
                url = new URL(urlStr);
                httpsURLConnection = (HttpsURLConnection) url.openConnection();
                // Reads time out after 10 s and connects after 15 s; a timeout surfaces as an
                // IOException caught at the end.
                httpsURLConnection.setReadTimeout(10000);
                httpsURLConnection.setConnectTimeout(15000);
                httpsURLConnection.setRequestMethod("GET");
                httpsURLConnection.setDoInput(true);

                httpsURLConnection.connect();
            }
            else {
                // using http...
                url = new URL(urlStr);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setReadTimeout(10000);
                httpURLConnection.setConnectTimeout(15000);
                httpURLConnection.setRequestMethod("GET");
                httpURLConnection.setDoInput(true);

                httpURLConnection.connect();
            }

            String jsonStr = "";
            if (isHttps) {
                // Any status other than 200 leaves the body empty, so the method returns an empty
                // list.
                if (httpsURLConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    reader = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines are joined with no separator, which keeps JSON intact because line
                        // breaks are only whitespace between tokens.
                        jsonStr += line;
                    }
                }
                httpsURLConnection.disconnect();
            }
            else {
                if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        jsonStr += line;
                    }
                }
                httpURLConnection.disconnect();
            }

            Log.d(TAG, "jsonStr = " + jsonStr);
            if (jsonStr.length() > 0) {
                try {
                    JSONObject jObj = new JSONObject(jsonStr);
                    // A missing "DataSchema" throws JSONException, which is logged, and the list
                    // comes back empty.
                    JSONArray rows = jObj.getJSONArray("DataSchema");
                    for (int i = 0; i < rows.length(); i++) {

                        JSONArray row = rows.getJSONArray(i);

                        // Holds this row's details by the names the server sent; the lookup below
                        // uses the schema's names, so names outside the schema are dropped and
                        // schema fields the server omits give no detail.
                        TreeMap<String, NativeGridviewFieldDetail> thisRow = new TreeMap<>();

                        // Stays 0 unless the key field has a numeric value; 0 stops the row's
                        // field details from being added below.
                        long rowLinker = 0;

                        for (int j = 0; j < row.length(); j++) {
                            JSONObject fieldObj = row.getJSONObject(j);

                            NativeGridviewFieldDetail fldDetails = new NativeGridviewFieldDetail();
                            // FieldName and FieldValue are required; if either is missing, this
                            // row and all later rows are abandoned, and the rows parsed before it
                            // are kept.
                            String fName = fieldObj.getString("FieldName");
                            String fVal = fieldObj.getString("FieldValue");

                            fldDetails.Gridview_Module_Field_Detail_Data = fVal;
                            // Colour falls back to "000000" when the server sends none.
                            String col = "000000";
                            if (fieldObj.has("FieldColour")) {
                                col = fieldObj.getString("FieldColour");
                            }
                            fldDetails.Gridview_Module_Field_Detail_Color = col;
                            // col is reused for the font size string, which defaults to "17".
                            col = "17";
                            if (fieldObj.has("FieldFontSize")) {
                                col = fieldObj.getString("FieldFontSize");
                            }
                            // A size that does not parse as a whole number falls back to 17, e.g.
                            // "12.5" gives 17 and "20" gives 20.
                            try {
                                Long size = Long.parseLong(col);
                                try {
                                    fldDetails.Gridview_Module_Field_Detail_Font_Size = size;
                                } catch (NumberFormatException e) {
                                    fldDetails.Gridview_Module_Field_Detail_Font_Size = 17;
                                }
                            } catch (NumberFormatException e) {
                                fldDetails.Gridview_Module_Field_Detail_Font_Size = 17;
                            }
                            Long fontWeight = 0L;
                            if (fieldObj.has("FieldFontWeight")) {
                                // getLong throws JSONException on a non-numeric weight, which ends
                                // parsing as for a missing field.
                                fontWeight = fieldObj.getLong("FieldFontWeight");
                            }
                            fldDetails.Gridview_Module_Field_Detail_Font_Weight = fontWeight;

                            Log.d(TAG, "fVal = " + fVal);

                            thisRow.put(fName, fldDetails);

                            // The key field is matched ignoring case. An empty or non-numeric value
                            // leaves the row linker at 0, so the row adds no entries.
                            if (fName.equalsIgnoreCase(keyStr)) {
                                try {
                                    rowLinker = Long.valueOf(fVal);
                                } catch (NumberFormatException e) {
                                }
                            }
                            // Boolean.valueOf is true only for "true" in any case, so "1" or "yes"
                            // leave the row undeleted.
                            if (fName.equalsIgnoreCase("IsDeleted")) {
                                isDeleted = Boolean.valueOf(fVal);
                            }

                        }

                        // The marker carries only the linker ID and the flag, with field ID 0, and
                        // it is added ahead of that row's field details even when the linker is 0.
                        if (isDeleted) {
                            NativeGridviewFieldDetail fldDetails = new NativeGridviewFieldDetail();
                            fldDetails.Gridview_Module_Row_Linker_ID = rowLinker;
                            fldDetails.isDeleted = true;
                            myModules.add(fldDetails);
                        }

                        // reorder the results...
                        for (int k = 0; k < orderedFields.size(); k++) {
                            String tName = orderedFields.get(k);
                            NativeGridviewFieldDetail myFldData = thisRow.get(tName);
                            NativeGridviewField f = fieldArray.get(tName);
                            // A zero or negative key drops every field of the row.
                            if ((myFldData != null) && (rowLinker > 0)) {
                                myFldData.Gridview_Module_Row_Linker_ID = rowLinker;
                                // f is found because tName comes from the same names that filled
                                // fieldArray.
                                myFldData.fk_Gridview_Module_Field_ID = f.Gridview_Module_Field_ID;
                                myFldData.isDeleted = isDeleted;
                                myModules.add(myFldData);
                            }
                        }

                        isDeleted = false;
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "error parsing json");
                }
            }

        } catch (IOException e) {
            // MalformedURLException is also an IOException, so a bad URL is logged here and the
            // list returned.
            Log.e("NativeListDataTask Task", "Error ", e);
        }
        return myModules;
    }

}
