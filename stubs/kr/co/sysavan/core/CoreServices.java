// Stand-in for the maker's core services SDK: init only keeps the application, which UrlChecker asks.
package kr.co.sysavan.core;

import android.app.Application;

public class CoreServices {
    static Application app;

    public static void init(Application application) {
        app = application;
    }

    public static Application getApplication() {
        return app;
    }
}
