/*
 * Builds JXMessage objects. The Type-to-subclass switch is shared by the database loader here and
 * by MessageJsonUtil's decoders. A database row becomes a message with its common columns filled.
 * Incoming XMPP chat messages are tested for the robot end-of-round modes, and saving is delegated
 * to ConversationStore.
 */
package com.quavenia.im.chat.common.message;

import android.database.Cursor;

import com.quavenia.im.chat.manager.ConversationStore;
import com.quavenia.jivesoftware.smack.packet.Message;

/** 创建消息对象 */
public final class JXMessageUtil {

    private JXMessageUtil() {
    }

    /**
     * 按类型创建消息：文本、评价、通话记录、通知、撤回和输入状态都是 TextMessage。
     */
    public static JXMessage createMessage(JXMessage.Type type, String messageId) {
        // type must not be null, because switching on a null enum throws NullPointerException. The
        // default branch covers TEXT, NOTIFICATION, EVALUATION, VOICE_CALL, VIDEO_CALL, REVOKE and
        // CHATSTATE, and each gets a TextMessage keeping its own type.
        switch (type) {
            case IMAGE:
                return new ImageMessage(messageId);
            case VOICE:
                return new VoiceMessage(messageId);
            case VIDEO:
                return new VideoMessage(messageId);
            case LOCATION:
                return new LocationMessage(messageId);
            case VCARD:
                return new VcardMessage(messageId);
            case FILE:
                return new FileMessage(messageId);
            case RICHTEXT:
                return new RichTextMessage(messageId);
            default:
                return new TextMessage(type, messageId);
        }
    }

    /**
     * 由 message 表的一行创建消息，读取各公共列；正文（content 列）由 MessageJsonUtil 解码。
     * username 列是对方：发出的消息为 to，收到的消息为 from。
     */
    public static JXMessage createMessage(Cursor cursor) {
        // Columns are looked up by name, so their order in the query does not matter; the cursor
        // must already be positioned on a row.
        JXMessage.Type type = JXMessage.Type.valueOf(cursor.getInt(cursor.getColumnIndex("msg_type")));
        JXMessage message = createMessage(type, cursor.getString(cursor.getColumnIndex("message_id")));
        message.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        message.setConversationId(cursor.getLong(cursor.getColumnIndex("conversation_id")));
        // Only a stored 1 means true; any other value gives false.
        message.setRecord(cursor.getInt(cursor.getColumnIndex("record")) == 1);
        message.setDate(cursor.getLong(cursor.getColumnIndex("date")));
        // Direction must be set before the username split below, because isSend reads it.
        message.setDirect(JXMessage.Direction.valueOf(cursor.getInt(cursor.getColumnIndex("direction"))));
        // Unknown chat_type or status values give null, which replaces the field defaults.
        message.setChatType(JXMessage.ChatType.valueOf(cursor.getInt(cursor.getColumnIndex("chat_type"))));
        message.setStatus(JXMessage.Status.valueOf(cursor.getInt(cursor.getColumnIndex("status"))));
        message.setDeliveryRequired(cursor.getInt(cursor.getColumnIndex("delivery_required")));
        message.setDisplayRequired(cursor.getInt(cursor.getColumnIndex("display_required")));
        message.setDisplayed(cursor.getInt(cursor.getColumnIndex("displayed")));
        message.setBurned(cursor.getInt(cursor.getColumnIndex("burned")));
        // The burn column feeds barCycle (-1 for none), while burned is the separate flag column.
        message.setBarCycle(cursor.getInt(cursor.getColumnIndex("burn")));
        message.setSessionId(cursor.getString(cursor.getColumnIndex("session_id")));
        String username = cursor.getString(cursor.getColumnIndex("username"));
        if (message.isSend()) {
            message.setTo(username);
        } else {
            message.setFrom(username);
        }
        return message;
    }

    /**
     * 机器人一轮会话结束的 chat 消息（TYPE 属性为结束通知 "K"、"ACFA" 或 "ACFV"）解析出的消息；
     * 其他消息返回 null。
     */
    public static JXMessage isRobotChatEndMessage(Message message) {
        // Non-chat messages, groupchat included, return null without their body being parsed.
        if (message.getType() != Message.Type.chat) {
            return null;
        }
        JXMessage jxMessage = MessageJsonUtil.parseFromXmpp(message);
        if (jxMessage == null) {
            return null;
        }
        // The "" default makes a missing TYPE attribute match none of the modes; a mode of "E"
        // also gives null.
        String mode = jxMessage.getStringAttribute(JXMessageAttribute.TYPE.value(), "");
        return "K".equals(mode) || "ACFA".equals(mode) || "ACFV".equals(mode) ? jxMessage : null;
    }

    /** 存入访客数据库（见 ConversationStore.saveMessage） */
    public static void saveMessage(JXMessage message) {
        ConversationStore.getInstance().saveMessage(message);
    }
}
