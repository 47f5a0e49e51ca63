package com.welvavio.partner;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int hx_bg = 2130968595;
        public static int hx_brand = 2130968596;
        public static int hx_icon_bg = 2130968597;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_stat_bell = 2131099675;
        public static int ic_stat_track = 2131099676;
        public static int launch_background = 2131099677;
        public static int splash_empty = 2131099710;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_foreground = 2131361793;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131492865;
        public static int gcm_defaultSenderId = 2131492902;
        public static int google_api_key = 2131492903;
        public static int google_app_id = 2131492904;
        public static int google_crash_reporting_api_key = 2131492905;
        public static int google_storage_bucket = 2131492906;
        public static int project_id = 2131492914;
    }

    public static final class style {
        private style() {}
        public static int LaunchTheme = 2131558400;
        public static int NormalTheme = 2131558401;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 2131689472;
        public static int network_security_config = 2131689476;
    }
}
