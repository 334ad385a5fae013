package com.tallavia.music;

/** 最小资源定义 */
public final class R {
    public static final class drawable {
        public static final int ic_next = 0x7f010000;
        public static final int ic_pause = 0x7f010001;
        public static final int ic_play = 0x7f010002;
        public static final int ic_prev = 0x7f010003;
        public static final int ic_queue = 0x7f010004;
        public static final int ic_star_off = 0x7f010005;
        public static final int ic_star_on = 0x7f010006;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f020000;
    }
    public static final class string {
        public static final int app_name = 0x7f030000;
    }
}
