/*
 * Singleton that links IM-layer events to the app's UI. Once it has a context, it registers an
 * event listener, a queue listener, a send callback and a call listener, and turns their events
 * into notifications, vibration, unread-count changes, shared state in JXUiHelper, or a call
 * screen. Send results are passed on to JXDemoMessageListener objects that pages add and remove.
 * setApplicationContext must run before any event arrives, because every handler reads the stored
 * context; removeLintner undoes the registration.
 */
package com.quavenia.ui.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quavenia.im.callback.JXEventListner;
import com.quavenia.im.callback.JXMessageCallback;
import com.quavenia.im.callback.JXUserSelfQueueListener;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageAttribute;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.im.chat.manager.JXEventNotifier;
import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im.kurento.JXVisitorCallManager;
import com.quavenia.im.kurento.listener.JXCallListener;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.ui.JXUiHelper;
import com.quavenia.ui.R;
import com.quavenia.ui.listeners.JXDemoMessageListener;
import com.quavenia.ui.utils.JXContextWrapper;
import com.quavenia.ui.utils.JXNotificationUtils;
import com.quavenia.ui.view.JXCallActivity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * UI模块的监听管理类
 */
public class JXNotifyManager {

    private static JXNotifyManager jxNotifyManager;

    private Context applicationContext;

    private List<JXDemoMessageListener> sendMessageListeners = new ArrayList<>();

    /** 是否已添加监听 */
    private boolean listnerAdded = false;

    /** 来电通知的id，标记唯一性用 */
    private int incommingCallNotifyId = 10801;

    /**
     * Creates the single instance lazily: it checks, locks on JXUiHelper.class and checks again,
     * so two threads that arrive together do not both construct it.
     */
    public static JXNotifyManager getInstance(){
        if (jxNotifyManager == null) {
            synchronized (JXUiHelper.class) {
                if (jxNotifyManager == null) {
                    jxNotifyManager = new JXNotifyManager();
                }
            }
        }
        return jxNotifyManager;
    }

    public void setApplicationContext(Context context){
        this.applicationContext = context;
        Locale locale = JXUiHelper.getInstance().getLanguge();
        // The field first holds the raw context and is then replaced by a wrapper that carries the
        // language chosen in JXUiHelper, so strings loaded later through getApplicationContext
        // come in that locale.
        applicationContext = JXContextWrapper.wrap(context, locale);
        // The flag keeps a second call from registering the same listeners twice; only
        // removeLintner clears it.
        if (!listnerAdded){
            addListner();
        }
    }

    private void addListner(){
        JXLog.d("[JXNotifyManager.addListner] add it.");
        JXImManager.Message.getInstance().registerEventListener(messageEventListner);
        JXImManager.McsUser.getInstance().addUserSelfQueueListeners(jxUserSelfQueueListener);
        JXImManager.Message.getInstance().setMessageCallback(messageCallback);
        JXVisitorCallManager.getInstance().addCallListener(callListener);
        listnerAdded = true;
    }

    JXEventListner messageEventListner = new JXEventListner() {
        @Override
        public void onEvent(JXEventNotifier eventNotifier) {
            JXLog.d("[JXNotifyManager.messageEventListner] , eventNotifier:" + eventNotifier.getEvent());
            JXMessage jxMessage = (JXMessage) eventNotifier.getData();
            switch (eventNotifier.getEvent()){
                case MESSAGE_NEW: case MESSAGE_OFFLINE: case MESSAGE_REVOKE:
                    JXLog.d("[JXNotifyManager.messageEventListner], has new message incoming.");
                        Hashtable<String, Object> attributes = jxMessage.getAttributes();
                        String messageMode = (String) attributes.get(JXMessageAttribute.TYPE.value());
                        // Because && binds tighter than ||, the EVALUATION type counts only when
                        // the type attribute is non-empty. When isNotifyEndMsg is false, a
                        // matching message gets no notification: the handler may vibrate, lowers
                        // the customer-service conversation's unread count by one and returns.
                        if (!JXUiHelper.getInstance().isNotifyEndMsg() && (!TextUtils.isEmpty(messageMode) && (messageMode.equals("K") || messageMode.equals("E") || messageMode.equals("ACFA") || messageMode.equals("ACFV") ||jxMessage.getType()==JXMessage.Type.EVALUATION))){
                            if (JXUiHelper.getInstance().isChatPage() && eventNotifier.getEvent() != JXEventNotifier.Event.MESSAGE_REVOKE ){
                                JXNotificationUtils.vibrate(getApplicationContext());
                            }
                            JXConversation conversation = JXImManager.Conversation.getInstance().getConversation(jxMessage.getSuborgId(),JXMessage.ChatType.CUSTOMER_SERVICE);
                            if (conversation != null) {
                                conversation.setUnreadCount(conversation.getUnreadCount() - 1);
                                conversation.updateUnreadCount(conversation.getUnreadCount());
                            }
                            return;
                        }else if (messageMode!= null && messageMode.equals(getApplicationContext().getString(R.string.jx_notifify_type_s))){
                            if (JXUiHelper.getInstance().isChatPage()){
                                JXNotificationUtils.vibrate(getApplicationContext());
                            }
                            return;
                        }
                        // A notification is shown when the conversation page is not open and
                        // either the chat page is not open or the message has a suborg id
                        // different from the open chat's. For example, with the chat for suborg A
                        // open, a message from B is notified and one from A is not.
                        if ((!JXUiHelper.getInstance().isChatPage() || !TextUtils.isEmpty(jxMessage.getSuborgId()) &&
                                !JXUiHelper.getInstance().getSuborgId().equals(jxMessage.getSuborgId()))
                                && !JXUiHelper.getInstance().isConversationPage()) {
                            // When isHKBN() is set, a text message of type ACFV or ACFA has its
                            // content replaced by a localized auto-end text before it is shown;
                            // this changes the message object passed with the event.
                            if (jxMessage instanceof TextMessage&&JXImManager.Config.getInstance().isHKBN()){
                                Object value = jxMessage.getAttributes().get(JXMessageAttribute.TYPE.value());
                                if (value!=null&&"ACFV".equals(value)){
                                    ((TextMessage) jxMessage).setContent(getApplicationContext().getString(R.string.jx_auto_end_message));
                                }
                                if (value!=null&&"ACFA".equals(value)){
                                    ((TextMessage) jxMessage).setContent(getApplicationContext().getString(R.string.jx_auto_end_message_by_agent));
                                }
                            }
                            JXNotificationUtils.showIncomingMessageNotify(getApplicationContext(), jxMessage);
                        }
                        // Revoke events never vibrate here. New and offline messages vibrate
                        // whenever the conversation page or the chat page is showing, even if a
                        // notification was also shown.
                        if ( (JXUiHelper.getInstance().isConversationPage() || JXUiHelper.getInstance().isChatPage()) && eventNotifier.getEvent() != JXEventNotifier.Event.MESSAGE_REVOKE ) {
                            JXNotificationUtils.vibrate(getApplicationContext());
                        }
                    break;
                case MESSAGE_PUSH:
                    // The message-box unread counter goes up only when the box is enabled and in
                    // leave-list mode, but the push notification below is shown in every case.
                    if (JXUiHelper.getInstance().msgBoxEnable() && JXUiHelper.getInstance().isLeaveListMode()) {
                        int unreadCount = JXUiHelper.getInstance().getMessageBoxUnreadCount();
                        unreadCount++;
                        JXUiHelper.getInstance().setMessageBoxUnreadCount(unreadCount);
                    }
                    JXNotificationUtils.showMessagePushNotify(getApplicationContext(),jxMessage );
                    break;
                default:
                    break;
            }
        }
    };

    JXUserSelfQueueListener jxUserSelfQueueListener = new JXUserSelfQueueListener() {
        @Override
        public void onEnded(String skillsId, int code) {
            JXUiHelper.getInstance().setCurrentPosition(-1);
        }

        @Override
        public void onUserSelfQueueUpdate(String skillsId, int position, String queueName) {
            JXUiHelper.getInstance().setCurrentPosition(position);
            JXUiHelper.getInstance().setQuqueMsg(queueName);
        }

        @Override
        public void onUserSelfStatus(String skillsId, int status, String extra) {
            // Only statuses 1 and 2 keep the current position; any other value, 5 included, resets
            // it to -1 before the recall check below.
            if (status != 2&&status != 1) {
                JXUiHelper.getInstance().setCurrentPosition(-1);
            }
            // 状态为5且不在聊天界面时，发出回呼提醒
            if (status == 5 && !JXUiHelper.getInstance().isChatPage()) {
                JXNotificationUtils.notifyRecallIncoming(getApplicationContext(),skillsId);
            }
        }
    };

    JXMessageCallback messageCallback = new JXMessageCallback() {
        @Override
        public void onError(JXMessage jxMessage, int errorCode, String reason) {
            // Each of the three callbacks is forwarded to every registered listener in the order
            // they were added, so a page that added itself gets errors, success and progress
            // alike.
            for (JXDemoMessageListener listener : sendMessageListeners) {
                listener.onError(jxMessage, errorCode, reason);
            }
        }

        @Override
        public void onSuccess(JXMessage jxMessage) {
            for (JXDemoMessageListener listener : sendMessageListeners) {
                listener.onSuccess(jxMessage);
            }
        }

        @Override
        public void onTransfered(JXMessage jxMessage, long transfered, long total) {
            for (JXDemoMessageListener listener : sendMessageListeners) {
                listener.onTransfered(jxMessage, transfered, total);
            }
        }
    };

    /** 来电相关监听 */
    JXCallListener callListener = new JXCallListener() {
        @Override
        public void onError(int errorCode) {
            
        }

        @Override
        public void onIncomingCall(String callerName) {
            // The call screen opens only when the chat page is not showing; NEW_TASK is required
            // because the activity is started from an application context, not from an activity.
            if (!JXUiHelper.getInstance().isChatPage()) {
                getApplicationContext().startActivity(new Intent(getApplicationContext(), JXCallActivity.class)
                        .putExtra("inCommingCallName", callerName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }

        @Override
        public void onStateChanged(int state) {
            // State 2 clears the notification with the id held in incommingCallNotifyId; any other
            // state leaves it in place.
            if (state == 2) {
                JXNotificationUtils.cancelNotify(incommingCallNotifyId);
            }
        }
    };

    /** * 移除监听 **/
    public void removeLintner(){
        // Cancels the incoming-call notification, detaches all four hooks in the order they were
        // added, sets the send callback to null and resets the flag, so that setApplicationContext
        // registers everything again.
        JXNotificationUtils.cancelNotify(incommingCallNotifyId);
        JXImManager.Message.getInstance().removeEventListener(messageEventListner);
        JXImManager.McsUser.getInstance().removeUserSelfQueueListeners(jxUserSelfQueueListener);
        JXImManager.Message.getInstance().setMessageCallback(null);
        JXVisitorCallManager.getInstance().removeCallListener(callListener);
        listnerAdded = false;
    }

    public void addMessagListener(JXDemoMessageListener listener) {
        // Null and already-present listeners are ignored, so each listener receives every callback
        // at most once.
        if (listener != null && !sendMessageListeners.contains(listener)) {
            sendMessageListeners.add(listener);
        }
    }

    public void removeMessageListener(JXDemoMessageListener listener) {
        if (listener != null) {
            sendMessageListeners.remove(listener);
        }
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
