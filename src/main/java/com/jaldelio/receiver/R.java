package com.jaldelio.receiver;

public final class R {
    private R() {}

    public static final class color {
        public static int icon_bg = 0x7f050035;

        private color() {}
    }

    public static final class drawable {
        public static int bg_dark_card = 0x7f07004f;
        public static int bg_idle_badge = 0x7f070050;
        public static int bg_idle_code = 0x7f070051;
        public static int bg_idle_panel = 0x7f070052;
        public static int bg_idle_tile = 0x7f070053;
        public static int bg_idle_update = 0x7f070054;
        public static int waiting_bg = 0x7f070073;
        public static int yaozhi_lockup_white = 0x7f070074;
        public static int yorise_mark = 0x7f070075;

        private drawable() {}
    }

    public static final class id {
        public static int backdrop = 0x7f08003e;
        public static int brand = 0x7f080042;
        public static int grid = 0x7f080058;
        public static int hint = 0x7f08005b;
        public static int idle = 0x7f080060;
        public static int statusSub = 0x7f080094;
        public static int statusTitle = 0x7f080095;
        public static int versionInfo = 0x7f0800b4;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;

        private string() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f100000;

        private xml() {}
    }
}
