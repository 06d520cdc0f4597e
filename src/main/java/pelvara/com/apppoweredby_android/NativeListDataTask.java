/*
 * Fetches the data rows of a list module and flattens them into NativeListFieldDetail entries.
 * doInBackground takes the module and field definitions from a NativeListStructureResponseResult
 * and builds a GET URL naming every structure field plus last_updated and userid. It reads the
 * response over HTTPS or HTTP according to the result's scheme prefix. Each row in the response's
 * DataSchema array becomes one detail per structure field present in it, tagged with the row's key
 * value as linker ID and with the field's ID; rows flagged IsDeleted also add a marker entry.
 * Network or JSON failures end the work early and return whatever entries were already collected,
 * possibly none.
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

public class NativeListDataTask extends AsyncTask<NativeListStructureResponseResult, Void, ArrayList<NativeListFieldDetail>> {

    private static String TAG = "NativeListDataTask";


    @Override
    protected ArrayList<NativeListFieldDetail> doInBackground(NativeListStructureResponseResult... params) {
        ArrayList<NativeListFieldDetail> returnedFields = new ArrayList<>();

        NativeListStructureResponseResult returnResult = params[0];

        try {
            ArrayList<NativeListField> fields = returnResult.fields;

            // Field names are joined with commas in structure order: fields Name and Price give
            // ?field_names=Name,Price.
            String fieldsStr = "?field_names=";
            ArrayList<String> fieldNames = new ArrayList<>();
            TreeMap<String, NativeListField> fieldDetails = new TreeMap<>();
            // Shared across rows and reset to false after each row, so one deleted row does not
            // mark the next.
            Boolean deleteFlag = false;

            // The key field names the value used as each row's linker ID; when several fields
            // carry IsKey 1 the last one wins, and with none the column RecordID is used.
            String KeyField = "RecordID";   // Default value

            for (int i = 0; i < fields.size(); i++) {
                NativeListField field = fields.get(i);
                if (i != 0) {
                    fieldsStr = fieldsStr + ",";
                }
                String fieldName = field.List_Module_Field_Name;
                fieldsStr = fieldsStr + fieldName;
                fieldNames.add(fieldName);
                fieldDetails.put(fieldName, field);

                if (field.List_Module_Field_IsKey == 1) {
                    KeyField = fieldName;
                }
            }


            fieldsStr = fieldsStr + "&last_updated=" + (returnResult.module.List_Module_Updated);

            fieldsStr = fieldsStr +
                    "&userid=" +
                    (returnResult.usersID);

            Log.d(TAG, "fieldsStr = " + fieldsStr);

            // The URL is the scheme prefix, then the module domain, then its data path, then the
            // query, so the domain is expected without its own scheme.
            String targetURL = returnResult.httpString + returnResult.module.List_Module_Domain +
                    returnResult.module.List_Module_Data_Url + fieldsStr;

            Log.d(TAG, "url = " + targetURL);

            String jsonStr = "";

            URL url;

            // Both branches do the same GET with a 15 s connect and 10 s read timeout; only the
            // connection class differs. Any status other than 200 leaves jsonStr empty, so nothing
            // is parsed and the list is returned empty. Response lines are joined with no
            // separator.
            if (returnResult.httpString.startsWith("https://")) {
                url = new URL(targetURL);
                HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();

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
            } else {
                url = new URL(targetURL);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();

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


                    // The body must be an object whose DataSchema is an array of rows, each row an
                    // array of objects with FieldName and FieldValue and optional FieldColour,
                    // FieldFontSize and FieldFontWeight.
                    JSONObject dataJsonObj = new JSONObject(jsonStr);

                    // Get DataSchema object from JSON
                    JSONArray schema = dataJsonObj.getJSONArray("DataSchema");

                    // Fetch data - row by row
                    if (schema != null) {
                        int len = schema.length();
                        for (int i=0; i<len; i++) {
                            JSONArray list = schema.getJSONArray(i);

                            TreeMap<String, NativeListFieldDetail> fieldMap = new TreeMap<>();

                            long linkerId = 0;

                            int fields_len = list.length();
                            for (int j=0; j<fields_len; j++) {
                                JSONObject jsonObject = list.getJSONObject(j);

                                // Get all value from object
                                NativeListFieldDetail detail = new NativeListFieldDetail();

                                String fName = jsonObject.getString("FieldName");
                                String fVal = jsonObject.getString("FieldValue");
                                detail.List_Module_Field_Detail_Data = fVal;
                                if (jsonObject.has("FieldColour")) {
                                    detail.List_Module_Field_Detail_Color = jsonObject.getString("FieldColour");
                                } else {
                                    // Absent style keys fall back to colour 000000, font size 17
                                    // and weight 0; a font size that does not parse as a whole
                                    // number also gives 17, but a non-numeric FieldFontWeight
                                    // throws JSONException and stops all parsing.
                                    detail.List_Module_Field_Detail_Color = "000000";
                                }
                                if (jsonObject.has("FieldFontSize")) {
                                    try {
                                        long fSize = Long.parseLong(jsonObject.getString("FieldFontSize"));
                                        detail.List_Module_Field_Detail_Font_Size = fSize;
                                    } catch (NumberFormatException nfe) {
                                        detail.List_Module_Field_Detail_Font_Size = 17;
                                    }
                                } else {
                                    detail.List_Module_Field_Detail_Font_Size = 17;
                                }
                                if (jsonObject.has("FieldFontWeight")) {
                                    detail.List_Module_Field_Detail_Font_Weight = jsonObject.getLong("FieldFontWeight");
                                } else {
                                    detail.List_Module_Field_Detail_Font_Weight = 0;
                                }

                                Log.d(TAG, "fVal = " + fVal);

                                // A name repeated within one row keeps only its last value.
                                fieldMap.put(fName, detail);

                                if (fName.equalsIgnoreCase(KeyField)) {
                                    // The key field's value becomes the row's linker ID. An empty or
                                    // non-numeric value leaves it at 0, so the row adds no entries.
                                    try {
                                        linkerId = Long.valueOf(fVal);
                                    } catch (NumberFormatException nfe) {
                                    }
                                }
                                if (fName.equalsIgnoreCase("IsDeleted")) {
                                    // Boolean.valueOf is true only for the text true in any letter
                                    // case, so values such as 1 or yes count as not deleted; a
                                    // second IsDeleted in the row overrides the first.
                                    deleteFlag = Boolean.valueOf(fVal);
                                }
                            }
                            // The marker carries only the linker ID and the deleted flag and comes
                            // before the row's field entries; it is added even when the linker ID
                            // is 0.
                            if (deleteFlag) {
                                NativeListFieldDetail dummyField = new NativeListFieldDetail();
                                dummyField.List_Module_Row_Linker_ID = linkerId;
                                dummyField.isDeleted = true;

                                returnedFields.add(dummyField);
                            }

                            // Output follows the structure's field order, not the order in the
                            // response: response fields the structure does not name are dropped,
                            // and structure fields missing from the row are skipped.
                            for (int j=0; j < fieldNames.size(); j++) {
                                String name = fieldNames.get(j);

                                NativeListFieldDetail newField = fieldMap.get(name);
                                NativeListField fData = fieldDetails.get(name);

                                if (newField == null) {
                                    continue;
                                }

                                // Example: a key value of 42 tags each of the row's fields with
                                // linker ID 42 and its structure field ID. fieldData is not set on
                                // these entries.
                                if (linkerId > 0) {
                                    newField.List_Module_Row_Linker_ID = linkerId;
                                    newField.fk_List_Module_Field_ID = fData.List_Module_Field_ID;

                                    newField.isDeleted = deleteFlag;

                                    returnedFields.add(newField);
                                }

                            }

                            deleteFlag = false;
                        }
                    }
                } catch (final JSONException e) {
                    // A JSONException stops at the row that failed; entries from earlier rows stay
                    // in the returned list.
                    Log.d(TAG, "error parsing json");
                }
            }
        } catch (final IOException e) {
            // Covers connection and read errors and a malformed URL, since MalformedURLException
            // is an IOException.
            Log.e("NativeListDataTask Task", "Error ", e);
        }
            return returnedFields;
    }

}
