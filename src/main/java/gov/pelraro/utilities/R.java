package gov.pelraro.utilities;

public final class R {
	public static final class bool {
		public static final int pref_default_auto_up = 2131099654;
	}
	public static final class style {
		public static final int AppBaseTheme = 2131492953;
		// Application theme.
		public static final int AppTheme = 2131492954;
	}
	public static final class string {
		public static final int pref_default_network_type = 2131427372;
		public static final int pref_key_auto_up = 2131427373;
		public static final int pref_key_network_type = 2131427371;
		public static final int telemetry_android = 2131427411;
		public static final int telemetry_backup_file = 2131427370;
		public static final int telemetry_event_prefix_app = 2131427398;
		public static final int telemetry_event_prefix_button = 2131427403;
		public static final int telemetry_event_prefix_content = 2131427400;
		public static final int telemetry_event_prefix_info = 2131427401;
		public static final int telemetry_event_prefix_nav = 2131427399;
		public static final int telemetry_event_prefix_overflow = 2131427402;
		public static final int telemetry_event_suffix_browse = 2131427406;
		public static final int telemetry_event_suffix_browse_external = 2131427408;
		public static final int telemetry_event_suffix_button = 2131427405;
		public static final int telemetry_event_suffix_launch = 2131427404;
		public static final int telemetry_event_suffix_refresh = 2131427409;
		public static final int telemetry_event_suffix_section = 2131427407;
		public static final int telemetry_event_suffix_settings = 2131427410;
		public static final int telemetry_url = 2131427369;
		public static final int telemetry_val_app_framework = 2131427379;
		public static final int telemetry_val_channel = 2131427391;
		public static final int telemetry_val_mobile_app = 2131427377;
		public static final int telemetry_val_partner_domain = 2131427396;
		public static final int telemetry_val_report_suite = 2131427375;
		public static final int telemetry_val_status_offline = 2131427388;
		public static final int telemetry_val_status_online = 2131427387;
		public static final int telemetry_var_app_framework = 2131427378;
		public static final int telemetry_var_app_name = 2131427380;
		public static final int telemetry_var_app_version = 2131427381;
		public static final int telemetry_var_channel = 2131427390;
		public static final int telemetry_var_content_id = 2131427397;
		public static final int telemetry_var_content_source_url = 2131427394;
		public static final int telemetry_var_device_type = 2131427384;
		public static final int telemetry_var_events = 2131427392;
		public static final int telemetry_var_language = 2131427389;
		public static final int telemetry_var_mobile_app = 2131427376;
		public static final int telemetry_var_os_name = 2131427382;
		public static final int telemetry_var_os_version = 2131427383;
		public static final int telemetry_var_page_name = 2131427385;
		public static final int telemetry_var_partner_domain = 2131427395;
		public static final int telemetry_var_report_suite = 2131427374;
		public static final int telemetry_var_section = 2131427393;
		public static final int telemetry_var_status = 2131427386;
	}
}
