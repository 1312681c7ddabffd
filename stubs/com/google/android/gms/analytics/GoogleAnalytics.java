// Stand-in for Google Analytics: hands out trackers that log their hits (see Tracker).
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** configResId names the tracker's settings (an xml resource). */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
