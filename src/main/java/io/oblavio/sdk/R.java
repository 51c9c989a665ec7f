package io.oblavio.sdk;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static final int action0 = 2131361808;
        public static final int action_container = 2131361816;
        public static final int action_divider = 2131361818;
        public static final int action_image = 2131361819;
        public static final int action_text = 2131361825;
        public static final int actions = 2131361826;
        public static final int adjust_height = 2131361836;
        public static final int adjust_width = 2131361837;
        public static final int async = 2131361843;
        public static final int auto = 2131361844;
        public static final int blocking = 2131361850;
        public static final int bottom = 2131361851;
        public static final int browser_actions_header_text = 2131361852;
        public static final int browser_actions_menu_item_icon = 2131361853;
        public static final int browser_actions_menu_item_text = 2131361854;
        public static final int browser_actions_menu_items = 2131361855;
        public static final int browser_actions_menu_view = 2131361856;
        public static final int cancel_action = 2131361865;
        public static final int chronometer = 2131361894;
        public static final int dark = 2131361930;
        public static final int down = 2131361943;
        public static final int end = 2131361948;
        public static final int end_padder = 2131361949;
        public static final int fade = 2131361962;
        public static final int forever = 2131361970;
        public static final int icon = 2131361992;
        public static final int icon_group = 2131361993;
        public static final int icon_only = 2131361994;
        public static final int info = 2131362060;
        public static final int italic = 2131362062;
        public static final int left = 2131362072;
        public static final int light = 2131362074;
        public static final int line1 = 2131362075;
        public static final int line3 = 2131362076;
        public static final int media_actions = 2131362132;
        public static final int none = 2131362157;
        public static final int normal = 2131362158;
        public static final int notification_background = 2131362160;
        public static final int notification_main_column = 2131362161;
        public static final int notification_main_column_container = 2131362162;
        public static final int right = 2131362265;
        public static final int right_icon = 2131362266;
        public static final int right_side = 2131362267;
        public static final int standard = 2131362334;
        public static final int start = 2131362335;
        public static final int status_bar_latest_event_content = 2131362339;
        public static final int tag_transition_group = 2131362351;
        public static final int text = 2131362354;
        public static final int text2 = 2131362355;
        public static final int time = 2131362365;
        public static final int title = 2131362366;
        public static final int top = 2131362374;
        public static final int up = 2131362513;
        public static final int wide = 2131362521;
    }

    public static final class layout {
        private layout() {
        }

        public static final int browser_actions_context_menu_page = 2131492914;
        public static final int browser_actions_context_menu_row = 2131492915;
        public static final int notification_action = 2131492974;
        public static final int notification_action_tombstone = 2131492975;
        public static final int notification_media_action = 2131492976;
        public static final int notification_media_cancel_action = 2131492977;
        public static final int notification_template_big_media = 2131492978;
        public static final int notification_template_big_media_custom = 2131492979;
        public static final int notification_template_big_media_narrow = 2131492980;
        public static final int notification_template_big_media_narrow_custom = 2131492981;
        public static final int notification_template_custom_big = 2131492982;
        public static final int notification_template_icon_group = 2131492983;
        public static final int notification_template_lines_media = 2131492984;
        public static final int notification_template_media = 2131492985;
        public static final int notification_template_media_custom = 2131492986;
        public static final int notification_template_part_chronometer = 2131492987;
        public static final int notification_template_part_time = 2131492988;
    }

    public static final class integer {
        private integer() {
        }

        public static final int cancel_button_image_alpha = 2131427332;
        public static final int google_play_services_version = 2131427342;
        public static final int status_bar_notification_info_maxnum = 2131427347;
    }

    public static final class style {
        private style() {
        }

        public static final int TextAppearance_Compat_Notification = 2131689720;
        public static final int TextAppearance_Compat_Notification_Info = 2131689721;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131689722;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131689723;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131689724;
        public static final int TextAppearance_Compat_Notification_Media = 2131689725;
        public static final int TextAppearance_Compat_Notification_Time = 2131689726;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131689727;
        public static final int TextAppearance_Compat_Notification_Title = 2131689728;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131689729;
        public static final int Widget_Compat_NotificationActionContainer = 2131689847;
        public static final int Widget_Compat_NotificationActionText = 2131689848;
        public static final int Widget_Support_CoordinatorLayout = 2131689860;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 2131623965;
        public static final int common_google_play_services_enable_button = 2131623971;
        public static final int common_google_play_services_enable_text = 2131623972;
        public static final int common_google_play_services_enable_title = 2131623973;
        public static final int common_google_play_services_install_button = 2131623974;
        public static final int common_google_play_services_install_text = 2131623975;
        public static final int common_google_play_services_install_title = 2131623976;
        public static final int common_google_play_services_notification_channel_name = 2131623977;
        public static final int common_google_play_services_notification_ticker = 2131623978;
        public static final int common_google_play_services_unknown_issue = 2131623979;
        public static final int common_google_play_services_unsupported_text = 2131623980;
        public static final int common_google_play_services_update_button = 2131623981;
        public static final int common_google_play_services_update_text = 2131623982;
        public static final int common_google_play_services_update_title = 2131623983;
        public static final int common_google_play_services_updating_text = 2131623984;
        public static final int common_google_play_services_wear_update_text = 2131623985;
        public static final int common_open_on_phone = 2131623986;
        public static final int common_signin_button_text = 2131623987;
        public static final int common_signin_button_text_long = 2131623988;
        public static final int status_bar_notification_info_overflow = 2131624026;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int common_full_open_on_phone = 2131230830;
        public static final int common_google_signin_btn_icon_dark = 2131230831;
        public static final int common_google_signin_btn_icon_dark_focused = 2131230832;
        public static final int common_google_signin_btn_icon_dark_normal = 2131230833;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2131230834;
        public static final int common_google_signin_btn_icon_disabled = 2131230835;
        public static final int common_google_signin_btn_icon_light = 2131230836;
        public static final int common_google_signin_btn_icon_light_focused = 2131230837;
        public static final int common_google_signin_btn_icon_light_normal = 2131230838;
        public static final int common_google_signin_btn_icon_light_normal_background = 2131230839;
        public static final int common_google_signin_btn_text_dark = 2131230840;
        public static final int common_google_signin_btn_text_dark_focused = 2131230841;
        public static final int common_google_signin_btn_text_dark_normal = 2131230842;
        public static final int common_google_signin_btn_text_dark_normal_background = 2131230843;
        public static final int common_google_signin_btn_text_disabled = 2131230844;
        public static final int common_google_signin_btn_text_light = 2131230845;
        public static final int common_google_signin_btn_text_light_focused = 2131230846;
        public static final int common_google_signin_btn_text_light_normal = 2131230847;
        public static final int common_google_signin_btn_text_light_normal_background = 2131230848;
        public static final int googleg_disabled_color_18 = 2131230864;
        public static final int googleg_standard_color_18 = 2131230865;
        public static final int ic_arrow_back_white_24dp = 2131230869;
        public static final int notification_action_background = 2131230895;
        public static final int notification_bg = 2131230896;
        public static final int notification_bg_low = 2131230897;
        public static final int notification_bg_low_normal = 2131230898;
        public static final int notification_bg_low_pressed = 2131230899;
        public static final int notification_bg_normal = 2131230900;
        public static final int notification_bg_normal_pressed = 2131230901;
        public static final int notification_icon_background = 2131230902;
        public static final int notification_template_icon_bg = 2131230903;
        public static final int notification_template_icon_low_bg = 2131230904;
        public static final int notification_tile_bg = 2131230905;
        public static final int notify_panel_notification_icon_bg = 2131230906;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int browser_actions_context_menu_max_width = 2131165261;
        public static final int browser_actions_context_menu_min_padding = 2131165262;
        public static final int compat_button_inset_horizontal_material = 2131165268;
        public static final int compat_button_inset_vertical_material = 2131165269;
        public static final int compat_button_padding_horizontal_material = 2131165270;
        public static final int compat_button_padding_vertical_material = 2131165271;
        public static final int compat_control_corner_material = 2131165272;
        public static final int notification_action_icon_size = 2131165339;
        public static final int notification_action_text_size = 2131165340;
        public static final int notification_big_circle_margin = 2131165341;
        public static final int notification_content_margin_start = 2131165342;
        public static final int notification_large_icon_height = 2131165343;
        public static final int notification_large_icon_width = 2131165344;
        public static final int notification_main_column_padding_top = 2131165345;
        public static final int notification_media_narrow_margin = 2131165346;
        public static final int notification_right_icon_size = 2131165347;
        public static final int notification_right_side_padding_top = 2131165348;
        public static final int notification_small_icon_background_padding = 2131165349;
        public static final int notification_small_icon_size_as_large = 2131165350;
        public static final int notification_subtext_size = 2131165351;
        public static final int notification_top_pad = 2131165352;
        public static final int notification_top_pad_large_text = 2131165353;
    }

    public static final class color {
        private color() {
        }

        public static final int browser_actions_bg_grey = 2131099686;
        public static final int browser_actions_divider_color = 2131099687;
        public static final int browser_actions_text_color = 2131099688;
        public static final int browser_actions_title_color = 2131099689;
        public static final int common_google_signin_btn_text_dark = 2131099721;
        public static final int common_google_signin_btn_text_dark_default = 2131099722;
        public static final int common_google_signin_btn_text_dark_disabled = 2131099723;
        public static final int common_google_signin_btn_text_dark_focused = 2131099724;
        public static final int common_google_signin_btn_text_dark_pressed = 2131099725;
        public static final int common_google_signin_btn_text_light = 2131099726;
        public static final int common_google_signin_btn_text_light_default = 2131099727;
        public static final int common_google_signin_btn_text_light_disabled = 2131099728;
        public static final int common_google_signin_btn_text_light_focused = 2131099729;
        public static final int common_google_signin_btn_text_light_pressed = 2131099730;
        public static final int common_google_signin_btn_tint = 2131099731;
        public static final int notification_action_color_filter = 2131099771;
        public static final int notification_icon_bg_color = 2131099772;
        public static final int notification_material_background_media_default_color = 2131099773;
        public static final int primary_text_default_material_dark = 2131099778;
        public static final int ripple_material_light = 2131099787;
        public static final int secondary_text_default_material_dark = 2131099788;
        public static final int secondary_text_default_material_light = 2131099789;
    }

    public static final class bool {
        private bool() {
        }

        public static final int abc_action_bar_embed_tabs = 2131034112;
        public static final int isTablet = 2131034118;
    }

    public static final class attr {
        private attr() {
        }

        public static final int adUnitId = 2130968610;
        public static final int buttonSize = 2130968654;
        public static final int childEntranceType = 2130968669;
        public static final int circleCrop = 2130968670;
        public static final int colorScheme = 2130968700;
        public static final int coordinatorLayoutStyle = 2130968720;
        public static final int expandable = 2130968757;
        public static final int font = 2130968774;
        public static final int fontProviderAuthority = 2130968776;
        public static final int fontProviderCerts = 2130968777;
        public static final int fontProviderFetchStrategy = 2130968778;
        public static final int fontProviderFetchTimeout = 2130968779;
        public static final int fontProviderPackage = 2130968780;
        public static final int fontProviderQuery = 2130968781;
        public static final int fontStyle = 2130968782;
        public static final int fontWeight = 2130968783;
        public static final int imageAspectRatio = 2130968800;
        public static final int imageAspectRatioAdjust = 2130968801;
        public static final int keylines = 2130968812;
        public static final int layout_anchor = 2130968815;
        public static final int layout_anchorGravity = 2130968816;
        public static final int layout_behavior = 2130968817;
        public static final int layout_dodgeInsetEdges = 2130968861;
        public static final int layout_insetEdge = 2130968870;
        public static final int layout_keyline = 2130968871;
        public static final int scopeUris = 2130968929;
        public static final int statusBarBackground = 2130968966;
        public static final int transformable = 2130969037;
    }

    public static final class anim {
        private anim() {
        }

        public static final int fade_in = 2130771984;
        public static final int fade_out = 2130771985;
        public static final int slide_down = 2130771987;
        public static final int slide_out_down = 2130771990;
        public static final int slide_out_up = 2130771993;
        public static final int slide_up = 2130771994;
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int AdView_adUnitId = 0;
        public static final int AdView_childEntranceType = 1;
        public static final int AdView_expandable = 2;
        public static final int AdView_transformable = 3;
        public static final int[] AdView = {
                2130968610,
                2130968669,
                2130968757,
                2130969037,
        };
        public static final int[] CoordinatorLayout = {
                2130968812,
                2130968966
        };
        public static final int[] CoordinatorLayout_Layout = {
                android.R.attr.layout_gravity,
                2130968815,
                2130968816,
                2130968817,
                2130968861,
                2130968870,
                2130968871,
        };
        public static final int[] FontFamily = {
                2130968776,
                2130968777,
                2130968778,
                2130968779,
                2130968780,
                2130968781,
        };
        public static final int[] FontFamilyFont = {
                android.R.attr.font,
                android.R.attr.fontWeight,
                android.R.attr.fontStyle,
                2130968774,
                2130968782,
                2130968783,
        };
        public static final int[] LoadingImageView = {
                2130968670,
                2130968800,
                2130968801
        };
        public static final int[] SignInButton = {
                2130968654,
                2130968700,
                2130968929,
        };
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;

        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;

        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;

        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;

        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;

        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}
