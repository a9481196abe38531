/*
 * Builds control stanzas and sends them into a MultiUserChat room through one shared instance.
 * Each stanza reuses the message's id as its stanza id and carries the message serialized to JSON
 * as its body. It also adds one extension that marks what kind of control it is.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.im.chat.common.message.JXChatStateExtension;
import com.quavenia.im.chat.common.message.MessageJsonUtil;
import com.quavenia.im.chat.common.message.RevokeExtension;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.jivesoftware.smack.SmackException;
import com.quavenia.jivesoftware.smack.packet.Message;
import com.quavenia.jivesoftware.smackx.muc.MultiUserChat;

/**
 * 向会话房间发送控制消息（单例）：撤回（正文为撤回消息的 JSON，带 urn:xmpp:revoke 扩展）和输入状态
 * （正文为输入的文字，带 urn:xmpp:prepare 扩展）。
 */
public class ChatStateSender {

    private static final ChatStateSender instance = new ChatStateSender();

    private ChatStateSender() {
    }

    public static ChatStateSender getInstance() {
        return instance;
    }

    /** 发送撤回消息，message 的 content 是被撤回消息的id */
    public void sendMessage(TextMessage message, MultiUserChat chat) throws SmackException.NotConnectedException {
        // Errors are not caught here, so NotConnectedException reaches the caller. sendChatState
        // instead logs every exception and returns normally.
        Message stanza = new Message();
        stanza.setStanzaId(message.getMessageId());
        stanza.setBody(MessageJsonUtil.getJson(message, true));
        // The extension carries the message's content, which for a revoke is the id of the message
        // being revoked, not this message's own id.
        stanza.addExtension(new RevokeExtension(message.getContent()));
        chat.sendMessage(stanza);
    }

    /** 发送输入状态；出错只记录日志 */
    public void sendChatState(MultiUserChat chat, TextMessage message, String state) {
        // The whole build-and-send sits inside the try. A JSON or connection failure therefore
        // only writes a log entry, and the caller gets no signal.
        try {
            Message stanza = new Message();
            stanza.setStanzaId(message.getMessageId());
            stanza.setBody(MessageJsonUtil.getJson(message, true));
            stanza.addExtension(new JXChatStateExtension(state));
            chat.sendMessage(stanza);
        } catch (Exception e) {
            JXLog.e(JXLog.Module.mcs, "ChatStateSender", "sendChatState", "state=" + state, e);
        }
    }
}
