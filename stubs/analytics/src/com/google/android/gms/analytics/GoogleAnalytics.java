// Stand-in for Google Analytics (play-services-analytics 17 is not served whole, and 8.4.0 cannot
// run beside play-services-basement 17). There is no analytics server here: hits are written to
// the log. Only the members the app calls; see stubs/analytics in README.md.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
