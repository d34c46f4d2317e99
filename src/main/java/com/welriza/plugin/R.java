package com.welriza.plugin;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
    }

    public static final class drawable {
        public static final int ic_launcher = 0x7f020000;
    }

    public static final class id {
        public static final int loading_view = 0x7f060002;
        public static final int menu_settings = 0x7f060003;
        public static final int middleware_view = 0x7f060001;
        public static final int video_view = 0x7f060000;
    }

    public static final class layout {
        public static final int main = 0x7f030000;
    }

    public static final class menu {
        public static final int main = 0x7f050000;
    }

    public static final class string {
        public static final int app_name = 0x7f040000;
        public static final int menu_settings = 0x7f040001;
        public static final int toast_cannot_send_logs = 0x7f040002;
    }
}
