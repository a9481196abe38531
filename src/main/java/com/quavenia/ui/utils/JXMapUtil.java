/*
 * Checks whether one map app is installed by asking the package manager for its package name. It
 * starts navigation in that app through a route-plan URI bound to the same package.
 */
package com.quavenia.ui.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.quavenia.im.util.log.JXLog;

/**
 * 地图导航（高德地图）
 */
public class JXMapUtil {

    private static final String AMAP_PACKAGE = "com.autonavi.minimap";

    /**
     * 是否装有地图应用。Android 11 起要在 manifest 的 queries 里声明包名才看得到。
     */
    public static boolean is30HasMap(Activity activity) {
        try {
            // Flags 0 asks only for basic package info; a missing or, from API 30, undeclared
            // package throws NameNotFoundException, which is read as not installed.
            activity.getPackageManager().getPackageInfo(AMAP_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            JXLog.d("[JXMapUtil.is30HasMap] no map app");
            return false;
        }
    }

    /**
     * 打开地图应用，导航到 (lat, lng)，终点名为 label
     */
    public static void openMapNavi(Activity activity, String lat, String lng, String label) {
        // Coordinates go in as given; the source package name and destination label are
        // URI-encoded so spaces and non-ASCII names survive.
        String uri = "amapuri://route/plan/?sourceApplication=" + Uri.encode(activity.getPackageName())
                + "&dlat=" + lat + "&dlon=" + lng + "&dname=" + Uri.encode(label) + "&dev=0&t=0";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // The intent is bound to the map package, so when that app is missing startActivity throws
        // ActivityNotFoundException; call is30HasMap first.
        intent.setPackage(AMAP_PACKAGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        activity.startActivity(intent);
    }
}
