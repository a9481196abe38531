/*
 * A lazily created singleton; each read and write fetches the preference file through the context
 * set by init. init must run before any access, or sp() fails on a null context. Writes use apply,
 * so they return at once and reach disk in the background.
 */
package com.quavenia.ui.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavenia.ui.JXConstants;

/**
 * UI模块的本地存储，文件为 JXConstants.JX_SP_NAME
 */
public class JxSpUtils {

    private static JxSpUtils instance;
    private static Context appContext;

    public static JxSpUtils getInstance() {
        if (instance == null) {
            synchronized (JxSpUtils.class) {
                if (instance == null) {
                    instance = new JxSpUtils();
                }
            }
        }
        return instance;
    }

    /**
     * 进入客服时设置一次应用的 context
     */
    public static void init(Context context) {
        // The application context is kept instead of the one passed in, so an activity passed here
        // is not held.
        appContext = context.getApplicationContext();
    }

    private SharedPreferences sp() {
        // Fetched on each call; the platform caches the SharedPreferences object per file name.
        return appContext.getSharedPreferences(JXConstants.JX_SP_NAME, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sp().getBoolean(key, defValue);
    }

    public String getString(String key, String defValue) {
        return sp().getString(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        sp().edit().putBoolean(key, value).apply();
    }

    public void putString(String key, String value) {
        sp().edit().putString(key, value).apply();
    }
}
