/*
 * Tells whether the app may draw overlay windows: from API 23 (M) it asks
 * Settings.canDrawOverlays, and earlier versions always get true.
 */
package com.quavenia.ui.utils.floatwindow;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * 悬浮窗权限检查
 */
public class SettingsCompat {

    /**
     * 6.0 起悬浮窗权限由用户在设置里授予；之前安装时即已授予清单里的 SYSTEM_ALERT_WINDOW
     */
    public static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }
}
