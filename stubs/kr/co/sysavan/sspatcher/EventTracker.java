// Stand-in for the config SDK's event tracker: logs each event with its key/value pairs through android.util.Log.
package kr.co.sysavan.sspatcher;

import android.util.Log;

public class EventTracker {
    private static final String TAG = "EventTracker";
    private static final EventTracker INSTANCE = new EventTracker();

    public static EventTracker getInstance() {
        return INSTANCE;
    }

    public void start() {
        Log.i(TAG, "start");
    }

    /** keyValues alternate key, value, key, value. */
    public void logEvent(String event, Object... keyValues) {
        StringBuilder sb = new StringBuilder(event);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            sb.append(' ').append(keyValues[i]).append('=').append(keyValues[i + 1]);
        }
        Log.i(TAG, sb.toString());
    }
}
