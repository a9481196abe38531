package com.quavenia.im.chat.common.factory;

import com.quavenia.im.chat.common.dao.ConversationDao;
import com.quavenia.im.chat.common.dao.ConversationDaoImpl;
import com.quavenia.im.chat.common.dao.MessageStore;

/**
 * SDK对象的入口（单例）。
 */
public class JXEntityFactory {

    private static final JXEntityFactory instance = new JXEntityFactory();

    private final JXOpenHelper openHelper = new JXOpenHelper();
    private final ConversationDao conversationDao = new ConversationDaoImpl();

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
}
