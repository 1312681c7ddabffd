/*
 * Sets an ImageView's image alpha with setAlpha before Jelly Bean and setImageAlpha from then on.
 */
package com.ixdedex.ui;

import android.os.Build;
import android.widget.ImageView;

public class ImageAlphaHelper {
	@SuppressWarnings("deprecation")
	public static void setAlphaCompat(ImageView iv, int alpha) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			iv.setAlpha(alpha);
		else
			iv.setImageAlpha(alpha);
	}
}
