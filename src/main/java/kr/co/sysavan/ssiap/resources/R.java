package kr.co.sysavan.ssiap.resources;

/**
 * Fixed Android resource IDs in the 0xPPTTEEEE form. These values do not follow a rebuild of the
 * resources, so any added or removed entry can shift them and break every lookup.
 */
public final class R {
	public static final class Style {
        public static final int Theme_Transparent = 0x7f0b0116;
    }

	/**
	 * Every ID here shares type byte 0x08. For example, 0x7f08004d is package 0x7f, type 0x08,
	 * entry 0x004d.
	 */
	public static final class Strings {
		public static final int ssiap_btn_yes = 0x7f08004d;
		public static final int ssiap_already_purchased = 0x7f080049;
		public static final int ssiap_processing_purchase = 0x7f080058;
		public static final int ssiap_canceled_purchase = 0x7f08004e;
		public static final int ssiap_btn_confirm = 0x7f08004b;
		public static final int ssiap_fail_maintenance = 0x7f080053;
		public static final int ssiap_fail_etc = 0x7f080052;
		public static final int ssiap_alert_title_info = 0x7f080048;
		public static final int ssiap_check_bought_history = 0x7f08004f;
		public static final int ssiap_btn_cancel = 0x7f08004a;
		public static final int ssiap_succ_restore = 0x7f080059;
		public static final int ssiap_fail_restore = 0x7f080055;
		public static final int ssiap_btn_no = 0x7f08004c;
		public static final int ssiap_fail_network = 0x7f080054;
		public static final int ssiap_confirm_purchase = 0x7f080051;
		public static final int ssiap_complete_purchase = 0x7f080050;
		public static final int ssiap_processing_consume = 0x7f080057;
		public static final int ssiap_popup_title_confirm = 0x7f080056;

		public static final int sspatcher_network_timeout = 0x7f080066;
		public static final int sspatcher_check_update = 0x7f08005a;
		public static final int sspatcher_patcher_updating_now = 0x7f080068;
		public static final int sspatcher_dlg_cancel = 0x7f08005b;
		public static final int sspatcher_notice_dlg_title = 0x7f080067;
		public static final int sspatcher_fatal_failed_to_connect_to_server = 0x7f080061;
		public static final int sspatcher_dlg_retry = 0x7f08005e;
		public static final int sspatcher_dlg_confirm = 0x7f08005c;
		public static final int sspatcher_network_file_not_downloaded = 0x7f080064;
		public static final int sspatcher_dlg_exit = 0x7f08005d;
		public static final int sspatcher_network_not_available = 0x7f080065;
		public static final int sspatcher_fatal_dlg_title = 0x7f080060;
		public static final int sspatcher_dlg_update = 0x7f08005f;
		public static final int sspatcher_network_airplane = 0x7f080062;
		public static final int sspatcher_network_file_invalid = 0x7f080063;
	}

	/**
	 * These are int IDs of bool resources, not the boolean values; read the value through the
	 * resources before using it.
	 */
	public static final class Booleans {
		public static final int sspatcher_ssudid_use_external_force = 0x7f0c0006;
		public static final int sspatcher_ssudid_use_external_under_android_m = 0x7f0c0007;
		public static final int sspatcher_ssipdp_use_check_signature = 0x7f0c0005;
	}
}
