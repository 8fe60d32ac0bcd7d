package com.mw.resumetest;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f020000;
        public static final int channel_name = 0x7f020001;
    }

    public static final class raw {
        public static final int tone = 0x7f010000;
    }
}
