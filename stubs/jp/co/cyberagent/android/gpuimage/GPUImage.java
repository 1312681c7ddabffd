// Stand-in for the GL image library's camera renderer; it renders nothing. It keeps the last camera preview
// frame (taking none while paused), the zoom and the filter, and saves the kept frame as a JPEG under
// Pictures, converting NV21 to a Bitmap in Java.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class GPUImage {
    private static final String TAG = "GPUImage";

    public enum ScaleType {
        CENTER_INSIDE
    }

    /** Told where a saved picture went (null when nothing was saved). */
    public interface OnPictureSavedListener {
        void onPictureSaved(Uri uri);
    }

    public class RenderControl {
        volatile boolean playing = false;
        float zoom = 1.0f;

        public void setZoom(float zoom) {
            this.zoom = zoom;
        }

        public void play() {
            playing = true;
        }

        public boolean isPlaying() {
            return playing;
        }

        public void pause() {
            playing = false;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final RenderControl control = new RenderControl();
    GLSurfaceView surfaceView;
    ScaleType scaleType;
    GPUImageFilter filter;
    private byte[] frame;
    private int frameWidth, frameHeight;

    public GPUImage(Context context) {
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public void setGLSurfaceView(GLSurfaceView view) {
        surfaceView = view;
    }

    public RenderControl getRenderControl() {
        return control;
    }

    /** Requests a render; there is nothing to render. */
    public void requestRender() {
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    /** Takes the camera's preview frames from now on. */
    public void setUpCamera(Camera camera, int degrees, boolean flipHorizontal, boolean flipVertical) {
        final Camera.Size size = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                if (control.playing && data != null) {
                    synchronized (GPUImage.this) {
                        frame = data.clone();
                        frameWidth = size.width;
                        frameHeight = size.height;
                    }
                }
            }
        });
        camera.startPreview();
    }

    /** Saves the kept frame as Pictures/folder/fileName and tells callback on the main thread. */
    public void saveToPictures(String folder, String fileName, int quality, final OnPictureSavedListener callback) {
        byte[] data;
        int width, height;
        synchronized (this) {
            data = frame;
            width = frameWidth;
            height = frameHeight;
        }
        Uri uri = null;
        if (data != null) {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder);
            dir.mkdirs();
            File file = new File(dir, fileName);
            Bitmap bitmap = Bitmap.createBitmap(nv21ToArgb(data, width, height), width, height, Bitmap.Config.ARGB_8888);
            try (FileOutputStream out = new FileOutputStream(file)) {
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                    uri = Uri.fromFile(file);
                }
            } catch (IOException e) {
                Log.e(TAG, "not saved: " + file, e);
            }
            bitmap.recycle();
        }
        final Uri saved = uri;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onPictureSaved(saved);
            }
        });
    }

    /** NV21 (a Y plane, then interleaved V and U at half resolution) to ARGB, BT.601. */
    static int[] nv21ToArgb(byte[] nv21, int width, int height) {
        int[] argb = new int[width * height];
        int frameSize = width * height;
        for (int j = 0; j < height; j++) {
            int uvIndex = frameSize + (j >> 1) * width;
            int u = 0, v = 0;
            for (int i = 0; i < width; i++) {
                int y = Math.max(0, (nv21[j * width + i] & 0xff) - 16);
                if ((i & 1) == 0) {
                    v = (nv21[uvIndex++] & 0xff) - 128;
                    u = (nv21[uvIndex++] & 0xff) - 128;
                }
                int y1192 = 1192 * y;
                int r = clamp(y1192 + 1634 * v);
                int g = clamp(y1192 - 833 * v - 400 * u);
                int b = clamp(y1192 + 2066 * u);
                argb[j * width + i] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
        return argb;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(262143, value));
    }
}
