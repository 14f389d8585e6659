package com.solmeno.chat;

public final class R {
    private R() {}
    public static final class drawable {
        public static int ic_launcher_foreground = 2131165302;
        public static int ic_launcher_background = 2131165301;
        public static int splash = 2131165321;
        public static int ic_stat_kim = 2131165306;
        private drawable() {}
    }
    public static final class xml {
        public static int file_paths = 2131820545;
        public static int config = 2131820544;
        private xml() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        private mipmap() {}
    }
    public static final class string {
        public static int google_app_id = 2131623996;
        public static int gcm_defaultSenderId = 2131623994;
        public static int google_storage_bucket = 2131623998;
        public static int project_id = 2131624001;
        public static int google_crash_reporting_api_key = 2131623997;
        public static int google_api_key = 2131623995;
        public static int app_name = 2131623966;
        public static int title_activity_main = 2131624004;
        public static int package_name = 2131624000;
        public static int custom_url_scheme = 2131623992;
        private string() {}
    }
    public static final class layout {
        public static int activity_main = 2131427356;
        private layout() {}
    }
    public static final class color {
        public static int ic_launcher_background = 2131034179;
        private color() {}
    }
    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
        private style() {}
    }
}
