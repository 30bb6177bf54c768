package com.velvefen.courier.utils;

public class AnimUtils {
    /** The colour with its alpha replaced (0 to 255). */
    public static int changeAlpha(int color, int alpha) {
        return (color & 0x00ffffff) | (alpha << 24);
    }
}
