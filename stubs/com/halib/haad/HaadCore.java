// Stand-in for the ad SDK's start-up call; there is no ad network here, so init does nothing.
package com.halib.haad;

import android.content.Context;

public class HaadCore {
    public static void init(Context context) {
    }
}
