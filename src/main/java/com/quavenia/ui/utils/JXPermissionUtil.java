package com.quavenia.ui.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限：都已授权（或低于 6.0）时直接 onGranted，否则申请还没有的，结果经回调返回
 */
public class JXPermissionUtil {

    private int requestCode;
    private OnPermissionCallback callback;

    public void requestPermissions(Activity activity, int requestCode, String[] permissions, OnPermissionCallback callback) {
        List<String> denied = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 23) {
            for (String permission : permissions) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permission);
                }
            }
        }
        if (denied.isEmpty()) {
            callback.onGranted();
            return;
        }
        this.requestCode = requestCode;
        this.callback = callback;
        activity.requestPermissions(denied.toArray(new String[0]), requestCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != this.requestCode || callback == null) {
            return;
        }
        OnPermissionCallback cb = callback;
        callback = null;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                cb.onDenied();
                return;
            }
        }
        if (grantResults.length == 0) {
            cb.onDenied();
        } else {
            cb.onGranted();
        }
    }

    public interface OnPermissionCallback {
        void onGranted();

        void onDenied();
    }
}
