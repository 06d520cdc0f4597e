package pelvara.com.apppoweredby_android;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Generic call to the app's backend (used by the message centre routes under
 * /cicms/api/v2/poweredapp/enc_messaging/). The request is described by a CommonAPIQueryDetails;
 * GET sends requestQuery as the query string, other methods send it as the body with
 * requestContentType. A non-empty jwt goes in an "Authorization: Bearer" header. Callers override
 * onPostExecute; success is true for any 2xx status and jsonStr then holds the response body.
 */
public class CommonAPITask extends AsyncTask<CommonAPIQueryDetails, Void, CommonAPIQueryDetails> {

    private static String TAG = "CommonAPITask";

    @Override
    protected CommonAPIQueryDetails doInBackground(CommonAPIQueryDetails... params) {
        CommonAPIQueryDetails details = params[0];
        details.success = false;
        details.jsonStr = "";

        HttpURLConnection conn = null;
        try {
            String method = (details.requestMethod == null || details.requestMethod.length() == 0)
                    ? "GET" : details.requestMethod.toUpperCase();
            String query = details.requestQuery == null ? "" : details.requestQuery;

            String mURL = buildUrl(details);
            if (mURL == null) {
                Log.d(TAG, "no URL for request");
                return details;
            }
            if (method.equals("GET") && query.length() > 0) {
                mURL = mURL + (mURL.contains("?") ? "&" : "?") + query;
            }
            Log.d(TAG, method + " " + mURL.split("\\?")[0]);

            URL url = new URL(mURL);
            // For an https URL this is an HttpsURLConnection.
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod(method);
            conn.setDoInput(true);
            conn.setRequestProperty("Accept", "application/json");
            if (details.jwt != null && details.jwt.length() > 0) {
                conn.setRequestProperty("Authorization", "Bearer " + details.jwt);
            }

            // A body is written only for non-GET requests: setDoOutput would turn a GET into a POST.
            if (!method.equals("GET")) {
                String contentType = (details.requestContentType == null || details.requestContentType.length() == 0)
                        ? "application/x-www-form-urlencoded" : details.requestContentType;
                conn.setRequestProperty("Content-Type", contentType + "; charset=utf-8");
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
            }

            int response = conn.getResponseCode();
            if (response >= 200 && response < 300) {
                details.jsonStr = readAll(conn.getInputStream());
                details.success = true;
            } else {
                Log.d(TAG, "response code = " + response);
            }
        } catch (Exception e) {
            Log.d(TAG, "request failed: " + e);
            details.success = false;
            details.jsonStr = "";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return details;
    }

    /**
     * Posts a form-encoded query to a full URL on the calling thread and returns the body of a
     * 2xx answer, or "" when the call fails (used by the tasks that post to one route each).
     */
    static String postForm(String url, String query) {
        CommonAPIQueryDetails details = new CommonAPIQueryDetails();
        details.requestUrl = url;
        details.requestMethod = "POST";
        details.requestQuery = query == null ? "" : query;
        return new CommonAPITask().doInBackground(details).jsonStr;
    }

    /**
     * A requestUrl starting with "http" is used as-is; otherwise it is a path on the user's domain:
     * API scheme string + domain + path.
     */
    private String buildUrl(CommonAPIQueryDetails details) {
        String requestUrl = details.requestUrl == null ? "" : details.requestUrl.trim();
        if (requestUrl.toLowerCase().startsWith("http")) {
            return requestUrl;
        }
        if (details.mContext == null || details.domain == null || details.domain.length() == 0) {
            return null;
        }
        if (!requestUrl.startsWith("/")) {
            requestUrl = "/" + requestUrl;
        }
        return AppConfig.Instance(details.mContext).getApp_APIHttpString() + details.domain + requestUrl;
    }

    private String readAll(InputStream is) throws java.io.IOException {
        if (is == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        try {
            char[] buffer = new char[4096];
            int count;
            while ((count = r.read(buffer)) != -1) {
                sb.append(buffer, 0, count);
            }
        } finally {
            r.close();
        }
        return sb.toString();
    }
}
