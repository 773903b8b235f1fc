package androidx.viewpager;

public final class R {

    private R() {
    }

    public static final class attr {
        public static int alpha = 2130968617;
        public static int font = 2130968761;
        public static int fontProviderAuthority = 2130968763;
        public static int fontProviderCerts = 2130968764;
        public static int fontProviderFetchStrategy = 2130968766;
        public static int fontProviderFetchTimeout = 2130968767;
        public static int fontProviderPackage = 2130968768;
        public static int fontProviderQuery = 2130968769;
        public static int fontStyle = 2130968771;
        public static int fontVariationSettings = 2130968772;
        public static int fontWeight = 2130968773;
        public static int ttcIndex = 2130968944;

        private attr() {
        }
    }

    public static final class color {
        public static int notification_action_color_filter = 2131099766;
        public static int notification_icon_bg_color = 2131099767;
        public static int ripple_material_light = 2131099778;
        public static int secondary_text_default_material_light = 2131099780;

        private color() {
        }
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 2131165301;
        public static int compat_button_inset_vertical_material = 2131165302;
        public static int compat_button_padding_horizontal_material = 2131165303;
        public static int compat_button_padding_vertical_material = 2131165304;
        public static int compat_control_corner_material = 2131165305;
        public static int compat_notification_large_icon_max_height = 2131165306;
        public static int compat_notification_large_icon_max_width = 2131165307;
        public static int notification_action_icon_size = 2131165343;
        public static int notification_action_text_size = 2131165344;
        public static int notification_big_circle_margin = 2131165345;
        public static int notification_content_margin_start = 2131165346;
        public static int notification_large_icon_height = 2131165347;
        public static int notification_large_icon_width = 2131165348;
        public static int notification_main_column_padding_top = 2131165349;
        public static int notification_media_narrow_margin = 2131165350;
        public static int notification_right_icon_size = 2131165351;
        public static int notification_right_side_padding_top = 2131165352;
        public static int notification_small_icon_background_padding = 2131165353;
        public static int notification_small_icon_size_as_large = 2131165354;
        public static int notification_subtext_size = 2131165355;
        public static int notification_top_pad = 2131165356;
        public static int notification_top_pad_large_text = 2131165357;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int notification_action_background = 2131231110;
        public static int notification_bg = 2131231111;
        public static int notification_bg_low = 2131231112;
        public static int notification_bg_low_normal = 2131231113;
        public static int notification_bg_low_pressed = 2131231114;
        public static int notification_bg_normal = 2131231115;
        public static int notification_bg_normal_pressed = 2131231116;
        public static int notification_icon_background = 2131231117;
        public static int notification_template_icon_bg = 2131231119;
        public static int notification_template_icon_low_bg = 2131231120;
        public static int notification_tile_bg = 2131231121;
        public static int notify_panel_notification_icon_bg = 2131231122;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_container = 2131296303;
        public static int action_divider = 2131296305;
        public static int action_image = 2131296306;
        public static int action_text = 2131296312;
        public static int actions = 2131296313;
        public static int async = 2131296328;
        public static int blocking = 2131296334;
        public static int chronometer = 2131296364;
        public static int forever = 2131296392;
        public static int icon = 2131296398;
        public static int icon_group = 2131296399;
        public static int info = 2131296404;
        public static int italic = 2131296405;
        public static int line1 = 2131296409;
        public static int line3 = 2131296410;
        public static int normal = 2131296485;
        public static int notification_background = 2131296486;
        public static int notification_main_column = 2131296487;
        public static int notification_main_column_container = 2131296488;
        public static int right_icon = 2131296498;
        public static int right_side = 2131296499;
        public static int tag_transition_group = 2131296550;
        public static int tag_unhandled_key_event_manager = 2131296551;
        public static int tag_unhandled_key_listeners = 2131296552;
        public static int text = 2131296554;
        public static int text2 = 2131296555;
        public static int time = 2131296561;
        public static int title = 2131296562;

        private id() {
        }
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum = 2131361804;

        private integer() {
        }
    }

    public static final class layout {
        public static int notification_action = 2131492919;
        public static int notification_action_tombstone = 2131492920;
        public static int notification_template_custom_big = 2131492927;
        public static int notification_template_icon_group = 2131492928;
        public static int notification_template_part_chronometer = 2131492932;
        public static int notification_template_part_time = 2131492933;

        private layout() {
        }
    }

    public static final class string {
        public static int status_bar_notification_info_overflow = 2131624079;

        private string() {
        }
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification = 2131689728;
        public static int TextAppearance_Compat_Notification_Info = 2131689729;
        public static int TextAppearance_Compat_Notification_Line2 = 2131689731;
        public static int TextAppearance_Compat_Notification_Time = 2131689734;
        public static int TextAppearance_Compat_Notification_Title = 2131689736;
        public static int Widget_Compat_NotificationActionContainer = 2131689863;
        public static int Widget_Compat_NotificationActionText = 2131689864;

        private style() {
        }
    }

    public static final class styleable {
        public static int ColorStateListItem_alpha = 3;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_color = 0;
        public static int ColorStateListItem_android_lStar = 2;
        public static int ColorStateListItem_lStar = 4;
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFallbackQuery = 2;
        public static int FontFamily_fontProviderFetchStrategy = 3;
        public static int FontFamily_fontProviderFetchTimeout = 4;
        public static int FontFamily_fontProviderPackage = 5;
        public static int FontFamily_fontProviderQuery = 6;
        public static int FontFamily_fontProviderSystemFontFamily = 7;
        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 1;
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_type = 2;
        public static int[] ColorStateListItem = {android.R.attr.color, android.R.attr.alpha, android.R.attr.lStar, 2130968617, 2130968792};
        public static int[] FontFamily = {2130968763, 2130968764, 2130968765, 2130968766, 2130968767, 2130968768, 2130968769, 2130968770};
        public static int[] FontFamilyFont = {android.R.attr.font, android.R.attr.fontWeight, android.R.attr.fontStyle, android.R.attr.ttcIndex, android.R.attr.fontVariationSettings, 2130968761, 2130968771, 2130968772, 2130968773, 2130968944};
        public static int[] GradientColor = {android.R.attr.startColor, android.R.attr.endColor, android.R.attr.type, android.R.attr.centerX, android.R.attr.centerY, android.R.attr.gradientRadius, android.R.attr.tileMode, android.R.attr.centerColor, android.R.attr.startX, android.R.attr.startY, android.R.attr.endX, android.R.attr.endY};
        public static int[] GradientColorItem = {android.R.attr.color, android.R.attr.offset};

        private styleable() {
        }
    }
}
