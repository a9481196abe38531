/*
 * Static helpers for activities: status bar coloring, per-app preference keys, short toasts and
 * relative time text.
 */
package com.quavenia.ui.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.quavenia.im.chat.manager.JXConfigManager;
import com.quavenia.ui.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * UI模块的常用方法
 */
public class JXCommonUtils {

    /**
     * Millisecond spans used by readableTimeDifferenceFull: MINUTE is 60000, HOUR 3600000, DAY
     * 86400000.
     */
    private static final long MINUTE = 60 * 1000;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * 状态栏设为标题栏的颜色。在 super.onCreate 之前调用，只用到 window。
     */
    public static void setStatusBarcolor(Activity activity) {
        // The status bar color can only be set from API 21 (LOLLIPOP); older versions keep the
        // system bar unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // Translucent status has to be cleared and bar background drawing turned on, or
            // setStatusBarColor has no visible effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.jx_title_bg));
        }
    }

    /**
     * 透明状态栏（全屏播放等）
     */
    public static void setTranslucentStatus(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    /**
     * JXUI_SP 中的键：按应用区分，"&lt;appKey&gt;_&lt;键&gt;"，键见 JXConstants.SP_*
     */
    public static String getSpKey(String key) {
        // Example: app key k1 and key login_flag give k1_login_flag, so two app keys sharing one
        // preference file keep separate values.
        return JXConfigManager.getInstance().getAppKey() + "_" + key;
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * 距现在多久：刚刚、x分钟前、x小时前，一天以上显示日期和时间
     */
    public static String readableTimeDifferenceFull(Context context, long time) {
        // A time in the future gives a negative diff and falls into the just-now branch.
        long diff = System.currentTimeMillis() - time;
        if (diff < MINUTE) {
            return context.getString(R.string.jx_time_just_now);
        } else if (diff < HOUR) {
            // Integer division truncates: 150000 ms gives 2 minutes and 7199999 ms gives 1 hour.
            return context.getString(R.string.jx_time_minutes_ago, (int) (diff / MINUTE));
        } else if (diff < DAY) {
            return context.getString(R.string.jx_time_hours_ago, (int) (diff / HOUR));
        }
        // From a full day on, the absolute time is shown as year-month-day hour:minute, using the
        // device's default locale.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(time));
    }
}
