/*
 * An immutable pair of an event kind and an untyped payload that JXEventNotifierManager posts to
 * listeners. Receivers cast the data, which is a JXMessage for every kind in Event.
 */
package com.quavenia.im.chat.manager;

/** SDK事件：事件类型和数据（消息事件的数据是 JXMessage） */
public class JXEventNotifier {

    public enum Event {
        /** 新消息 */
        MESSAGE_NEW,
        /** 离线期间收到的消息 */
        MESSAGE_OFFLINE,
        /** 消息被撤回 */
        MESSAGE_REVOKE,
        /** 客服推送的消息 */
        MESSAGE_PUSH
    }

    private final Event event;
    private final Object data;

    public JXEventNotifier(Event event, Object data) {
        this.event = event;
        this.data = data;
    }

    public Event getEvent() {
        return event;
    }

    public Object getData() {
        return data;
    }
}
