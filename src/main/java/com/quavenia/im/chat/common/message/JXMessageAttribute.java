/*
 * Names the string keys used both in a message's attributes table and in its JSON "attributes"
 * object; value() gives the key text.
 */
package com.quavenia.im.chat.common.message;

/** 消息扩展属性的键 */
public enum JXMessageAttribute {
    /** 消息模式，如 "K"、"E"、"ACFA"、"ACFV" */
    TYPE("type"),
    /** 机器人会话的用户id */
    JXUID("jxuid"),
    /** 机器人的答案id */
    JXAID("jxaid"),
    /** 机器人回答的问题 */
    JXQUESTION("jxquestion");

    private final String value;

    JXMessageAttribute(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
