package cz.evnorix.gallery;

public final class R {
    public static final class attr {
        public static final int font = 0x7f040098;
        public static final int fontProviderAuthority = 0x7f04009a;
        public static final int fontProviderCerts = 0x7f04009b;
        public static final int fontProviderFetchStrategy = 0x7f04009c;
        public static final int fontProviderFetchTimeout = 0x7f04009d;
        public static final int fontProviderPackage = 0x7f04009e;
        public static final int fontProviderQuery = 0x7f04009f;
        public static final int fontStyle = 0x7f0400a0;
        public static final int fontWeight = 0x7f0400a1;
        public static final int itemDescriptionTextColor = 0x7f0400b9;
        public static final int itemDescriptionTextMarginBottom = 0x7f0400ba;
        public static final int itemDescriptionTextMarginLeft = 0x7f0400bb;
        public static final int itemDescriptionTextMarginRight = 0x7f0400bc;
        public static final int itemDescriptionTextMarginTop = 0x7f0400bd;
        public static final int itemDescriptionTextTextSize = 0x7f0400be;
    }
    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 0x7f050000;
    }
    public static final class color {
        public static final int notification_action_color_filter = 0x7f06006e;
        public static final int notification_icon_bg_color = 0x7f06006f;
        public static final int notification_material_background_media_default_color = 0x7f060070;
        public static final int primary_text_default_material_dark = 0x7f060077;
        public static final int ripple_material_light = 0x7f06007d;
        public static final int secondary_text_default_material_dark = 0x7f06007f;
        public static final int secondary_text_default_material_light = 0x7f060080;
    }
    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 0x7f070063;
        public static final int compat_button_inset_vertical_material = 0x7f070064;
        public static final int compat_button_padding_horizontal_material = 0x7f070065;
        public static final int compat_button_padding_vertical_material = 0x7f070066;
        public static final int compat_control_corner_material = 0x7f070067;
        public static final int notification_action_icon_size = 0x7f0700c8;
        public static final int notification_action_text_size = 0x7f0700c9;
        public static final int notification_big_circle_margin = 0x7f0700ca;
        public static final int notification_content_margin_start = 0x7f0700cb;
        public static final int notification_large_icon_height = 0x7f0700cc;
        public static final int notification_large_icon_width = 0x7f0700cd;
        public static final int notification_main_column_padding_top = 0x7f0700ce;
        public static final int notification_media_narrow_margin = 0x7f0700cf;
        public static final int notification_right_icon_size = 0x7f0700d0;
        public static final int notification_right_side_padding_top = 0x7f0700d1;
        public static final int notification_small_icon_background_padding = 0x7f0700d2;
        public static final int notification_small_icon_size_as_large = 0x7f0700d3;
        public static final int notification_subtext_size = 0x7f0700d4;
        public static final int notification_top_pad = 0x7f0700d5;
        public static final int notification_top_pad_large_text = 0x7f0700d6;
        public static final int gallery_fling_pan_velocity_threshold = 0x7f0700a8;
        public static final int gallery_fling_swype_velocity_threshold = 0x7f0700a9;
    }
    public static final class drawable {
        public static final int notification_action_background = 0x7f080122;
        public static final int notification_bg = 0x7f080123;
        public static final int notification_bg_low = 0x7f080124;
        public static final int notification_bg_low_normal = 0x7f080125;
        public static final int notification_bg_low_pressed = 0x7f080126;
        public static final int notification_bg_normal = 0x7f080127;
        public static final int notification_bg_normal_pressed = 0x7f080128;
        public static final int notification_icon_background = 0x7f080129;
        public static final int notification_template_icon_bg = 0x7f08012a;
        public static final int notification_template_icon_low_bg = 0x7f08012b;
        public static final int notification_tile_bg = 0x7f08012c;
        public static final int notify_panel_notification_icon_bg = 0x7f08012d;
    }
    public static final class id {
        public static final int action_container = 0x7f090012;
        public static final int action_divider = 0x7f090015;
        public static final int end_padder = 0x7f090082;
        public static final int status_bar_latest_event_content = 0x7f09013e;
        public static final int action0 = 0x7f090007;
        public static final int blocking = 0x7f090035;
        public static final int cancel_action = 0x7f09005b;
        public static final int right_icon = 0x7f090111;
        public static final int right_side = 0x7f090112;
        public static final int chronometer = 0x7f090063;
        public static final int forever = 0x7f090095;
        public static final int imageView = 0x7f0900a2;
        public static final int imageComment = 0x7f0900a1;
        public static final int ivPlayVideo = 0x7f0900ad;
        public static final int icon_group = 0x7f09009d;
        public static final int info = 0x7f0900a8;
        public static final int italic = 0x7f0900ab;
        public static final int line1 = 0x7f0900b8;
        public static final int line3 = 0x7f0900b9;
        public static final int media_actions = 0x7f0900d3;
        public static final int normal = 0x7f0900e7;
        public static final int notification_background = 0x7f0900e8;
        public static final int icon = 0x7f09009c;
        public static final int notification_main_column = 0x7f0900e9;
        public static final int notification_main_column_container = 0x7f0900ea;
        public static final int waitProgress = 0x7f09016a;
        public static final int tag_swype_offset = 0x7f090146;
        public static final int async = 0x7f09002d;
        public static final int text2 = 0x7f09014b;
        public static final int text = 0x7f09014a;
        public static final int time = 0x7f090151;
        public static final int title = 0x7f090152;
        public static final int action_image = 0x7f090017;
        public static final int action_text = 0x7f09001e;
        public static final int actions = 0x7f090022;
    }
    public static final class integer {
        public static final int cancel_button_image_alpha = 0x7f0a0004;
        public static final int status_bar_notification_info_maxnum = 0x7f0a000b;
    }
    public static final class layout {
        public static final int notification_action = 0x7f0b0061;
        public static final int notification_action_tombstone = 0x7f0b0062;
        public static final int notification_template_custom_big = 0x7f0b0069;
        public static final int notification_template_icon_group = 0x7f0b006a;
        public static final int notification_media_action = 0x7f0b0063;
        public static final int notification_media_cancel_action = 0x7f0b0064;
        public static final int notification_template_big_media = 0x7f0b0065;
        public static final int notification_template_big_media_narrow = 0x7f0b0067;
        public static final int notification_template_lines_media = 0x7f0b006b;
        public static final int notification_template_media = 0x7f0b006c;
        public static final int notification_template_media_custom = 0x7f0b006d;
        public static final int notification_template_part_chronometer = 0x7f0b006e;
        public static final int notification_template_big_media_custom = 0x7f0b0066;
        public static final int notification_template_big_media_narrow_custom = 0x7f0b0068;
        public static final int notification_template_part_time = 0x7f0b006f;
        public static final int view_gallery_image = 0x7f0b0086;
        public static final int view_gallery_loader = 0x7f0b0087;
        public static final int view_gallery_video = 0x7f0b0088;
    }
    public static final class string {
        public static final int status_bar_notification_info_overflow = 0x7f0e00ff;
    }
    public static final class style {
        public static final int TextAppearance_Compat_Notification = 0x7f0f011c;
        public static final int TextAppearance_Compat_Notification_Info = 0x7f0f011d;
        public static final int TextAppearance_Compat_Notification_Line2 = 0x7f0f011f;
        public static final int TextAppearance_Compat_Notification_Time = 0x7f0f0122;
        public static final int TextAppearance_Compat_Notification_Title = 0x7f0f0124;
        public static final int Widget_Compat_NotificationActionContainer = 0x7f0f01a9;
        public static final int Widget_Compat_NotificationActionText = 0x7f0f01aa;
        public static final int TextAppearance_Compat_Notification_Info_Media = 0x7f0f011e;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 0x7f0f0120;
        public static final int TextAppearance_Compat_Notification_Media = 0x7f0f0121;
        public static final int TextAppearance_Compat_Notification_Time_Media = 0x7f0f0123;
        public static final int TextAppearance_Compat_Notification_Title_Media = 0x7f0f0125;
    }
    public static final class styleable {
        /** Attributes that can be used with a FontFamily.
         <p>Includes the following attributes:</p>
         <table>
         <colgroup align="left" />
         <colgroup align="left" />
         <tr><th>Attribute</th><th>Description</th></tr>
         <tr><td><code>{@link #FontFamily_fontProviderAuthority cz.evnorix.gallery:fontProviderAuthority}</code></td><td></td></tr>
         <tr><td><code>{@link #FontFamily_fontProviderCerts cz.evnorix.gallery:fontProviderCerts}</code></td><td></td></tr>
         <tr><td><code>{@link #FontFamily_fontProviderFetchStrategy cz.evnorix.gallery:fontProviderFetchStrategy}</code></td><td></td></tr>
         <tr><td><code>{@link #FontFamily_fontProviderFetchTimeout cz.evnorix.gallery:fontProviderFetchTimeout}</code></td><td></td></tr>
         <tr><td><code>{@link #FontFamily_fontProviderPackage cz.evnorix.gallery:fontProviderPackage}</code></td><td></td></tr>
         <tr><td><code>{@link #FontFamily_fontProviderQuery cz.evnorix.gallery:fontProviderQuery}</code></td><td></td></tr>
         </table>
         @see #FontFamily_fontProviderAuthority
         @see #FontFamily_fontProviderCerts
         @see #FontFamily_fontProviderFetchStrategy
         @see #FontFamily_fontProviderFetchTimeout
         @see #FontFamily_fontProviderPackage
         @see #FontFamily_fontProviderQuery
         */
        public static final int[] FontFamily = {
            0x7f04009a, 0x7f04009b, 0x7f04009c, 0x7f04009d,
            0x7f04009e, 0x7f04009f
        };
        /**
         <p>This symbol is the offset where the {@link cz.evnorix.gallery.R.attr#fontProviderAuthority}
         attribute's value can be found in the {@link #FontFamily} array.
         */
        public static final int FontFamily_fontProviderAuthority = 0;
        /**
         <p>This symbol is the offset where the {@link cz.evnorix.gallery.R.attr#fontProviderCerts}
         attribute's value can be found in the {@link #FontFamily} array.
         */
        public static final int FontFamily_fontProviderCerts = 1;
        /**
         <p>This symbol is the offset where the {@link cz.evnorix.gallery.R.attr#fontProviderFetchStrategy}
         attribute's value can be found in the {@link #FontFamily} array.
         */
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        /**
         <p>This symbol is the offset where the {@link cz.evnorix.gallery.R.attr#fontProviderFetchTimeout}
         attribute's value can be found in the {@link #FontFamily} array.
         */
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        /**
         <p>This symbol is the offset where the {@link cz.evnorix.gallery.R.attr#fontProviderPackage}
         attribute's value can be found in the {@link #FontFamily} array.
         */
        public static final int FontFamily_fontProviderPackage = 4;
        /**
         <p>This symbol is the offset where the {@link cz.evnorix.gallery.R.attr#fontProviderQuery}
         attribute's value can be found in the {@link #FontFamily} array.
         */
        public static final int FontFamily_fontProviderQuery = 5;
        /** Attributes that can be used with a FontFamilyFont.
         <p>Includes the following attributes:</p>
         <table>
         <colgroup align="left" />
         <colgroup align="left" />
         <tr><th>Attribute</th><th>Description</th></tr>
         <tr><td><code>{@link #FontFamilyFont_font cz.evnorix.gallery:font}</code></td><td></td></tr>
         <tr><td><code>{@link #FontFamilyFont_fontStyle cz.evnorix.gallery:fontStyle}</code></td><td></td></tr>
         <tr><td><code>{@link #FontFamilyFont_fontWeight cz.evnorix.gallery:fontWeight}</code></td><td></td></tr>
         </table>
         @see #FontFamilyFont_font
         @see #FontFamilyFont_fontStyle
         @see #FontFamilyFont_fontWeight
         */
        public static final int[] FontFamilyFont = {
            0x7f040098, 0x7f0400a0, 0x7f0400a1
        };
        /**
         <p>This symbol is the offset where the {@link cz.evnorix.gallery.R.attr#font}
         attribute's value can be found in the {@link #FontFamilyFont} array.
         */
        public static final int FontFamilyFont_font = 0;
        /**
         <p>This symbol is the offset where the {@link cz.evnorix.gallery.R.attr#fontStyle}
         attribute's value can be found in the {@link #FontFamilyFont} array.
         */
        public static final int FontFamilyFont_fontStyle = 1;
        /**
         <p>This symbol is the offset where the {@link cz.evnorix.gallery.R.attr#fontWeight}
         attribute's value can be found in the {@link #FontFamilyFont} array.
         */
        public static final int FontFamilyFont_fontWeight = 2;
        /** Attributes that can be used with a GalleryView.
         <p>Includes the following attributes:</p>
         <table>
         <colgroup align="left" />
         <colgroup align="left" />
         <tr><th>Attribute</th><th>Description</th></tr>
         <tr><td><code>{@link #GalleryView_itemDescriptionTextColor cz.evnorix.gallery:itemDescriptionTextColor}</code></td><td></td></tr>
         <tr><td><code>{@link #GalleryView_itemDescriptionTextMarginBottom cz.evnorix.gallery:itemDescriptionTextMarginBottom}</code></td><td></td></tr>
         <tr><td><code>{@link #GalleryView_itemDescriptionTextMarginLeft cz.evnorix.gallery:itemDescriptionTextMarginLeft}</code></td><td></td></tr>
         <tr><td><code>{@link #GalleryView_itemDescriptionTextMarginRight cz.evnorix.gallery:itemDescriptionTextMarginRight}</code></td><td></td></tr>
         <tr><td><code>{@link #GalleryView_itemDescriptionTextMarginTop cz.evnorix.gallery:itemDescriptionTextMarginTop}</code></td><td></td></tr>
         <tr><td><code>{@link #GalleryView_itemDescriptionTextTextSize cz.evnorix.gallery:itemDescriptionTextTextSize}</code></td><td></td></tr>
         </table>
         @see #GalleryView_itemDescriptionTextColor
         @see #GalleryView_itemDescriptionTextMarginBottom
         @see #GalleryView_itemDescriptionTextMarginLeft
         @see #GalleryView_itemDescriptionTextMarginRight
         @see #GalleryView_itemDescriptionTextMarginTop
         @see #GalleryView_itemDescriptionTextTextSize
         */
        public static final int[] GalleryView = {
            0x7f0400b9, 0x7f0400ba, 0x7f0400bb, 0x7f0400bc,
            0x7f0400bd, 0x7f0400be
        };
        /**
         <p>This symbol is the offset where the {@link cz.evnorix.gallery.R.attr#itemDescriptionTextColor}
         attribute's value can be found in the {@link #GalleryView} array.
         */
        public static final int GalleryView_itemDescriptionTextColor = 0;
        /**
         <p>This symbol is the offset where the {@link cz.evnorix.gallery.R.attr#itemDescriptionTextMarginBottom}
         attribute's value can be found in the {@link #GalleryView} array.
         */
        public static final int GalleryView_itemDescriptionTextMarginBottom = 1;
        /**
         <p>This symbol is the offset where the {@link cz.evnorix.gallery.R.attr#itemDescriptionTextMarginLeft}
         attribute's value can be found in the {@link #GalleryView} array.
         */
        public static final int GalleryView_itemDescriptionTextMarginLeft = 2;
        /**
         <p>This symbol is the offset where the {@link cz.evnorix.gallery.R.attr#itemDescriptionTextMarginRight}
         attribute's value can be found in the {@link #GalleryView} array.
         */
        public static final int GalleryView_itemDescriptionTextMarginRight = 3;
        /**
         <p>This symbol is the offset where the {@link cz.evnorix.gallery.R.attr#itemDescriptionTextMarginTop}
         attribute's value can be found in the {@link #GalleryView} array.
         */
        public static final int GalleryView_itemDescriptionTextMarginTop = 4;
        /**
         <p>This symbol is the offset where the {@link cz.evnorix.gallery.R.attr#itemDescriptionTextTextSize}
         attribute's value can be found in the {@link #GalleryView} array.
         */
        public static final int GalleryView_itemDescriptionTextTextSize = 5;
    }
}
