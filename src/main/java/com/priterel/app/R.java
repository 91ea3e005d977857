package com.priterel.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 0x7f080062;
        public static int ic_launcher_foreground = 0x7f080063;
        public static int splash = 0x7f080072;
        private drawable() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f060039;
        private color() {}
    }

    public static final class id {
        public static int btnActivate = 0x7f090042;
        public static int btnCopy = 0x7f090043;
        public static int btnPaste = 0x7f090044;
        public static int btnScan = 0x7f090045;
        public static int btnShare = 0x7f090046;
        public static int etLic = 0x7f09005d;
        public static int ivQr = 0x7f090075;
        public static int tvId = 0x7f0900c6;
        public static int tvMsg = 0x7f0900c7;
        private id() {}
    }

    public static final class layout {
        public static int activity_activation = 0x7f0c001c;
        public static int activity_main = 0x7f0c001d;
        private layout() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int custom_url_scheme = 0x7f0f0026;
        public static int package_name = 0x7f0f003d;
        public static int title_activity_main = 0x7f0f0040;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f100005;
        public static int AppTheme_NoActionBar = 0x7f100006;
        public static int AppTheme_NoActionBarLaunch = 0x7f100007;
        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
        private mipmap() {}
    }

    public static final class xml {
        public static int config = 0x7f120000;
        public static int file_paths = 0x7f120001;
        public static int no_backup = 0x7f120002;
        private xml() {}
    }
}
