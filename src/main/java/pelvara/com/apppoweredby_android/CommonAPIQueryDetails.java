package pelvara.com.apppoweredby_android;

import android.content.Context;

/**
 * The request and result of one CommonAPITask call. The caller fills in the request fields; the
 * task sets success and jsonStr and hands the same object to onPostExecute.
 */
public class CommonAPIQueryDetails {

    // Request
    public String jwt = "";
    public String domain = "";
    public Context mContext;
    public String requestContentType = "application/x-www-form-urlencoded";
    // Either a path starting with "/" (joined to the API scheme and domain) or a full URL.
    public String requestUrl = "";
    public String requestMethod = "GET";
    // Already percent-encoded "a=b&c=d": the query string for GET, the body otherwise.
    public String requestQuery = "";

    // Result
    public boolean success = false;
    public String jsonStr = "";

    public CommonAPIQueryDetails() {
    }
}
