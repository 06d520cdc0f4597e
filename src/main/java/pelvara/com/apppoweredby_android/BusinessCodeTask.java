package pelvara.com.apppoweredby_android;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resolves a business code (typed in the domain field, no dot) to the business's domain by asking
 * the main domain. The code is passed in UserCredentials.domain; on success the resolved domain is
 * returned in LoginResponseResult.firstName (and environment), which LoginActivity then logs into.
 */
public class BusinessCodeTask extends AsyncTask<UserCredentials, Void, LoginResponseResult> {

    private static String TAG = "BusinessCodeTask";

    public static final String BUSINESS_CODE_ROUTE = "/cicms/api/v2/poweredapp/businesscode";

    /**
     * Runs on the background thread.
     *
     * @param params the credentials holding the business code; only the first one is used
     * @return succeeded with firstName = resolved domain, or succeeded false
     */
    @Override
    protected LoginResponseResult doInBackground(UserCredentials... params) {
        UserCredentials cred = params[0];

        LoginResponseResult result = new LoginResponseResult();
        result.succeeded = false;
        result.firstName = "";
        result.lastName = "";
        result.userid = "";
        result.cred = cred;
        result.identity = cred.identity;
        result.environment = cred.domain;
        result.requiresLocationPermissions = false;

        if (cred.domain == null || cred.domain.length() == 0) {
            return result;
        }

        // LoginActivity builds these credentials without a Context; the AppConfig singleton
        // already exists at that point, so Instance returns it.
        AppConfig config = AppConfig.Instance(cred.mContext);
        String mURL = config.getApp_APIHttpString() + config.getApp_MainDomainString() + BUSINESS_CODE_ROUTE;

        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("business_code", cred.domain);
        String query = builder.build().getEncodedQuery();

        String jsonStr = CommonAPITask.postForm(mURL, query);

        if (jsonStr.length() == 0) {
            return result;
        }

        try {
            JSONObject mainJSON = new JSONObject(jsonStr);
            if (!mainJSON.isNull("error")) {
                result.error = mainJSON.getString("error");
                return result;
            }
            if (!mainJSON.isNull("domain")) {
                String domain = mainJSON.getString("domain");
                Log.d(TAG, "business code resolved to " + domain);
                result.firstName = domain;
                result.environment = domain;
                result.succeeded = domain.length() > 0;
            }
        } catch (JSONException e) {
            Log.d(TAG, "reply is not JSON");
        }

        return result;
    }
}
