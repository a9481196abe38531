/*
 * Reports a message's failure with code and reason, its success, or attachment progress as
 * transferred against total.
 */
package com.quavenia.im.callback;

import com.quavenia.im.chat.common.message.JXMessage;

/** 消息发送和附件传输的结果 */
public interface JXMessageCallback {

    void onError(JXMessage message, int errorCode, String reason);

    void onSuccess(JXMessage message);

    void onTransfered(JXMessage message, long transfered, long total);
}
