package com.ixdedex.handmirror;

import static com.ixdedex.handmirror.MirrorTestSupport.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

/**
 * Starts the app as Android does (launcher intent, application class) on a device with a front camera and the
 * camera permission, and writes a picture of the mirror screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {
    @Test
    public void opensMirrorScreenOnFrontCamera() throws Exception {
        device("android.permission.CAMERA");
        Act_Main act = launchWithCamera();

        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // the supported sizes are stored largest first
        assertEquals("[{\"w\":640,\"h\":480},{\"w\":320,\"h\":240}]", prefs().getString("arrpreviewsizes", null));
        // PauseBtnPosition defaults to "mb": the play button sits in the lower panel
        View lower = act.findViewById(R.id.layout_lowerpanel);
        assertSame(lower, act.findViewById(R.id.playbutton).getParent().getParent());
        // the banner placeholder comes once the config SDK is ready
        waitFor(() -> act.findViewById(R.id.layout_bannerlayout) != null
                && ((android.view.ViewGroup) act.findViewById(R.id.layout_bannerlayout)).getChildCount() == 1);

        View root = act.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            assertTrue(picture.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
    }
}
