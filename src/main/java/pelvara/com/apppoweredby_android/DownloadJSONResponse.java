package pelvara.com.apppoweredby_android;

import org.json.JSONObject;

/**
 * Request and reply of a DownloadJSONTask: the config code to fetch, and the downloaded config.
 */
public class DownloadJSONResponse {
    public String code;
    public boolean succeeded;
    public JSONObject returnedJSON;
}
