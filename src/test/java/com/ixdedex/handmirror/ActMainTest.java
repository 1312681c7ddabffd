/*
 * Robolectric tests of Act_Main: the camera and storage permission flow, front-camera orientation,
 * the brightness and zoom bars, pause and save, backlight, preview size, the upper panel's fade,
 * the back-key quit counting with its rate and share prompts, and the ad placeholders. Helpers
 * from MirrorTestSupport set up the device, launch the activity, send touches and drags, wait for
 * conditions, and read private fields by name through field. Preferences and the default locale
 * are changed per test, and the locale is put back after each test.
 */
package com.ixdedex.handmirror;

import static com.ixdedex.handmirror.MirrorTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ixdedex.ui.SeekBarHorz;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActMainTest {
    static final String CAMERA = "android.permission.CAMERA";
    static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    final Locale locale = Locale.getDefault();

    /**
     * Several tests set the default locale to pick country-specific quit prompts, and this keeps
     * that from leaking into other tests.
     */
    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void applicationStartSetsUpCachePrefs() {
        device(CAMERA);
        launch();
        CachePrefs prefs = CachePrefs.getInstance();
        assertNotNull(prefs);
        // The key is written as "QuitCount" and read back as "quitcount", so lookups in CachePrefs
        // ignore case.
        prefs.putInt("QuitCount", 3);
        assertEquals(3, prefs.getInt("quitcount", 0));
    }

    @Test
    public void cameraPermissionIsAskedOnceAndDenialCloses() {
        // No permission is given here, so the launch must ask for the camera.
        device();
        ActivityController<Act_Main> controller = launch();
        Act_Main act = controller.get();
        // The request object is kept so that after a pause and resume the test can show no second
        // request was made: the last request must be the same object.
        Object request = shadowOf(act).getLastRequestedPermission();
        assertEquals(Act_Main.REQUEST_CAMERA, shadowOf(act).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {CAMERA}, shadowOf(act).getLastRequestedPermission().requestedPermissions);
        controller.pause().resume();
        assertSame(request, shadowOf(act).getLastRequestedPermission());

        act.onRequestPermissionsResult(Act_Main.REQUEST_CAMERA, new String[] {CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(act.getString(R.string.permission_cameranotallowed), shadowOf(dialog).getMessage());
        // Confirming the denial dialog must finish the activity.
        ok(dialog);
        assertTrue(act.isFinishing());
    }

    @Test
    public void cameraHelperOpensAFrontCameraOnlyWhereThereIsOne() {
        // Only a back-facing camera is registered at first, so openFrontCamera returns null.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        CameraHelper helper = new CameraHelper(app());
        assertNull(helper.openFrontCamera());

        device(CAMERA);
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        Camera front = helper.openFrontCamera();
        // the renderer flips the front camera itself; the platform's preview is mirrored first
        assertEquals(270, helper.getDisplayOrientation(act, 1));
        helper.setCameraDisplayOrientation(act, 1, front);
        assertEquals(90, shadowOf(front).getDisplayOrientation());
        front.release();
    }

    @Test
    public void brightnessDragSetsExposureAndFilter() {
        device(CAMERA);
        Act_Main act = launchWithCamera();
        SeekBarHorz bar = act.findViewById(R.id.brightnessBar);
        Camera.Parameters parameters = camera(act).getParameters();

        // the start of tracking is told on touch down, with the progress of that moment
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f);
        assertTrue(ShadowLog.getLogsForTag("Tracker").stream()
                .anyMatch(l -> l.msg.contains("brightness_button") && l.msg.contains("ev=55")));

        // Dragging past either end clamps the bar. Progress 100 gives exposure compensation +6 and
        // a filter value of +0.5, and progress 0 gives −6 and −0.5.
        drag(bar, bar.getWidth() + 10);
        assertEquals(100, bar.getProgress());
        // The exposure change reaches the camera parameters asynchronously, so the test polls for
        // it instead of asserting right away.
        waitFor(() -> parameters.getExposureCompensation() == 6);
        assertEquals(0.5f, filterValue(act), 1e-6f);

        drag(bar, -10);
        waitFor(() -> parameters.getExposureCompensation() == -6);
        assertEquals(-0.5f, filterValue(act), 1e-6f);
    }

    /**
     * Reads the private value field of the activity's exposureFilter by reflection.
     */
    static float filterValue(Act_Main act) {
        return (Float) field(field(act, "exposureFilter"), "value");
    }

    @Test
    public void zoomFollowsTheBar() {
        device(CAMERA);
        Act_Main act = launch().get();
        SeekBarHorz bar = act.findViewById(R.id.zoomBar);
        // The zoom bar at its maximum sets the renderer's zoom to 4.5, and at its minimum to 1.0.
        drag(bar, bar.getWidth() + 10);
        assertEquals(4.5f, (Float) field(field(field(act, "gpuImage"), "control"), "zoom"), 1e-6f);
        drag(bar, -10);
        assertEquals(1.0f, (Float) field(field(field(act, "gpuImage"), "control"), "zoom"), 1e-6f);
    }

    @Test
    public void playButtonPausesAndPlays() {
        device(CAMERA);
        Act_Main act = launch().get();
        View pause = act.findViewById(R.id.icon_pause);
        View play = act.findViewById(R.id.icon_play);
        View save = act.findViewById(R.id.saveButton);
        // While the preview is live, the save button stays hidden.
        assertEquals(View.INVISIBLE, save.getVisibility());

        // The first click pauses: the play icon shows, and save becomes visible and enabled. The
        // second click swaps the icons back.
        act.findViewById(R.id.playbutton).performClick();
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.INVISIBLE, pause.getVisibility());
        assertEquals(View.VISIBLE, save.getVisibility());
        assertTrue(save.isEnabled());

        act.findViewById(R.id.playbutton).performClick();
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertEquals(View.INVISIBLE, play.getVisibility());
    }

    @Test
    public void saveWritesJpegOrAsksForStorage() throws Exception {
        device(CAMERA);
        Act_Main act = launchWithCamera();
        frame(act);
        act.findViewById(R.id.playbutton).performClick();

        // Without storage permission, saving asks for it first, and a denial shows the storage
        // message.
        act.findViewById(R.id.saveButton).performClick();
        assertEquals(Act_Main.REQUEST_STORAGE, shadowOf(act).getLastRequestedPermission().requestCode);
        act.onRequestPermissionsResult(Act_Main.REQUEST_STORAGE, new String[] {STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(act.getString(R.string.permission_storagenotallowed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        shadowOf(app()).grantPermissions(STORAGE);
        act.findViewById(R.id.saveButton).performClick();
        // Idling the main looper lets the save finish and post its toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(act.getString(R.string.saved_success), ShadowToast.getTextOfLatestToast());
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        // A JPEG file starts with the bytes FF D8, so reading them confirms the saved picture is a
        // JPEG.
        try (FileInputStream in = new FileInputStream(saved[0])) {
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
    }

    @Test
    public void backlightShowsOverlayAndShrinksPreview() {
        device(CAMERA);
        // BackLightSize 30 shrinks the preview to 70 percent of the window in each dimension. For
        // example, a 1000-pixel-wide window gives a preview 700 wide.
        prefs().edit().putString("BackLightSize", "30").commit();
        Act_Main act = launch().get();
        act.findViewById(R.id.backlightebutton).performClick();
        assertEquals(View.VISIBLE, act.findViewById(R.id.overlayView).getVisibility());
        View decor = act.getWindow().getDecorView();
        ViewGroup.LayoutParams lp = act.findViewById(R.id.PreviewView).getLayoutParams();
        assertEquals(decor.getWidth() * 70 / 100, lp.width);
        assertEquals(decor.getHeight() * 70 / 100, lp.height);
    }

    @Test
    public void hqSetsLargestPreviewSize() {
        device(CAMERA);
        // PreviewSize2 set to "1" starts the preview 320 wide. The hq button then switches to
        // 640×480 and shows a toast warning that the view may be slow.
        prefs().edit().putString("PreviewSize2", "1").commit();
        Act_Main act = launchWithCamera();
        assertEquals(320, camera(act).getParameters().getPreviewSize().width);
        // Window focus is given before the hq button is checked for visibility.
        act.onWindowFocusChanged(true);
        View hq = act.findViewById(R.id.hqbutton);
        assertEquals(View.VISIBLE, hq.getVisibility());

        Camera before = camera(act);
        hq.performClick();
        assertEquals(act.getString(R.string.msg_viewmaybeslow), ShadowToast.getTextOfLatestToast());
        // The hq switch replaces the camera, so the test waits for a new, non-null camera that is
        // previewing before reading its size.
        waitFor(() -> camera(act) != before && camera(act) != null && shadowOf(camera(act)).isPreviewing());
        assertEquals(640, camera(act).getParameters().getPreviewSize().width);
        assertEquals(480, camera(act).getParameters().getPreviewSize().height);
    }

    @Test
    public void upperPanelTouchFadesAndFlipsLowerPanel() {
        device(CAMERA);
        Act_Main act = launch().get();
        View upper = act.findViewById(R.id.layout_upperpanel);
        View lower = act.findViewById(R.id.layout_lowerpanel);
        // A touch down on the upper panel starts an animation, and after 500 ms the lower panel is
        // hidden.
        touch(upper, MotionEvent.ACTION_DOWN, 1);
        assertNotNull(upper.getAnimation());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, lower.getVisibility());
    }

    @Test
    public void backKeyCountsQuitsAndPromptsByCountry() {
        device(CAMERA);
        Locale.setDefault(Locale.US);
        Act_Main act = launch().get();
        // QuitCycle is 7 outside KR, PL and TR: rate on the 7th quit, share on the 14th
        prefs().edit().putInt("quitcnt", 7).commit();
        // Back raises the count from 7 to 8 and shows the rate prompt instead of finishing.
        back(act);
        assertEquals(8, prefs().getInt("quitcnt", 0));
        assertFalse(act.isFinishing());
        assertEquals(act.getString(R.string.msg_rateapp), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        prefs().edit().putInt("quitcnt", 14).commit();
        back(act);
        assertEquals(act.getString(R.string.dlg_share_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // Under KR the same count of 7 gives no prompt, so back finishes the activity.
        Locale.setDefault(Locale.KOREA);
        prefs().edit().putInt("quitcnt", 7).commit();
        back(act);
        assertTrue(act.isFinishing());
    }

    @Test
    public void backKeyFinishesOnceRatedAndShared() {
        device(CAMERA);
        Act_Main act = launch().get();
        // Once rated and shared are both set, back finishes at once and leaves the quit count at 7
        // instead of raising it.
        prefs().edit().putBoolean("rated", true).putBoolean("shared", true).putInt("quitcnt", 7).commit();
        back(act);
        assertTrue(act.isFinishing());
        assertEquals(7, prefs().getInt("quitcnt", 0));
    }

    @Test
    public void rateOkOpensOwnStorePage() {
        device(CAMERA);
        Locale.setDefault(Locale.KOREA);
        Act_Main act = launch().get();
        prefs().edit().putInt("quitcnt", 5).commit();
        // Under KR, back with the count at 5 brings up the rate prompt that is confirmed here.
        back(act);
        // Confirming the rate prompt opens this app's store page, stores rated as true and
        // finishes the activity.
        ok(ShadowAlertDialog.getLatestAlertDialog());
        Intent store = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID), store.getData());
        assertTrue(prefs().getBoolean("rated", false));
        assertTrue(act.isFinishing());
    }

    /**
     * Calls the activity's key-up handler directly with a back-key event.
     */
    static void back(Act_Main act) {
        act.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void adPlaceholdersShowOnceAndNotAfterRecreation() {
        device(CAMERA);
        ActivityController<Act_Main> controller = launch();
        ViewGroup banner = controller.get().findViewById(R.id.layout_bannerlayout);
        // The banner placeholder is added asynchronously, so the test waits until the banner
        // layout has exactly one child. The ad layout must also hold one.
        waitFor(() -> banner.getChildCount() == 1);
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.layout_adlayout)).getChildCount());

        // After recreation the new activity does request ads, as the adRequested flag shows, yet
        // its banner layout stays empty.
        controller.recreate();
        Act_Main again = controller.get();
        waitFor(() -> (Boolean) field(again, "adRequested"));
        assertEquals(0, ((ViewGroup) again.findViewById(R.id.layout_bannerlayout)).getChildCount());
    }
}
