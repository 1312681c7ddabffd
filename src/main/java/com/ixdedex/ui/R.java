package com.ixdedex.ui;

public final class R {
	public static final class Attr {
		public static final int backdrawable=0x7f0100b9;

		public static final int progressdrawable=0x7f0100ba;

		public static final int thumbdrawable=0x7f0100cc;
	}
	public static final class Color {
		public static final int ixdedex_button_text_color=0x7f0d0057;
	}
	public static final class Drawable {
		public static final int ixdedex_bar_left_frame=0x7f020054;
		public static final int ixdedex_bar_left_mask=0x7f020055;
		public static final int ixdedex_bar_mid_frame=0x7f020056;
		public static final int ixdedex_bar_mid_mask=0x7f020057;
		public static final int ixdedex_bar_right_frame=0x7f020058;
		public static final int ixdedex_bar_right_mask=0x7f020059;
		public static final int ixdedex_button=0x7f02005a;
		public static final int ixdedex_button_disabled=0x7f02005b;
		public static final int ixdedex_button_normal=0x7f02005c;
		public static final int ixdedex_button_selected=0x7f02005d;
		public static final int ixdedex_checkbox_bg=0x7f02005e;
		public static final int ixdedex_icon_check=0x7f02005f;
		public static final int ixdedex_icon_checked=0x7f020060;
		public static final int ixdedex_icon_unchecked=0x7f020061;
		public static final int ixdedex_panel_1=0x7f020062;
		public static final int ixdedex_panel_2=0x7f020063;
		public static final int ixdedex_seekbar_thumb=0x7f020064;
		public static final int img_seekbar_brushsize=0x7f020088;
	}
	public static final class Id {
		public static final int checkBox2=0x7f0e006f;
	}
	public static final class Layout {
		public static final int ixdedex_button=0x7f04001d;
		public static final int ixdedex_imagebutton=0x7f04001e;
		public static final int ixdedex_test_activity=0x7f04001f;
	}
	public static final class StringRes {
		public static final int app_name=0x7f080029;
	}
	public static final class Style {
		public static final int IxdeDex_Button=0x7f0b009f;
		public static final int IxdeDex_CheckBox=0x7f0b00a0;
		public static final int IxdeDex_ImageButton=0x7f0b00a1;
		public static final int IxdeDex_SeekBarHorz=0x7f0b00a2;
	}
	public static final class Styleable {		
		public static final int[] MBitmapView={
			0x01010119, 0x0101011d, 0x0101011e, 0x0101011f, 
			0x01010120, 0x01010121, 0x01010122, 0x01010123
		};
		public static final int MBitmapView_android_adjustViewBounds=2;
		public static final int MBitmapView_android_baselineAlignBottom=6;
		public static final int MBitmapView_android_cropToPadding=7;
		public static final int MBitmapView_android_maxHeight=4;
		public static final int MBitmapView_android_maxWidth=3;
		public static final int MBitmapView_android_scaleType=1;
		public static final int MBitmapView_android_src=0;
		public static final int MBitmapView_android_tint=5;
		public static final int[] ProgressBarHorz={
			0x01010136, 0x01010137, 0x7f0100b9, 0x7f0100ba
		};
		public static final int ProgressBarHorz_android_max=0;
		public static final int ProgressBarHorz_android_progress=1;
		public static final int ProgressBarHorz_backdrawable=2;
		public static final int ProgressBarHorz_progressdrawable=3;
		public static final int[] SeekBarHorz={
			0x7f0100cc
		};
		public static final int SeekBarHorz_thumbdrawable=0;
	}
}
