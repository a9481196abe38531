/*
 * Fans SDK events out to registered listeners. Each send method wraps a message in a
 * JXEventNotifier, logs it, and posts one task to the main looper that calls every listener in
 * turn. The copy-on-write list lets threads register or remove listeners while a delivery is
 * iterating.
 */
package com.quavenia.im.chat.manager;

import android.os.Handler;
import android.os.Looper;

import com.quavenia.im.callback.JXEventListner;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.util.log.JXLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 把SDK事件分发给 JXEventListner（单例）。监听者在主线程收到事件。
 */
public class JXEventNotifierManager {

    private static final JXEventNotifierManager instance = new JXEventNotifierManager();

    /**
     * Delivery iterates a snapshot of the list. A listener added during a delivery first hears the
     * next event.
     */
    private final List<JXEventListner> listeners = new CopyOnWriteArrayList<JXEventListner>();
    /**
     * Bound to the main looper when the class loads, so listeners run on the main thread whatever
     * thread sent the event.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private JXEventNotifierManager() {
    }

    public static JXEventNotifierManager getInstance() {
        return instance;
    }

    void registerEventListener(JXEventListner listener) {
        // Null and already-registered listeners are ignored, so each listener is called once per
        // event.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    void removeEventListener(JXEventListner listener) {
        listeners.remove(listener);
    }

    public void sendNewMessageEvent(JXMessage message) {
        send(new JXEventNotifier(JXEventNotifier.Event.MESSAGE_NEW, message));
    }

    public void sendOfflineMessageEvent(JXMessage message) {
        send(new JXEventNotifier(JXEventNotifier.Event.MESSAGE_OFFLINE, message));
    }

    public void sendMessageRevokeEvent(JXMessage message) {
        send(new JXEventNotifier(JXEventNotifier.Event.MESSAGE_REVOKE, message));
    }

    public void sendMessagePushEvent(JXMessage message) {
        send(new JXEventNotifier(JXEventNotifier.Event.MESSAGE_PUSH, message));
    }

    private void send(final JXEventNotifier notifier) {
        JXLog.d(JXLog.Module.message, "JXEventNotifierManager", "send", "event=" + notifier.getEvent() + ", data=" + notifier.getData());
        // The listener snapshot is taken when the task runs, not when send is called. A listener
        // removed in between is therefore skipped.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JXEventListner listener : listeners) {
                    listener.onEvent(notifier);
                }
            }
        });
    }
}
