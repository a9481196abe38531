/*
 * Maps a fullwidth ASCII character or the ideographic space to its halfwidth form, and returns
 * every other char unchanged.
 */
package com.quavenia.im.chat.common.textfilter;

/**
 * 全角字符到半角字符的转换
 */
public final class CharWidthNormalizer {
    public static int toHalfWidth(final char ch) {
        if (ch >= 0xFF01 && ch <= 0xFF5E) { // 全角ASCII可见字符（感叹号到波浪线）
            // 全角ASCII码总是比半角码大0xFEE0
            return ch - 0xFEE0;
        } else if (ch == 0x3000) { // 全角空格
            return 0x20; // 半角空格
        } else {
            return ch;
        }
    }
}
