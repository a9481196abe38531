/*
 * Keeps customer-service conversations and their messages in memory, backed by the conversation
 * and message tables, and decides which conversation an incoming stanza belongs to. Conversations
 * live in a static map keyed by chat type and username. getConversation fills that map lazily from
 * the database, or creates a row, while loadAllConversations fills it in bulk. A second map ties
 * room session ids to suborganization ids so that groupchat messages land in the right
 * conversation. init must run when a new visitor starts, or the maps and robot JID carry over from
 * the previous visitor.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.chat.common.dao.ConversationDao;
import com.quavenia.im.chat.common.dao.MessageStore;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.message.AttachmentMessage;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.jivesoftware.smack.packet.Message;
import com.quavenia.jivesoftware.smackx.delay.packet.DelayInformation;
import com.quavenia.jivesoftware.smackx.workgroup.packet.SuborgIdExtension;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 内存中的会话和消息（单例），背后是访客数据库中的 conversation 和 message 表。
 * 客服会话按分组织id（会话的 username）区分，每个分组织一个。
 */
public class ConversationStore {

    private static final ConversationStore instance = new ConversationStore();

    /** 会话，键为 "会话类型:username" */
    private static final Map<String, JXConversation> conversations = new ConcurrentHashMap<String, JXConversation>();
    /** 会话id（房间）到分组织id */
    private final Map<String, String> sessionSuborgs = new ConcurrentHashMap<String, String>();
    /**
     * Volatile, so a value set on one thread is seen by readers on other threads without locking.
     */
    private volatile String robotJid;

    private ConversationStore() {
    }

    public static ConversationStore getInstance() {
        return instance;
    }

    /** 客服模块启动时清除上一个访客的会话、会话映射和机器人 */
    public static void init() {
        // The conversation map is static, so it is cleared directly. The session map and robot JID
        // belong to the singleton instance.
        conversations.clear();
        instance.sessionSuborgs.clear();
        instance.robotJid = null;
    }

    private static String key(String username, JXMessage.ChatType chatType) {
        // The key is the chat type's value(), a colon, then the username. The same username under
        // two chat types therefore gives two separate entries.
        return chatType.value() + ":" + username;
    }

    /**
     * 取会话：先内存，再数据库，都没有时新建一行。suborgId 为 null 时返回 null。
     */
    public static JXConversation getConversation(String suborgId, JXMessage.ChatType chatType) {
        if (suborgId == null) {
            return null;
        }
        // Locking the map makes the lookup, database load and creation one step. Two threads
        // asking for the same key cannot both create a conversation.
        synchronized (conversations) {
            JXConversation conversation = conversations.get(key(suborgId, chatType));
            if (conversation == null) {
                // loadConversation scans every stored conversation, so a cache miss costs a full
                // read of the table before any new row is made.
                conversation = loadConversation(suborgId, chatType);
                if (conversation == null) {
                    conversation = new JXConversation();
                    conversation.setUsername(suborgId);
                    conversation.setChatType(chatType);
                    // The id comes from the DAO, which finds or creates the row. Even a brand-new
                    // conversation therefore has a database id before it is cached.
                    conversation.setId(ConversationDao.getOrCreateConversationId(suborgId, chatType));
                }
                // Set on loaded and new conversations alike, because the suborg id is the username
                // used to look them up.
                conversation.setSuborgId(suborgId);
                conversations.put(key(suborgId, chatType), conversation);
            }
            return conversation;
        }
    }

    private static JXConversation loadConversation(String username, JXMessage.ChatType chatType) {
        for (JXConversation conversation : JXEntityFactory.getInstance().getConversationDao().getConversations()) {
            // Both username and chat type must match. The first match in the DAO's order wins.
            if (username.equals(conversation.getUsername()) && chatType == conversation.getChatType()) {
                return conversation;
            }
        }
        return null;
    }

    /** 已有的客服会话（内存或数据库中）；没有时返回 null，不新建 */
    public JXConversation queryConversation(String suborgId) {
        if (suborgId == null) {
            return null;
        }
        // Reads the map without the lock. A database hit then goes through getConversation, which
        // caches it. A miss returns null and, unlike getConversation, never creates a row.
        JXConversation conversation = conversations.get(key(suborgId, JXMessage.ChatType.CUSTOMER_SERVICE));
        if (conversation == null && loadConversation(suborgId, JXMessage.ChatType.CUSTOMER_SERVICE) != null) {
            conversation = getConversation(suborgId, JXMessage.ChatType.CUSTOMER_SERVICE);
        }
        return conversation;
    }

    /** 从数据库读出所有会话，放入内存（内存中已有的保留） */
    public void loadAllConversations() {
        synchronized (conversations) {
            for (JXConversation conversation : JXEntityFactory.getInstance().getConversationDao().getConversations()) {
                String k = key(conversation.getUsername(), conversation.getChatType());
                // Entries already in memory win, so their in-memory message lists are not replaced
                // by the database copy.
                if (!conversations.containsKey(k)) {
                    conversations.put(k, conversation);
                }
            }
        }
    }

    public List<JXConversation> getAllConversations() {
        // Returns a copy of the list, so later additions to the map do not appear in it. The
        // conversation objects themselves are the same instances the store holds.
        return new ArrayList<JXConversation>(conversations.values());
    }

    public void putSessionSuborg(String sessionId, String suborgId) {
        // Null ids are ignored because ConcurrentHashMap rejects null keys and values.
        if (sessionId != null && suborgId != null) {
            sessionSuborgs.put(sessionId, suborgId);
        }
    }

    /** 会话所属的分组织；不在映射中时按会话的 session_id 在已保存的会话中找 */
    public String getSuborgIdBySessionId(String sessionId) {
        if (sessionId == null) {
            return null;
        }
        String suborgId = sessionSuborgs.get(sessionId);
        // On a miss, the stored conversations are scanned for a matching session id, and a hit is
        // cached so later lookups skip the scan. A lookup that finds nothing caches nothing, so
        // the next call scans again.
        if (suborgId == null) {
            for (JXConversation conversation : JXEntityFactory.getInstance().getConversationDao().getConversations()) {
                if (sessionId.equals(conversation.getSessionId())) {
                    suborgId = conversation.getUsername();
                    putSessionSuborg(sessionId, suborgId);
                    break;
                }
            }
        }
        return suborgId;
    }

    /** 当前服务访客的机器人JID；没有机器人时为 null */
    public void setRobotJid(String robotJid) {
        this.robotJid = robotJid;
    }

    public String getRobotJid() {
        return robotJid;
    }

    /**
     * 存入收到的消息：方向、收发方、会话id、分组织和时间（离线消息取 delay 的时间），加入会话的消息列表，
     * 按配置存库，并更新会话的最后消息和未读数。已有的消息返回 false。
     * 分组织取房间的映射，其次消息的 suborg 扩展，再次当前配置的分组织。
     */
    public static boolean addReceivedMessage(JXMessage message, Message smackMessage) {
        String sessionId = null;
        String suborgId = null;
        // Only groupchat stanzas come from a room JID from which a session id can be taken. Other
        // types keep sessionId null and skip the room mapping.
        if (smackMessage.getType() == Message.Type.groupchat) {
            sessionId = JIDUtil.getSessionId(smackMessage.getFrom());
            suborgId = instance.getSuborgIdBySessionId(sessionId);
        }
        SuborgIdExtension suborg = smackMessage.getExtension("sp", "urn:xmpp:suborg");
        // The suborg id is taken from the room mapping first, then the stanza's sp extension, then
        // the configured value. For example, a groupchat from an unmapped room that carries an sp
        // extension uses the extension's value.
        if (suborgId == null && suborg != null) {
            suborgId = suborg.getSuborgId();
        }
        if (suborgId == null) {
            suborgId = JXConfigManager.getInstance().getSuborgId();
        }
        JXConversation conversation = getConversation(suborgId, JXMessage.ChatType.CUSTOMER_SERVICE);
        // A null conversation means no suborg id was found at any step. A known message id also
        // returns false, so a redelivered stanza is not added twice.
        if (conversation == null || instance.containsMessage(message.getMessageId())) {
            return false;
        }
        DelayInformation delay = smackMessage.getExtension(DelayInformation.ELEMENT, DelayInformation.NAMESPACE);
        // When a delay extension is present, the message date is the server's stamp rather than
        // the arrival time.
        message.setDate(delay != null ? delay.getStamp().getTime() : System.currentTimeMillis());
        message.setDirect(JXMessage.Direction.RECEIVE);
        message.setChatType(JXMessage.ChatType.CUSTOMER_SERVICE);
        message.setFrom(smackMessage.getFrom());
        message.setTo(JXEntityFactory.getInstance().getSession().getCurrentUsername());
        message.setSessionId(sessionId);
        message.setSuborgId(suborgId);
        message.setConversationId(conversation.getId());
        // The list is changed under the conversation's lock, the same lock that containsMessage
        // and onNetworkDisconnected hold while iterating it.
        synchronized (conversation) {
            conversation.getMessageList().add(message);
        }
        if (JXConfigManager.getInstance().isSaveMessageEnabled()) {
            // The database id is set only when saving is enabled in the server-sent config.
            // Otherwise no message row is written here.
            message.setId(MessageStore.saveMessage(message));
        }
        MessageStore.updateConversation(conversation, message);
        // Every accepted message raises the unread count by one, delayed ones included.
        conversation.updateUnreadCount(conversation.getUnreadCount() + 1);
        JXLog.d(JXLog.Module.message, "ConversationStore", "addReceivedMessage", "message=" + message);
        return true;
    }

    /** 附件的本地路径：应用文件目录下 jx_files/&lt;文件名或消息id&gt; */
    public void prepareAttachment(JXMessage message) {
        if (message instanceof AttachmentMessage) {
            AttachmentMessage attachment = (AttachmentMessage) message;
            // Without a filename, the message id names the file, e.g. a null filename and id m1
            // give <files dir>/jx_files/m1. Only the path is set; the directory is not created
            // here.
            String name = attachment.getFilename() != null ? attachment.getFilename() : attachment.getMessageId();
            File dir = new File(JXApplication.getInstance().getContext().getFilesDir(), "jx_files");
            attachment.setLocalPath(new File(dir, name).getPath());
        }
    }

    /** 消息在内存中的会话里或数据库中 */
    public boolean containsMessage(String messageId) {
        // Scans memory first, holding each conversation's lock while walking its list, then falls
        // back to the database. The cost grows with the number of messages held in memory.
        for (JXConversation conversation : conversations.values()) {
            synchronized (conversation) {
                for (JXMessage message : conversation.getMessageList()) {
                    if (message.getMessageId().equals(messageId)) {
                        return true;
                    }
                }
            }
        }
        return MessageStore.messageExists(messageId);
    }

    /** 存库；没有会话id时按消息的分组织取会话 */
    public void saveMessage(JXMessage message) {
        // The conversation id is filled in only when it is unset (zero or below) and a suborg id
        // is present. getConversation then creates the conversation if needed.
        if (message.getConversationId() <= 0 && message.getSuborgId() != null) {
            message.setConversationId(getConversation(message.getSuborgId(), message.getChatType()).getId());
        }
        message.setId(MessageStore.saveMessage(message));
    }

    public void onNetworkConnected() {
        JXLog.d(JXLog.Module.network, "ConversationStore", "onNetworkConnected", "network connected");
    }

    /** 断网：发送中和下载中的消息标为失败（通知和通话记录除外，同 MessageStore.markUnsentFailed） */
    public void onNetworkDisconnected() {
        JXLog.d(JXLog.Module.network, "ConversationStore", "onNetworkDisconnected", "network disconnected");
        // This loop updates only the in-memory copies. markUnsentFailed at the end applies the
        // same change to the stored rows.
        for (JXConversation conversation : conversations.values()) {
            synchronized (conversation) {
                for (JXMessage message : conversation.getMessageList()) {
                    if ((message.getStatus() == JXMessage.Status.SENDING || message.getStatus() == JXMessage.Status.DOWNLOADING)
                            && message.getType() != JXMessage.Type.NOTIFICATION && message.getType() != JXMessage.Type.VOICE_CALL
                            && message.getType() != JXMessage.Type.VIDEO_CALL) {
                        message.setStatus(JXMessage.Status.FAILED);
                    }
                }
            }
        }
        MessageStore.markUnsentFailed();
    }
}
