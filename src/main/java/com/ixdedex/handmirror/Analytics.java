/*
 * Sends Google Analytics event and screen-view hits through one shared static Tracker, and also
 * creates a Firebase Analytics instance. initTracker must run first, because until it sets the
 * tracker, logEvent and trackScreen drop every hit without any error. Calling initTracker again
 * keeps the instances it created the first time.
 */
package com.ixdedex.handmirror;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

public class Analytics {
    static Tracker tracker = null;
    static FirebaseAnalytics firebaseInstance = null;

    public static class EventLogger {
        /**
         * Label and value are optional, and a null leaves that field off the hit. For example,
         * logEvent("info", "share", packageName, null) sends an event that has a label but no
         * value.
         */
        public void logEvent(final String category, final String action, final String label, final Long value) {
            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder(category, action);
            if (label != null) {
                builder.setLabel(label);
            }
            if (value != null) {
                builder.setValue(value.longValue());
            }
            if (tracker != null) {
                tracker.send(builder.build());
            }
        }
    }

    static EventLogger eventLogger = new EventLogger();

    public static EventLogger getEventLogger() {
        return eventLogger;
    }

    static void initTracker(Application app) {
        if (firebaseInstance == null) {
            firebaseInstance = FirebaseAnalytics.getInstance(app);
        }

        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(app);
            // The tracker's settings are read from the global_tracker XML resource.
            tracker = analytics.newTracker(R.xml.global_tracker);
            tracker.enableAdvertisingIdCollection(true);
        }
    }

    public static void trackScreen(final String screenName) {
        if (tracker != null) {
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }
}
