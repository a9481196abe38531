/*
 * An attachment message fixed to the VCARD type. It adds no fields of its own.
 */
package com.quavenia.im.chat.common.message;

/** 名片消息 */
public class VcardMessage extends AttachmentMessage {

    public VcardMessage(String messageId) {
        super(Type.VCARD, messageId);
    }
}
