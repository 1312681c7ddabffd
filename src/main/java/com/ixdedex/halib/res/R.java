package com.ixdedex.halib.res;

public final class R {
	public static final class StringIds { 
		public static final int app_name = 0x7f080029;
	}
	/**
	 * Each index constant is a position in MBitmapView. For example, scaleType = 1 selects the
	 * second entry. Reordering the array requires updating every index.
	 */
	public static final class StyleableIds { 
		public static final int[] MBitmapView = {0x01010119, 0x0101011d, 0x0101011e, 0x0101011f, 0x01010120, 0x01010121, 0x01010122, 0x01010123};
		public static final int MBitmapView_android_adjustViewBounds = 2;
		public static final int MBitmapView_android_baselineAlignBottom = 6;
		public static final int MBitmapView_android_cropToPadding = 7;
		public static final int MBitmapView_android_maxHeight = 4;
		public static final int MBitmapView_android_maxWidth = 3;
		public static final int MBitmapView_android_scaleType = 1;
		public static final int MBitmapView_android_src = 0;
		public static final int MBitmapView_android_tint = 5;
	}
}
