package com.zenranor.store;

/**
 * Resource ids used by the app.
 */
public final class R {
    public static final class drawable {
        public static final int banner = 0x7f010000;
        public static final int icon = 0x7f010001;
    }
    public static final class style {
        public static final int Store = 0x7f020000;
    }
}
