package pelvara.com.apppoweredby_android;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * First step of the two-step login: posts identity and password to the two-step route. The server
 * checks them and sends the user a code; the reply identifies the user (userid) and the
 * environment. LoginActivity then asks for the code and runs LoginTwoStepCodeTask.
 */
public class LoginTwoStepTask extends AsyncTask<UserCredentials, Void, LoginResponseResult> {

    private static String TAG = "LoginTwoStepTask";

    public static final String LOGIN_TWOSTEP_ROUTE = "/cicms/api/v2/poweredapp/login_twostep";

    /**
     * Runs on the background thread.
     *
     * @param params the credentials to check; only the first one is used
     * @return succeeded with userid, environment and identity, or succeeded false
     */
    @Override
    protected LoginResponseResult doInBackground(UserCredentials... params) {
        UserCredentials cred = params[0];
        AppConfig config = AppConfig.Instance(cred.mContext);

        LoginResponseResult login = new LoginResponseResult();
        login.succeeded = false;
        login.firstName = "";
        login.lastName = "";
        login.userid = "";
        login.cred = cred;
        login.requiresLocationPermissions = false;
        login.environment = cred.domain;
        login.identity = cred.identity;

        // Same timezone value as LoginTask: hours offset as the double's text, e.g. "5.5"
        int useoffset = TimeZone.getDefault().getOffset(new Date().getTime());
        double finalTHOffset = useoffset / 3600000.0;

        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter(config.getApp_APIRouteLoginIdentityServerKey(), cred.identity)
                .appendQueryParameter(config.getApp_APIRouteLoginPasswordServerKey(), cred.password)
                .appendQueryParameter(config.getApp_APIRouteLoginAPIKeyServerKey(), cred.apiKey);
        builder.appendQueryParameter(config.getApp_APIRouteLoginTimeZoneServerKey(), ("" + finalTHOffset));
        builder.appendQueryParameter(config.getApp_APIRouteLoginDeviceServerKey(), "0");
        try {
            int versionCode = cred.mContext.getPackageManager().getPackageInfo(cred.mContext.getPackageName(), 0).versionCode;
            builder.appendQueryParameter(config.getApp_APIRouteLoginBuildServerKey(), "" + versionCode);
        } catch (PackageManager.NameNotFoundException nnfe) {
            // build number is optional
        }
        String query = builder.build().getEncodedQuery();
        // The query holds the password, so only its length is logged
        Log.d(TAG, "query length = " + (query == null ? 0 : query.length()));

        String mURL = config.getApp_APIHttpString() + cred.domain + LOGIN_TWOSTEP_ROUTE;

        String jsonStr = CommonAPITask.postForm(mURL, query);

        if (jsonStr.length() == 0) {
            return login;
        }

        try {
            JSONObject mainJSON = new JSONObject(jsonStr);
            if (!mainJSON.isNull("error")) {
                login.error = mainJSON.getString("error");
                return login;
            }

            // The user data may be wrapped in an object or sit at the top level, as for LoginTask
            JSONObject dataJSON;
            String wrapperObjectKey = config.getApp_APIResponseLoginUserObjectKey();
            if (wrapperObjectKey != null && wrapperObjectKey.length() > 0 && mainJSON.has(wrapperObjectKey)) {
                dataJSON = mainJSON.getJSONObject(wrapperObjectKey);
            } else {
                dataJSON = mainJSON;
            }

            if (!dataJSON.isNull(config.getApp_APIResponseLoginUserIDKey())) {
                login.userid = dataJSON.getString(config.getApp_APIResponseLoginUserIDKey());
            }
            if (!dataJSON.isNull(config.getApp_APIResponseLoginUserEnvironmentKey())) {
                login.environment = dataJSON.getString(config.getApp_APIResponseLoginUserEnvironmentKey());
            }
            if (!dataJSON.isNull(config.getApp_APIResponseLoginUserFirstNameKey())) {
                login.firstName = dataJSON.getString(config.getApp_APIResponseLoginUserFirstNameKey());
            }
            if (!dataJSON.isNull(config.getApp_APIResponseLoginUserLastNameKey())) {
                login.lastName = dataJSON.getString(config.getApp_APIResponseLoginUserLastNameKey());
            }
            if (!dataJSON.isNull(config.getApp_APIResponseLoginUserNameKey())) {
                login.userName = dataJSON.getString(config.getApp_APIResponseLoginUserNameKey());
            }

            // The code step is sent for this user id, so the first step only counts with one.
            login.succeeded = login.userid.length() > 0;
            Log.d(TAG, "first step " + (login.succeeded ? "accepted" : "gave no user id"));
        } catch (JSONException e) {
            login.succeeded = false;
        }

        return login;
    }
}
