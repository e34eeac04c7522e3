package com.melvirex.surprise.resources;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static final int colorAccent = 0x7f050040;
    }

    public static final class drawable {
        private drawable() {}
        public static final int btn_background = 0x7f07007e;
        public static final int ic_launcher_background = 0x7f0700c0;
        public static final int ic_static_notification = 0x7f0700cc;
    }

    public static final class string {
        private string() {}
        public static final int app_name = 0x7f0d002a;
    }
}
