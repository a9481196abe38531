/*
 * Wraps a confirm-style Dialog that has a title, OK, cancel and an optional leave action, and
 * passes taps on to listeners the caller supplies. show() must run before the text and visibility
 * setters, because the view fields stay null until then and those setters quietly do nothing. Each
 * tap first dismisses the dialog and then calls the matching listener if one is set. Listeners can
 * be set before or after show().
 */
package com.quavenia.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.quavenia.ui.R;

public class JxCommonDialog implements View.OnClickListener {
    private Dialog dialog = null;
    private TextView tvCancel;
    private TextView tvOk;
    private TextView tvTitle;
    private TextView tvLeave;
    private Context context;
    private onDialogListener mOnDialogListener;
    private onDialogLeaveListener mOnDialogLeaveListener;

    public JxCommonDialog(Context context) {
        this.context = context;
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Returns the dialog only while it is showing and null otherwise, whatever context is passed.
     */
    public Dialog getDialog(Context context) {
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Override
    public void onClick(View v) {
        // Dismissal comes before dispatch, so the dialog is already closing when the listener
        // runs; a tap with any other id only dismisses.
        dismiss();
        if (v.getId() == R.id.tv_dl_cancel) {
            if (mOnDialogListener != null) mOnDialogListener.onCancel(v);
        } else if (v.getId() == R.id.tv_dl_ok) {
            if (mOnDialogListener != null) mOnDialogListener.onOkClick(v);
        } else if (v.getId() == R.id.tv_dl_leave) {
            if (mOnDialogLeaveListener != null) mOnDialogLeaveListener.onLeave(v);
        }
    }

    public void setCancelText(String text) {
        // Null or empty text is ignored, so the label from the layout stays.
        if (TextUtils.isEmpty(text)) return;

        if (tvCancel != null) tvCancel.setText(text);
    }

    public void setCancelVisibility(int visibility) {
        if (tvCancel != null) tvCancel.setVisibility(visibility);
    }

    public void setDialogListener(onDialogListener dialogListener) {
        this.mOnDialogListener = dialogListener;
    }

    public void setLeaveText(String text) {
        if (TextUtils.isEmpty(text)) return;

        if (tvLeave != null)
            tvLeave.post(() -> {
                tvLeave.setVisibility(View.VISIBLE);
                tvLeave.setText(text);
            });
    }

    public void setOkText(String text) {
        if (TextUtils.isEmpty(text)) return;

        if (tvOk != null) tvOk.setText(text);
    }

    public void setOnDialogLeaveListener(onDialogLeaveListener dialogLeaveListener) {
        this.mOnDialogLeaveListener = dialogLeaveListener;
    }

    public void setTitle(String title) {
        if (TextUtils.isEmpty(title)) return;

        // Like setLeaveText, this posts the change rather than applying it at once.
        if (tvTitle != null) tvTitle.post(() -> tvTitle.setText(title));
    }

    /**
     * isNeedLeave picks between two layouts, and both must define all four ids because the
     * listeners are attached without null checks. Each call creates a new Dialog and replaces the
     * field, so dismiss() only reaches the newest one.
     */
    public void show(boolean isNeedLeave) {
        dialog = new Dialog(context, R.style.JxCommotDialogTheme);
        View view = isNeedLeave
                ? View.inflate(context, R.layout.jx_dialog_common_sl, null)
                : View.inflate(context, R.layout.jx_dialog_common, null);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        tvCancel = (TextView) dialog.findViewById(R.id.tv_dl_cancel);
        tvOk = (TextView) dialog.findViewById(R.id.tv_dl_ok);
        tvTitle = (TextView) dialog.findViewById(R.id.tv_dl_title);
        tvLeave = (TextView) dialog.findViewById(R.id.tv_dl_leave);

        tvCancel.setOnClickListener(this);
        tvOk.setOnClickListener(this);
        tvLeave.setOnClickListener(this);

        dialog.show();
    }

    /**
     * Receives taps on the leave view; it is kept separate from onDialogListener and set through
     * its own setter.
     */
    public interface onDialogLeaveListener {
        public void onLeave(View v);
    }

    public interface onDialogListener {
        public void onCancel(View v);

        public void onOkClick(View v);
    }
}
