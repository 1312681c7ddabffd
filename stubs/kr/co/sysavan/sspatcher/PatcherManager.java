// Stand-in for the config/patcher SDK, whose server can't be had. start() reads the config JSON from the URL
// in the system property "sspatcher.config.url" (a file: or loopback URL; unset means no config) off the main
// thread, then on the main thread calls onConfig with it, then onReady, then onFinish. showBanner is an ad:
// it puts a plain placeholder view into the layout.
package kr.co.sysavan.sspatcher;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public class PatcherManager {
    private static final String TAG = "PatcherManager";
    public static final String CONFIG_URL_PROPERTY = "sspatcher.config.url";
    private static final PatcherManager INSTANCE = new PatcherManager();

    public static class Options {
    }

    public interface OnConfigListener {
        Boolean onConfig(String json, String pid, Options opt);
    }

    public interface OnReadyListener {
        void onReady();
    }

    public interface OnFinishListener {
        void onFinish();
    }

    private Application app;
    private Context context;
    private OnConfigListener configListener;
    private OnReadyListener readyListener;
    private OnFinishListener finishListener;

    public static PatcherManager getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        this.app = app;
    }

    /** The store key and ad unit; nothing is billed or served here. */
    public void configure(String billingKey, String adUnit) {
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setAutoPatch(boolean autoPatch) {
    }

    public void setDebugMode(Boolean debug) {
    }

    public void setShowNotice(boolean showNotice) {
    }

    public void setOnConfigListener(OnConfigListener listener) {
        configListener = listener;
    }

    public void setOnReadyListener(OnReadyListener listener) {
        readyListener = listener;
    }

    public void setOnFinishListener(OnFinishListener listener) {
        finishListener = listener;
    }

    public void start() {
        final OnConfigListener config = configListener;
        final OnReadyListener ready = readyListener;
        final OnFinishListener finish = finishListener;
        final String pid = (context != null ? context : app).getPackageName();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(TAG) {
            @Override
            public void run() {
                final String json = readConfig(System.getProperty(CONFIG_URL_PROPERTY));
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (json != null && config != null) {
                            config.onConfig(json, pid, new Options());
                        }
                        if (ready != null) {
                            ready.onReady();
                        }
                        if (finish != null) {
                            finish.onFinish();
                        }
                    }
                });
            }
        }.start();
    }

    static String readConfig(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "config not read from " + url, e);
            return null;
        }
    }

    public void showBanner(RelativeLayout layout) {
        TextView banner = new TextView(layout.getContext());
        banner.setText("AD");
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.BLACK);
        banner.setBackgroundColor(Color.YELLOW);
        layout.addView(banner, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
    }
}
