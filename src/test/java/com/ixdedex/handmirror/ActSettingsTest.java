/*
 * Drives the settings screen under Robolectric: each test builds Act_Settings, fires preference
 * listeners directly, then checks stored preferences, the activity result and started intents. Two
 * tests go the full round trip through Act_Main to see a setting or a purchase take effect on a
 * fresh main screen.
 */
package com.ixdedex.handmirror;

import static com.ixdedex.handmirror.MirrorTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.ViewGroup;

import kr.co.sysavan.ssiap.d;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ActSettingsTest {
    static Act_Settings settings() {
        return Robolectric.buildActivity(Act_Settings.class).setup().get();
    }

    /**
     * Calls the click listener itself instead of clicking through the list; a key not on the
     * screen, or one with no listener, throws NullPointerException.
     */
    static void click(Act_Settings act, String key) {
        Preference pref = act.findPreference(key);
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
    }

    @Test
    public void selectPreviewSizeSortsAndResetsIndexPastEnd() {
        Camera.Parameters parameters = Camera.open().getParameters();
        // The stored index 5 is past the end of the two camera sizes, so selectPreviewSize must
        // fall back to index 0, the 640 wide size, and store "0"; the sizes are kept largest
        // first, 320 wide second.
        prefs().edit().putString("PreviewSize2", "5").commit();
        Act_Settings.PreviewSize size = Act_Settings.selectPreviewSize(app(), parameters);
        assertEquals(640, size.width);
        assertEquals("0", prefs().getString("PreviewSize2", null));
        assertEquals(2, Act_Settings.getStoredPreviewSizeCount(app()));
        assertEquals(320, Act_Settings.loadPreviewSizes(app()).get(1).width);
    }

    @Test
    public void pauseButtonPositionRestartsMainInThatLayout() {
        device("android.permission.CAMERA");
        Act_Main main = launchWithCamera();
        // The settings button must start Act_Settings for a result, so the result code set below
        // reaches Act_Main through receiveResult.
        main.findViewById(R.id.settingbutton).performClick();
        Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Act_Settings.class.getName(), next.getComponent().getClassName());

        Act_Settings act = Robolectric.buildActivity(Act_Settings.class, next).setup().get();
        ListPreference sizes = (ListPreference) act.findPreference("PreviewSize2");
        assertArrayEquals(new CharSequence[] {"640 x 480", "320 x 240"}, sizes.getEntries());
        ListPreference position = (ListPreference) act.findPreference("PauseBtnPosition");
        // Nothing has changed yet, so the result is still RESULT_CANCELED; once "rt" is accepted
        // and stored it must turn to RESULT_OK.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(act).getResultCode());
        assertTrue(position.getOnPreferenceChangeListener().onPreferenceChange(position, "rt"));
        position.setValue("rt");
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());

        // Given RESULT_OK, Act_Main is expected to finish and start itself again, so the new
        // position shows on a fresh layout.
        shadowOf(main).receiveResult(next, Activity.RESULT_OK, null);
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        Act_Main again = Robolectric.buildActivity(Act_Main.class, restart).setup().get();
        ViewGroup lower = again.findViewById(R.id.layout_lowerpanel);
        // With "rt" the play button's container leaves the lower panel and sits in contentLayout's
        // parent instead, unlike the default "mb".
        assertNotSame(lower, again.findViewById(R.id.playbutton).getParent().getParent());
        assertSame(again.findViewById(R.id.contentLayout).getParent(),
                again.findViewById(R.id.playbutton).getParent().getParent());
    }

    @Test
    public void shareGoesStraightToTheOneTarget() {
        // With exactly one activity answering ACTION_SEND for text/plain, sharing must start that
        // component directly.
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "com.example.chat";
        target.activityInfo.name = "com.example.chat.Share";
        shadowOf(app().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), target);
        Act_Settings act = settings();

        click(act, "ShareWithFriends");
        Intent sent = shadowOf(act).getNextStartedActivity();
        assertEquals("com.example.chat.Share", sent.getComponent().getClassName());
        assertEquals("http://links.example/l/100/", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(prefs().getBoolean("shared", false));

        // A share_text in the default preferences, where the served config puts it, replaces the
        // default text on the next share.
        prefs().edit().putString("share_text", "Try this mirror").commit();
        click(act, "ShareWithFriends");
        assertEquals("Try this mirror", shadowOf(act).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void removeAdsStaysUnpaidUntilPurchased() {
        device("android.permission.CAMERA");
        Act_Settings act = settings();
        Preference noAd = act.findPreference("PurchaseNoAD");
        click(act, "PurchaseNoAD");
        assertTrue(noAd.isEnabled());
        assertFalse(AppConfig.adsDisabled);

        // With no further call into the screen, the purchase must disable the item, change its
        // title and show the noad_enabled alert.
        d.a().setPurchased(AppConfig.NO_AD_ID, true);
        try {
            assertFalse(noAd.isEnabled());
            assertEquals(act.getString(R.string.noad_purchased), noAd.getTitle());
            assertEquals(act.getString(R.string.noad_enabled),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

            Act_Main main = launch().get();
            // Waiting for adRequested first keeps the empty ad and banner layouts below from
            // passing only because the check ran too early.
            waitFor(() -> (Boolean) field(main, "adRequested"));
            assertEquals(0, ((ViewGroup) main.findViewById(R.id.layout_adlayout)).getChildCount());
            assertEquals(0, ((ViewGroup) main.findViewById(R.id.layout_bannerlayout)).getChildCount());
        } finally {
            // Runs even when an assertion above fails, so this test always ends with the item
            // unpurchased.
            d.a().setPurchased(AppConfig.NO_AD_ID, false);
        }
    }

    @Test
    public void lookAtOtherAppsSearchesTheMarket() {
        Act_Settings act = settings();
        click(act, "LookOtherApps");
        Intent search = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        assertEquals(Uri.parse("market://search?q=pub:\"Example Studio\""), search.getData());
    }
}
