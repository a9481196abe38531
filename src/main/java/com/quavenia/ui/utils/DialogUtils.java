/*
 * showHintDialog first dismisses any earlier hint, then builds a new dialog on this instance's
 * activity, so at most one hint exists across all instances. hideHintDialog dismisses it if shown
 * and drops the reference.
 */
package com.quavenia.ui.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;

/**
 * 申请权限时的说明框。只有一个，放在静态字段里，任何实例都能关掉它。
 */
public class DialogUtils {

    private static AlertDialog hintDialog;
    private Activity activity;

    public DialogUtils(Activity activity) {
        this.activity = activity;
    }

    public void showHintDialog(String text) {
        hideHintDialog();
        hintDialog = new AlertDialog.Builder(activity).setMessage(text).create();
        // 在顶部，不挡住系统的授权框
        hintDialog.getWindow().setGravity(Gravity.TOP);
        hintDialog.show();
    }

    public void hideHintDialog() {
        if (hintDialog != null) {
            if (hintDialog.isShowing()) {
                hintDialog.dismiss();
            }
            // Cleared even when already dismissed, so a later hide does nothing.
            hintDialog = null;
        }
    }
}
