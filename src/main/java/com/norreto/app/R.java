package com.norreto.app;

/**
 * Resource identifiers for the res/ tree.
 */
public final class R {
    public static final class string {
        public static final int app_name = 0x7f040000;
        public static final int nav_public_title = 0x7f040004;
        public static final int nav_channel = 0x7f040001;
        public static final int nav_channel_about = 0x7f040002;
        public static final int nav_end = 0x7f040003;
        public static final int nav_tap_to_return = 0x7f040005;
    }

    public static final class drawable {
        public static final int splash = 0x7f020003;
        public static final int ic_splash_mark = 0x7f020000;
        public static final int ic_stat_nav = 0x7f020002;
        public static final int ic_stat_end = 0x7f020001;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
        public static final int ic_launcher_foreground = 0x7f030001;
        public static final int ic_launcher_monochrome = 0x7f030002;
        public static final int ic_launcher_round = 0x7f030003;
    }

    public static final class color {
        public static final int ink = 0x7f010001;
        public static final int paper = 0x7f010004;
        public static final int mint = 0x7f010002;
        public static final int mint_deep = 0x7f010003;
        public static final int icon_paper = 0x7f010000;
    }

    public static final class style {
        public static final int Base_Theme_Rumbo = 0x7f050000;
        public static final int Theme_Rumbo = 0x7f050001;
    }

    public static final class xml {
        public static final int network_security_config = 0x7f060001;
        public static final int data_extraction_rules = 0x7f060000;
    }
}
