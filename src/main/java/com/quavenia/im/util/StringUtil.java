/*
 * Static string helpers in a final class that cannot be instantiated.
 */
package com.quavenia.im.util;

public final class StringUtil {

    private StringUtil() {
    }

    /** null 或 "" 时为 true */
    public static boolean isNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
