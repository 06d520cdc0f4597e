/*
 * Completes a two-step login by posting the user's code with the first step's user id, identity,
 * password and API key as a URL-encoded form to the domain's code route. It parses the same reply
 * as the normal login into a LoginResponseResult: user fields, JWT, module list, optional regions
 * and shortcuts. A reply with "error", an empty body, a network failure or a malformed payload
 * each leave the result marked as failed. Every Set-Cookie header of the reply is stored in the
 * WebView CookieManager under the domain root, even when the status is not 200.
 */
package pelvara.com.apppoweredby_android;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Second step of the two-step login: posts the code the user received (phone_code) together with
 * the user id from the first step and the login credentials. The server answers with the same
 * payload as the normal login route, which is parsed here the way LoginTask parses it (user
 * fields, jwt, modules, regions, user_shortcuts). Session cookies go to the WebView CookieManager.
 */
public class LoginTwoStepCodeTask extends AsyncTask<UserCredentials, Void, LoginResponseResult> {

    private static String TAG = "LoginTwoStepCodeTask";

    /**
     * Appended after the API scheme string and the domain to form the request URL.
     */
    public static final String LOGIN_TWOSTEP_CODE_ROUTE = "/cicms/api/v2/poweredapp/login_twostep_code";

    /**
     * Runs on the background thread.
     *
     * @param params the first step's credentials with phone_code and user_id set; only the first
     *               one is used
     * @return the full login result, or succeeded false
     */
    @Override
    protected LoginResponseResult doInBackground(UserCredentials... params) {
        UserCredentials cred = params[0];
        AppConfig config = AppConfig.Instance(cred.mContext);

        // The result starts as a failure with empty names, so every early return hands back a
        // complete object. The environment defaults to the credentials' domain until the reply
        // supplies one.
        LoginResponseResult login = new LoginResponseResult();
        login.succeeded = false;
        login.firstName = "";
        login.lastName = "";
        login.userid = "";
        login.cred = cred;
        login.requiresLocationPermissions = false;
        login.environment = cred.domain;
        login.identity = cred.identity;

        //region Build Request Query String
        int useoffset = TimeZone.getDefault().getOffset(new Date().getTime());
        // Converts milliseconds to hours, including any daylight saving offset now in force. For
        // example, 19800000 ms gives 5.5, sent as "5.5", and -18000000 ms gives -5.0, sent as
        // "-5.0".
        double finalTHOffset = useoffset / 3600000.0;

        // The builder has no scheme or path; it only percent-encodes the parameters into the
        // "key=value&key=value" text posted as the body.
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter(config.getApp_APIRouteLoginIdentityServerKey(), cred.identity)
                .appendQueryParameter(config.getApp_APIRouteLoginPasswordServerKey(), cred.password)
                .appendQueryParameter(config.getApp_APIRouteLoginAPIKeyServerKey(), cred.apiKey);
        builder.appendQueryParameter(config.getApp_APIRouteLoginTimeZoneServerKey(), ("" + finalTHOffset));
        // Both values come from the first step: user_id from its reply, phone_code from the user's
        // input.
        builder.appendQueryParameter("user_id", cred.user_id);
        builder.appendQueryParameter("phone_code", cred.phone_code);

        // As in LoginTask: the install id and public key are sent only with a public key
        if (cred.public_key != null && cred.public_key.length() > 0) {
            String sendinguuid = config.getUser_DeviceUUID() + "";
            builder.appendQueryParameter("install_uuid", sendinguuid);
            builder.appendQueryParameter("public_key", cred.public_key);
        }
        // Only a null token is skipped; an empty token is still sent as an empty parameter.
        if (cred.fcmToken != null) {
            builder.appendQueryParameter(config.getApp_APIRouteLoginPushTokenServerKey(), cred.fcmToken);
        }
        // Device type is sent as the fixed value "0".
        builder.appendQueryParameter(config.getApp_APIRouteLoginDeviceServerKey(), "0");
        try {
            int versionCode = cred.mContext.getPackageManager().getPackageInfo(cred.mContext.getPackageName(), 0).versionCode;
            builder.appendQueryParameter(config.getApp_APIRouteLoginBuildServerKey(), "" + versionCode);
        } catch (PackageManager.NameNotFoundException nnfe) {
            // build number is optional
        }
        //endregion
        String query = builder.build().getEncodedQuery();
        // The query holds the password and code, so only its length is logged
        Log.d(TAG, "query length = " + (query == null ? 0 : query.length()));

        // Built from the API scheme string, the domain and the code route, with no separator added
        // between them.
        String mURL = config.getApp_APIHttpString() + cred.domain + LOGIN_TWOSTEP_CODE_ROUTE;

        String jsonStr = "";
        try {
            URL url = new URL(mURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // A connect or read timeout raises an IOException, so it ends in the catch below and
            // returns the failed result.
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            // The form body is written as UTF-8 and the stream is closed before the response is
            // requested.
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, StandardCharsets.UTF_8));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();

            conn.connect();

            // Only a 200 reply is read. Any other status leaves jsonStr empty, which returns
            // failure below without an error text.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                // readLine drops line breaks, so a multi-line JSON body is joined into one string;
                // JSON does not depend on those breaks.
                while ((line = r.readLine()) != null) {
                    jsonStr = jsonStr + line;
                }
                r.close();
            } else {
                Log.d(TAG, "response code = " + conn.getResponseCode());
            }

            //region Cookie Storage: the web pages of the domain rely on the session cookies
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // Cookies are keyed to the domain root, so WebView pages anywhere under that domain
            // send them.
            String serverURL = config.getApp_APIHttpString() + cred.domain;
            Map<String, List<String>> headerFields = conn.getHeaderFields();
            List<String> cookiesHeader = null;
            // header names are case-insensitive; some connections' maps are not ("Set-cookie")
            for (String name : headerFields.keySet()) if ("Set-Cookie".equalsIgnoreCase(name)) cookiesHeader = headerFields.get(name);
            if (cookiesHeader != null) {
                // Each Set-Cookie value is passed on as it arrives, attributes included, and each
                // is stored separately.
                for (String cookieHeaderStr : cookiesHeader) {
                    cookieManager.setCookie(serverURL, cookieHeaderStr);
                }
            }
            //endregion
            conn.disconnect();
        } catch (IOException e) {
            Log.e(TAG, "Error ", e);
            return login;
        }

        Log.d(TAG, "jsonStr length = " + jsonStr.length());
        // Covers both a non-200 status and a 200 reply with no body.
        if (jsonStr.length() == 0) {
            return login;
        }

        //region Parse Login Response (same payload as LoginTask)
        try {
            // Text that is not a JSON object throws here and ends in the outer catch, which marks
            // the login as failed.
            JSONObject mainJSON = new JSONObject(jsonStr);
            // A non-null "error" value ends parsing; the caller gets the server's message in
            // login.error and succeeded stays false.
            if (!mainJSON.isNull("error")) {
                login.error = mainJSON.getString("error");
                return login;
            }

            // The JWT is read from the top level even when the user fields sit inside a wrapper
            // object.
            if (!mainJSON.isNull("jwt")) {
                login.jwt = mainJSON.getString("jwt");
            }

            JSONObject dataJSON;
            String wrapperObjectKey = config.getApp_APIResponseLoginUserObjectKey();
            // The wrapper is used only when a key is configured and the reply has it; otherwise
            // the user fields are read from the top level.
            if (wrapperObjectKey != null && wrapperObjectKey.length() > 0 && mainJSON.has(wrapperObjectKey)) {
                dataJSON = mainJSON.getJSONObject(wrapperObjectKey);
            } else {
                dataJSON = mainJSON;
            }

            if (!dataJSON.isNull(config.getApp_APIResponseLoginUserFirstNameKey())) {
                login.firstName = dataJSON.getString(config.getApp_APIResponseLoginUserFirstNameKey());
            }
            if (!dataJSON.isNull(config.getApp_APIResponseLoginUserLastNameKey())) {
                login.lastName = dataJSON.getString(config.getApp_APIResponseLoginUserLastNameKey());
            }
            if (!dataJSON.isNull(config.getApp_APIResponseLoginUserIDKey())) {
                login.userid = dataJSON.getString(config.getApp_APIResponseLoginUserIDKey());
            }
            if (!dataJSON.isNull(config.getApp_APIResponseLoginUserEmailKey())) {
                login.email = dataJSON.getString(config.getApp_APIResponseLoginUserEmailKey());
            }
            if (!dataJSON.isNull(config.getApp_APIResponseLoginUserProfileImageKey())) {
                login.picture = dataJSON.getString(config.getApp_APIResponseLoginUserProfileImageKey());
            }
            if (!dataJSON.isNull(config.getApp_APIResponseLoginUserEnvironmentKey())) {
                login.environment = dataJSON.getString(config.getApp_APIResponseLoginUserEnvironmentKey());
            }
            if (!dataJSON.isNull(config.getApp_APIResponseLoginUserNameKey())) {
                login.userName = dataJSON.getString(config.getApp_APIResponseLoginUserNameKey());
            }
            if (!dataJSON.isNull("device_uuid")) {
                login.userDeviceUUID = dataJSON.getString("device_uuid");
            }

            // modules are required, as for LoginTask
            JSONArray modulesJSON = mainJSON.getJSONArray("modules");
            login.rawModules = modulesJSON;
            ArrayList<ModuleData> theObjects = new ArrayList<ModuleData>();
            for (int i = 0; i < modulesJSON.length(); i++) {
                JSONObject moduleJSON = modulesJSON.getJSONObject(i);

                // title, externallink and nativemodule are required for each entry. One entry
                // without them throws and fails the whole login, not just that module.
                String title = moduleJSON.getString("title");
                String link = moduleJSON.optString("link", "");
                String androidLink = "";
                if (!moduleJSON.isNull("android_link")) {
                    androidLink = moduleJSON.getString("android_link");
                }
                // the Android specific link wins over the generic one
                if (androidLink.length() > 0) {
                    link = androidLink;
                }
                String linkType = moduleJSON.getString("externallink");
                int nativeModule = moduleJSON.getInt("nativemodule");
                int customScreen = 0;
                if (!moduleJSON.isNull("customscreen")) {
                    customScreen = moduleJSON.getInt("customscreen");
                }

                // Entries with an empty title or an empty resulting link are dropped without
                // failing the login.
                if (title.length() > 0 && link.length() > 0) {
                    ModuleData moduleData = new ModuleData();
                    // Only the text "1", in any case, marks an external link; for example, "0" or
                    // "true" both give false.
                    moduleData.isExternalLink = linkType.equalsIgnoreCase("1");
                    moduleData.link = link;
                    moduleData.title = title;
                    moduleData.nativeModule = nativeModule;
                    moduleData.customScreen = customScreen;
                    theObjects.add(moduleData);
                }
            }
            login.modules = theObjects;

            // regions mean the location service is required
            if (mainJSON.has("regions")) {
                login.requiresLocationPermissions = true;
                JSONArray regionsJSON = mainJSON.getJSONArray("regions");
                // The regions are handed to the application before the login is marked successful.
                Application_PoweredBy.setNewRegions(regionsJSON);
            }

            if (mainJSON.has("user_shortcuts") && !mainJSON.isNull("user_shortcuts")) {
                // Malformed shortcuts are ignored and do not fail the login.
                try {
                    config.saveUserBasedShortCuts(mainJSON.getJSONArray("user_shortcuts"));
                } catch (JSONException e) {
                }
            }

            // Reached only when every required field parsed, so succeeded true means the modules
            // are filled in.
            login.succeeded = true;
        } catch (JSONException e) {
            login.succeeded = false;
        }
        //endregion

        return login;
    }
}
