/*
 * Base state shared by every message kind: type and messageId are fixed by the subclass
 * constructor, and the other fields are filled from the message table or by decoders. The four
 * nested enums translate between stored integers and constants, and JXMessageUtil calls their
 * valueOf(int) when reading a row. attributes is a live Hashtable that MessageJsonUtil writes
 * under the JSON "attributes" key and fills again when decoding. Equality rests on messageId
 * alone.
 */
package com.quavenia.im.chat.common.message;

import java.util.Hashtable;

/**
 * 消息基类。枚举的 value() 是存入数据库的整数值。
 * 两条消息的 messageId 相同即相等。
 */
public abstract class JXMessage {

    /** 消息类型 */
    public enum Type {
        /**
         * Values 1 to 14 go to the msg_type column, and the lowercase names (for example
         * "voice_call") go into the JSON "type" field.
         */
        TEXT(1), IMAGE(2), VOICE(3), VIDEO(4), LOCATION(5), VCARD(6), FILE(7), RICHTEXT(8),
        NOTIFICATION(9), EVALUATION(10), VOICE_CALL(11), VIDEO_CALL(12), REVOKE(13), CHATSTATE(14);

        private final int value;

        Type(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        /** 未知的值返回 null */
        public static Type valueOf(int value) {
            // Linear scan over the constants; 0 or 15 give null.
            for (Type type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    /** 消息方向 */
    public enum Direction {
        SEND(0), RECEIVE(1);

        private final int value;

        Direction(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        public static Direction valueOf(int value) {
            // Any value other than 1 is read as SEND, for example 0, 2 or -1, so this method never
            // returns null.
            return value == RECEIVE.value ? RECEIVE : SEND;
        }
    }

    /** 会话类型 */
    public enum ChatType {
        /**
         * The only constant; any stored chat_type other than 3 makes valueOf(int) return null.
         */
        CUSTOMER_SERVICE(3);

        private final int value;

        ChatType(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        /** 未知的值返回 null */
        public static ChatType valueOf(int value) {
            for (ChatType chatType : values()) {
                if (chatType.value == value) {
                    return chatType;
                }
            }
            return null;
        }
    }

    /** 消息状态 */
    public enum Status {
        SENDING(0), DELIVERED(1), FAILED(2), DOWNLOADING(3), REVOKE(4);

        private final int value;

        Status(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        /** 未知的值返回 null */
        public static Status valueOf(int value) {
            // Covers 0 to 4; any other value, such as 5, gives null.
            for (Status status : values()) {
                if (status.value == value) {
                    return status;
                }
            }
            return null;
        }
    }

    /**
     * Final, so a message's kind cannot change after construction; JXMessageUtil chooses the
     * subclass from it.
     */
    private final Type type;
    private final String messageId;
    /** 数据库行id */
    private long id;
    private long conversationId;
    private String sessionId;
    private String suborgId;
    private String from;
    private String to;
    private long date;
    /**
     * A new message starts outgoing, customer-service and DELIVERED; loading a row overwrites
     * these, and chat type or status may become null for unknown stored values.
     */
    private Direction direct = Direction.SEND;
    private ChatType chatType = ChatType.CUSTOMER_SERVICE;
    private Status status = Status.DELIVERED;
    private boolean record;
    /**
     * These four int flags use 1 for set, as setAsRead shows for displayed.
     */
    private int deliveryRequired;
    private int displayRequired;
    private int displayed;
    private int burned;
    /** 阅后即焚周期，-1 表示无 */
    private int barCycle = -1;
    /**
     * Hashtable is synchronized and throws NullPointerException on a null key or value, so absent
     * attributes must be left out rather than stored as null.
     */
    private final Hashtable<String, Object> attributes = new Hashtable<String, Object>();

    protected JXMessage(Type type, String messageId) {
        this.type = type;
        this.messageId = messageId;
    }

    public Type getType() {
        return type;
    }

    public String getMessageId() {
        return messageId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getConversationId() {
        return conversationId;
    }

    public void setConversationId(long conversationId) {
        this.conversationId = conversationId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSuborgId() {
        return suborgId;
    }

    public void setSuborgId(String suborgId) {
        this.suborgId = suborgId;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public Direction getDirect() {
        return direct;
    }

    public void setDirect(Direction direct) {
        this.direct = direct;
    }

    /** 是否为本方发出的消息 */
    public boolean isSend() {
        return direct == Direction.SEND;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public boolean isRecord() {
        return record;
    }

    public void setRecord(boolean record) {
        this.record = record;
    }

    public int getDeliveryRequired() {
        return deliveryRequired;
    }

    public void setDeliveryRequired(int deliveryRequired) {
        this.deliveryRequired = deliveryRequired;
    }

    public int getDisplayRequired() {
        return displayRequired;
    }

    public void setDisplayRequired(int displayRequired) {
        this.displayRequired = displayRequired;
    }

    public int getDisplayed() {
        return displayed;
    }

    public void setDisplayed(int displayed) {
        this.displayed = displayed;
    }

    /** 标为已读（已显示） */
    public void setAsRead() {
        this.displayed = 1;
    }

    public int getBurned() {
        return burned;
    }

    public void setBurned(int burned) {
        this.burned = burned;
    }

    public int getBarCycle() {
        return barCycle;
    }

    public void setBarCycle(int barCycle) {
        this.barCycle = barCycle;
    }

    /** 消息的扩展属性（键见 JXMessageAttribute） */
    public Hashtable<String, Object> getAttributes() {
        // Returns the live table, which the JSON decoder fills directly.
        return attributes;
    }

    public String getStringAttribute(String key, String defaultValue) {
        // Hashtable.get(null) throws NullPointerException, so a null key is mapped straight to the
        // default; a stored Integer 5 comes back as "5".
        Object value = key == null ? null : attributes.get(key);
        return value == null ? defaultValue : value.toString();
    }

    /** 机器人的回答带有答案id（JXAID 属性） */
    public boolean fromRobot() {
        // Only the key's presence counts, so even an empty-string value marks the message as a
        // robot answer.
        return attributes.containsKey(JXMessageAttribute.JXAID.value());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // A message with a null messageId equals only itself. The subclass is not checked, so an
        // ImageMessage and a TextMessage with the same id are equal.
        if (!(o instanceof JXMessage) || messageId == null) {
            return false;
        }
        return messageId.equals(((JXMessage) o).messageId);
    }

    @Override
    public int hashCode() {
        // Returns 0 for a null id, which keeps it consistent with equals.
        return messageId == null ? 0 : messageId.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + ", messageId=" + messageId + ", type=" + type
                + ", conversationId=" + conversationId + ", direct=" + direct + ", status=" + status
                + ", from=" + from + ", to=" + to + ", date=" + date + "}";
    }
}
