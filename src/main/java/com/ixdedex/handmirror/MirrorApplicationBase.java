package com.ixdedex.handmirror;

import android.app.Application;

import kr.co.sysavan.sspatcher.PatcherManager;

public class MirrorApplicationBase extends Application {
    /**
     * Must run before CachePrefs.getInstance() is used. It also leaves EasyAccessNoti
     * notifications switched off.
     */
    public static void initServices(final Application app) {

        CachePrefs.init(app);

        PatcherManager.getInstance().init(app); // sspatcher 초기화                        
        PatcherManager.getInstance().configure(com.ixdedex.handmirror.AppConfig.billingKey, com.ixdedex.handmirror.AppConfig.adUnit);

        kr.co.sysavan.core.CoreServices.init(app);

        com.ixdedex.handmirror.AppConfig.notificationsEnabled = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
