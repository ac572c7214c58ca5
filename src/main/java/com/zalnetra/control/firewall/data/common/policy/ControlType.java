package com.zalnetra.control.firewall.data.common.policy;

/**
 * A classification holds two bits per resource at shift resource * 2 (black list, then white
 * list), plus the BARRED and ZALNETRA flags at bits 16 and 17.
 */
public final class ControlType {
    public static final int BLACK_LIST = 1 << 0;
    public static final int WHITE_LIST = 1 << 1;
    public static final int BARRED     = 1 << 16;
    public static final int ZALNETRA    = 1 << 17;

    private ControlType() {
    }

    public static int getClassification(int resource, boolean isWhiteList) {
        // For example, resource 2 on a white list gives 2 << 4 = 0x20.
        return ((isWhiteList) ? WHITE_LIST : BLACK_LIST) << (resource * 2);
    }

    public static int getControlType(int classification, int resource) {
        return (classification >> (resource * 2)) & (BLACK_LIST | WHITE_LIST);
    }

    public static boolean isBarred(int classification) {
        return ((classification & BARRED) != 0);
    }

    public static boolean isZalnetra(int classification) {
        return ((classification & ZALNETRA) != 0);
    }
}
