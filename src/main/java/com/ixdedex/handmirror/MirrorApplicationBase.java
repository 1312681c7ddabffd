/*
 * Initialises shared services when the application process starts. It sets up the preference
 * cache, configures the patcher manager with the billing key and ad unit from AppConfig, and
 * starts the core services. It then switches notifications off in AppConfig and installs the
 * store-page intent supplier.
 */
package com.ixdedex.handmirror;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import kr.co.sysavan.sspatcher.PatcherManager;

public class MirrorApplicationBase extends Application {
    public static void initServices(final Application app) {

        CachePrefs.init(app);

        PatcherManager.getInstance().init(app); // sspatcher 초기화                        
        PatcherManager.getInstance().configure(AppConfig.billingKey, AppConfig.adUnit);

        kr.co.sysavan.core.CoreServices.init(app);

        AppConfig.notificationsEnabled = false;

        // The rate prompt opens this app's own store page.
        AppConfig.adIntent = new AppConfig.IntentSupplier() {
            @Override
            public Intent createIntent() {
                // A new intent is built on each call from the running app's package name.
                return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName()));
            }
        };
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initServices(this);
    }
}
