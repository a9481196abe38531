/*
 * Turns incoming message stanzas into queue and invitation callbacks and caches Workgroup objects,
 * with one manager per XMPPConnection. The manager's constructor registers an asynchronous message
 * listener, and handleMessage sorts each message by its extensions. A depart-queue or queue-status
 * message goes to WorkGroupQueueListener; a muc#user invite with a session element becomes a
 * WorkgroupInvitation for WorkgroupInvitationListener. Both listener sets are copy-on-write, so
 * listeners can be added or removed while callbacks run.
 */
package com.quavenia.jivesoftware.smackx.workgroup.user;

import com.quavenia.jivesoftware.smack.StanzaListener;
import com.quavenia.jivesoftware.smack.XMPPConnection;
import com.quavenia.jivesoftware.smack.filter.StanzaTypeFilter;
import com.quavenia.jivesoftware.smack.packet.Message;
import com.quavenia.jivesoftware.smack.packet.Stanza;
import com.quavenia.jivesoftware.smackx.muc.packet.MUCUser;
import com.quavenia.jivesoftware.smackx.workgroup.WorkgroupInvitation;
import com.quavenia.jivesoftware.smackx.workgroup.WorkgroupInvitationListener;
import com.quavenia.jivesoftware.smackx.workgroup.packet.QueueUpdate;
import com.quavenia.jivesoftware.smackx.workgroup.packet.SessionID;
import com.quavenia.jivesoftware.smackx.workgroup.packet.SuborgIdExtension;
import com.quavenia.jxmpp.util.XmppStringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 客服组管理（每个连接一个）：保存客服组，并把客服组发来的消息转为排队和邀请回调。
 * <p>
 * Messages it reads (WG = workgroup JID, ROOM = session room JID):
 * <ul>
 * <li>queue status, to queuePositionUpdated(WG, 2, QUEUE_MESSAGE) and queueWaitTimeUpdated(WG, 60):
 * {@code <message from='WG'><body>QUEUE_MESSAGE</body><queue-status xmlns='http://jabber.org/protocol/workgroup'>
 * <position>2</position><time>60</time></queue-status></message>}</li>
 * <li>departure from the queue, to departedQueue(WG):
 * {@code <message from='WG'><depart-queue xmlns='http://jabber.org/protocol/workgroup'/></message>}</li>
 * <li>invitation into the session room, to invitationReceived (type "recall": an agent recalls the
 * visitor; without reason: a queued request was taken):
 * {@code <message from='ROOM'><x xmlns='http://jabber.org/protocol/muc#user'><invite from='WG'>
 * <reason>recall</reason></invite></x><session xmlns='http://jivesoftware.com/protocol/workgroup' id='SESSION_ID'/>
 * <sp xmlns='urn:xmpp:suborg'>SUBORG_ID</sp></message>}</li>
 * </ul>
 */
public class WorkGroupManager {

    /**
     * Weak keys let a manager go away with its connection; access goes through the static
     * synchronized getInstanceFor.
     */
    private static final Map<XMPPConnection, WorkGroupManager> INSTANCES = new WeakHashMap<>();

    private final XMPPConnection connection;
    /**
     * Plain HashMap guarded by the synchronized getWorkgroup.
     */
    private final Map<String, Workgroup> workgroups = new HashMap<>();
    private final Set<WorkgroupInvitationListener> invitationListeners = new CopyOnWriteArraySet<>();
    private final Set<WorkGroupQueueListener> queueListeners = new CopyOnWriteArraySet<>();

    public static synchronized WorkGroupManager getInstanceFor(XMPPConnection connection) {
        WorkGroupManager manager = INSTANCES.get(connection);
        if (manager == null) {
            manager = new WorkGroupManager(connection);
            INSTANCES.put(connection, manager);
        }
        return manager;
    }

    private WorkGroupManager(XMPPConnection connection) {
        this.connection = connection;
        // Created only through getInstanceFor, so each connection gets this listener once.
        connection.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) {
                handleMessage((Message) packet);
            }
        }, StanzaTypeFilter.MESSAGE);
    }

    /** 同一客服组 JID 总是返回同一个 Workgroup */
    public synchronized Workgroup getWorkgroup(String workgroupJid) {
        Workgroup workgroup = workgroups.get(workgroupJid);
        if (workgroup == null) {
            workgroup = new Workgroup(workgroupJid, connection);
            workgroups.put(workgroupJid, workgroup);
        }
        return workgroup;
    }

    public void addInvitationListener(WorkgroupInvitationListener listener) {
        invitationListeners.add(listener);
    }

    public void removeInvitationListener(WorkgroupInvitationListener listener) {
        invitationListeners.remove(listener);
    }

    public void addWorkGroupQueueListener(WorkGroupQueueListener listener) {
        queueListeners.add(listener);
    }

    public void removeWorkGroupQueueListener(WorkGroupQueueListener listener) {
        queueListeners.remove(listener);
    }

    private void handleMessage(Message msg) {
        // The sender's bare JID, e.g. "wg@host/res" becomes "wg@host". For invitations this is the
        // room JID.
        String from = XmppStringUtils.parseBareJid(msg.getFrom());
        QueueUpdate queueStatus = (QueueUpdate) msg.getExtension(QueueUpdate.ELEMENT_NAME, QueueUpdate.NAMESPACE);
        // depart-queue is checked first and wins when a message also has queue-status.
        if (msg.getExtension("depart-queue", QueueUpdate.NAMESPACE) != null) {
            for (WorkGroupQueueListener listener : queueListeners) {
                listener.departedQueue(from);
            }
        } else if (queueStatus != null) {
            for (WorkGroupQueueListener listener : queueListeners) {
                // -1 marks a missing position or time; each is reported on its own, so a message
                // with only time=60 calls queueWaitTimeUpdated alone.
                if (queueStatus.getPosition() != -1) {
                    // The message body is passed as the third argument, the queueName parameter of
                    // the listener.
                    listener.queuePositionUpdated(from, queueStatus.getPosition(), msg.getBody());
                }
                if (queueStatus.getRemaingTime() != -1) {
                    listener.queueWaitTimeUpdated(from, queueStatus.getRemaingTime());
                }
            }
        } else {
            MUCUser mucUser = MUCUser.from(msg);
            SessionID session = (SessionID) msg.getExtension(SessionID.ELEMENT_NAME, SessionID.NAMESPACE);
            // An invitation needs both the MUC invite and the session element; any other message
            // is dropped silently.
            if (mucUser == null || mucUser.getInvite() == null || session == null) {
                return;
            }
            SuborgIdExtension suborg = (SuborgIdExtension) msg.getExtension("sp", "urn:xmpp:suborg");
            // Sender (the room) becomes groupChatName, the invite's from becomes workgroupName and
            // its reason becomes the type.
            WorkgroupInvitation invitation = new WorkgroupInvitation(from, mucUser.getInvite().getFrom(),
                    suborg == null ? null : suborg.getSuborgId(), mucUser.getInvite().getReason(),
                    session.getSessionID());
            for (WorkgroupInvitationListener listener : invitationListeners) {
                listener.invitationReceived(invitation);
            }
        }
    }
}
