/*
 * Eager singleton that creates each shared SDK object once, when the class loads, and returns the
 * same instance on every call. getConversationDao and getConversationManager return one and the
 * same DAO object. getMessageDao instead forwards to MessageStore's own singleton. The call hook
 * forwards to JXVisitorCallManager, which is looked up on each call and not at construction.
 */
package com.quavenia.im.chat.common.factory;

import com.quavenia.im.chat.common.dao.ConversationDao;
import com.quavenia.im.chat.common.dao.ConversationDaoImpl;
import com.quavenia.im.chat.common.dao.MessageStore;
import com.quavenia.im.chat.common.config.JXUri;
import com.quavenia.im.chat.manager.JXSession;
import com.quavenia.im.kurento.JXVisitorCallManager;
import com.quavenia.jivesoftware.smack.XMPPConnection;

/**
 * SDK对象的入口（单例）。
 */
public class JXEntityFactory {

    private static final JXEntityFactory instance = new JXEntityFactory();

    private final JXOpenHelper openHelper = new JXOpenHelper();
    private final ConversationDao conversationDao = new ConversationDaoImpl();
    private final JXSession session = new JXSession();
    private final JXUri uri = new JXUri();
    /**
     * Adapter from KurentoCall to JXVisitorCallManager: init passes the connection on to
     * initKurento, and onDestroy calls ondestory.
     */
    private final KurentoCall kurentoCall = new KurentoCall() {
        @Override
        public void init(XMPPConnection connection) {
            JXVisitorCallManager.getInstance().initKurento(connection);
        }

        @Override
        public void onDestroy() {
            JXVisitorCallManager.getInstance().ondestory();
        }
    };

    private JXEntityFactory() {
    }

    public static JXEntityFactory getInstance() {
        return instance;
    }

    /** 从不为 null；没有打开数据库时它的 getSQLiteOpenHelper() 为 null */
    public JXOpenHelper getOpenHelper() {
        return openHelper;
    }

    public ConversationDao getConversationDao() {
        return conversationDao;
    }

    public MessageStore getMessageDao() {
        return MessageStore.getInstance();
    }

    /** 会话表的写入（ConversationDao.updateConversation） */
    public ConversationDao getConversationManager() {
        return conversationDao;
    }

    /** 当前访客的会话信息 */
    public JXSession getSession() {
        return session;
    }

    public JXUri getUri() {
        return uri;
    }

    /** 音视频通话：交给 JXVisitorCallManager 的 initKurento 和 ondestory */
    public KurentoCall getKurentoCall() {
        return kurentoCall;
    }
}
