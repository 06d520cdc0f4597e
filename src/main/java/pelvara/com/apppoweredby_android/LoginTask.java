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
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts credentials to the configured login route and turns the reply into a LoginResponseResult.
 * Network and parse failures are caught, so a result object is always returned.
 */
public class LoginTask extends AsyncTask<UserCredentials, Void, LoginResponseResult> {


    /**
     * Occurs on the BACKGROUND thread. Do NOT update the UI in this thread!! You may publish
     * progress to the UI thread if necessary via publishProgress()
     * <p/>
     * Posts the login request and parses the server's response.
     *
     * @param params the credentials to log in with; only the first one is used
     * @return Result of the Login or an error message
     */
    @Override
    protected LoginResponseResult doInBackground(UserCredentials... params) {
        // Only the first credential is used. Calling execute with no arguments throws here.
        UserCredentials cred = params[0]; // State object passed into the AsyncTask is a UserCredential
        // Object to feed the web services a correct param

        LoginResponseResult login = new LoginResponseResult();
        // These defaults mean any failure path returns succeeded false with empty names and
        // userid, not nulls.
        login.succeeded = false;
        login.firstName = "";
        login.lastName = "";
        login.userid = "";
        login.cred = cred;
        login.requiresLocationPermissions = false;
        // Defaults to the domain that was logged into. It is replaced only if the response carries
        // an environment value.
        login.environment = cred.domain;
        login.identity = cred.identity;
        String query; // The POST query
        String jsonStr = ""; // The response string with JSON

        //region BEGIN Login Request

        // Figure out TimeZone
        long currentTimeMillis = new Date().getTime();
        // The offset includes daylight saving at the current instant. For example, UTC+5:30 gives
        // 19800000 ms, which is 5.5 hours.
        int useoffset = TimeZone.getDefault().getOffset(currentTimeMillis);
        double finalTHOffset = useoffset / 3600000.0;
        Uri.Builder builder = new Uri.Builder();
        //region Build Request Query String
        builder.appendQueryParameter(AppConfig.Instance(cred.mContext).getApp_APIRouteLoginIdentityServerKey(), cred.identity)
                .appendQueryParameter(AppConfig.Instance(cred.mContext).getApp_APIRouteLoginPasswordServerKey(), cred.password)
                .appendQueryParameter(AppConfig.Instance(cred.mContext).getApp_APIRouteLoginAPIKeyServerKey(), cred.apiKey);
        // Sent as the double's text, e.g. "5.5", "-5.0" or "0.0".
        builder.appendQueryParameter(AppConfig.Instance(cred.mContext).getApp_APIRouteLoginTimeZoneServerKey(), ("" + finalTHOffset));
        String sendinguuid = AppConfig.Instance(cred.mContext).getUser_DeviceUUID();

        // Concatenating with "" turns a null UUID into the text "null" rather than omitting it.
        if (!AppConfig.Instance(cred.mContext).isApp_LoginEnabled()) {
            sendinguuid = sendinguuid + "";
            builder.appendQueryParameter("device_uuid", sendinguuid); //use device uuid as token for non-namespaced environments
        }
        // public_key must not be null, or this throws. An empty key skips the install parameters.
        if (cred.public_key.length() > 0) {
            sendinguuid = sendinguuid + "";
            builder.appendQueryParameter("install_uuid", sendinguuid); //use device uuid namespaced to the fidm token
            builder.appendQueryParameter("public_key", ("" + cred.public_key));
        }
        if (cred.fcmToken != null) {
            //adding param for push registration id
            Log.d("LoginTask", "appending FCM token");
            // The push token parameter is added only when a token exists.
            builder.appendQueryParameter(AppConfig.Instance(cred.mContext).getApp_APIRouteLoginPushTokenServerKey(), cred.fcmToken);
        }
        // The device parameter is always sent as "0".
        builder.appendQueryParameter(AppConfig.Instance(cred.mContext).getApp_APIRouteLoginDeviceServerKey(), "0");

        try {
            // If the package lookup fails, the build parameter is left out and the login proceeds.
            int versionCode = cred.mContext.getPackageManager().getPackageInfo(cred.mContext.getPackageName(), 0).versionCode;
            String build = "" + versionCode;
            builder.appendQueryParameter(AppConfig.Instance(cred.mContext).getApp_APIRouteLoginBuildServerKey(),  build);

        } catch (PackageManager.NameNotFoundException nnfe) {
            // build number is optional
        }
        //endregion
        query = builder.build().getEncodedQuery();
        // The query holds the password and API key, so only its length is logged
        Log.d("LoginTask", "query length = " + (query == null ? 0 : query.length()));
        // The parts are joined as-is, so the configured prefix and route must carry their own
        // separators.
        String mURL = AppConfig.Instance(cred.mContext).getApp_APIHttpString() +
                cred.domain +
                AppConfig.Instance(cred.mContext).getApp_APIRouteLoginString();
        try {
            URL url = new URL(mURL);

            // The two branches differ only in connection class. Any change to request or cookie
            // handling must be made in both.
            if (AppConfig.Instance(cred.mContext).isApp_APIHttpsEnabled()) {
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, StandardCharsets.UTF_8));
                // The body is the URL-encoded query. getOutputStream has already opened the
                // connection, so the later connect() adds nothing.
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                conn.connect();
                int response = 0;

                response = conn.getResponseCode();

                // Any status other than 200 leaves jsonStr empty, which skips parsing and returns
                // succeeded false.
                if (response == 200) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    jsonStr = "";
                    String line;
                    while ((line = r.readLine()) != null) {
                        // Lines are joined without separators, which is harmless for JSON.
                        jsonStr = jsonStr + line;
                    }
                } else {
                    //nothing
                }

                //region Cookie Generation/Storage Code
                CookieManager cookieManager = CookieManager.getInstance();
                // Cookies are stored under the scheme plus domain, so WebViews loading that host
                // send the session cookies.
                cookieManager.setAcceptCookie(true);

                //Do not encode this URL, even if it has some sort of syntax that looks incorrect
                String serverURL = AppConfig.Instance(cred.mContext).getApp_APIHttpString() + login.cred.domain;
                Map<String, List<String>> headerFields = conn.getHeaderFields();
                List<String> cookiesHeader = null;
                // header names are case-insensitive; some connections' maps are not ("Set-cookie")
                for (String name : headerFields.keySet()) if ("Set-Cookie".equalsIgnoreCase(name)) cookiesHeader = headerFields.get(name);
                if (cookiesHeader != null) {
                    for (int p = 0; p < cookiesHeader.size(); p++) {
                        String cookieHeaderStr = cookiesHeader.get(p);
                        Log.d("LoginTask", "cookie header received");
                        cookieManager.setCookie(serverURL, cookieHeaderStr);
                    }

                }

                // The cookies are also parsed into a local cookie store
                java.net.CookieManager cookieManager_old = new java.net.CookieManager();
                if (cookiesHeader != null) {
                    for (String cookieStr : cookiesHeader) {
                        // HttpCookie.parse may yield several cookies per header, but only the
                        // first is kept. A header it rejects as malformed is skipped.
                        try {
                            cookieManager_old.getCookieStore().add(null, HttpCookie.parse(cookieStr).get(0));
                        } catch (IllegalArgumentException e) {
                        }
                    }
                }
                conn.disconnect();

            } else {
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, StandardCharsets.UTF_8));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                conn.connect();
                int response = 0;

                response = conn.getResponseCode();
                if (response == 200) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    jsonStr = "";
                    String line;
                    while ((line = r.readLine()) != null) {
                        jsonStr = jsonStr + line;
                    }
                } else {
                    //nothing
                }

                //region Cookie Generation/Storage Code
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);

                //Do not encode this URL, even if it has some sort of syntax that looks incorrect
                String serverURL = AppConfig.Instance(cred.mContext).getApp_APIHttpString() + login.cred.domain;
                Map<String, List<String>> headerFields = conn.getHeaderFields();
                List<String> cookiesHeader = null;
                // header names are case-insensitive; some connections' maps are not ("Set-cookie")
                for (String name : headerFields.keySet()) if ("Set-Cookie".equalsIgnoreCase(name)) cookiesHeader = headerFields.get(name);
                if (cookiesHeader != null) {
                    for (int p = 0; p < cookiesHeader.size(); p++) {
                        String cookieHeaderStr = cookiesHeader.get(p);
                        Log.d("LoginTask", "cookie header received");
                        cookieManager.setCookie(serverURL, cookieHeaderStr);
                    }

                }

                // The cookies are also parsed into a local cookie store
                java.net.CookieManager cookieManager_old = new java.net.CookieManager();
                if (cookiesHeader != null) {
                    for (String cookieStr : cookiesHeader) {
                        try {
                            cookieManager_old.getCookieStore().add(null, HttpCookie.parse(cookieStr).get(0));
                        } catch (IllegalArgumentException e) {
                        }
                    }
                }
                conn.disconnect();
            }
            //endregion


            //region BEGIN Parse Login Response
            //Error object in JSON response

            // The response carries the session token, so only its length is logged
            Log.d("Login Task", "jsonStr length = " + jsonStr.length());

            // Set to 1 when the server reported an error, so the normal parse is skipped. Invalid
            // JSON also leaves it 0, and the second parse then fails.
            int serverReportedError = 0;
            if (jsonStr.length() > 0) {
                // Check if there's an error from the server
                try {
                    JSONObject mainJSON = new JSONObject(jsonStr);
                    // getString throws when "error" is absent, and that is how a normal response
                    // is recognised.
                    String errorString = mainJSON.getString("error");
                    login.succeeded = false;
                    login.error = errorString;
                    serverReportedError = 1;
                } catch (JSONException e) {
                    // no error key: a regular response
                }
                if (serverReportedError == 0) {
                    try {

                        JSONObject mainJSON = new JSONObject(jsonStr);
                        // TODO make jwt API key configurable
                        if (!mainJSON.isNull("jwt")) {
                            login.jwt = mainJSON.getString("jwt");
                            Log.d("LoginTask", "JWT received");
                        }

                        //The user data may be wrapped in an object or sit at the top level
                        JSONObject dataJSON;
                        // An empty or absent wrapper key means the user fields are read from the
                        // top level.
                        String wrapperObjectKey = AppConfig.Instance(cred.mContext).getApp_APIResponseLoginUserObjectKey();
                        if (wrapperObjectKey.length() > 0 && mainJSON.has(wrapperObjectKey)) {
                            dataJSON = mainJSON.getJSONObject(wrapperObjectKey);
                        } else {
                            dataJSON = mainJSON;
                        }

                        //Needs to insure if not there it will recover gracefully.  Using
                        //a polymorphic API where same data set may not always exist can cause
                        //this to fail to parse even if most of the data is there if this is
                        //not done correctly.
                        if (!dataJSON.isNull(AppConfig.Instance(cred.mContext).getApp_APIResponseLoginUserFirstNameKey())) {
                            login.firstName = dataJSON.getString(AppConfig.Instance(cred.mContext).getApp_APIResponseLoginUserFirstNameKey());
                        }
                        if (!dataJSON.isNull(AppConfig.Instance(cred.mContext).getApp_APIResponseLoginUserLastNameKey())) {
                            login.lastName = dataJSON.getString(AppConfig.Instance(cred.mContext).getApp_APIResponseLoginUserLastNameKey());
                        }
                        // isNull is also true for a missing key, so absent fields keep their
                        // defaults.
                        if (!dataJSON.isNull(AppConfig.Instance(cred.mContext).getApp_APIResponseLoginUserIDKey()))
                        {
                            String userId_value = dataJSON.getString(AppConfig.Instance(cred.mContext).getApp_APIResponseLoginUserIDKey());
                            Log.d("Login Task", "USERID = " + userId_value);
                            login.userid = userId_value;
                        }
                        if (!dataJSON.isNull(AppConfig.Instance(cred.mContext).getApp_APIResponseLoginUserEmailKey())) {
                            login.email = dataJSON.getString(AppConfig.Instance(cred.mContext).getApp_APIResponseLoginUserEmailKey());
                        }
                        if (!dataJSON.isNull(AppConfig.Instance(cred.mContext).getApp_APIResponseLoginUserProfileImageKey())) {
                            login.picture = dataJSON.getString(AppConfig.Instance(cred.mContext).getApp_APIResponseLoginUserProfileImageKey());
                        }
                        if (!dataJSON.isNull(AppConfig.Instance(cred.mContext).getApp_APIResponseLoginUserEnvironmentKey())) {
                            login.environment = dataJSON.getString(AppConfig.Instance(cred.mContext).getApp_APIResponseLoginUserEnvironmentKey());
                        }
                        if (!dataJSON.isNull(AppConfig.Instance(cred.mContext).getApp_APIResponseLoginUserNameKey())) {
                            login.userName = dataJSON.getString(AppConfig.Instance(cred.mContext).getApp_APIResponseLoginUserNameKey());
                        }
                        // This key is fixed, unlike the configurable user keys above.
                        if (!dataJSON.isNull("device_uuid")) {
                            login.userDeviceUUID = dataJSON.getString("device_uuid");
                        }
                        // modules
                        JSONArray modulesJSON = mainJSON.getJSONArray("modules");
                        // getJSONArray throws when "modules" is missing. That fails the whole
                        // login even though the user fields above are already filled.
                        Log.d("Login Task", "modules = " + modulesJSON);
                        login.rawModules = modulesJSON;
                        ArrayList<ModuleData> theObjects = new ArrayList<ModuleData>();

                        for (int i = 0; i < modulesJSON.length(); i++) {
                            JSONObject moduleJSON = modulesJSON.getJSONObject(i);
                            ModuleData moduleData = new ModuleData();

                            // title, externallink and nativemodule are required, and a module
                            // lacking any of them fails the whole login. link and android_link are
                            // optional.
                            String title = moduleJSON.getString("title");
                            String link = "";
                            String androidLink = "";
                            try {
                                link = moduleJSON.getString("link");
                            } catch (JSONException e) {
                            }
                            try {
                                if (!moduleJSON.isNull("android_link")) {
                                    androidLink = moduleJSON.getString("android_link");
                                }
                            } catch (JSONException e) {
                            }
                            // the Android specific link wins over the generic one
                            if (androidLink.length() > 0) {
                                link = androidLink;
                            }
                            // getString coerces numbers, so both 1 and "1" mark an external link.
                            String linkType = moduleJSON.getString("externallink");
                            int nativeModule = moduleJSON.getInt("nativemodule");
                            int customScreen = 0;
                            if (!moduleJSON.isNull("customscreen")) {
                                customScreen = moduleJSON.getInt("customscreen");
                            }
                            Boolean isExternal = linkType.equalsIgnoreCase("1");

                            // Modules with an empty title or link are dropped silently. Neither
                            // can be null at this point.
                            if (title != null && link != null && title.length() > 0 && link.length() > 0) {
                                moduleData.isExternalLink = isExternal;
                                moduleData.link = link;
                                moduleData.title = title;
                                moduleData.nativeModule = nativeModule;
                                moduleData.customScreen = customScreen;

                                theObjects.add(moduleData);
                            }
                        }

                        // Only modules that passed the check above are here, while rawModules
                        // keeps the full array.
                        login.modules = theObjects;

                        //inflate regions in to the application object
                        if (mainJSON.has("regions")) {
                            //if the regions object exists in json, then the location service is required
                            login.requiresLocationPermissions = true;

                            //inflate the regions
                            JSONArray regionsJSON = mainJSON.getJSONArray("regions");
                            // The flag is already true at this point, so if "regions" is not an
                            // array, the login fails with the flag still set.
                            Log.d("Login Task", "regionsJSON = " + regionsJSON.toString());
                            // This is called on the background thread.
                            Application_PoweredBy.setNewRegions(regionsJSON);
                        }

                        if (mainJSON.has("user_shortcuts")) {
                            // Malformed shortcuts are ignored and do not fail the login.
                            if (!mainJSON.isNull("user_shortcuts")) {
                                try {
                                    JSONArray useJSON = mainJSON.getJSONArray("user_shortcuts");
                                    AppConfig.Instance(cred.mContext).saveUserBasedShortCuts(useJSON);
                                } catch (JSONException e) {
                                }
                            }
                        }



                        // Finally...
                        login.succeeded = true;

                    } catch (JSONException e) {
                        login.succeeded = false;
                    }

                }
            }
            //endregion

        } catch (IOException e) {
            // Something went wrong connecting
            Log.e("Login Task", "Error ", e);
            login.succeeded = false;
        }


        // succeeded is true only when the full parse, including modules and regions, completed.
        return login;
    }
}
