/*
 * Downloads the data rows of one location-list module on a background thread and turns them into a
 * flat list of LocationListFieldDetail records. doInBackground reads the field definitions from
 * its first argument and builds a query of the requested field names, the module's last-updated
 * value and the user ID. It appends that query to the module's domain and data URL and reads the
 * response body only on HTTP 200. It then walks the "DataSchema" rows and emits a deletion marker
 * for each row flagged IsDeleted, plus one detail per requested field present in the row when the
 * row has a positive linker ID.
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
import java.util.Date;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationListDataTask extends AsyncTask<LocationListStructureResponseResult, Void, ArrayList<LocationListFieldDetail>> {

    private static String TAG = "LocationListDataTask";

    @Override
    protected ArrayList<LocationListFieldDetail> doInBackground(LocationListStructureResponseResult... params) {
        // This time, and those taken before fetching, after fetching and at the end, bracket three
        // phases logged below: query building, network fetch and parsing.
        Date startTime = new Date();

        // Zero is the fallback for font weight, action linker ID and native ID when the JSON omits
        // them.
        Integer intVal = 0;
        // Only the first argument is read, so calling the task with no argument throws
        // ArrayIndexOutOfBoundsException, which is not caught here.
        LocationListStructureResponseResult structResult = params[0];
        ArrayList<LocationListFieldDetail> listDetails = new ArrayList<LocationListFieldDetail>();
        try {
            //get list of fields
            ArrayList<LocationListField> fields = structResult.fields;
            // fieldsStrings keeps the request order for emitting details, and fieldsTree looks up
            // each definition by name.
            ArrayList<String> fieldsStrings = new ArrayList<String>();
            TreeMap<String, LocationListField> fieldsTree = new TreeMap<String, LocationListField>();
            String linkerKey = "RecordID";
            //call data json
            String fieldsStr = "&field_names=";
            // Commas go only between names, so fields "Name" and "RecordID" give
            // "&field_names=Name,RecordID".
            for (int i = 0; i < fields.size(); i++) {
                LocationListField f = fields.get(i);
                if (i != 0)
                    fieldsStr = fieldsStr + ",";
                String fName = f.Location_Module_Field_Name;
                fieldsStr = fieldsStr + fName;
                fieldsStrings.add(fName);
                fieldsTree.put(fName, f);
                // If several fields have IsKey 1, the last one becomes the linker key.
                if (f.Location_Module_Field_IsKey == 1)
                    linkerKey = fName;
            }
            fieldsStr = fieldsStr + "&last_updated=" + structResult.module.Location_Module_Updated;
            fieldsStr = fieldsStr + "&userid=" + structResult.usersID;
            Log.d(TAG, "fieldsStr = " + fieldsStr);

            //build full url for the web request and call it
            Date startDataFetch = new Date();
            // The query starts with '&', so it extends whatever query string the data URL already
            // carries.
            String url = structResult.httpString + structResult.module.Location_Module_Domain + structResult.module.Location_Module_Data_Url + fieldsStr;
            Log.d(TAG, "url = " + url);

            String jsonStr = "";
            // The prefix decides the URL scheme, so the HttpsURLConnection cast is only used for
            // https URLs; the two branches otherwise behave identically.
            if (structResult.httpString.startsWith("https://")) {
                URL urlObj = new URL(url);
                HttpsURLConnection conn = (HttpsURLConnection) urlObj.openConnection();
                // A timeout raises an IOException, which ends the whole task with an empty list.
                conn.setReadTimeout(20000);
                conn.setConnectTimeout(20000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);

                conn.connect();

                // fetch data
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line = "";
                    while ((line = reader.readLine()) != null) {
                        // Line breaks are dropped, which JSON parsing does not need.
                        jsonStr = jsonStr + line;
                    }
                }
                conn.disconnect();
            }
            else {
                URL urlObj = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
                conn.setReadTimeout(20000);
                conn.setConnectTimeout(20000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);

                conn.connect();

                // fetch data
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line = "";
                    while ((line = reader.readLine()) != null) {
                        jsonStr = jsonStr + line;
                    }
                }
                conn.disconnect();
            }
            Log.d(TAG, "jsonStr = " + jsonStr);
            Date endDataFetch = new Date();
            //parse data response
            ArrayList<LocationListFieldDetail> fieldsDetail = new ArrayList<LocationListFieldDetail>();
            if (jsonStr.length() > 0) {
                try {
                    //fetch list of data rows
                    JSONObject rootObj = new JSONObject(jsonStr);
                    // A missing key or wrong type throws JSONException, which stops parsing all
                    // later rows; details from earlier rows are still returned because addAll runs
                    // after the catch.
                    JSONArray dataSchemaArray = rootObj.getJSONArray("DataSchema");
                    for (int i = 0; i < dataSchemaArray.length(); i++) {
                        JSONArray arrItem = dataSchemaArray.getJSONArray(i);
                        //loop through each field
                        TreeMap<String, LocationListFieldDetail> fieldDetailByName = new TreeMap<String, LocationListFieldDetail>();
                        long fRowLinkerID = 0;
                        boolean bIsDeleted = false;
                        for (int j = 0; j < arrItem.length(); j++) {
                            JSONObject fieldObj = arrItem.getJSONObject(j);
                            LocationListFieldDetail fdetail = new LocationListFieldDetail();
                            String fName = fieldObj.getString("FieldName");
                            String fVal = fieldObj.getString("FieldValue");
                            fdetail.Location_Module_Field_Detail_Data = fVal;
                            // The default colour is "000000", and the font size falls back to 17
                            // when it is missing or not a whole number, so "17.5" gives 17.
                            String fieldColour = "000000";
                            if (fieldObj.has("FieldColour"))
                                fieldColour = fieldObj.getString("FieldColour");
                            fdetail.Location_Module_Field_Detail_Color = fieldColour;
                            String fontSize = "17";
                            if (fieldObj.has("FieldFontSize"))
                                fontSize = fieldObj.getString("FieldFontSize");
                            try {
                                fdetail.Location_Module_Field_Detail_Font_Size = Long.parseLong(fontSize);
                            }
                            catch (NumberFormatException nfe) {
                                fdetail.Location_Module_Field_Detail_Font_Size = 17;
                            }
                            // getInt throws JSONException for a non-numeric weight or native
                            // module value, which ends parsing.
                            fdetail.Location_Module_Field_Detail_Font_Weight = fieldObj.has("FieldFontWeight") ? fieldObj.getInt("FieldFontWeight"): intVal;
                            fdetail.Location_Module_Field_Detail_Action_Link = fieldObj.has("Link") ? fieldObj.getString("Link") : "";
                            fdetail.Location_Module_Field_Detail_Action_Domain = fieldObj.has("domain") ? fieldObj.getString("domain") : "";
                            // A RecordID that is not a whole number leaves the action linker ID at 0.
                            long linkerID = intVal;
                            if (fieldObj.has("RecordID")) {
                                String fRecordStr = fieldObj.getString("RecordID");
                                Log.d(TAG, "fRecordStr = " + fRecordStr);
                                try {
                                    if (fRecordStr != null && fRecordStr.length() > 0)
                                        linkerID = Long.parseLong(fRecordStr);
                                } catch (NumberFormatException nfe) {
                                }
                            }
                            fdetail.Location_Module_Field_Detail_Action_Linker_ID = linkerID;
                            fdetail.Location_Module_Field_Detail_Action_Native_ID = fieldObj.has("nativemodule") ? fieldObj.getInt("nativemodule"): intVal;

                            fieldDetailByName.put(fName, fdetail);
                            // The key field is matched ignoring case, so "recordid" counts; a
                            // value of "42" gives linker ID 42, while an empty or non-numeric
                            // value leaves it at 0.
                            if (fName.equalsIgnoreCase(linkerKey)) {
                                if (fVal.length() == 0) {
                                    Log.d(TAG, "linker ID is " + fName);
                                    Log.d(TAG, "linker ID val is empty");
                                }
                                fRowLinkerID = 0;
                                try {
                                    fRowLinkerID = Long.valueOf(fVal);
                                } catch(NumberFormatException nfe) {
                                }
                             }
                            // Boolean.valueOf gives true only for "true" in any case, so "1" or
                            // "yes" counts as not deleted.
                            if (fName.equalsIgnoreCase("IsDeleted"))
                                bIsDeleted = Boolean.valueOf(fVal);
                        }
                        // The marker carries only the linker ID and the flag, is added even when
                        // the linker ID is 0, and comes before the row's field details.
                        if (bIsDeleted) {
                            LocationListFieldDetail detailsDel = new LocationListFieldDetail();
                            detailsDel.Location_Module_Row_Linker_ID = fRowLinkerID;
                            detailsDel.isDeleted = true;
                            fieldsDetail.add(detailsDel);
                        }
                        // only rows with a valid linker ID contribute field details
                        for (int j = 0; j < fieldsStrings.size(); j++) {
                            String fieldName = fieldsStrings.get(j);
                            if (fieldDetailByName.containsKey(fieldName)) {
                                LocationListFieldDetail detail = fieldDetailByName.get(fieldName);
                                LocationListField lfield = fieldsTree.get(fieldName);
                                if (fRowLinkerID > 0) {
                                    detail.Location_Module_Row_Linker_ID = fRowLinkerID;
                                    detail.fk_Location_Module_Field_ID = lfield.Location_Module_Field_ID;
                                    detail.isDeleted = bIsDeleted;
                                    fieldsDetail.add(detail);
                                }
                            }
                        }
                    }
                } catch (JSONException jsonerr) {
                    Log.d(TAG, "error parsing json");
                }
            }
                // Elapsed milliseconds for each of the three phases.
                Date finalDate = new Date();
                Log.d(TAG, "************* FIRST = " + (startDataFetch.getTime() - startTime.getTime()) + "  SECOND = " + (endDataFetch.getTime() - startDataFetch.getTime()) + "    THIRD = " + (finalDate.getTime() - endDataFetch.getTime()));
                listDetails.addAll(fieldsDetail);

        }
        catch (IOException ioe) {
            // MalformedURLException is also an IOException, and since listDetails is only filled
            // after parsing, every IO failure yields an empty list.
            Log.e("NativeListDataTask Task", "Error ", ioe);
        }

        // The result is never null; it may be empty.
        return listDetails;
    }

}
