package com.symbol.pttexpress;

public final class R {

  public static final class id {
    public static final int tbService = 2131361814;
    public static final int txtService = 2131361813;
    public static final int pager = 2131361812;
    public static final int header = 2131361792;
    public static final int app_header = 2131361793;
    public static final int bucketElement = 2131361794;
    public static final int bucket = 2131361795;
    public static final int indicatorLeft = 2131361796;
    public static final int txtChannelName = 2131361797;
    public static final int indicatorRight = 2131361798;
    public static final int textCompanyName = 2131361799;
    public static final int txtVersion = 2131361800;
    public static final int profileIDLayout = 2131361801;
    public static final int left = 2131361802;
    public static final int profileName = 2131361803;
    public static final int enable = 2131361804;
    public static final int right = 2131361805;
    public static final int TalkGroupList = 2131361806;
    public static final int mainLayout = 2131361807;
    public static final int layoutButtons = 2131361808;
    public static final int buttonGC = 2131361809;
    public static final int buttonPC = 2131361810;
    public static final int softbuttonline = 2131361811;
    public static final int action_mute = 2131361815;
    public static final int action_overflow = 2131361816;
  }

  public static final class layout {
    public static final int main = 2130903043;
    public static final int bucket_element = 2130903041;
    public static final int app_header = 2130903040;
    public static final int servicebar = 2130903045;
    public static final int footer = 2130903042;
    public static final int main_activity = 2130903044;
  }

  public static final class drawable {
    public static final int btn_tg_focus = 2130837504;
    public static final int btn_tg_normal = 2130837505;
    public static final int btn_toggle = 2130837506;
    public static final int btn_toggle_bg = 2130837507;
    public static final int button_call = 2130837508;
    public static final int buttonbg = 2130837509;
    public static final int divider = 2130837510;
    public static final int drag_states = 2130837511;
    public static final int grid_pressed = 2130837512;
    public static final int grid_view = 2130837513;
    public static final int group_call_btn = 2130837514;
    public static final int ic_action_overflow = 2130837515;
    public static final int ic_action_volume_muted = 2130837516;
    public static final int ic_action_volume_on = 2130837517;
    public static final int ic_launcher = 2130837518;
    public static final int left = 2130837519;
    public static final int private_call_btn = 2130837520;
    public static final int rectangle_shape_blue = 2130837521;
    public static final int rectangle_shape_green = 2130837522;
    public static final int rectangle_shape_grid_divider = 2130837523;
    public static final int rectangle_shape_transparent = 2130837524;
    public static final int right = 2130837525;
    public static final int selected_selector = 2130837526;
    public static final int selector = 2130837527;
    public static final int sicon_conversation = 2130837528;
    public static final int sicon_conversation_1 = 2130837529;
    public static final int sicon_conversation_10 = 2130837530;
    public static final int sicon_conversation_11 = 2130837531;
    public static final int sicon_conversation_12 = 2130837532;
    public static final int sicon_conversation_13 = 2130837533;
    public static final int sicon_conversation_14 = 2130837534;
    public static final int sicon_conversation_15 = 2130837535;
    public static final int sicon_conversation_16 = 2130837536;
    public static final int sicon_conversation_17 = 2130837537;
    public static final int sicon_conversation_18 = 2130837538;
    public static final int sicon_conversation_19 = 2130837539;
    public static final int sicon_conversation_2 = 2130837540;
    public static final int sicon_conversation_20 = 2130837541;
    public static final int sicon_conversation_21 = 2130837542;
    public static final int sicon_conversation_22 = 2130837543;
    public static final int sicon_conversation_23 = 2130837544;
    public static final int sicon_conversation_24 = 2130837545;
    public static final int sicon_conversation_25 = 2130837546;
    public static final int sicon_conversation_26 = 2130837547;
    public static final int sicon_conversation_27 = 2130837548;
    public static final int sicon_conversation_28 = 2130837549;
    public static final int sicon_conversation_29 = 2130837550;
    public static final int sicon_conversation_3 = 2130837551;
    public static final int sicon_conversation_30 = 2130837552;
    public static final int sicon_conversation_31 = 2130837553;
    public static final int sicon_conversation_32 = 2130837554;
    public static final int sicon_conversation_4 = 2130837555;
    public static final int sicon_conversation_5 = 2130837556;
    public static final int sicon_conversation_6 = 2130837557;
    public static final int sicon_conversation_7 = 2130837558;
    public static final int sicon_conversation_8 = 2130837559;
    public static final int sicon_conversation_9 = 2130837560;
    public static final int sicon_disabled = 2130837561;
    public static final int sicon_idle = 2130837562;
    public static final int sicon_idle_1 = 2130837563;
    public static final int sicon_idle_10 = 2130837564;
    public static final int sicon_idle_11 = 2130837565;
    public static final int sicon_idle_12 = 2130837566;
    public static final int sicon_idle_13 = 2130837567;
    public static final int sicon_idle_14 = 2130837568;
    public static final int sicon_idle_15 = 2130837569;
    public static final int sicon_idle_16 = 2130837570;
    public static final int sicon_idle_17 = 2130837571;
    public static final int sicon_idle_18 = 2130837572;
    public static final int sicon_idle_19 = 2130837573;
    public static final int sicon_idle_2 = 2130837574;
    public static final int sicon_idle_20 = 2130837575;
    public static final int sicon_idle_21 = 2130837576;
    public static final int sicon_idle_22 = 2130837577;
    public static final int sicon_idle_23 = 2130837578;
    public static final int sicon_idle_24 = 2130837579;
    public static final int sicon_idle_25 = 2130837580;
    public static final int sicon_idle_26 = 2130837581;
    public static final int sicon_idle_27 = 2130837582;
    public static final int sicon_idle_28 = 2130837583;
    public static final int sicon_idle_29 = 2130837584;
    public static final int sicon_idle_3 = 2130837585;
    public static final int sicon_idle_30 = 2130837586;
    public static final int sicon_idle_31 = 2130837587;
    public static final int sicon_idle_32 = 2130837588;
    public static final int sicon_idle_4 = 2130837589;
    public static final int sicon_idle_5 = 2130837590;
    public static final int sicon_idle_6 = 2130837591;
    public static final int sicon_idle_7 = 2130837592;
    public static final int sicon_idle_8 = 2130837593;
    public static final int sicon_idle_9 = 2130837594;
    public static final int sicon_mute = 2130837595;
    public static final int sicon_nowifi = 2130837596;
    public static final int sicon_preempted = 2130837597;
    public static final int sicon_private = 2130837598;
    public static final int switch_off = 2130837599;
    public static final int switch_on = 2130837600;
    public static final int switch_states = 2130837601;
  }

  public static final class string {
    public static final int action_settings = 2131165200;
    public static final int app_label = 2131165201;
    public static final int app_muted = 2131165202;
    public static final int app_nomute = 2131165203;
    public static final int app_name = 2131165184;
    public static final int company_name = 2131165185;
    public static final int service_disabled = 2131165186;
    public static final int group_call = 2131165187;
    public static final int private_call = 2131165188;
    public static final int service_nowifi = 2131165189;
    public static final int service_enabled = 2131165190;
    public static final int notification_activeon = 2131165191;
    public static final int notification_private = 2131165192;
    public static final int notification_callactiveon = 2131165193;
    public static final int notification_nowifi = 2131165194;
    public static final int notification_disabled = 2131165195;
    public static final int notification_clientdisabled = 2131165196;
    public static final int toast_busy = 2131165197;
    public static final int toast_config_change = 2131165198;
    public static final int ui_progress_config_change = 2131165199;
    public static final int app_display_call_statistics = 2131165205;
    public static final int app_call_statistics_sumary = 2131165206;
    public static final int about = 2131165207;
    public static final int copyright = 2131165209;
    public static final int version = 2131165208;
    public static final int app_settings = 2131165204;
  }

  public static final class style {
    public static final int AppTheme = 2131230721;
    public static final int AppBaseTheme = 2131230720;
    public static final int SwitchTextAppearance = 2131230722;
  }
  
  public static final class raw {
	public static final int bonk_tone_48 = 2131034112;
	public static final int call_dropped_tone_48 = 2131034113;
	public static final int call_idle_tone_48 = 2131034114;
	public static final int call_idle_tone_new_48 = 2131034115;
	public static final int call_receive_tone_48 = 2131034116;
	public static final int call_user_busy_tone_48 = 2131034117;
	public static final int eula = 2131034118;
	public static final int ptt_settings_1_1 = 2131034119;
	public static final int ptt_settings_1_2 = 2131034120;
	public static final int service_available_48 = 2131034121;
	public static final int service_unavailable_48 = 2131034122;
	public static final int talk_permit_tone_48 = 2131034123;
  }
  
  public static final class xml {
	public static final int settings = 2130968576;
  }

  public static final class menu {
    public static final int main_menu = 2131296256;
  }

  public static final class color {
    public static final int text_color = 2131099648;
    public static final int app_background = 2131099649;
    public static final int app_background_disabled = 2131099650;
    public static final int app_text_blue = 2131099651;
    public static final int app_text_blue_dark = 2131099652;
    public static final int blue = 2131099653;
    public static final int service_unavailable_color = 2131099654;
    public static final int text_normal = 2131099655;
    public static final int text_green = 2131099656;
    public static final int header_background = 2131099657;
  }

  public static final class attr {
  }

}
