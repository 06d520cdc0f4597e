package pelvara.com.apppoweredby_android;

import android.content.Context;

import org.json.JSONObject;

/**
 * Outcome of a TriggerTask. shortcutData, use_voice, isAppLoad and mContext are copied from the
 * TriggerCredentials; succeeded and message come from the server's reply.
 */
public class TriggerResponseResult {
    public JSONObject shortcutData;
    public Boolean isAppLoad;
    public boolean use_voice;
    public boolean succeeded;
    public String message;
    public Context mContext;
}
