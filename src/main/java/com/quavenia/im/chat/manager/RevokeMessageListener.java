/*
 * Handles an incoming message stanza that carries a revoke extension by marking the named message
 * as revoked in the customer-service conversation for the stanza's suborg id. It searches that
 * conversation's in-memory message list from newest to oldest. When the revoked message is the
 * newest, it replaces the conversation's preview text. It saves the new status when message saving
 * is enabled, and then fires a revoke event. Any exception is logged and not rethrown, so a stanza
 * that cannot be processed does not propagate out of the listener.
 */
package com.quavenia.im.chat.manager;

import android.text.TextUtils;

import com.quavenia.im.chat.common.dao.MessageStore;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.RevokeExtension;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.jivesoftware.smack.StanzaListener;
import com.quavenia.jivesoftware.smack.packet.Message;
import com.quavenia.jivesoftware.smack.packet.Stanza;
import com.quavenia.jivesoftware.smackx.workgroup.packet.SuborgIdExtension;

import java.util.List;

final class RevokeMessageListener implements StanzaListener {

    @Override
    public final void processPacket(Stanza stanza) {
        if (stanza instanceof Message) {
            Message message = (Message) stanza;
            JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "revokeMessageListener.processPacket", "received revoke message =" + String.valueOf(message));
            try {
                RevokeExtension revokeExtension = message.getExtension(
                        "sp", "urn:xmpp:revoke");
                String suborgId = ((SuborgIdExtension)message.getExtension("sp", "urn:xmpp:suborg")).getSuborgId();
                if (revokeExtension != null && !TextUtils.isEmpty(revokeExtension.getMessageId())) {
                    JXConversation conversation = ConversationStore.getConversation(suborgId, JXMessage.ChatType.CUSTOMER_SERVICE);
                    List<JXMessage> messages = conversation.getMessageList();
                    // Scanning from the end reaches recent messages first; the method returns at
                    // the first id that matches, so only one message is updated.
                    for (int i = messages.size() - 1; i >= 0; i--) {
                        JXMessage msg = messages.get(i);
                        if (msg.getMessageId().equals(revokeExtension.getMessageId())) {
                            msg.setStatus(JXMessage.Status.REVOKE);
                            // Only the last message in the list drives the conversation preview,
                            // so the body is replaced only in that case.
                            if (i == messages.size() - 1) {
                                conversation.setBody("你撤回了一条消息");
                            }
                            //存储回撤消息
                            if (JXConfigManager.getInstance().isSaveMessageEnabled()) {
                                JXEntityFactory.getInstance().getMessageDao();
                                MessageStore.updateMessageStatus(msg);
                            }
                            JXEventNotifierManager.getInstance().sendMessageRevokeEvent(msg);
                            return;
                        }
                    }
                }
            }catch (Exception e){
                JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", "revokeMessageListener.processPacket","process revoke message exception =" + e.getMessage(),e);
            }
        }
    }
}
