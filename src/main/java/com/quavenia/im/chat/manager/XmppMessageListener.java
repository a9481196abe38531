/*
 * Sorts each incoming XMPP message by its type and sender. Messages with no body, no sender, or a
 * revoke or prepare extension are dropped first. Group-chat messages from any nickname except the
 * visitor's own, and chat messages from the robot JID, go through received. There the body is
 * parsed and stored, and an event is raised only when the store accepts it. Chat messages from
 * agent-prefixed senders are parsed and pushed without being stored, and all other messages are
 * ignored.
 */
package com.quavenia.im.chat.manager;

import android.text.TextUtils;

import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.MessageJsonUtil;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.jivesoftware.smack.StanzaListener;
import com.quavenia.jivesoftware.smack.packet.Message;
import com.quavenia.jivesoftware.smack.packet.Stanza;
import com.quavenia.jxmpp.util.XmppStringUtils;

/**
 * 收到的消息（同步监听，由 JXImManager.Login 注册）：
 * <ul>
 * <li>会话房间中客服的 groupchat 消息（不是访客自己的昵称）存入会话，发出 MESSAGE_NEW；</li>
 * <li>机器人（ConversationStore 的机器人JID）的 chat 回答同样存入并发出 MESSAGE_NEW；</li>
 * <li>以上消息带 urn:xmpp:delay（离线期间服务端保存的）时发出 MESSAGE_OFFLINE；</li>
 * <li>客服（"&lt;org&gt;#mcs_"）在房间外发来的 chat 消息是推送，发出 MESSAGE_PUSH，不存入会话。</li>
 * </ul>
 * 撤回和输入状态由 JXMcsUserManager 的监听处理，这里跳过。
 */
final class XmppMessageListener implements StanzaListener {

    @Override
    public void processPacket(Stanza stanza) {
        Message message = (Message) stanza;
        if (TextUtils.isEmpty(message.getBody()) || message.getFrom() == null
                || message.getExtension("sp", "urn:xmpp:revoke") != null
                || message.getExtension("sp", "urn:xmpp:prepare") != null) {
            return;
        }
        // Only a delay extension marks a message as offline. This flag decides which event
        // received sends.
        boolean offline = message.getExtension("delay", "urn:xmpp:delay") != null;
        String from = message.getFrom();
        if (message.getType() == Message.Type.groupchat) {
            String nick = XmppStringUtils.parseResource(from);
            // The visitor's own room nickname is the appKey, an underscore, then the username;
            // appKey k1 with username u1 gives k1_u1. Messages under that nickname, and messages
            // with an empty nickname from the bare room JID, are skipped.
            String self = JXConfigManager.getInstance().getAppKey() + "_"
                    + JXEntityFactory.getInstance().getSession().getCurrentUsername();
            if (!TextUtils.isEmpty(nick) && !nick.equals(self)) {
                received(message, offline);
            }
        } else if (message.getType() == Message.Type.chat) {
            // The comparison uses the bare JID, so any resource of the robot matches. Because the
            // robot test comes first, a sender that would also match the agent prefix is stored
            // rather than pushed.
            if (XmppStringUtils.parseBareJid(from).equals(ConversationStore.getInstance().getRobotJid())) {
                received(message, offline);
            } else if (XmppStringUtils.parseLocalpart(from).startsWith(JXConfigManager.getInstance().getOrgName() + "#mcs_")) {
                JXMessage jxMessage = MessageJsonUtil.parseFromXmpp(message);
                if (jxMessage != null) {
                    jxMessage.setDirect(JXMessage.Direction.RECEIVE);
                    jxMessage.setFrom(from);
                    // Pushed messages carry the full sender JID and the local receive time, not a
                    // time from the server.
                    jxMessage.setDate(System.currentTimeMillis());
                    JXEventNotifierManager.getInstance().sendMessagePushEvent(jxMessage);
                }
            }
        }
    }

    private static void received(Message message, boolean offline) {
        JXMessage jxMessage = MessageJsonUtil.parseFromXmpp(message);
        if (jxMessage == null) {
            JXLog.w(JXLog.Module.message, "XmppMessageListener", "received", "unknown message body: " + message.getBody());
            return;
        }
        // When addReceivedMessage returns false, no event of either kind is sent.
        if (ConversationStore.addReceivedMessage(jxMessage, message)) {
            if (offline) {
                JXEventNotifierManager.getInstance().sendOfflineMessageEvent(jxMessage);
            } else {
                JXEventNotifierManager.getInstance().sendNewMessageEvent(jxMessage);
            }
        }
    }
}
