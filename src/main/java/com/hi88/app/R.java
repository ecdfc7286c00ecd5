package com.hi88.app;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int brand_paper = 2130771968;
        public static int brand_red = 2130771969;
        public static int brand_table = 2130771970;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2130837504;
        public static int ic_launcher_bg = 2130837505;
        public static int splash = 2130837506;
        public static int splash_logo = 2130837507;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2130903040;
        public static int ic_launcher_foreground = 2130903041;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2130968576;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 2131034112;
    }
}
