package com.obtavio.enterprise;

public final class R {

    public static final class color {
        public static int ic_launcher_background = 2130837519;
        public static int safari_notification_color = 2130837522;

        private color() {
        }
    }

    public static final class drawable {
        public static int safari_logo = 2130968618;
        public static int ic_notification = 2130968603;
        public static int ic_safari_notification = 2130968604;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_foreground = 2131230721;
        public static int ic_launcher_round = 2131230722;

        private mipmap() {
        }
    }

    public static final class string {
        public static int gcm_defaultSenderId = 2131361824;
        public static int google_api_key = 2131361825;
        public static int google_app_id = 2131361826;
        public static int google_crash_reporting_api_key = 2131361827;
        public static int google_storage_bucket = 2131361828;
        public static int project_id = 2131361890;

        private string() {
        }
    }

    private R() {
    }
}
