/*
 * Attachment message always typed IMAGE; JXMessageUtil creates it for IMAGE.
 */
package com.quavenia.im.chat.common.message;

/** 图片消息 */
public class ImageMessage extends AttachmentMessage {

    public ImageMessage(String messageId) {
        super(Type.IMAGE, messageId);
    }
}
