/*
 * Adds one content string to a JXMessage whose Type the caller chooses, so a single class serves
 * every text-bodied kind of message.
 */
package com.quavenia.im.chat.common.message;

/**
 * 文本消息。评价、通话记录、通知、撤回和输入状态也用文本消息表示：
 * 撤回消息的 content 是被撤回消息的id。
 */
public class TextMessage extends JXMessage {

    private String content;

    public TextMessage(Type type, String messageId) {
        super(type, messageId);
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
