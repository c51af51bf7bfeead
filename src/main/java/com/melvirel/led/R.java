package com.melvirel.led;

/** Application resource IDs. */
public final class R {

    private R() {
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int item_device = 0x7f0b0033;
        public static int item_scan = 0x7f0b0034;
        public static int dialog_scan = 0x7f0b002d;
        public static int fragment_device = 0x7f0b002f;
        public static int fragment_scene = 0x7f0b0030;
        public static int fragment_debug = 0x7f0b002e;

        private layout() {}
    }

    public static final class menu {
        public static int bottom_nav = 0x7f0d0000;
        private menu() {}
    }

    public static final class id {
        public static int container = 0x7f080081;
        public static int deviceList = 0x7f08009a;
        public static int emptyText = 0x7f0800ba;
        public static int addButton = 0x7f080047;
        public static int deviceName = 0x7f08009c;
        public static int deviceMac = 0x7f08009b;
        public static int deviceStatus = 0x7f08009e;
        public static int testButton = 0x7f0801df;
        public static int moreButton = 0x7f080123;
        public static int enabledSwitch = 0x7f0800bb;
        public static int statusDot = 0x7f0801c5;
        public static int scanList = 0x7f08018b;
        public static int scanName = 0x7f08018d;
        public static int scanMac = 0x7f08018c;
        public static int scanHint = 0x7f08018a;
        public static int sendButton = 0x7f0801a1;
        public static int rawInput = 0x7f08017b;
        public static int playFoundKeyButton = 0x7f080171;
        public static int musicStatusText = 0x7f08013d;
        public static int sensitivityLabel = 0x7f0801a2;
        public static int sensitivitySlider = 0x7f0801a3;
        public static int connectButton = 0x7f08007f;
        public static int logText = 0x7f0800ff;
        public static int connectAllButton = 0x7f08007e;
        public static int disconnectAllButton = 0x7f0800a6;
        public static int statusText = 0x7f0801c6;
        public static int subStatusText = 0x7f0801ca;
        public static int bottomNav = 0x7f08005f;
        public static int playCarnivalButton = 0x7f080170;
        public static int tab_device = 0x7f0801d0;
        public static int tab_scene = 0x7f0801d1;
        public static int tab_debug = 0x7f0801cf;
        public static int cmdIdInput = 0x7f08007a;
        public static int profileSpinner = 0x7f080176;
        public static int deviceSpinner = 0x7f08009d;
        public static int stopMusicButton = 0x7f0801c8;
        public static int resultText = 0x7f08017e;

        private id() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int tab_device = 0x7f1000a8;
        public static int tab_debug = 0x7f1000a7;
        public static int tab_scene = 0x7f1000a9;

        private string() {}
    }

    public static final class style {
        public static int BottomNavLabel = 0x7f11011f;
        public static int Theme_MelviRel = 0x7f110275;

        private style() {}
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f070093;
        public static int dot_green = 0x7f070087;
        public static int dot_gray = 0x7f070086;
        public static int dot_red = 0x7f070088;

        private drawable() {}
    }

    public static final class color {
        public static int brand = 0x7f050023;
        public static int bg = 0x7f050022;
        public static int surface = 0x7f050303;
        public static int surface2 = 0x7f050304;
        public static int accent = 0x7f050019;
        public static int muted = 0x7f0502f1;
        public static int ok = 0x7f0502f4;
        public static int err = 0x7f05005c;
        public static int warn = 0x7f05030c;
        public static int white = 0x7f05030d;

        private color() {}
    }

    public static final class dimen {
        public static int space_s = 0x7f06031d;
        public static int space_l = 0x7f06031b;
        public static int space_m = 0x7f06031c;

        private dimen() {}
    }

    public static final class raw {
        public static int carnival = 0x7f0f0000;
        public static int found_key = 0x7f0f0001;

        private raw() {}
    }
}
