// Stand-in for Google Analytics; see GoogleAnalytics.java and stubs/analytics in README.md.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/** Sends hits for one tracking id; here each hit goes to the log with the current screen name. */
public class Tracker {
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> params = new HashMap<>(hit);
        if (screenName != null) {
            params.put("cd", screenName);
        }
        params.put("tid", trackingId);
        Log.i("Analytics", params.toString());
    }
}
