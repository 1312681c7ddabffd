/*
 * Checks how a served config feeds the app: serve writes it to a temp file and points
 * PatcherManager's config URL property at it, and each Act_Main launch then fetches it. share_text
 * lands in the default preferences, the promo keys land in the promoapp preferences without their
 * promoapp_ prefix, and a stored promo whose check URL resolves and whose maxdate lies ahead turns
 * ads off on a later launch. The property is cleared after each test so no config reaches the
 * next.
 */
package com.ixdedex.handmirror;

import static com.ixdedex.handmirror.MirrorTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;

import kr.co.sysavan.sspatcher.PatcherManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The config the SDK serves (here from a local file), and the promo period it can start. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    @After
    public void noConfig() {
        System.clearProperty(PatcherManager.CONFIG_URL_PROPERTY);
    }

    static void serve(String config) throws Exception {
        File file = File.createTempFile("config", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), config.getBytes("UTF-8"));
        // A file: URI lets the config be fetched without any network.
        System.setProperty(PatcherManager.CONFIG_URL_PROPERTY, file.toURI().toString());
    }

    static SharedPreferences promo() {
        return app().getSharedPreferences("promoapp", 0);
    }

    /**
     * Makes ACTION_VIEW on url resolve to an activity, which the promo check needs before it turns
     * ads off.
     */
    static void promoApp(String url) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.promo";
        info.activityInfo.name = "com.example.promo.Main";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
    }

    /** Launches Act_Main and waits for the config SDK to be ready; true when the ad placeholder is shown. */
    static boolean adsShownOnLaunch() {
        Act_Main act = launch().get();
        waitFor(() -> (Boolean) field(act, "adRequested"));
        return ((ViewGroup) act.findViewById(R.id.layout_adlayout)).getChildCount() == 1;
    }

    @Test
    public void configLandsInPrefsAndRunningPromoTurnsAdsOff() throws Exception {
        device("android.permission.CAMERA");
        promoApp("promo://open");
        serve("{\"setting\": {\"share_text\": \"Look!\", \"promoapp_id\": \"p1\", \"promoapp_checkurl\": \"promo://open\","
                + " \"promoapp_maxdate\": \"20991231000000\", \"promoapp_duration_sec\": 86400}}");
        // The config arrives during this first launch, so ads still show; the promo takes effect
        // on the second launch, which records time_p1 for promo p1.
        assertTrue(adsShownOnLaunch());
        assertEquals("Look!", prefs().getString("share_text", null));
        assertEquals("p1", promo().getString("id", null));
        assertEquals(86400, promo().getInt("duration_sec", 0));

        assertFalse(adsShownOnLaunch());
        assertTrue(promo().contains("time_p1"));
    }

    @Test
    public void expiredOrUnresolvablePromoLeavesAdsOn() {
        device("android.permission.CAMERA");
        promoApp("promo://open");
        // No config is served; the promo goes straight into its preferences with a maxdate already
        // passed, so ads stay on.
        promo().edit().putString("id", "p1").putString("checkurl", "promo://open")
                .putString("maxdate", "20000101000000").putInt("duration_sec", 86400).commit();
        assertTrue(adsShownOnLaunch());
        // A future maxdate does not help while the check URL resolves to no activity.
        promo().edit().putString("checkurl", "promo://nobody").putString("maxdate", "20991231000000").commit();
        assertTrue(adsShownOnLaunch());
    }

    @Test
    public void configThatIsNotJsonChangesNothing() throws Exception {
        device("android.permission.CAMERA");
        prefs().edit().putString("share_text", "kept").commit();
        // Text that is not JSON must leave share_text as it was and write no promo id.
        serve("<html>not json</html>");
        assertTrue(adsShownOnLaunch());
        assertEquals("kept", prefs().getString("share_text", null));
        assertFalse(promo().contains("id"));
    }
}
