package com.dalbetor.mobile;

public final class R {
    private R() {
    }

    public static final class color {
        public static int app_bg = 2130837507;
        public static int app_surface = 2130837509;
        public static int app_surface_2 = 2130837510;
        public static int app_text = 2130837511;
        public static int app_muted = 2130837508;
        public static int app_accent = 2130837506;

        private color() {
        }
    }

    public static final class drawable {
        public static int dalbetor_launcher_bg = 2130968598;
        public static int app_icon_background = 2130968576;
        public static int ic_launcher_foreground = 2130968584;
        public static int app_icon_foreground = 2130968577;
        public static int dalbetor_logo_launcher = 2130968600;
        public static int dalbetor_logo = 2130968599;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;

        private mipmap() {
        }
    }

    public static final class string {
        public static int accessibility_service_description = 2131296256;
        public static int app_name = 2131296258;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131361792;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131492864;
        public static int network_security_config = 2131492865;

        private xml() {
        }
    }
}
