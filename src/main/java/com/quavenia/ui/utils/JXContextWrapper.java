/*
 * Builds a context whose resources use a chosen locale. It copies the current configuration, sets
 * the locale and creates a configuration context from it, then wraps the result so callers always
 * get a JXContextWrapper.
 */
package com.quavenia.ui.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * 按所选语言包装 context，字符串和通知跟随 UI 语言
 */
public class JXContextWrapper extends ContextWrapper {

    public JXContextWrapper(Context base) {
        super(base);
    }

    /**
     * locale 为 null 时沿用系统语言
     */
    public static Context wrap(Context context, Locale locale) {
        if (locale != null) {
            // A copy, so the base context's own configuration stays unchanged.
            Configuration config = new Configuration(context.getResources().getConfiguration());
            config.setLocale(locale);
            context = context.createConfigurationContext(config);
        }
        return new JXContextWrapper(context);
    }
}
