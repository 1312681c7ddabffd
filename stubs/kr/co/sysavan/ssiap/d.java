// Stand-in for the billing SDK's purchase manager. Nothing can be bought here: every id answers unpaid, a
// buy attempt stays unpaid and tells the listener; only a test's own call to setPurchased changes that.
package kr.co.sysavan.ssiap;

import android.app.Activity;

import java.util.HashSet;

public class d {
    /** Purchase state has changed, or may have. */
    public interface a_2 {
        void c();
    }

    /** SDK switches. */
    public static class m {
        public static boolean o = true;
    }

    private static final d INSTANCE = new d();
    private final HashSet<String> purchased = new HashSet<String>();
    private a_2 listener;

    public static d a() {
        return INSTANCE;
    }

    /** The activity a purchase flow would start from; no flow starts here. */
    public void a(Activity activity) {
    }

    public void a(a_2 listener) {
        this.listener = listener;
    }

    /** Is id purchased. */
    public synchronized boolean f(String id) {
        return purchased.contains(id);
    }

    /** Buys id: no store here, so the attempt fails and the listener is told. */
    public void h(String id) {
        if (listener != null) {
            listener.c();
        }
    }

    /** For tests only: records id as purchased or not, and tells the listener. */
    public void setPurchased(String id, boolean paid) {
        synchronized (this) {
            if (paid) {
                purchased.add(id);
            } else {
                purchased.remove(id);
            }
        }
        if (listener != null) {
            listener.c();
        }
    }
}
