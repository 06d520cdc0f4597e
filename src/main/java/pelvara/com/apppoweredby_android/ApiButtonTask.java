package pelvara.com.apppoweredby_android;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts to an action link (API button, region entry/exit link, pending retry) and reports whether
 * the server accepted it, together with the server's message. The urlString must be absolute.
 * Region data (regionid, identifier, eventTime, userid) is sent as form fields when present.
 */
public class ApiButtonTask extends AsyncTask<ApiButtonTaskResponse, Void, ApiButtonTaskResponse> {

    private static String TAG = "ApiButtonTask";

    /**
     * Runs on the background thread.
     *
     * @param params the request; only the first one is used, and it is returned filled in
     * @return the same object with wasSuccessful and message set
     */
    @Override
    protected ApiButtonTaskResponse doInBackground(ApiButtonTaskResponse... params) {
        ApiButtonTaskResponse result = params[0];
        result.wasSuccessful = false;

        if (result.urlString == null || result.urlString.length() == 0) {
            Log.d(TAG, "no url to call");
            return result;
        }

        Uri.Builder builder = new Uri.Builder();
        if (result.regionid != null) {
            builder.appendQueryParameter("regionid", result.regionid);
        }
        // identifier is the local API_Pending row id, 0 when the call was not queued
        if (result.identifier > 0) {
            builder.appendQueryParameter("identifier", "" + result.identifier);
        }
        if (result.eventTime != null) {
            builder.appendQueryParameter("eventTime", result.eventTime);
        }
        if (result.userid != null) {
            builder.appendQueryParameter("userid", result.userid);
        }
        String query = builder.build().getEncodedQuery();
        if (query == null) {
            query = "";
        }

        String jsonStr = CommonAPITask.postForm(result.urlString, query);

        if (jsonStr.length() == 0) {
            return result;
        }

        try {
            JSONObject mainJSON = new JSONObject(jsonStr);

            if (!mainJSON.isNull("error")) {
                // The server refused the call; its text is kept for logging.
                result.message = mainJSON.getString("error");
                return result;
            }

            if (!mainJSON.isNull("message")) {
                result.message = mainJSON.getString("message");
            } else {
                result.message = "";
            }

            // An explicit "success": false marks a refused call; without the key a 200 reply
            // counts as done.
            if (mainJSON.has("success")) {
                result.wasSuccessful = mainJSON.optBoolean("success", false)
                        || "1".equals(mainJSON.optString("success"));
            } else {
                result.wasSuccessful = true;
            }
        } catch (JSONException e) {
            Log.d(TAG, "reply is not JSON");
            result.wasSuccessful = false;
        }

        return result;
    }
}
