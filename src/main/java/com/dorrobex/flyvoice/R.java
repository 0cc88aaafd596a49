package com.dorrobex.flyvoice;

public final class R {
	private R() {
	}

	public static final class attr {
		public static final int font = 2130837661;
		public static final int fontProviderAuthority = 2130837663;
		public static final int fontProviderCerts = 2130837664;
		public static final int fontProviderFetchStrategy = 2130837665;
		public static final int fontProviderFetchTimeout = 2130837666;
		public static final int fontProviderPackage = 2130837667;
		public static final int fontProviderQuery = 2130837668;
		public static final int fontStyle = 2130837669;
		public static final int fontWeight = 2130837670;

		private attr() {
		}

	}

	public static final class bool {
		public static final int abc_action_bar_embed_tabs = 2130903040;

		private bool() {
		}

	}

	public static final class color {
		public static final int notification_action_color_filter = 2130968651;
		public static final int notification_icon_bg_color = 2130968652;
		public static final int notification_material_background_media_default_color = 2130968653;
		public static final int primary_text_default_material_dark = 2130968667;
		public static final int ripple_material_light = 2130968707;
		public static final int secondary_text_default_material_dark = 2130968717;
		public static final int secondary_text_default_material_light = 2130968718;

		private color() {
		}

	}

	public static final class dimen {
		public static final int compat_button_inset_horizontal_material = 2131034186;
		public static final int compat_button_inset_vertical_material = 2131034187;
		public static final int compat_button_padding_horizontal_material = 2131034188;
		public static final int compat_button_padding_vertical_material = 2131034189;
		public static final int compat_control_corner_material = 2131034190;
		public static final int notification_action_icon_size = 2131034229;
		public static final int notification_action_text_size = 2131034230;
		public static final int notification_big_circle_margin = 2131034231;
		public static final int notification_content_margin_start = 2131034232;
		public static final int notification_large_icon_height = 2131034233;
		public static final int notification_large_icon_width = 2131034234;
		public static final int notification_main_column_padding_top = 2131034235;
		public static final int notification_media_narrow_margin = 2131034236;
		public static final int notification_right_icon_size = 2131034237;
		public static final int notification_right_side_padding_top = 2131034238;
		public static final int notification_small_icon_background_padding = 2131034239;
		public static final int notification_small_icon_size_as_large = 2131034240;
		public static final int notification_subtext_size = 2131034241;
		public static final int notification_top_pad = 2131034242;
		public static final int notification_top_pad_large_text = 2131034243;

		private dimen() {
		}

	}

	public static final class drawable {
		public static final int notification_action_background = 2131099767;
		public static final int notification_bg = 2131099768;
		public static final int notification_bg_low = 2131099769;
		public static final int notification_bg_low_normal = 2131099770;
		public static final int notification_bg_low_pressed = 2131099771;
		public static final int notification_bg_normal = 2131099772;
		public static final int notification_bg_normal_pressed = 2131099773;
		public static final int notification_icon_background = 2131099774;
		public static final int notification_template_icon_bg = 2131099775;
		public static final int notification_template_icon_low_bg = 2131099776;
		public static final int notification_tile_bg = 2131099777;
		public static final int notify_panel_notification_icon_bg = 2131099778;
		public static final int pic_voice_white = 2131099780;

		private drawable() {
		}

	}

	public static final class id {
		public static final int action0 = 2131165193;
		public static final int action_container = 2131165201;
		public static final int action_divider = 2131165203;
		public static final int action_image = 2131165204;
		public static final int action_text = 2131165210;
		public static final int actions = 2131165211;
		public static final int async = 2131165216;
		public static final int blocking = 2131165224;
		public static final int cancel_action = 2131165236;
		public static final int chronometer = 2131165242;
		public static final int end_padder = 2131165262;
		public static final int forever = 2131165269;
		public static final int icon = 2131165282;
		public static final int icon_group = 2131165283;
		public static final int info = 2131165296;
		public static final int italic = 2131165297;
		public static final int line1 = 2131165307;
		public static final int line3 = 2131165308;
		public static final int media_actions = 2131165316;
		public static final int normal = 2131165329;
		public static final int notification_background = 2131165330;
		public static final int notification_main_column = 2131165331;
		public static final int notification_main_column_container = 2131165332;
		public static final int right_icon = 2131165406;
		public static final int right_side = 2131165407;
		public static final int status_bar_latest_event_content = 2131165458;
		public static final int text = 2131165464;
		public static final int text2 = 2131165465;
		public static final int time = 2131165468;
		public static final int title = 2131165471;

		private id() {
		}

	}

	public static final class integer {
		public static final int cancel_button_image_alpha = 2131230723;
		public static final int status_bar_notification_info_maxnum = 2131230726;

		private integer() {
		}

	}

	public static final class layout {
		public static final int notification_action = 2131296308;
		public static final int notification_action_tombstone = 2131296309;
		public static final int notification_media_action = 2131296310;
		public static final int notification_media_cancel_action = 2131296311;
		public static final int notification_template_big_media = 2131296312;
		public static final int notification_template_big_media_custom = 2131296313;
		public static final int notification_template_big_media_narrow = 2131296314;
		public static final int notification_template_big_media_narrow_custom = 2131296315;
		public static final int notification_template_custom_big = 2131296316;
		public static final int notification_template_icon_group = 2131296317;
		public static final int notification_template_lines_media = 2131296318;
		public static final int notification_template_media = 2131296319;
		public static final int notification_template_media_custom = 2131296320;
		public static final int notification_template_part_chronometer = 2131296321;
		public static final int notification_template_part_time = 2131296322;

		private layout() {
		}

	}

	public static final class string {
		public static final int status_bar_notification_info_overflow = 2131492971;

		private string() {
		}

	}

	public static final class style {
		public static final int TextAppearance_Compat_Notification = 2131558655;
		public static final int TextAppearance_Compat_Notification_Info = 2131558656;
		public static final int TextAppearance_Compat_Notification_Info_Media = 2131558657;
		public static final int TextAppearance_Compat_Notification_Line2 = 2131558658;
		public static final int TextAppearance_Compat_Notification_Line2_Media = 2131558659;
		public static final int TextAppearance_Compat_Notification_Media = 2131558660;
		public static final int TextAppearance_Compat_Notification_Time = 2131558661;
		public static final int TextAppearance_Compat_Notification_Time_Media = 2131558662;
		public static final int TextAppearance_Compat_Notification_Title = 2131558663;
		public static final int TextAppearance_Compat_Notification_Title_Media = 2131558664;
		public static final int Widget_Compat_NotificationActionContainer = 2131558768;
		public static final int Widget_Compat_NotificationActionText = 2131558769;
		public static final int transparent_alert_dialog = 2131558772;

		private style() {
		}

	}

	public static final class styleable {
		public static final int[] FontFamily = { 2130837663, 2130837664,
				2130837665, 2130837666, 2130837667, 2130837668 };
		public static final int FontFamilyFont_font = 0;
		public static final int[] FontFamilyFont = { 2130837661, 2130837669,
				2130837670 };
		public static final int FontFamilyFont_fontStyle = 1;
		public static final int FontFamilyFont_fontWeight = 2;
		public static final int FontFamily_fontProviderAuthority = 0;
		public static final int FontFamily_fontProviderCerts = 1;
		public static final int FontFamily_fontProviderFetchStrategy = 2;
		public static final int FontFamily_fontProviderFetchTimeout = 3;
		public static final int FontFamily_fontProviderPackage = 4;
		public static final int FontFamily_fontProviderQuery = 5;

		private styleable() {
		}

	}

}
