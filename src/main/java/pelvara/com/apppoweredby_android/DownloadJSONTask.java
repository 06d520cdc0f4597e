package pelvara.com.apppoweredby_android;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the remote app configuration identified by DownloadJSONResponse.code from the main
 * domain's config route. On success returnedJSON holds the config object for
 * AppConfig.setConfigFromData.
 */
public class DownloadJSONTask extends AsyncTask<DownloadJSONResponse, Void, DownloadJSONResponse> {

    private static String TAG = "DownloadJSONTask";

    public static final String CONFIG_ROUTE = "/cicms/api/v2/poweredapp/config";

    /**
     * Runs on the background thread.
     *
     * @param params the request; only the first one is used, and it is returned filled in
     * @return the same object, succeeded true only when a config object was received
     */
    @Override
    protected DownloadJSONResponse doInBackground(DownloadJSONResponse... params) {
        DownloadJSONResponse response = params[0];
        response.succeeded = false;

        if (response.code == null || response.code.length() == 0) {
            return response;
        }

        // The request carries no Context. SplashActivity has already created the AppConfig
        // singleton before it starts this task, so the existing instance is used.
        AppConfig config = AppConfig.Instance(null);
        String mURL = config.getApp_APIHttpString() + config.getApp_MainDomainString() + CONFIG_ROUTE;

        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("code", response.code);
        String query = builder.build().getEncodedQuery();

        Log.d(TAG, "config url = " + mURL);

        String jsonStr = CommonAPITask.postForm(mURL, query);

        if (jsonStr.length() == 0) {
            return response;
        }

        try {
            JSONObject mainJSON = new JSONObject(jsonStr);
            if (!mainJSON.isNull("error")) {
                Log.d(TAG, "server error = " + mainJSON.getString("error"));
                return response;
            }
            response.returnedJSON = mainJSON;
            response.succeeded = true;
        } catch (JSONException e) {
            Log.d(TAG, "reply is not a JSON object");
        }

        return response;
    }
}
