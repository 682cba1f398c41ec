package androidx.core;

public final class R
{

    private R() {}

    public static final class attr
    {

        public static final int font = 2130837625;
        public static final int fontProviderAuthority = 2130837627;
        public static final int fontProviderCerts = 2130837628;
        public static final int fontProviderFetchStrategy = 2130837629;
        public static final int fontProviderFetchTimeout = 2130837630;
        public static final int fontProviderPackage = 2130837631;
        public static final int fontProviderQuery = 2130837632;
        public static final int fontStyle = 2130837633;
        public static final int fontVariationSettings = 2130837634;
        public static final int fontWeight = 2130837635;
        public static final int ttcIndex = 2130837788;
        public static final int alpha;

        static 
        {
            alpha = 2130837546;
        }

        private attr() {}
    }

    public static final class color
    {

        public static final int notification_icon_bg_color = 2130968663;
        public static final int ripple_material_light = 2130968673;
        public static final int secondary_text_default_material_light = 2130968675;
        public static final int notification_action_color_filter;

        static 
        {
            notification_action_color_filter = 2130968662;
        }

        private color() {}
    }

    public static final class dimen
    {

        public static final int compat_button_inset_horizontal_material = 2131034192;
        public static final int compat_button_inset_vertical_material = 2131034193;
        public static final int compat_button_padding_horizontal_material = 2131034194;
        public static final int compat_button_padding_vertical_material = 2131034195;
        public static final int compat_control_corner_material = 2131034196;
        public static final int notification_action_icon_size = 2131034208;
        public static final int notification_action_text_size = 2131034209;
        public static final int notification_content_margin_start = 2131034211;
        public static final int notification_large_icon_height = 2131034212;
        public static final int notification_main_column_padding_top = 2131034214;
        public static final int notification_media_narrow_margin = 2131034215;
        public static final int notification_right_side_padding_top = 2131034217;
        public static final int compat_notification_large_icon_max_height;
        public static final int compat_notification_large_icon_max_width;
        public static final int notification_big_circle_margin;
        public static final int notification_large_icon_width;
        public static final int notification_right_icon_size;
        public static final int notification_small_icon_background_padding;
        public static final int notification_small_icon_size_as_large;
        public static final int notification_subtext_size;
        public static final int notification_top_pad;
        public static final int notification_top_pad_large_text;

        static 
        {
            compat_notification_large_icon_max_height = 2131034197;
            compat_notification_large_icon_max_width = 2131034198;
            notification_big_circle_margin = 2131034210;
            notification_large_icon_width = 2131034213;
            notification_right_icon_size = 2131034216;
            notification_small_icon_background_padding = 2131034218;
            notification_small_icon_size_as_large = 2131034219;
            notification_subtext_size = 2131034220;
            notification_top_pad = 2131034221;
            notification_top_pad_large_text = 2131034222;
        }

        private dimen() {}
    }

    public static final class drawable
    {

        public static final int notification_action_background = 2131099768;
        public static final int notification_bg_low_normal = 2131099771;
        public static final int notification_bg_low_pressed = 2131099772;
        public static final int notification_bg_normal = 2131099773;
        public static final int notification_bg_normal_pressed = 2131099774;
        public static final int notification_tile_bg = 2131099778;
        public static final int notify_panel_notification_icon_bg = 2131099779;
        public static final int notification_bg;
        public static final int notification_bg_low;
        public static final int notification_icon_background;
        public static final int notification_template_icon_bg;
        public static final int notification_template_icon_low_bg;

        static 
        {
            notification_bg = 2131099769;
            notification_bg_low = 2131099770;
            notification_icon_background = 2131099775;
            notification_template_icon_bg = 2131099776;
            notification_template_icon_low_bg = 2131099777;
        }

        private drawable() {}
    }

    public static final class id
    {

        public static final int async = 2131165230;
        public static final int blocking = 2131165234;
        public static final int forever = 2131165270;
        public static final int icon_group = 2131165287;
        public static final int italic = 2131165292;
        public static final int normal = 2131165313;
        public static final int tag_transition_group = 2131165371;
        public static final int tag_unhandled_key_event_manager = 2131165372;
        public static final int tag_unhandled_key_listeners = 2131165373;
        public static final int text = 2131165374;
        public static final int text2 = 2131165376;
        public static final int time = 2131165379;
        public static final int title = 2131165380;
        public static final int action_container;
        public static final int action_divider;
        public static final int action_image;
        public static final int action_text;
        public static final int actions;
        public static final int chronometer;
        public static final int icon;
        public static final int info;
        public static final int line1;
        public static final int line3;
        public static final int notification_background;
        public static final int notification_main_column;
        public static final int notification_main_column_container;
        public static final int right_icon;
        public static final int right_side;

        static 
        {
            action_container = 2131165198;
            action_divider = 2131165200;
            action_image = 2131165201;
            action_text = 2131165209;
            actions = 2131165211;
            chronometer = 2131165248;
            icon = 2131165286;
            info = 2131165291;
            line1 = 2131165296;
            line3 = 2131165297;
            notification_background = 2131165314;
            notification_main_column = 2131165315;
            notification_main_column_container = 2131165316;
            right_icon = 2131165331;
            right_side = 2131165332;
        }

        private id() {}
    }

    public static final class integer
    {

        public static final int status_bar_notification_info_maxnum;

        static 
        {
            status_bar_notification_info_maxnum = 2131230725;
        }

        private integer() {}
    }

    public static final class layout
    {

        public static final int notification_action = 2131296299;
        public static final int notification_action_tombstone = 2131296300;
        public static final int notification_template_custom_big = 2131296301;
        public static final int notification_template_icon_group = 2131296302;
        public static final int notification_template_part_chronometer = 2131296303;
        public static final int notification_template_part_time = 2131296304;

        private layout() {}
    }

    public static final class string
    {

        public static final int status_bar_notification_info_overflow;

        static 
        {
            status_bar_notification_info_overflow = 2131493004;
        }

        private string() {}
    }

    public static final class style
    {

        public static final int TextAppearance_Compat_Notification_Info = 2131558639;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131558640;
        public static final int TextAppearance_Compat_Notification_Time = 2131558641;
        public static final int Widget_Compat_NotificationActionContainer = 2131558748;
        public static final int Widget_Compat_NotificationActionText = 2131558749;
        public static final int TextAppearance_Compat_Notification;
        public static final int TextAppearance_Compat_Notification_Title;

        static 
        {
            TextAppearance_Compat_Notification = 2131558638;
            TextAppearance_Compat_Notification_Title = 2131558642;
        }

        private style() {}
    }

    public static final class styleable
    {

        public static final int ColorStateListItem_alpha;
        public static final int ColorStateListItem_android_alpha;
        public static final int ColorStateListItem_android_color;
        public static final int FontFamilyFont_android_font;
        public static final int FontFamilyFont_android_fontStyle;
        public static final int FontFamilyFont_android_fontVariationSettings;
        public static final int FontFamilyFont_android_fontWeight;
        public static final int FontFamilyFont_android_ttcIndex;
        public static final int FontFamilyFont_font;
        public static final int FontFamilyFont_fontStyle;
        public static final int FontFamilyFont_fontVariationSettings;
        public static final int FontFamilyFont_fontWeight;
        public static final int FontFamilyFont_ttcIndex;
        public static final int FontFamily_fontProviderAuthority;
        public static final int FontFamily_fontProviderCerts;
        public static final int FontFamily_fontProviderFetchStrategy;
        public static final int FontFamily_fontProviderFetchTimeout;
        public static final int FontFamily_fontProviderPackage;
        public static final int FontFamily_fontProviderQuery;
        public static final int GradientColorItem_android_color;
        public static final int GradientColorItem_android_offset;
        public static final int GradientColor_android_centerColor;
        public static final int GradientColor_android_centerX;
        public static final int GradientColor_android_centerY;
        public static final int GradientColor_android_endColor;
        public static final int GradientColor_android_endX;
        public static final int GradientColor_android_endY;
        public static final int GradientColor_android_gradientRadius;
        public static final int GradientColor_android_startColor;
        public static final int GradientColor_android_startX;
        public static final int GradientColor_android_startY;
        public static final int GradientColor_android_tileMode;
        public static final int GradientColor_android_type;
        public static final int ColorStateListItem[];
        public static final int FontFamily[];
        public static final int FontFamilyFont[];
        public static final int GradientColor[];
        public static final int GradientColorItem[];

        static 
        {
            ColorStateListItem_alpha = 2;
            ColorStateListItem_android_alpha = 1;
            ColorStateListItem_android_color = 0;
            FontFamilyFont_android_font = 0;
            FontFamilyFont_android_fontStyle = 2;
            FontFamilyFont_android_fontVariationSettings = 4;
            FontFamilyFont_android_fontWeight = 1;
            FontFamilyFont_android_ttcIndex = 3;
            FontFamilyFont_font = 5;
            FontFamilyFont_fontStyle = 6;
            FontFamilyFont_fontVariationSettings = 7;
            FontFamilyFont_fontWeight = 8;
            FontFamilyFont_ttcIndex = 9;
            FontFamily_fontProviderAuthority = 0;
            FontFamily_fontProviderCerts = 1;
            FontFamily_fontProviderFetchStrategy = 2;
            FontFamily_fontProviderFetchTimeout = 3;
            FontFamily_fontProviderPackage = 4;
            FontFamily_fontProviderQuery = 5;
            GradientColorItem_android_color = 0;
            GradientColorItem_android_offset = 1;
            GradientColor_android_centerColor = 7;
            GradientColor_android_centerX = 3;
            GradientColor_android_centerY = 4;
            GradientColor_android_endColor = 1;
            GradientColor_android_endX = 10;
            GradientColor_android_endY = 11;
            GradientColor_android_gradientRadius = 5;
            GradientColor_android_startColor = 0;
            GradientColor_android_startX = 8;
            GradientColor_android_startY = 9;
            GradientColor_android_tileMode = 6;
            GradientColor_android_type = 2;
            ColorStateListItem = (new int[] {
                16843173, 16843551, 2130837546
            });
            FontFamily = (new int[] {
                2130837627, 2130837628, 2130837629, 2130837630, 2130837631, 2130837632
            });
            FontFamilyFont = (new int[] {
                16844082, 16844083, 16844095, 16844143, 16844144, 2130837625, 2130837633, 2130837634, 2130837635, 2130837788
            });
            GradientColor = (new int[] {
                16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 
                16844050, 16844051
            });
            GradientColorItem = (new int[] {
                16843173, 16844052
            });
        }

        private styleable() {}
    }
}
