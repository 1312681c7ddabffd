// Stand-in for the Firebase analytics entry point: a(Context) hands out the one instance; it collects nothing.
package com.google.firebase.a;

import android.content.Context;

public class a_2 {
    private static a_2 instance;

    public static synchronized a_2 a(Context context) {
        if (instance == null) {
            instance = new a_2();
        }
        return instance;
    }
}
