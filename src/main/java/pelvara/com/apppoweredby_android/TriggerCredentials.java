package pelvara.com.apppoweredby_android;

import android.content.Context;

import org.json.JSONObject;

/**
 * Input of a TriggerTask: the shortcut being triggered, its data_url and how the reply is to be
 * presented (spoken or shown, started from an app launch or not).
 */
public class TriggerCredentials {
    public JSONObject shortcutData;
    public boolean use_voice;
    public boolean isAppLoad;
    public Context mContext;
    public String trigger_url;
}
