/*
 * Attachment message always typed FILE; JXMessageUtil creates it for FILE.
 */
package com.quavenia.im.chat.common.message;

/** 文件消息 */
public class FileMessage extends AttachmentMessage {

    public FileMessage(String messageId) {
        super(Type.FILE, messageId);
    }
}
