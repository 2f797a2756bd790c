package com.ralviria.aicommunity;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_bg = 0x7f070067;
        public static int ic_launcher_fg = 0x7f070068;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        private mipmap() {}
    }

    public static final class style {
        public static int Theme_AIC = 0x7f0f00f7;
        private style() {}
    }

    public static final class layout {
        public static int widget = 0x7f0b002a;
        private layout() {}
    }

    public static final class id {
        public static int w_title = 0x7f0800c1;
        public static int w_body = 0x7f0800bc;
        public static int w_date = 0x7f0800bd;
        public static int w_open = 0x7f0800be;
        public static int w_refresh = 0x7f0800c0;
        public static int w_prayer = 0x7f0800bf;
        private id() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f110000;
        public static int widget_info = 0x7f110001;
        private xml() {}
    }

    public static final class raw {
        public static int adhan = 0x7f0d0000;
        private raw() {}
    }
}
