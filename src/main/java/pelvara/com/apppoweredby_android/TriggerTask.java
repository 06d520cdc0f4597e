package pelvara.com.apppoweredby_android;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs a shortcut trigger: posts to the shortcut's data_url and returns the server's reply text
 * in a TriggerResponseResult. The shortcut data, presentation flags and context are copied
 * through so the caller can speak or show the reply.
 */
public class TriggerTask extends AsyncTask<TriggerCredentials, Void, TriggerResponseResult> {

    private static String TAG = "TriggerTask";

    /**
     * Runs on the background thread.
     *
     * @param params the trigger to run; only the first one is used
     * @return the reply, with succeeded false on any network or server failure
     */
    @Override
    protected TriggerResponseResult doInBackground(TriggerCredentials... params) {
        TriggerCredentials tc = params[0];

        TriggerResponseResult result = new TriggerResponseResult();
        result.shortcutData = tc.shortcutData;
        result.use_voice = tc.use_voice;
        result.isAppLoad = tc.isAppLoad;
        result.mContext = tc.mContext;
        result.succeeded = false;
        result.message = "";

        if (tc.trigger_url == null || tc.trigger_url.length() == 0) {
            return result;
        }

        // Absolute data_url values are used as given. Relative ones belong to the user's domain
        // (or the main domain when nobody is logged in).
        String mURL = tc.trigger_url;
        String lower = mURL.toLowerCase();
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            String domain = UserSingleton.Instance(tc.mContext.getApplicationContext()).getDomain();
            if (domain == null || domain.length() == 0) {
                domain = AppConfig.Instance(tc.mContext).getApp_MainDomainString();
            }
            mURL = AppConfig.Instance(tc.mContext).getApp_APIHttpString() + domain
                    + (mURL.startsWith("/") ? "" : "/") + mURL;
        }

        Uri.Builder builder = new Uri.Builder();
        if (tc.shortcutData != null && !tc.shortcutData.isNull("identifier")) {
            builder.appendQueryParameter("identifier", tc.shortcutData.optString("identifier"));
        }
        String userid = UserSingleton.Instance(tc.mContext.getApplicationContext()).getUserID();
        if (userid != null) {
            builder.appendQueryParameter("userid", userid);
        }
        builder.appendQueryParameter("use_voice", tc.use_voice ? "1" : "0");
        String query = builder.build().getEncodedQuery();

        Log.d(TAG, "trigger url = " + mURL);

        String jsonStr = CommonAPITask.postForm(mURL, query);

        if (jsonStr.length() == 0) {
            return result;
        }

        try {
            JSONObject mainJSON = new JSONObject(jsonStr);
            if (!mainJSON.isNull("error")) {
                result.message = mainJSON.getString("error");
                return result;
            }
            if (!mainJSON.isNull("message")) {
                result.message = mainJSON.getString("message");
            }
            // Without a "success" key a 200 reply counts as done.
            if (mainJSON.has("success")) {
                result.succeeded = mainJSON.optBoolean("success", false)
                        || "1".equals(mainJSON.optString("success"));
            } else {
                result.succeeded = true;
            }
        } catch (JSONException e) {
            Log.d(TAG, "reply is not JSON");
            result.succeeded = false;
        }

        return result;
    }
}
