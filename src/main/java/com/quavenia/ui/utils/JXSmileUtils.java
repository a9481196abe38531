/*
 * Wraps the text in a SpannableString unchanged, so callers get a Spannable they can still add
 * spans to.
 */
package com.quavenia.ui.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;

/**
 * 表情文字转图片。项目里没有表情图，文字原样返回。
 */
public class JXSmileUtils {

    public static Spannable getSmiledText(Context context, String text) {
        return new SpannableString(text);
    }
}
