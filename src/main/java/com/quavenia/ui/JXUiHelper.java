/*
 * Keeps UI-wide settings and page state in one instance created when the class loads: title bar
 * look, page flags, language, message box settings and queue position. Most fields are plain
 * getters and setters. setConversationListListener stores the conversation list callback and
 * registers one SDK event listener, only on its first call. That listener forwards offline and
 * revoke events to whichever callback is current.
 */
package com.quavenia.ui;

import com.quavenia.im.callback.JXEventListner;
import com.quavenia.im.chat.manager.JXConfigManager;
import com.quavenia.im.chat.manager.JXEventNotifier;
import com.quavenia.im.chat.manager.JXImManager;

import java.util.Locale;

/**
 * UI模块的全局状态和定制（单例）：当前页面、标题栏颜色、语言、消息盒子、排队位置。
 */
public class JXUiHelper {

    /**
     * Created when the class loads, so getInstance needs no locking.
     */
    private static final JXUiHelper instance = new JXUiHelper();

    /** 标题栏背景色（颜色值），-1 为未设置 */
    private int mTitleBgColorId = -1;
    /** 标题文字颜色（颜色值），-1 为未设置 */
    private int mTitleTextColorResId = -1;
    /** 标题栏返回图标（drawable 资源id），-1 为未设置 */
    private int mTitleLeftImgResId = -1;
    /** 结束和评价类消息是否按普通消息通知 */
    private boolean notifyEndMsg = false;
    /** 聊天页是否在前台（本SDK的页面中没有聊天页） */
    private boolean chatPage = false;
    /** 会话列表页是否在前台 */
    private volatile boolean conversationPage = false;
    /** 界面语言，null 为跟随系统 */
    private Locale language = null;
    private boolean msgBoxEnable = false;
    private boolean leaveListMode = false;
    /**
     * Unread count shown for the message box, set and read by callers; nothing in this class
     * changes it by itself.
     */
    private int messageBoxUnreadCount = 0;
    /** 排队位置，-1 为不在排队 */
    private volatile int currentPosition = -1;
    /**
     * Queue text kept with currentPosition; volatile so a value written on one thread is seen by
     * readers on others.
     */
    private volatile String ququeMsg;

    /**
     * Volatile and read once into a local by the event listener, so a callback swapped or cleared
     * meanwhile is either fully used or skipped.
     */
    private volatile OnConversationListener conversationListener;
    /**
     * Guarded by the synchronized setter, so the SDK listener is registered at most once however
     * often the list page registers.
     */
    private boolean eventListenerAdded = false;

    /**
     * 会话的最后消息或未读数变了（离线消息、撤回）时通知会话列表；新消息由列表页自己监听。
     */
    private final JXEventListner conversationEventListener = new JXEventListner() {
        @Override
        public void onEvent(JXEventNotifier notifier) {
            // Copied once so the null check and the call use the same callback.
            OnConversationListener listener = conversationListener;
            if (listener != null && (notifier.getEvent() == JXEventNotifier.Event.MESSAGE_OFFLINE
                    || notifier.getEvent() == JXEventNotifier.Event.MESSAGE_REVOKE)) {
                listener.onConversationChanged();
            }
        }
    };

    /**
     * Private, so getInstance is the only way to reach the state.
     */
    private JXUiHelper() {
    }

    public static JXUiHelper getInstance() {
        return instance;
    }

    public int getmTitleBgColorId() {
        return mTitleBgColorId;
    }

    public int getmTitleTextColorResId() {
        return mTitleTextColorResId;
    }

    public int getmTitleLeftImgResId() {
        return mTitleLeftImgResId;
    }

    public boolean isNotifyEndMsg() {
        return notifyEndMsg;
    }

    public boolean isChatPage() {
        return chatPage;
    }

    public boolean isConversationPage() {
        return conversationPage;
    }

    public void setConversationPage(boolean conversationPage) {
        this.conversationPage = conversationPage;
    }

    public Locale getLanguge() {
        return language;
    }

    /** 当前客服的分组织id */
    public String getSuborgId() {
        // Not cached here; each call asks the config manager.
        return JXConfigManager.getInstance().getSuborgId();
    }

    public boolean msgBoxEnable() {
        return msgBoxEnable;
    }

    public boolean isLeaveListMode() {
        return leaveListMode;
    }

    public int getMessageBoxUnreadCount() {
        return messageBoxUnreadCount;
    }

    public void setMessageBoxUnreadCount(int messageBoxUnreadCount) {
        this.messageBoxUnreadCount = messageBoxUnreadCount;
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    public void setQuqueMsg(String ququeMsg) {
        this.ququeMsg = ququeMsg;
    }

    /** 会话列表页注册自己；会话变化时回调 onConversationChanged */
    public synchronized void setConversationListListener(OnConversationListener listener) {
        // Passing null clears the callback but leaves the SDK listener registered; events then
        // reach nobody.
        this.conversationListener = listener;
        if (!eventListenerAdded) {
            JXImManager.Message.getInstance().registerEventListener(conversationEventListener);
            eventListenerAdded = true;
        }
    }

    public interface OnConversationListener {
        void onConversationChanged();
    }
}
