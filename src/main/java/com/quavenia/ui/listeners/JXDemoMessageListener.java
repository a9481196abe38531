/*
 * Three callbacks for one sent message: failure with a code and text, success, and attachment
 * progress as bytes done out of total.
 */
package com.quavenia.ui.listeners;

import com.quavenia.im.chat.common.message.JXMessage;

/**
 * 消息发送结果的UI监听，由 JXNotifyManager 转发
 */
public interface JXDemoMessageListener {

    void onError(JXMessage message, int errorCode, String errorMsg);

    void onSuccess(JXMessage message);

    /** 附件上传进度 */
    void onTransfered(JXMessage message, long transfered, long total);
}
