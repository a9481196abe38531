/*
 * requestPermissions checks each permission and asks the system only for those not yet granted,
 * remembering the request code and callback. The activity must forward its
 * onRequestPermissionsResult here. That call answers the callback once, and reports granted only
 * when every result is granted. heldWebResources narrows a web page's media request to what the
 * app already holds.
 */
package com.quavenia.ui.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.PermissionRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限：都已授权（或低于 6.0）时直接 onGranted，否则申请还没有的，结果经回调返回
 */
public class JXPermissionUtil {

    /**
     * One pending request per instance; a second request replaces the first one's code and
     * callback.
     */
    private int requestCode;
    private OnPermissionCallback callback;

    public void requestPermissions(Activity activity, int requestCode, String[] permissions, OnPermissionCallback callback) {
        List<String> denied = new ArrayList<>();
        // Below API 23 permissions are granted at install, so the list stays empty and onGranted
        // runs at once.
        if (Build.VERSION.SDK_INT >= 23) {
            for (String permission : permissions) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permission);
                }
            }
        }
        // An empty permissions array also lands here and counts as granted.
        if (denied.isEmpty()) {
            callback.onGranted();
            return;
        }
        this.requestCode = requestCode;
        this.callback = callback;
        activity.requestPermissions(denied.toArray(new String[0]), requestCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for another code, or a repeat delivery after the callback was used, are ignored.
        if (requestCode != this.requestCode || callback == null) {
            return;
        }
        OnPermissionCallback cb = callback;
        // Cleared before calling, so the callback fires at most once per request.
        callback = null;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                cb.onDenied();
                return;
            }
        }
        // An empty result array, which the system gives when the request was interrupted, counts
        // as denied.
        if (grantResults.length == 0) {
            cb.onDenied();
        } else {
            cb.onGranted();
        }
    }

    /** 网页申请的资源中，只留下本应用已获得对应系统权限（相机、麦克风）的 */
    public static String[] heldWebResources(Context context, String[] resources) {
        List<String> held = new ArrayList<>();
        for (String resource : resources) {
            // Only camera and microphone map to a system permission; any other resource gives null
            // and is left out. Example: video and audio requested with only CAMERA granted yields
            // just the video resource.
            String permission = PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) ? Manifest.permission.CAMERA
                    : PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) ? Manifest.permission.RECORD_AUDIO : null;
            if (permission != null && context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                held.add(resource);
            }
        }
        return held.toArray(new String[0]);
    }

    public interface OnPermissionCallback {
        void onGranted();

        void onDenied();
    }
}
