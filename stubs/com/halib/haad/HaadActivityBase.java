// Stand-in for the ad SDK's activity base: an Activity whose ad helper puts a plain placeholder view into
// the ad layout instead of loading an ad.
package com.halib.haad;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class HaadActivityBase extends Activity {
    public class AdHelper {
        public void loadAd() {
            if (adLayout == null) {
                return;
            }
            TextView placeholder = new TextView(HaadActivityBase.this);
            placeholder.setText("AD");
            placeholder.setGravity(Gravity.CENTER);
            placeholder.setTextColor(Color.WHITE);
            placeholder.setBackgroundColor(Color.DKGRAY);
            adLayout.addView(placeholder, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    private final AdHelper adHelper = new AdHelper();
    RelativeLayout adLayout;

    /** listener is told of ad clicks by the real SDK; none happen here. */
    public void setupAdLayout(RelativeLayout layout, boolean alignTop, Object listener) {
        adLayout = layout;
    }

    public AdHelper getAdHelper() {
        return adHelper;
    }
}
