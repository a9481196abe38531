/*
 * Mirrors one conversation row and also carries an in-memory list of its JXMessage objects. Plain
 * setters change only this object, while updateUnreadCount also writes the count through
 * ConversationDao, passing this conversation's id. The nested SessionStatus enum turns the stored
 * integer back into a constant. removeUnevaluatedMessage edits messageList in place, so anyone
 * holding the list from getMessageList sees the removal.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.im.chat.common.dao.ConversationDao;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 会话（表 conversation 的一行）及其内存中的消息列表。客服会话的 username 是 suborgId。
 * body 是最后一条消息的预览文字。两个会话的 id 相同即相等。
 */
public class JXConversation {

    /** 客服会话状态，value() 存入 session_status */
    public enum SessionStatus {
        /**
         * Stored values run 0 to 4; for example session_status 2 reads back as Actived.
         */
        Deactived(0), Waiting(1), Actived(2), ROBOT_Service(3), Agent_Offline(4);

        private final int value;

        SessionStatus(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        /** 未知的值返回 null */
        public static SessionStatus valueOf(int value) {
            // Scans all five constants; an unmatched value such as 7 gives null, so callers must
            // handle null. This int overload differs from the enum's built-in valueOf(String),
            // which takes the constant's name.
            for (SessionStatus status : values()) {
                if (status.value == value) {
                    return status;
                }
            }
            return null;
        }
    }

    /**
     * Stays 0 until a row id is set; equals and hashCode use only this field, so two conversations
     * both still at 0 compare equal.
     */
    private long id;
    private String username;
    private JXMessage.ChatType chatType;
    private String subject;
    private String nickname;
    private int unreadCount;
    private long date;
    private JXMessage.Type messageType;
    /**
     * Starts at -1, the same "no burn cycle" marker JXMessage uses.
     */
    private int barCycle = -1;
    private String body;
    private String sessionId;
    private SessionStatus sessionStatus;
    private String ip;
    private String ipLocator;
    private String sequence;
    private String customerId;
    private String channelString;
    private String skillsId;
    private String suborgId;
    private String pid;
    private String storeId;
    private String logoUrl;
    private boolean evaluated;
    private int messageCount;
    /**
     * Starts as an empty ArrayList, so getMessageList is non-null unless setMessageList is given
     * null.
     */
    private List<JXMessage> messageList = new ArrayList<JXMessage>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public JXMessage.ChatType getChatType() {
        return chatType;
    }

    public void setChatType(JXMessage.ChatType chatType) {
        this.chatType = chatType;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    /** 设置未读数并写入数据库 */
    public void updateUnreadCount(int unreadCount) {
        // The in-memory count changes first, then ConversationDao is called with this object's id,
        // so id must already hold the row id for the right row to be updated.
        this.unreadCount = unreadCount;
        ConversationDao.updateUnreadCount(id, unreadCount);
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public JXMessage.Type getMessageType() {
        return messageType;
    }

    public void setMessageType(JXMessage.Type messageType) {
        this.messageType = messageType;
    }

    public void setBarCycle(int barCycle) {
        this.barCycle = barCycle;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public SessionStatus getSessionStatus() {
        return sessionStatus;
    }

    public void setSessionStatus(SessionStatus sessionStatus) {
        this.sessionStatus = sessionStatus;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getIpLocator() {
        return ipLocator;
    }

    public void setIpLocator(String ipLocator) {
        this.ipLocator = ipLocator;
    }

    public String getSequence() {
        return sequence;
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getChannelString() {
        return channelString;
    }

    public void setChannelString(String channelString) {
        this.channelString = channelString;
    }

    public String getSkillsId() {
        return skillsId;
    }

    public void setSkillsId(String skillsId) {
        this.skillsId = skillsId;
    }

    public String getSuborgId() {
        return suborgId;
    }

    public void setSuborgId(String suborgId) {
        this.suborgId = suborgId;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public void setEvaluated(boolean evaluated) {
        this.evaluated = evaluated;
    }

    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }

    /**
     * Returns the live list rather than a copy, so changes made by callers land in this
     * conversation.
     */
    public List<JXMessage> getMessageList() {
        return messageList;
    }

    public void setMessageList(List<JXMessage> messageList) {
        // Keeps the caller's list reference; later edits through either reference affect the same
        // list.
        this.messageList = messageList;
    }

    /** 从内存列表中去掉还没有评价的评价消息（burned 为 0） */
    public void removeUnevaluatedMessage() {
        // Removing through the iterator avoids the ConcurrentModificationException that calling
        // list.remove inside a for-each loop would raise.
        Iterator<JXMessage> iterator = messageList.iterator();
        while (iterator.hasNext()) {
            JXMessage message = iterator.next();
            // For EVALUATION messages burned serves as the evaluated flag: 0 is removed, while any
            // nonzero value stays. Messages of other types are kept whatever their burned value
            // is.
            if (message.getType() == JXMessage.Type.EVALUATION && message.getBurned() == 0) {
                iterator.remove();
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // A null argument fails the instanceof check and so gives false; apart from identity, only
        // id is compared.
        return this == o || o instanceof JXConversation && id == ((JXConversation) o).id;
    }

    @Override
    public int hashCode() {
        // Uses the same folding as Long.hashCode; for example, id 4294967298 (high word 1, low
        // word 2) gives 2 XOR 1 = 3.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        // Prints only a subset of the fields, enough to identify the row and its session.
        return "JXConversation{id=" + id + ", username=" + username + ", chatType=" + chatType + ", subject=" + subject
                + ", sessionId=" + sessionId + ", sessionStatus=" + sessionStatus + ", skillsId=" + skillsId
                + ", unreadCount=" + unreadCount + ", messageType=" + messageType + ", date=" + date + "}";
    }
}
