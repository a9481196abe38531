/*
 * Holds the context it was built with and uses it to reach the clipboard service; copying puts the
 * text there as a plain-text clip with no label.
 */
package com.quavenia.ui.presenter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * 聊天页面的操作
 */
public class JXChatPresenter {

    private Context context;

    public JXChatPresenter(Context context) {
        this.context = context;
    }

    /**
     * 复制文本到剪贴板
     */
    public void copyTextMessage(String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces whatever clip was on the clipboard before.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
    }
}
