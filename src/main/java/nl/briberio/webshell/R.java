package nl.briberio.webshell;

public final class R {
    private R() {}

    public static final class drawable {
        public static int app_banner = 2131034112;
        public static int app_icon = 2131034113;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131427328;
        public static int webplayer_url = 2131427382;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131492864;
        private style() {}
    }
}
