/*
 * Runs the visitor side of customer-service sessions over XMPP: it registers stanza parsers, sends
 * workgroup queue requests, joins the multi-user chat rooms that workgroup invitations name, and
 * records each joined room in mcsCaches. Request and transfer methods go through requestWorkGroup
 * and joinQueue. Replies return through the invitation, queue, room and stanza listeners that init
 * attaches; these move the per-suborg conversation in ConversationStore between Waiting, Actived,
 * Agent_Offline, ROBOT_Service and Deactived, and report numeric status and end codes to queue
 * listeners. init must run first, and clearAllMcsCache and reset undo it. HTTP helpers load
 * workgroups, routes, history and robot data.
 */
package com.quavenia.im.chat.manager;

import android.text.TextUtils;

import com.quavenia.im.callback.JXChatStateListener;
import com.quavenia.im.callback.JXMcsStatusListener;
import com.quavenia.im.callback.JXUserSelfQueueListener;
import com.quavenia.im.callback.ParticipantStatusListener;
import com.quavenia.im.callback.UserStatusListener;
import com.quavenia.im.chat.common.config.JXUri;
import com.quavenia.im.chat.common.entity.JXCommonQuestion;
import com.quavenia.im.chat.common.entity.PlatformType;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.http.JXHttpClient;
import com.quavenia.im.chat.common.http.JXHttpClientManager;
import com.quavenia.im.chat.common.http.JXResponseEntity;
import com.quavenia.im.chat.common.message.JXChatStateExtension;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageAttribute;
import com.quavenia.im.chat.common.message.JXMessageUtil;
import com.quavenia.im.chat.common.message.MessageJsonUtil;
import com.quavenia.im.chat.common.message.OfflineReceptionExtension;
import com.quavenia.im.chat.common.message.RevokeExtension;
import com.quavenia.im.chat.common.message.RichTextMessage;
import com.quavenia.im.chat.common.message.RobotExtension;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.im.chat.common.message.VoiceMessage;
import com.quavenia.im.chat.mcs.SessionTimeExtensionProvider;
import com.quavenia.im.chat.mcs.entity.AlternativeRoute;
import com.quavenia.im.chat.mcs.entity.ExclusiveAgent;
import com.quavenia.im.chat.mcs.entity.JXCustomerServiceEntity;
import com.quavenia.im.chat.mcs.entity.JXServiceType;
import com.quavenia.im.chat.mcs.entity.JXWorkgroup;
import com.quavenia.im.chat.mcs.entity.McsCache;
import com.quavenia.im.chat.mcs.extension.HiddenExtension;
import com.quavenia.im.chat.mcs.extension.LeaveWordExtension;
import com.quavenia.im.chat.mcs.extension.RobotIQ;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.HttpRequestUtil;
import com.quavenia.im.util.IDGenerator;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.jivesoftware.smack.PresenceListener;
import com.quavenia.jivesoftware.smack.SmackException;
import com.quavenia.jivesoftware.smack.StanzaListener;
import com.quavenia.jivesoftware.smack.XMPPConnection;
import com.quavenia.jivesoftware.smack.XMPPException;
import com.quavenia.jivesoftware.smack.filter.AndFilter;
import com.quavenia.jivesoftware.smack.filter.MessageTypeFilter;
import com.quavenia.jivesoftware.smack.filter.StanzaExtensionFilter;
import com.quavenia.jivesoftware.smack.filter.StanzaTypeFilter;
import com.quavenia.jivesoftware.smack.packet.IQ;
import com.quavenia.jivesoftware.smack.packet.Message;
import com.quavenia.jivesoftware.smack.packet.Presence;
import com.quavenia.jivesoftware.smack.packet.Stanza;
import com.quavenia.jivesoftware.smack.packet.XMPPError;
import com.quavenia.jivesoftware.smack.provider.ProviderManager;
import com.quavenia.jivesoftware.smackx.muc.MultiUserChat;
import com.quavenia.jivesoftware.smackx.muc.MultiUserChatManager;
import com.quavenia.jivesoftware.smackx.muc.packet.Destroy;
import com.quavenia.jivesoftware.smackx.muc.packet.MUCItem;
import com.quavenia.jivesoftware.smackx.muc.packet.MUCUser;
import com.quavenia.jivesoftware.smackx.workgroup.WorkgroupInvitation;
import com.quavenia.jivesoftware.smackx.workgroup.WorkgroupInvitationListener;
import com.quavenia.jivesoftware.smackx.workgroup.packet.AgentStatusRequest;
import com.quavenia.jivesoftware.smackx.workgroup.packet.AgentWorkgroups;
import com.quavenia.jivesoftware.smackx.workgroup.packet.DepartQueuePacket;
import com.quavenia.jivesoftware.smackx.workgroup.packet.OfferRequestProvider;
import com.quavenia.jivesoftware.smackx.workgroup.packet.OfferRevokeProvider;
import com.quavenia.jivesoftware.smackx.workgroup.packet.QueueDetails;
import com.quavenia.jivesoftware.smackx.workgroup.packet.QueueOverview;
import com.quavenia.jivesoftware.smackx.workgroup.packet.QueueUpdate;
import com.quavenia.jivesoftware.smackx.workgroup.packet.SessionID;
import com.quavenia.jivesoftware.smackx.workgroup.packet.SuborgIdExtension;
import com.quavenia.jivesoftware.smackx.workgroup.packet.WorkgroupInformation;
import com.quavenia.jivesoftware.smackx.workgroup.user.WorkGroupManager;
import com.quavenia.jivesoftware.smackx.workgroup.user.WorkGroupQueueListener;
import com.quavenia.jivesoftware.smackx.workgroup.user.Workgroup;
import com.quavenia.jxmpp.util.XmppStringUtils;

import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客服相关管理类
 */
public class JXMcsUserManager {

    /**
     * Public and mutable. requestAlternativeWorkGroup puts the app key and "_" in front of it to
     * form the first lookup key into the alternative-route table; for example, app key "k1" gives
     * "k1_exclusive-workgroup". The workgroup-list parsers skip the literal "exclusive-workgroup",
     * not this field, so changing the field does not change which entries they drop.
     */
    public static String exclusiveWorkgroupName = "exclusive-workgroup";

	/**
	 * Created on the first call to getInstance and then reused. Every field below is per-process
	 * state shared by all callers and all listener threads.
	 */
	private static JXMcsUserManager instance;

	/**
	 * Set by init and read by checkConnection, joins and queue requests. While it is null,
	 * checkConnection fails with code 1009.
	 */
	private XMPPConnection connection;

	/**
	 * Supplies Workgroup objects by workgroup JID. init attaches the invitation and queue
	 * listeners to it and reset detaches them, so it must exist before any request or cancel call.
	 */
	private WorkGroupManager workGroupManager;

	/**
	 * Hands out MultiUserChat room objects keyed by room JID. It is null until init;
	 * getJoinedWorkgroup and reset check for that before use.
	 */
	private MultiUserChatManager multiUserChatManager;

    /**
     * Taken from the RobotIQ returned when a queue request is routed to the robot. It is sent with
     * robot feedback while non-empty and is not cleared by reset.
     */
    private String robotSessionId;

	/**
	 * The callback lists are copy-on-write, so listeners can iterate them on stanza threads while
	 * the app adds or removes callbacks; each iteration sees a snapshot.
	 */
	private List<JXMcsStatusListener> mcsStatusListeners = new CopyOnWriteArrayList<>();
	private List<JXUserSelfQueueListener> userSelfQueueListeners = new CopyOnWriteArrayList<>();
	/**
	 * Holds one entry per room the visitor joined or rejoined, identified by room JID. Entries are
	 * added after a successful join. They are removed by building a new McsCache and relying on
	 * its equals to match. rejoinAfterAuthed walks this list after a reconnect, and
	 * clearAllMcsCache empties it.
	 */
	private List<McsCache> mcsCaches = new CopyOnWriteArrayList<>();

	/**
	 * Guards init so the listeners are registered once per connection. reset clears it so the next
	 * init registers them again.
	 */
	private boolean initialized = false;

    /**
     * sessionLock serialises room-destroy handling. conversationLock is held around most
     * conversation status changes made by the room listeners, rejoin and cancelWait, so those
     * status writes do not interleave.
     */
    private Object sessionLock = new Object();
    private Object conversationLock = new Object();

	/**
	 * Maps skills id to suborg id. Only the two workgroup-list methods fill it, so getSuborgId
	 * returns null for a skills id that was never listed, and the later conversation lookup then
	 * gets a null suborg.
	 */
	private ConcurrentMap<String, String> workgroupSuborgMap = new ConcurrentHashMap<>();

    /**
     * Route table loaded over HTTP on first use; null means not loaded. Every path that clears it
     * forces a fresh download on the next fallback.
     */
    private Map<AlternativeRoute, AlternativeRoute> alternativeRoutes = null;

	/**
	 * Cached result of the exclusive-agent HTTP lookup. It is fetched only while null, and it is
	 * cleared when a request fails or a session ends, so the next attempt asks the server again.
	 */
	private ExclusiveAgent exclusiveAgent = null;

    /**
     * The last skills id passed to requestCustomerService or requestCustomerServiceWithSkills. It
     * is appended to the chat and create-order URLs, where it shows as the text "null" until one
     * of those methods runs.
     */
    private String workgroupId = null;

	/**
	 * Robot dissatisfaction reasons per suborg id. getRobotUnSatisfiedReasons fills it only on
	 * success, and reset clears it.
	 */
	private ConcurrentMap<String, List<String>> robotReasonsCache = new ConcurrentHashMap<>();

	/** 客服组列表 */
	private List<JXWorkgroup> workgroups = new ArrayList<>();

	static {
		// Runs once when the class loads, so it completes before getInstance can return. It
		// registers parsers so incoming payloads arrive as the typed extensions and IQs that the
		// listeners below look up by the same element and namespace. Three providers share the
		// element name "sp" and are told apart only by namespace.
		ProviderManager.addExtensionProvider("queue-status", "http://jabber.org/protocol/workgroup",
				new QueueUpdate.Provider());
		ProviderManager.addExtensionProvider("session", "http://jivesoftware.com/protocol/workgroup",
				new SessionID.Provider());
		ProviderManager.addExtensionProvider(QueueOverview.ELEMENT_NAME, QueueOverview.NAMESPACE,
				new QueueOverview.Provider());
		ProviderManager.addExtensionProvider("notify-queue-details", "http://jabber.org/protocol/workgroup",
				new QueueDetails.Provider());
		// The offer and offer-revoke IQ providers make workgroup offers arrive parsed rather than
		// as unknown IQs.
		ProviderManager.addIQProvider("offer", "http://jabber.org/protocol/workgroup", new OfferRequestProvider());
		ProviderManager.addIQProvider("offer-revoke", "http://jabber.org/protocol/workgroup", new OfferRevokeProvider());
		ProviderManager.addIQProvider("workgroups", "http://jabber.org/protocol/workgroup",
				new AgentWorkgroups.Provider());
		ProviderManager.addIQProvider("agent-status-request", "http://jabber.org/protocol/workgroup",
				new AgentStatusRequest.Provider());
		ProviderManager.addExtensionProvider("workgroup", "http://jabber.org/protocol/workgroup",
				new WorkgroupInformation.Provider());
		ProviderManager.addExtensionProvider("ts", "urn:xmpp:session", new SessionTimeExtensionProvider());
		// With this IQ provider, the reply to a queue join can arrive as a RobotIQ. joinQueue
		// detects it with instanceof and switches the conversation to robot service.
		ProviderManager.addIQProvider("robot", "jx:mcs:robot", new RobotIQ.RobotIQProvider());
		ProviderManager.addExtensionProvider("leaveword", "jx:mcs:leaveword", new LeaveWordExtension.LeaveWordExtensionProvider());
		ProviderManager.addExtensionProvider("sp", "urn:xmpp:revoke", new RevokeExtension.Provider());
		ProviderManager.addExtensionProvider("sp", "urn:xmpp:suborg", new SuborgIdExtension.SuborgIdExtensionProvider());
		ProviderManager.addExtensionProvider("sp", "urn:xmpp:prepare", new JXChatStateExtension.Provider());
		// The same robot element and namespace are also registered as an extension, so
		// requestWorkGroup can read them from error replies and robotPresenceListener from
		// presences.
		ProviderManager.addExtensionProvider("robot", "jx:mcs:robot", new RobotExtension.Provider());
		ProviderManager.addExtensionProvider("offlineReception", "jx:mcs:offlineReception", new OfflineReceptionExtension.Provider());
	}

	/**
	 * Private, so getInstance is the only way to obtain the manager.
	 */
	private JXMcsUserManager() {
	}

	/**
	 * Linear scan of the list filled by the workgroup-list methods. Returns null when the list is
	 * empty or no entry has a matching mcs id.
	 */
	private JXWorkgroup getWorkgroupByMcsId(String mcsId) {
		if (workgroups != null) {
			for (int x = 0; x < workgroups.size(); x++) {
				if (workgroups.get(x).getMcsId().equals(mcsId)) {
					return workgroups.get(x);
				}
			}
		}
		return null;
	}

	/**
	 * Registered by init as a synchronous listener for chat-type messages. It acts only on
	 * messages that JXMessageUtil recognises as a robot chat end: it stores and announces the
	 * message, marks the suborg's customer-service conversation Deactived, and reports onEnded
	 * with code 1834 to every queue listener.
	 */
	final class EndMessageListener implements StanzaListener {

		@Override
		public void processPacket(Stanza packet) {
			if (!(packet instanceof Message)) {
				JXLog.w(JXLog.Module.message, "JXMcsUserManager",
						"EndMessageListenner", "packet is not message");
				return;
			}
			Message message = (Message) packet;
			// A message without a body cannot be an end message, so it is dropped before parsing.
			if (TextUtils.isEmpty(message.getBody())) {
				JXLog.i(JXLog.Module.message, "JXMcsUserManager",
						"EndMessageListenner",
						"message body is empty ,skip listen");
				return;
			}

			// Returns null for any other kind of message, which ends handling here.
			JXMessage jxmessage = JXMessageUtil.isRobotChatEndMessage(message);
			if (jxmessage == null) {
				return;
			}
			// The new-message event fires only when the store reports that it accepted the
			// message, so a message it does not add is not announced again.
			if (ConversationStore.addReceivedMessage(jxmessage, message)) {
				JXEventNotifierManager.getInstance().sendNewMessageEvent(
						jxmessage);
			}
			String jid = message.getFrom();

			String jidWithoutResource = XmppStringUtils.parseBareJid(jid);
			String sessionId = getSessionIdFromJid(jidWithoutResource);

			ConversationStore conversationStore = ConversationStore.getInstance();
			String suborgId = conversationStore.getSuborgIdBySessionId(sessionId);

			JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "EndMessageListenner",
					"session auto ended sessionId=" + sessionId + ", suborgId="
							+ suborgId);

            // The conversation may be absent here. skillsId then stays null, and listeners receive
            // onEnded(null, 1834).
            JXConversation conversation = conversationStore.getConversation(suborgId, JXMessage.ChatType.CUSTOMER_SERVICE);
            String skillsId = null;
            if (conversation != null) {
                conversation.setSessionStatus(JXConversation.SessionStatus.Deactived);
                skillsId = conversation.getSkillsId();
            }

			for (JXUserSelfQueueListener listener : userSelfQueueListeners) {
				listener.onEnded(skillsId, 1834);
			}
		}

	}

	/**
	 * Attached to each room this manager joins. It reacts when the visitor itself is kicked or
	 * banned from a room.
	 */
	private UserStatusListener userStatusListener = new UserStatusListener() {
		@Override
		public void kicked(String room, String actor, String reason) {
            synchronized (conversationLock) {
                ConversationStore cs = ConversationStore.getInstance();
                String sessionId = JXMcsUserManager.getSessionIdFromJid(room);
                String suborgId = cs.getSuborgIdBySessionId(sessionId);

                JXLog.i(JXLog.Module.mcs, "JXMcsUserManager", "kicked",
                        " kick session:" + sessionId + ", actor:" + actor + ",suborgId:" + suborgId);

                // Drops the room from mcsCaches using a key with no skills id. Whether that key
                // matches the stored entry depends on McsCache.equals.
                McsCache cache = new McsCache(room, null);
                if (mcsCaches != null) {
                    mcsCaches.remove(cache);
                }

                JXConversation conversation = cs.getConversation(suborgId, JXMessage.ChatType.CUSTOMER_SERVICE);

                // Only a kick from the room the conversation currently points at deactivates it
                // and persists the change. A kick from an older session leaves the current status
                // alone.
                if (sessionId.equals(conversation.getSessionId())) {
                    conversation.setSessionStatus(JXConversation.SessionStatus.Deactived);
                    JXEntityFactory.getInstance().getConversationManager().updateConversation(conversation);
                }
            }
		}

		// Bans are only logged; the conversation status and cache are left unchanged.
		@Override
		public void banned(String room, String actor,
				String reason) {
			JXLog.i(
					JXLog.Module.mcs,
					"JXMcsUserManager",
					"banned",
					" banned session:" + getSessionIdFromJid(room) + ", actor:"
							+ actor);
		}

	};

	/**
	 * 初始化MCS打开时相关初始化变量,如connection等
	 * 
	 * @param connection
	 */
	final void init(final XMPPConnection connection) {
		// Runs only until reset clears the flag. The managers are created before the listeners
		// that use them, and ConversationStore is initialised before stanza listeners are added,
		// so the first delivered stanza finds the store ready.
		if (!initialized) {
			initialized = true;
			this.connection = connection;

			// Create a MultiUserChatManager

			this.multiUserChatManager = MultiUserChatManager
					.getInstanceFor(connection);

			// Create a WorkGroupManager

			workGroupManager = WorkGroupManager.getInstanceFor(connection);
			// Invitations drive room joins and queue events drive departures. Both listeners are
			// removed again in reset.
			workGroupManager.addInvitationListener(invitationListener);
			workGroupManager.addWorkGroupQueueListener(workGroupQueueListener);

			ConversationStore.init();

			// Only presences carrying the robot extension reach robotPresenceListener, which runs
			// asynchronously.
			AndFilter filter = new AndFilter(new StanzaTypeFilter(
					Presence.class),
					new StanzaExtensionFilter("robot", "jx:mcs:robot"));
			connection.addAsyncStanzaListener(robotPresenceListener, filter);

			// Registered synchronously, unlike the robot-presence and chat-state listeners, which
			// are added as asynchronous.
			connection.addSyncStanzaListener(new EndMessageListener(), MessageTypeFilter.CHAT);
			// Both revoke listeners share revokeFilter: the nested listener held in
			// revokeListener, and a new instance of the RevokeMessageListener class named here by
			// its package path.
			connection.addSyncStanzaListener(revokeListener, revokeFilter);
			connection.addSyncStanzaListener(new com.quavenia.im.chat.manager.RevokeMessageListener(), revokeFilter);

            // Chat-state notices reach chatStateStanzaListener asynchronously.
            connection.addAsyncStanzaListener(chatStateStanzaListener, chatStateFilter);

            // The call component from the entity factory is optional. It is initialised with the
            // same connection only when present, and reset destroys it.
            if (JXEntityFactory.getInstance().getKurentoCall() != null) {
                JXEntityFactory.getInstance().getKurentoCall().init(connection);
            }
		}
	}

	/**
	 * For each cached room whose conversation is not Deactived and has a skills id, sends a
	 * DepartQueuePacket to that workgroup and waits for the reply; failures are only logged. It
	 * then sets firstConnection so the next authentication does not rejoin, runs reset, and
	 * empties mcsCaches.
	 */
	final void clearAllMcsCache() {
		JXLog.i(JXLog.Module.mcs, "JXMcsUserManager", "clearAllMcsCache",
				"clearAllMcsCache");
		int size = 0;

		if (mcsCaches == null) {
			return;
		}
		size = mcsCaches.size();
		if (size > 0) {
			// The loop uses the size read before it starts. The try around get turns an index that
			// no longer exists, because another thread removed entries, into a skipped slot.
			for (int i = 0; i < size; i++) {
				McsCache mcsCache = null;
				try {
					mcsCache = mcsCaches.get(i);
				} catch (Exception e) {
				}
				if (mcsCache != null) {
					String sessionId = getSessionIdFromJid(mcsCache.roomJID);
					ConversationStore cs = ConversationStore.getInstance();
					String suborgId = cs.getSuborgIdBySessionId(sessionId);
					JXConversation conversation = cs.getConversation(suborgId, JXMessage.ChatType.CUSTOMER_SERVICE);
					if (conversation.getSessionStatus() != JXConversation.SessionStatus.Deactived) {
						if (!TextUtils.isEmpty(conversation.getSkillsId())) {
							try {
								DepartQueuePacket departQueuePacket = new DepartQueuePacket(
										buildWorkgroupJid(conversation.getSkillsId()));
								// nextResultOrThrow waits for the server's answer, or throws on an
								// error reply or timeout. Either failure is logged and the loop
								// moves on to the next room.
								connection.createPacketCollectorAndSend(departQueuePacket)
										.nextResultOrThrow();
							} catch (Exception e) {
								JXLog.e(e.getMessage(), e);
							}
						}
					}
				}
			}
		}
		// Makes the next authentication count as a first connection, so rejoinAfterAuthed does not
		// rejoin rooms that were just departed.
		firstConnection = true;
		reset();

		JXLog.i(
						JXLog.Module.mcs,
						"JXMcsUserManager",
						"clearAllMcsCache",
						"connection closed normal ,now clear mcsCache cache.");

		if (mcsCaches != null) {
			mcsCaches.clear();
		}
	}

	/**
	 * True until the first authentication after startup or after clearAllMcsCache.
	 * rejoinAfterAuthed only flips it on that first call and rejoins rooms on later calls.
	 */
	private boolean firstConnection = true;

	/**
	 * 不需要重新登录xmpp，在认证之后重加入sessions
	 * 
	 * @param connection
	 */
	final void rejoinAfterAuthed(XMPPConnection connection) {
		// The first authenticated connection has nothing to rejoin, so it only clears the flag.
		// Every later call comes from a reconnect.
		if (firstConnection) {
			firstConnection = false;
			return;
		}
		JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "checkSession",
				"connection auth success.");

		for (JXUserSelfQueueListener listener : userSelfQueueListeners) {
			// Status 8 is sent with no skills id and no name before any room is processed.
			listener.onUserSelfStatus(null, 8, null);
		}

		int size = 0;

		if (mcsCaches == null) {
			return;
		}

		size = mcsCaches.size();

		// Handles each cached room in turn. A Waiting conversation is marked Deactived, because
		// its queue request is not restored. Deactived and robot conversations are left as they
		// are. Any other status causes the room to be joined again.
		for (int i = 0; i < size; i++) {
			McsCache mcsCache = mcsCaches.get(i);
			if (mcsCache == null)
				continue;
			String sessionId = getSessionIdFromJid(mcsCache.roomJID);
			ConversationStore cs = ConversationStore.getInstance();
			String suborgId = cs.getSuborgIdBySessionId(sessionId);
			
			JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "rejoinAfterAuthed", "rejoin sessionId=" + sessionId + ", suborgId=" + suborgId);
			String jid = null;

			JXConversation conversation = cs.getConversation(suborgId, JXMessage.ChatType.CUSTOMER_SERVICE);

            // Waiting is tested first, so a pending queue request never leads to a room rejoin.
            if (conversation.getSessionStatus() == JXConversation.SessionStatus.Waiting) {
                conversation.setSessionStatus(JXConversation.SessionStatus.Deactived);
            } else if (conversation.getSessionStatus() == JXConversation.SessionStatus.Deactived
                    || conversation.getSessionStatus() == JXConversation.SessionStatus.ROBOT_Service) {
                JXLog.d(JXLog.Module.mcs, "JXMcsUserManager",
                        "rejoinAfterAuthed", "check session status, sessionId:"
                                + sessionId
                                + ", last session is deactived or robot.");
            } else {
                if (!TextUtils.isEmpty(sessionId)) {
                    JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "rejoinAfterAuthed", "join session : " + sessionId);
                    jid = getJidFromSessionID(sessionId);
                    // Listeners are attached before join, so presences sent during the join
                    // already reach them.
                    MultiUserChat multiUserChat = multiUserChatManager.getMultiUserChat(jid);
                    multiUserChat.addUserStatusListener(userStatusListener);
                    multiUserChat.addParticipantStatusListener(participantStatusListener);
                    multiUserChat.addParticipantListener(participantListener);
                    try {
                        try {
                            synchronized (conversationLock) {
                                // The status is set to Agent_Offline before joining, so the
                                // participant listener can move it to Actived when an agent's
                                // presence arrives. The retry below relies on this value already
                                // being set.
                                conversation.setSessionStatus(JXConversation.SessionStatus.Agent_Offline);
                                multiUserChat.join(JIDUtil
                                        .getPrefixUsernameFromJid(connection
                                                .getUser()));
                                // After a successful join, the conversation is pointed at this
                                // session and the room is recorded once; contains prevents a
                                // second entry for the same room.
                                conversation.setSessionId(sessionId);
                                McsCache cache = new McsCache(jid, conversation.getSkillsId());
                                if (!mcsCaches.contains(cache))
                                    mcsCaches.add(cache);
                            }
                        } catch (SmackException.NoResponseException e) {
                            // A join that got no response is tried once more with the same
                            // nickname. If the retry also fails, the outer catch handles it.
                            synchronized (conversationLock) {
                                multiUserChat.join(JIDUtil
                                        .getPrefixUsernameFromJid(connection
                                                .getUser()));
                                McsCache cache = new McsCache(jid, conversation.getSkillsId());
                                if (!mcsCaches.contains(cache))
                                    mcsCaches.add(cache);
                            }
                        }
                    } catch (Exception e) {
                        // Any failed join, including a failed retry, deactivates and persists the
                        // conversation, detaches the three room listeners, and reports status 6
                        // and end code 1820 to each queue listener.
                        JXLog.e(JXLog.Module.mcs, "JXMcsUserManager",
                                "rejoinAfterAuthed", "join session failed!", e);

                        conversation.setSessionStatus(JXConversation.SessionStatus.Deactived);
                        JXEntityFactory.getInstance()
                                .getConversationManager().updateConversation(conversation);

                        multiUserChat.removeParticipantListener(participantListener);
                        multiUserChat.removeUserStatusListener(userStatusListener);
                        multiUserChat.removeParticipantStatusListener(participantStatusListener);

                        JXLog.e(JXLog.Module.mcs, "JXMcsUserManager",
                                "rejoinAfterAuthed", "join failed, session:"
                                        + sessionId, e);

                        for (JXUserSelfQueueListener listener : userSelfQueueListeners) {
                            listener.onUserSelfStatus(
                                    conversation.getSkillsId(),
                                    6,
                                    conversation.getSubject());
                            listener.onEnded(
                                    conversation.getSkillsId(),
                                    1820);
                            exclusiveAgent = null;
                            alternativeRoutes = null;
                        }
                    }
                } else {
                    JXLog.d(JXLog.Module.mcs, "JXMcsUserManager",
                            "rejoinAfterAuthed",
                            "sessionId is empty, ignore join, conversation:"
                                    + conversation);
                }
            }
		}
	}

	/**
	 * Undoes init without touching the connection. It detaches the workgroup listeners, strips
	 * listeners from every cached room, drops the route table and robot reasons, clears
	 * initialized, and destroys the optional call component. mcsCaches itself is kept;
	 * clearAllMcsCache empties it afterwards.
	 */
	final void reset() {
		if(workGroupManager != null){
			workGroupManager.removeInvitationListener(invitationListener);
			workGroupManager.removeWorkGroupQueueListener(workGroupQueueListener);
		}
		int size = 0;
		
		if (mcsCaches != null) {
			size = mcsCaches.size();
		}
		
		if (size > 0 && multiUserChatManager != null) {
			// Reads the live list size on each pass and gets each room object from the manager by
			// its cached JID.
			for (int i = 0; i < mcsCaches.size(); i++) {
				MultiUserChat multiUserChat = multiUserChatManager
						.getMultiUserChat(mcsCaches.get(i).roomJID);

				/**
				 * 移除房间上的listener
				 */
				multiUserChat.removeListeners();
			}
		}

		// Clearing the route table makes the next fallback download it again.
		alternativeRoutes = null;
		// Lets init register listeners again on the next connection.
		initialized = false;
		robotReasonsCache.clear();

        if (JXEntityFactory.getInstance().getKurentoCall() != null) {
            JXEntityFactory.getInstance().getKurentoCall().onDestroy();
        }
	}

	/**
	 * 请求转接到指定技能组
	 * @param skillsId 客服组Id
	 * @param extendData 扩展内容
     * @param jxMessage
	 */
	public final void transferToCustomerService(String skillsId, String extendData,JXMessage jxMessage) throws JXException {
		// Type 1 is a transfer. The message's JXUID, JXAID and JXQUESTION attributes become the
		// target-message content in joinQueue.
		requestWorkGroup(skillsId, 1, extendData, null,jxMessage);
	}

	/**
	 * 请求转接到指定技能组
	 * @param skillsId 客服组Id
	 */
	public final void transferCustomerService(String skillsId) throws JXException {
		// The same transfer request, sent without extend data or a source message.
		requestWorkGroup(skillsId, 1, null, null, null);
	}

	/**
	 * 请求转接到智能客服
	 *
	 * @param skillsId
	 */
	public final void transferRobot(String skillsId) throws JXException {
		// Type 3 asks for the robot; joinQueue marks the conversation ROBOT_Service before
		// sending.
		requestWorkGroup(skillsId, 3, null, null,null);
	}

	/**
	 * 请求接入到专属客服，取不到专属客服时转接到备选技能组
	 * @param skillsId
	 * @param extendData 扩展内容
	 */
	public final synchronized boolean requestExclusiveCustomerService(String skillsId, String extendData) {
		// A plain request (type 2) through the exclusive-agent path. It returns true on success;
		// otherwise it throws JXException unchecked through sneakyThrow, even though the signature
		// declares nothing.
		return requestServiceInternal(skillsId, extendData, false);
	}

	/** url附加id和token参数 */
	public final String getChatUrlParams() {
		// Builds a query string. Only the '#' between org name and app name is percent-encoded as
		// "%23"; every other value is appended as is. Example: org "acme", app "shop", user "u1",
		// suborg "s1", with no workgroup requested yet, gives
		// "?jidNode=acme%23shop_u1&app=true&suborgId=s1&workgroupId=null&token=<token>".
		StringBuffer sb = new StringBuffer();

		String jidNode = JXConfigManager.getInstance().getOrgName() + "%23"
				+ JXConfigManager.getInstance().getAppName() + "_" + JXEntityFactory.getInstance().getSession().getCurrentUsername();

		sb.append("?");
		sb.append("jidNode=").append(jidNode);
		sb.append("&app=true");
		sb.append("&suborgId=").append(JXConfigManager.getInstance().getSuborgId());
		sb.append("&workgroupId=").append(workgroupId);
		sb.append("&token=").append(JXEntityFactory.getInstance().getSession().getToken());
		return sb.toString();
	}

	/**
	 * 请求转接到专属客服，取不到专属客服时转接到备选技能组
	 * @param skillsId
	 * @param extendData
	 */
	public final synchronized boolean transferExclusiveCustomerService(String skillsId, String extendData){
		// Same as requestExclusiveCustomerService, except the queue request is sent as a transfer
		// (type 1).
		return requestServiceInternal(skillsId, extendData, true);
	}

	/**
	 * Looks up the exclusive agent, which is cached after the first successful HTTP call. When
	 * both its agent node and workgroup node are present, it requests that workgroup with the
	 * agent node as custom data. Missing data or a 1700 failure falls back to the
	 * alternative-route chain. Any other JXException clears both caches and is rethrown; any other
	 * exception becomes code 1005.
	 */
	private synchronized boolean requestServiceInternal(String skillsId,
			String extendData,
			boolean transfer) {
		try {
			final String operationName = "requestExclusiveCustomerService";
			boolean bExclusive = true;
			// The local variable shadows the field, which getExclusiveAgent fills as a side
			// effect. The assignments to this.exclusiveAgent below clear that cache.
			ExclusiveAgent exclusiveAgent = getExclusiveAgent(skillsId);
			if (exclusiveAgent == null
					|| TextUtils.isEmpty(exclusiveAgent.getAgentJidNode())) {
				JXLog.w(JXLog.Module.mcs,
						"JXMcsUserManager",
						"requestExclusiveCustomerService",
						"cannot find exclusiveAgent");
				bExclusive = false;
			}

			// Type 2 marks a first request and type 1 a transfer, matching the operation names
			// chosen in requestWorkGroup.
			int type = 2;

			if (transfer)
				type = 1;

			if (exclusiveAgent == null || TextUtils.isEmpty(exclusiveAgent.getWorkgroupJidNode())
					|| TextUtils.isEmpty(exclusiveAgent.getAgentJidNode())) {
				return requestAlternativeWorkGroup(extendData, type);
			}

			// The workgroup node is reduced to the skills id that requestWorkGroup expects;
			// requestWorkGroup then rebuilds the full workgroup JID from it.
			String skills_id = JIDUtil.getUsernameFromPrefixName(exclusiveAgent
	                .getWorkgroupJidNode());
			try {
				return requestWorkGroup(skills_id, type, extendData,
						exclusiveAgent.getAgentJidNode(),null);
			} catch (Exception e) {
				if (e instanceof JXException) {
					JXException exception = (JXException) e;
					if (exception.getErrorCode() == 1700) {
						return requestAlternativeWorkGroup(extendData, type);
					} else {
						alternativeRoutes = null;
						this.exclusiveAgent = null;

						JXLog.w(JXLog.Module.mcs, "JXMcsUserManager", operationName, " join ExclusiveCustomerService exception");
						throw exception;
					}
				} else {
					this.exclusiveAgent = null;

					alternativeRoutes = null;
					throw new JXException(1005, "requestExclusiveCustomerService failed, occur server internal error.");
				}
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Starts the fallback chain at the route keyed by "<appKey>_<exclusiveWorkgroupName>" with no
	 * agent. Each attempt requests the route's workgroup, reduced to a skills id, and passes the
	 * route's agent JID as custom data. When no starting route exists, both caches are cleared and
	 * code 1700 is thrown.
	 */
	private boolean requestAlternativeWorkGroup(String extendData, int type) {
		try {
			AlternativeRoute route = getAlternativeWorkGroup(JXConfigManager.getInstance().getAppKey() + "_" + exclusiveWorkgroupName, null);
			if (route == null) {
				this.exclusiveAgent = null;
				alternativeRoutes = null;
				JXLog.w(JXLog.Module.mcs, "JXMcsUserManager",
						"requestAlternativeWrokGroup",
						"cannot find getAlternativeWorkGroup");
				throw new JXException(1700,
						"can't find customer service online in server.");
			}

			String workgroup = route.getWorkgroupJid();
			String agent = route.getAgentJid();
			// The starting route is put in the set first, so a chain that leads back to it also
			// stops. Duplicates are detected through AlternativeRoute equals and hashCode.
			Set<AlternativeRoute> tried = new HashSet<>();
			tried.add(route);
			// Walks the alternative route chain. Each failure with code 1700 looks up the route
			// keyed by the workgroup and agent that just failed. The loop ends only on a
			// successful request, on a missing or already tried route, which throws 1700, or on
			// any other error, which clears the cached agent and routes and rethrows.
			while (true) {
				try {
					return requestWorkGroup(
							JIDUtil.getUsernameFromPrefixName(workgroup), type,
							extendData, agent,null);
				} catch (Exception e) {
					if (e instanceof JXException) {
						JXException exception = (JXException) e;
						if (exception.getErrorCode() == 1700) {
							route = getAlternativeWorkGroup(workgroup, agent);
							if (route == null || !tried.add(route)) {
								this.exclusiveAgent = null;
								alternativeRoutes = null;
								JXLog.w(JXLog.Module.mcs,
										"JXMcsUserManager",
										"requestAlternativeWrokGroup",
										"cannot find getAlternativeWorkGroup");
								throw new JXException(
										1700,
										"can't find customer service online in server.");
							}
							workgroup = route.getWorkgroupJid();
							agent = route.getAgentJid();
						} else {
							exclusiveAgent = null;
							alternativeRoutes = null;
							JXLog.w(JXLog.Module.mcs, "JXMcsUserManager",
									"requestAlternativeWrokGroup",
									" join AlternativeWorkGroup exception");
							throw exception;
						}
					} else {
						exclusiveAgent = null;
						alternativeRoutes = null;
						throw new JXException(
								1005,
								"request AlternativeWorkGroup failed, occur server internal error.");
					}
				}
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Sends one queue request and maps every failure to a JXException. Type 2 is logged as
	 * requestCs, type 3 as transferRobot, and any other type as transferCs. It returns true on
	 * success and throws otherwise, so callers never see false. Before joining, it reports status
	 * 1 to each queue listener and leaves the room of any other workgroup the suborg is currently
	 * in.
	 */
	private synchronized boolean requestWorkGroup(String skillsId, int type, String extendData, String customData, JXMessage jxmessage) throws JXException {

		String operation = "transferCs";
        if (type == 2) {
            operation = "requestCs";
        } else if (type == 3) {
            operation = "transferRobot";
        }

		// Null when the skills id was never listed by a workgroup-list call; the conversation
		// lookups below then use a null suborg.
		String suborgId = getSuborgId(skillsId);
		try {
		    // A missing, disconnected or unauthenticated connection fails here with code 1009,
		    // before any listener hears about the request.
		    checkConnection();

			for (JXUserSelfQueueListener listener : userSelfQueueListeners) {
				listener.onUserSelfStatus(skillsId,
						1, null);
			}

			// 确认当前是否存在会话
			JXWorkgroup joined = getJoinedWorkgroup(suborgId);
			// Only a different joined workgroup is left. A request for the same skills id goes
			// straight to joinQueue without leaving the room.
			if (joined != null && (!joined.getMcsId().equals(skillsId))) {// 存在，离开
				JXLog.w(JXLog.Module.mcs, "JXMcsUserManager", operation,
						"current can't request other workGroup, old = "
								+ joined.getMcsId() + ", current :"
								+ skillsId + ", suborgId:" + suborgId);
                ConversationStore conversationStore = ConversationStore.getInstance();
                String sessionId = conversationStore.getConversation(suborgId, JXMessage.ChatType.CUSTOMER_SERVICE).getSessionId();

                if (!TextUtils.isEmpty(sessionId)) {
                    String jid = getJidFromSessionID(sessionId);
                    // A failed leave is only logged, and the cache entry is still removed when it
                    // matches, so the old room is not rejoined after a reconnect.
                    try {
                        multiUserChatManager.getMultiUserChat(jid)
                                .leave();
                    } catch (Exception e) {
                        JXLog.w(JXLog.Module.mcs, "JXMcsUserManager", operation,
                                "request other group, sessionId = " + sessionId);
                    }
                    // The key carries the new skills id; whether it matches the stored entry
                    // depends on McsCache.equals.
                    McsCache cache = new McsCache(jid, skillsId);
                    if (mcsCaches != null) {
                        if (mcsCaches.contains(cache))
                            mcsCaches.remove(cache);
                    }
                }
            }

			// buildWorkgroupJid adds the app-key prefix and the workgroup domain; for example,
			// skills id "sales" with app key "k1" becomes "k1_sales@workgroup.<serviceDomain>".
			String workgroupJID = buildWorkgroupJid(skillsId);
			Workgroup workGroup = workGroupManager
					.getWorkgroup(workgroupJID);

	        joinQueue(skillsId, workGroup, type, extendData, customData, jxmessage);
		} catch (Exception e) {
			JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", operation,
					"request failed, skillsId:" + skillsId + ", type:" + type,
					e);
			// XMPP error replies are mapped by condition. service_unavailable and not_authorized
			// first end any live session, then give 1832 with the leave message when an
			// offline-reception extension is present, 1812 when only a robot extension is present,
			// and 1700 otherwise. forbidden gives 1840 and internal_server_error gives 1005.
			if (e instanceof XMPPException.XMPPErrorException) {
                XMPPError error = ((XMPPException.XMPPErrorException) e)
                        .getXMPPError();
                if (error != null) {
                    if (error.getCondition() == XMPPError.Condition.service_unavailable || error.getCondition() == XMPPError.Condition.not_authorized) {
                        String errorCond = error.getCondition().toString();

                        ConversationStore conversationStore = ConversationStore.getInstance();
                        JXConversation conversation = conversationStore.getConversation(suborgId, JXMessage.ChatType.CUSTOMER_SERVICE);

                        // The skills id is recorded even though the request failed, so the
                        // conversation shows which workgroup was last asked.
                        conversation.setSkillsId(skillsId);
                        String sessionId = conversation.getSessionId();

                        // Only a conversation that still has a session id and is not Deactived is
                        // left and deactivated; an idle one is untouched.
                        if (!TextUtils.isEmpty(sessionId) && conversation.getSessionStatus() != JXConversation.SessionStatus.Deactived) {
                            String jid = getJidFromSessionID(sessionId);
                            try {
                                multiUserChatManager.getMultiUserChat(jid).leave();
                            } catch (Exception e2) {
                                JXLog.w(JXLog.Module.mcs, "JXMcsUserManager", operation,
                                        "force robot , leave session failed, sessionId:" + sessionId);
                            }
                            McsCache cache = new McsCache(getJidFromSessionID(sessionId), skillsId);
                            if (mcsCaches.contains(cache))
                                mcsCaches.remove(cache);

                            conversation.setSessionStatus(JXConversation.SessionStatus.Deactived);
                            JXEntityFactory.getInstance().getConversationManager().updateConversation(conversation);
                        }

                        // The offline-reception extension wins over the robot extension when both
                        // are present, because it is checked first and throws.
                        OfflineReceptionExtension leaveWord = error.getExtension("offlineReception", "jx:mcs:offlineReception");
                        if (leaveWord != null) {
                            JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", operation,
                                    "ext with  offine reception , condition:" + errorCond);
                            throw new JXException(1832, leaveWord.getLeaveMessage());
                        } else {
                            RobotExtension robotExtension = error.getExtension("robot", "jx:mcs:robot");
                            if (robotExtension != null) {
                                JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", operation,
                                        "ext only with robot, condition:" + errorCond);
                                throw new JXException(1812, "can't find customer service online in server, but with robot.");
                            }
                        }
                        JXLog.w(JXLog.Module.mcs, "JXMcsUserManager", operation, "hasn't robot or leaveMsg ext.");
                        throw new JXException(1700,
                                "can't find customer service online in server.");
                    } else if (error.getCondition() == XMPPError.Condition.forbidden) {
                        throw new JXException(
                                1840, "request customer failed, queue User Limit Exceeded.");
                    } else if (error.getCondition() == XMPPError.Condition.internal_server_error) {
                        throw new JXException(1005,
                                "request customer failed, occur server internal error.");
                    }
                }

                // Reached for a null error or any condition not matched above; the exception
                // carries no specific code.
                throw new JXException("connect failure or server reject this request.");
            } else {
				// A JXException raised inside, such as 1009 from checkConnection, passes through
				// unchanged. A missing response becomes 1002, and anything else becomes a generic
				// JXException.
				if (e instanceof JXException) {
					throw (JXException)e;
				} else if (e instanceof SmackException.NoResponseException) {
					throw new JXException(1002, "request customer service no reponse from server." );
				} else {
					throw new JXException("connect failure or server reject this request.");
				}
	        }		
		}
		
		return true;
	}
	
	/**
	 * Null, disconnected and unauthenticated connections all fail with code 1009 and the same
	 * message, so callers cannot tell them apart by code.
	 */
	private void checkConnection() throws JXException {
		if (connection == null) {
			throw new JXException(1009, " connection is null .");
		} else {
			if (!connection.isConnected() || !connection.isAuthenticated()) {
				throw new JXException(1009, " connection is null .");
			}
		}
	}


	/**
	 * 请求排队ROOM邀请
	 * 
	 * @param skillsId
	 *            技能组ID
	 */
	private void joinQueue(String skillsId, Workgroup workGroup, int type,
			String extendData, String customData,JXMessage jxMessage) throws SmackException.NoResponseException,
			SmackException.NotConnectedException, XMPPException.XMPPErrorException {

		// The only join property is the visitor's full JID as the connection reports it.
		Map<String, Object> properties = new HashMap<>();
		properties.put("username", connection.getUser());

		// Called on the workgroup before every join. The room-destroy, invitation-failure and
		// cancel paths make the same call after a session ends.
		workGroup.setRquestAccepted();

		String suborgId = getSuborgId(skillsId);

		ConversationStore conversationStore = ConversationStore.getInstance();
		JXConversation conversation = conversationStore.getConversation(suborgId, JXMessage.ChatType.CUSTOMER_SERVICE);

		// A robot request switches the conversation before the server answers. If the reply is not
		// a RobotIQ, the else branch below only sets the skills id, so the status stays
		// ROBOT_Service.
		if (type == 3) {
			conversation.setSessionStatus(JXConversation.SessionStatus.ROBOT_Service);
		}

        JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "joinRequestQueue", "extendData=" + extendData);


        // Target-message JSON is built only from a source message that has both JXUID and JXAID
        // attributes, and the uid is stored under the key "jxcluid". Example: uid "u1", aid "a1"
        // and question "q" give an object with jxaid "a1", jxcluid "u1" and question "q". A null
        // question is left out, because org.json drops keys put with a null value.
        String targetMessageContent;
        if (jxMessage != null) {
            String jxuid = jxMessage.getStringAttribute(JXMessageAttribute.JXUID.value(), null);
            String jxaid = jxMessage.getStringAttribute(JXMessageAttribute.JXAID.value(), null);
            String question = jxMessage.getStringAttribute(JXMessageAttribute.JXQUESTION.value(), null);

            if (!TextUtils.isEmpty(jxuid) && !TextUtils.isEmpty(jxaid)) {
                JSONObject object = new JSONObject();
                try {
                    object.put("jxaid", jxaid);
                    object.put("jxcluid", jxuid);
                    object.put("question", question);
                    targetMessageContent = object.toString();
                } catch (JSONException e) {
                    // A JSON failure sends the request without target content rather than failing
                    // it.
                    e.printStackTrace();
                    targetMessageContent = null;
                }
            } else {
                targetMessageContent = null;
            }
        } else {
            targetMessageContent = null;
        }

        // The call carries the channel number, extend data, custom data (an agent JID on the
        // exclusive path), target content, and the configured attribute, property and extra sets.
        // An XMPP error reply throws here, and requestWorkGroup maps it to a JXException.
        IQ queueIQ = workGroup.joinQueue(properties, null, type, JXConfigManager.getInstance().getChannelNo(), extendData, customData, targetMessageContent, JXConfigManager.getInstance().getJoinQueueAttributes(), JXConfigManager.getInstance().getJoinQueueProperties(), JXConfigManager.getInstance().getJoinQueueExtras());
		if (queueIQ instanceof RobotIQ) {
			RobotIQ robotIQ = (RobotIQ)queueIQ;

			// cancelWait checks the robot JID recorded here: while it is set, cancelling does not
			// leave a room.
			ConversationStore.getInstance().setRobotJid(robotIQ.to);

			JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "joinRequestQueue", "with robot, type:" + type + " , robot sessionid = " + robotIQ.robotSessionId);
            // Kept so sendRobotFeedback can send it.
            robotSessionId = robotIQ.robotSessionId;

            conversation.setSkillsId(skillsId);
            conversation.setSessionStatus(JXConversation.SessionStatus.ROBOT_Service);

            // The robot switch is persisted at once, because this path does not join a room, so
            // the invitation handler never updates it.
            JXEntityFactory.getInstance().getConversationManager().updateConversation(conversation);

            // For an explicit robot transfer, any human session still recorded on the conversation
            // is left and its cache entry dropped. A failed leave is only logged.
            if (type == 3) {
                String sessionId = conversation.getSessionId();

                if (!TextUtils.isEmpty(sessionId)) {
                    String jid = getJidFromSessionID(sessionId);
                    try {
                        multiUserChatManager.getMultiUserChat(jid).leave();
                    } catch (Exception e) {
                        JXLog.e(JXLog.Module.mcs, "JXMcsUserManager",
                                "joinRequestQueue", "force robot , leave session failed, sessionId:" + sessionId, e);
                    }

                    McsCache cache = new McsCache(jid, skillsId);
                    if (mcsCaches != null) {
                        if (mcsCaches.contains(cache)) {
                            mcsCaches.remove(cache);
                        }
                    }
                }
            }

            // Status 3 carries the robot name. The reasons fetch runs once per registered
            // listener, and only when the config flag is on; after the first successful fetch, the
            // per-suborg cache answers the remaining calls.
            for (JXUserSelfQueueListener listener : userSelfQueueListeners) {
                listener.onUserSelfStatus(
                        skillsId, 3, robotIQ.name);
                if (JXImManager.Config.getInstance().useZhuiYiBot()) {
                    getRobotUnSatisfiedReasons(suborgId);
                }
            }
        } else {
            // A human route clears any robot JID, so cancelWait will leave the room again.
            ConversationStore.getInstance().setRobotJid(null);

            JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "joinRequestQueue", "with customer service, type:" + type);

            conversation.setSkillsId(skillsId);
        }
	}

    /**
     * A single chat-state callback; while it is null, incoming chat-state notices are ignored.
     */
    private JXChatStateListener chatStateListener = null;

    /**
     * Matches normal-type messages carrying the prepare extension, the same element and namespace
     * registered for JXChatStateExtension in the static block.
     */
    private final AndFilter chatStateFilter = new AndFilter(MessageTypeFilter.NORMAL,
            new StanzaExtensionFilter("sp", "urn:xmpp:prepare"));

    /**
     * Maps chat-state notices to callbacks, using the session id taken from the sender's JID.
     * Composing with text calls onTextChange; composing with empty text, or gone, calls onStop;
     * recording calls onRecording. Any other state is ignored.
     */
    private final StanzaListener chatStateStanzaListener = new StanzaListener() {
        @Override
        public void processPacket(Stanza packet) {
            if (packet instanceof Message) {
                Message message = (Message) packet;
                JXChatStateExtension chatStateExtension =
                        message.getExtension("sp", "urn:xmpp:prepare");
                if (chatStateExtension != null) {
                   if (chatStateListener != null) {
                       String jid = message.getFrom();
                       String session = JIDUtil.getSessionId(jid);
                       if (chatStateExtension.getState().equals("composing")) {
                           // The composing text travels in the message body. A message that parses
                           // to nothing is logged and dropped.
                           JXMessage jxMessage = MessageJsonUtil.parseFromXmpp(message);
                           if (jxMessage == null) {
                               JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "chatStateMessageListener", "message is none , session id =" + session);
                               return;
                           }
                           // Composing notices are expected to parse as a TextMessage, and an
                           // empty content is treated the same as gone.
                           TextMessage textMessage = (TextMessage)jxMessage;
                           if (TextUtils.isEmpty(textMessage.getContent())) {
                               chatStateListener.onStop(session);
                               JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "chatStateMessageListener", "get chat state gone message , session id =" + session);
                               return;
                           } else {
                               chatStateListener.onTextChange(textMessage.getContent(), session);
                           }

                       } else if (chatStateExtension.getState().equals("recording")) {
                           chatStateListener.onRecording(session);
                       } else if (chatStateExtension.getState().equals("gone")) {
                           chatStateListener.onStop(session);
                           JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "chatStateMessageListener", "get chat state gone message , session id =" + session);
                       }
                   }
                }

            }
        }
    };

	/**
	 * Handles a workgroup invitation to a room. It first records the room's session against the
	 * invitation's suborg, so later listeners can resolve the suborg from the session id. If the
	 * room is already joined, it only re-reports the current state. Otherwise it joins with the
	 * three room listeners attached, sends the hidden message, updates the conversation, and
	 * caches the room.
	 */
	private WorkgroupInvitationListener invitationListener = new WorkgroupInvitationListener() {
		@Override
		public void invitationReceived(WorkgroupInvitation invitation) {
			String jidnode = invitation
					.getGroupChatName();
			String workgroupName = invitation
					.getWorkgroupName();
            String skillsId = getSkillsIdFromJid(workgroupName);

            String sessionId = getSessionIdFromJid(jidnode);
			String suborgId = invitation.getSuborgId();

			MultiUserChat multiUserChat = multiUserChatManager.getMultiUserChat(jidnode);

			JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "invitation", "received suborgId=" + suborgId + ", sessionId:" + sessionId + ", skillsId=" + skillsId);

			ConversationStore cs = ConversationStore.getInstance();
			// Stored before any other step, because the participant and destroy listeners find the
			// suborg only through this session mapping.
			cs.putSessionSuborg(sessionId, suborgId);

			/**
			 * 如果已经加入，忽略重新加入流程
			 */
			if (multiUserChat.isJoined()) {
				JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "invitation", "session is joined, ignore rejoin, sessionId:" + sessionId);
				ConversationStore conversationStore = ConversationStore.getInstance();
				JXConversation conversation = conversationStore.getConversation(suborgId, JXMessage.ChatType.CUSTOMER_SERVICE);
                conversation.setSkillsId(skillsId);
                // For a room that is already joined, an Actived conversation reports status 4 with
                // the cached agent nickname, which is null when the room is not cached. Any other
                // status reports 2.
                if (conversation.getSessionStatus() == JXConversation.SessionStatus.Actived) {
					McsCache mcsCache = getCacheByRoomJID(jidnode);
					String agentNickName = null;
					if (mcsCache != null) {
						agentNickName = mcsCache.agentNickName;
						conversation.setNickname(agentNickName);
					}

					for (JXUserSelfQueueListener listener : userSelfQueueListeners) {
						listener.onUserSelfStatus(skillsId,
								4, agentNickName);
					}
                } else {
                    for (JXUserSelfQueueListener listener : userSelfQueueListeners) {
                        listener.onUserSelfStatus(skillsId, 2, null);
                    }
				}
				return;
			}

            // The whole join and conversation update runs under conversationLock, so it does not
            // interleave with kick, rejoin or agent-join handling.
            synchronized (conversationLock) {
                McsCache cache = new McsCache(jidnode, skillsId);

                try {
                    multiUserChat.addUserStatusListener(userStatusListener);
                    multiUserChat.addParticipantStatusListener(participantStatusListener);
                    multiUserChat.addParticipantListener(participantListener);
                    try {
                        multiUserChat.join(JIDUtil
                                .getPrefixUsernameFromJid(connection.getUser()));
                    } catch (SmackException.NoResponseException e) {
                        // A join with no response is retried once; a second failure falls to the
                        // outer catch.
                        JXLog.w(JXLog.Module.mcs, "JXMcsUserManager", "invitation", "join session :" + sessionId + " no response, now rejoin.");
                        multiUserChat.join(JIDUtil
                                .getPrefixUsernameFromJid(connection.getUser()));
                    }

                    // Sent right after joining. A send failure is only logged, and the join still
                    // counts.
                    sendHiddenMessage(multiUserChat);

                    JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "invitation",
                            "skillsId:" + skillsId + ",sessionID:" + sessionId);
                    try {
                        JXConversation conversation = cs.getConversation(suborgId, JXMessage.ChatType.CUSTOMER_SERVICE);
                        conversation.setSkillsId(skillsId);
                        conversation.setSessionId(sessionId);

                        String workgroupNickName = null;

                        // The display name comes from the cached workgroup list; it is null if
                        // that list was never loaded or lacks this skills id.
                        if (getWorkgroupByMcsId(skillsId) != null) {
                            workgroupNickName = getWorkgroupByMcsId(skillsId).getDisplayName();
                        }

                        // A "recall" invitation goes straight to Actived, is written through the
                        // conversation DAO by suborg and session, and reports status 5. Any other
                        // invitation leaves the conversation Waiting and reports status 2.
                        if ("recall".equals(invitation.getType())) {
                            ConversationStore store = ConversationStore.getInstance();
                            store.setRobotJid(null);

                            JXConversation.SessionStatus status = JXConversation.SessionStatus.Actived;
                            conversation.setSessionStatus(status);
                            conversation.setSessionId(sessionId);
                            JXLog.i(JXLog.Module.mcs, "JXMcsUserManager", "invitation",
                                    "recall Actived updateMcsSession count:"
                                            + JXEntityFactory.getInstance().getConversationDao().updateMcsSession(
                                                    suborgId, sessionId, status));

                            for (JXUserSelfQueueListener listener : userSelfQueueListeners) {
                                listener.onUserSelfStatus(
                                        getSkillsIdFromJid(workgroupName),
                                        5,
                                        workgroupNickName);
                            }
                        } else {
                            conversation.setSessionStatus(JXConversation.SessionStatus.Waiting);
                            conversation.setSessionId(sessionId);
                            JXEntityFactory.getInstance().getConversationManager().updateConversation(conversation);
                            for (JXUserSelfQueueListener listener : userSelfQueueListeners) {
                                listener.onUserSelfStatus(
                                        getSkillsIdFromJid(workgroupName),
                                        2,
                                        workgroupNickName);
                            }
                        }
                    } catch (Exception e) {
                        // A failed status update is only logged. The room is still added to the
                        // cache below, because the join itself succeeded.
                        JXLog.e(JXLog.Module.mcs, "JXMcsUserManager",
                                "invitation", "db updateMucStatus exception.", e);
                    }

                    if (!mcsCaches.contains(cache)) {
                        mcsCaches.add(cache);
                    }
                } catch (Exception e) {
                    // A failed join detaches the listeners, marks the conversation Deactived with
                    // this session id, leaves the queue, and reports status 6 and end code 1820.
                    JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", "invitation",
                            "join session failed!", e);

                    multiUserChat
                            .removeParticipantStatusListener(participantStatusListener);
                    multiUserChat.removeUserStatusListener(userStatusListener);
                    multiUserChat
                            .removeParticipantListener(participantListener);

                    try {
                        ConversationStore conversationStore = ConversationStore.getInstance();
                        JXConversation conversation = conversationStore.getConversation(suborgId, JXMessage.ChatType.CUSTOMER_SERVICE);
                        conversation.setSessionId(sessionId);
                        conversation.setSessionStatus(JXConversation.SessionStatus.Deactived);
                        JXEntityFactory.getInstance().getConversationManager().updateConversation(conversation);
                    } catch (Exception e1) {
                        JXLog.e(JXLog.Module.mcs, "JXMcsUserManager",
                                "invitation", "update session state deactive failed, skillsId;" + skillsId + ",sessionID:" + sessionId, e);
                    }

                    Workgroup workGroup = null;
                    // 取消当前工作组排队请求
                    try {
                        JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "invitation", "exit conversation departQueue...");
                        workGroup = workGroupManager.getWorkgroup(workgroupName);
                        workGroup.departQueue();
                    } catch (Exception e1) {
                        JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", "invitation", "exit conversation departQueue exception.", e);
                    } finally {
                        // The finally block fetches the workgroup again and resets it whether or
                        // not departQueue threw, so the next request starts from the same state as
                        // after a normal end.
                        workGroup = workGroupManager
                                .getWorkgroup(workgroupName);
                        workGroup.setRquestAccepted();
                    }

                    for (JXUserSelfQueueListener listener : userSelfQueueListeners) {
                        listener.onUserSelfStatus(skillsId,
                                6, null);
                        listener.onEnded(skillsId,
                                1820);
                        exclusiveAgent = null;
                        alternativeRoutes = null;
                    }
                }
            }
		}
	};

	/**
	 * Receives queue events keyed by workgroup JID and converts them to skills ids before calling
	 * out.
	 */
	private WorkGroupQueueListener workGroupQueueListener = new WorkGroupQueueListener() {

		@Override
		public void queuePositionUpdated(String skillsId, int position,
				String queueName) {
			String id = getSkillsIdFromJid(skillsId);

			for (JXUserSelfQueueListener listener : userSelfQueueListeners) {
				listener.onUserSelfQueueUpdate(id, position, queueName);
			}
		}

		// Wait-time updates are ignored.
		@Override
		public void queueWaitTimeUpdated(String skillsId, int timeRemaining) {
		}

		// Ends the visitor's session when the server removes it from a queue. The first departure
		// notice for a Workgroup only sets its depart-from-server flag and returns with no
		// callbacks. Every later notice runs cancelWait with both flags true; that call
		// deactivates the conversation and leaves the room but reports nothing, so this method
		// then reports status 6 and end code 1823.
		@Override
		public void departedQueue(String skillsId) {
			String skills = getSkillsIdFromJid(skillsId);
			String suborgId = getSuborgId(skills);
			JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "queueListener",
					"departedQueue, skillsId:" + skills + ", suborgId="
							+ suborgId);
			try {
				Workgroup workGroup = workGroupManager.getWorkgroup(skillsId);

				if (!workGroup.isIsdepartFromServer()) {
					workGroup.setIsdepartFromServer(true);
					JXLog.d(JXLog.Module.mcs, "JXMcsUserManager",
							"queueListener", "set is depart from server");
					return;
				}

				// With disconnectOutRoom and endByUser both true, cancelWait skips the Waiting
				// check and departQueue, and uses leaveOut rather than endSession.
				cancelWait(skills, true, true);
			} catch (Exception e) {
				// If cancelWait fails, for example with 1009 when the connection is gone, the
				// conversation is still forced to Deactived before the callbacks below run.
				JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", "queueListener",
						"departedQueue, skillsId:" + skills, e);
				synchronized (conversationLock) {
					ConversationStore conversationStore = ConversationStore
							.getInstance();
					JXConversation conversation = conversationStore.getConversation(suborgId,
							JXMessage.ChatType.CUSTOMER_SERVICE);
					conversation.setSessionStatus(JXConversation.SessionStatus.Deactived);
					JXEntityFactory.getInstance().getConversationManager().updateConversation(conversation);
				}
			}
			for (JXUserSelfQueueListener listener : userSelfQueueListeners) {
				listener.onUserSelfStatus(skills, 6, null);
				listener.onEnded(skills, 1823);
				exclusiveAgent = null;
				alternativeRoutes = null;
			}
		}

		@Override
		public void joinedQueue(String skillsId) {

		}
	};

	/**
	 * Watches room presences for a MUC destroy element, which ends a session. It skips sessions
	 * already Deactived, and Waiting conversations whose current session is a different one.
	 * Otherwise it deactivates the conversation if this is its current session, strips the room
	 * listeners, drops the cache entry, resets the workgroup, and reports status 6 with an end
	 * code chosen by the destroy reason.
	 */
	private PresenceListener participantListener = new PresenceListener() {
        @Override
        public void processPresence(Presence packet) {
            MUCUser mucUser = MUCUser.from(packet);
            if (mucUser != null) {
                Destroy destroy = mucUser.getDestroy();
                if (destroy != null) {
                    String jid = packet.getFrom();
                    String jidWithoutResource = XmppStringUtils
                            .parseBareJid(jid);
                    String sessionId = getSessionIdFromJid(jidWithoutResource);

                    ConversationStore conversationStore = ConversationStore.getInstance();
                    String suborgId = conversationStore.getSuborgIdBySessionId(sessionId);

                    JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "detroyPres",
                            "destroy session :" + sessionId + ",suborgId=" + suborgId);

                    synchronized (sessionLock) {
                        // The skills id is read from the conversation DAO by session id, not from
                        // the in-memory conversation.
                        String skillsId = JXEntityFactory.getInstance().getConversationDao().getSkillsIdBySessionId(sessionId);

                        JXConversation conversation = conversationStore.getConversation(suborgId, JXMessage.ChatType.CUSTOMER_SERVICE);

                        String workgroup = JXMcsUserManager.buildWorkgroupJid(skillsId);

                        if (conversation.getSessionStatus() == JXConversation.SessionStatus.Deactived) {
                            JXLog.d(JXLog.Module.mcs, "JXMcsUserManager",
                                    "detroyPres", "session is deactived, don't callback :" + sessionId);
                            return;
                        }

                        if (conversation.getSessionStatus() == JXConversation.SessionStatus.Waiting && !sessionId.equals(conversation.getSessionId())) {
                            JXLog.d(JXLog.Module.mcs, "JXMcsUserManager",
                                    "detroyPres", "session is waiting, don't callback :" + sessionId);
                            return;
                        }

                        // A destroy for an older room still triggers cleanup and callbacks, but
                        // only the current session changes the conversation status.
                        if (sessionId.equals(conversation.getSessionId())) {
                            JXLog.w(JXLog.Module.mcs, "JXMcsUserManager", "detroyPres", "conversation change to deactive.");
                            conversation.setSessionStatus(JXConversation.SessionStatus.Deactived);
                            JXEntityFactory.getInstance().getConversationManager().updateConversation(conversation);
                        }

                        MultiUserChat multiUserChat = multiUserChatManager.getMultiUserChat(jidWithoutResource);
                        multiUserChat.removeListeners();

                        McsCache cache = new McsCache(jidWithoutResource, skillsId);
                        mcsCaches.remove(cache);

                        Workgroup workGroup = workGroupManager.getWorkgroup(workgroup);
                        workGroup.setRquestAccepted();

                        String agentNickName = null;

                        McsCache mcsCache = getCacheByRoomJID(jidWithoutResource);
                        if (mcsCache != null) {
                            agentNickName = mcsCache.agentNickName;
                        }

                        // A destroy whose reason equals the fixed string below ends with code
                        // 1834; a missing or any other reason ends with 1821. Both report status 6
                        // with the nickname from getCacheByRoomJID, which is null when no entry
                        // for the room remains.
                        if (destroy.getReason() == null || !destroy.getReason()
                                .equals("xTimeout20160815_v3dot2dot9")) {
                            for (JXUserSelfQueueListener listener : userSelfQueueListeners) {
                                listener.onUserSelfStatus(skillsId,
                                        6, agentNickName);
                                listener.onEnded(skillsId,
                                        1821);
                                exclusiveAgent = null;
                                alternativeRoutes = null;
                            }
                        } else {
                            JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", "detroyPres", "time out over session");
                            for (JXUserSelfQueueListener listener : userSelfQueueListeners) {
                                listener.onUserSelfStatus(skillsId,
                                        6, agentNickName);
                                listener.onEnded(skillsId,
                                        1834);
                                exclusiveAgent = null;
                                alternativeRoutes = null;
                            }
                        }
                    }
                }
            }
        }
    };

	/**
	 * Tracks other occupants of a joined room. An occupant joining activates the conversation, the
	 * last occupant leaving can mark it Agent_Offline, and a kick of another occupant clears the
	 * evaluated flag.
	 */
	private ParticipantStatusListener participantStatusListener = new ParticipantStatusListener() {

		@Override
		public void banned(String participant, String by, String reason) {

		}

		@Override
		public void joined(String participant, Presence presence) {
			// 排除自己
			String name = XmppStringUtils.parseResource(participant);
			// The visitor's own nickname is "<appKey>_<current username>". Presences under that
			// resource are the visitor's own and are ignored.
			String self = JXConfigManager.getInstance().getAppKey()
					+ "_"
					+ JXEntityFactory.getInstance().getSession()
							.getCurrentUsername();

			if (name.equals(self)) {
				return;
			}

			// 确认是否为坐席用户进入会话

			String room = XmppStringUtils.parseBareJid(participant);
			String sessionId = getSessionIdFromJid(room);
			ConversationStore conversationStore = ConversationStore.getInstance();
			String suborgId = conversationStore.getSuborgIdBySessionId(sessionId);
			JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "joined",
					"has other user incoming session:" + sessionId
							+ ", username:" + name + ", suborgId=" + suborgId);

			JXConversation conversation = conversationStore.getConversation(suborgId, JXMessage.ChatType.CUSTOMER_SERVICE);

			// Any other occupant joining moves the conversation to Actived for this room's session
			// and persists it, before the nickname is known.
			synchronized (conversationLock) {
				conversation.setSessionId(sessionId);
				conversation.setSessionStatus(JXConversation.SessionStatus.Actived);
				JXEntityFactory.getInstance().getConversationManager().updateConversation(conversation);
                JXLog.i(JXLog.Module.mcs, "JXMcsUserManager", "joined", "has customer service join session. conversaton convert to actived,conversation:" + conversation);
			}

			// A presence with status "member" stops after activation, so no nickname is stored and
			// no status 4 is reported.
			if ("member".equals(presence.getStatus())) {
				return;
			}
			MUCUser user = MUCUser.from(presence);
			String nick = null;
			if (user != null) {
				MUCItem item = user.getItem();
				if (item != null) {
					nick = item.getNick();
					JXLog.i(JXLog.Module.mcs, "JXMcsUserManager", "joined",
							"agent nick=" + nick);

					McsCache cache = getCacheByRoomJID(room);
					// The nickname is stored on the conversation, the room's cache entry and the
					// McsUser singleton only when the room is cached. Otherwise only the status 4
					// callback carries it.
					if (cache != null) {
						/** 也要保存AgentNick Name */
						conversation.setNickname(nick);
						cache.setAgentNickName(nick);
                        cache.setAgentJidnode(name);
                        JXLog.d("AbstractMemberStatusListener setAgentNickName = " + nick);
                        JXLog.d("AbstractMemberStatusListener setAgentJidNode = " + name);
                        JXImManager.McsUser.getInstance().setAgentNickName(nick);
                        JXImManager.McsUser.getInstance().setAgentJidNode(name);
                    }
				}
			}

			// Status 4 is reported with the nickname, which is null when the presence had no MUC
			// item.
			for (JXUserSelfQueueListener listener : userSelfQueueListeners) {
				listener.onUserSelfStatus(conversation.getSkillsId(),
						4, nick);
			}
		}

		@Override
		public void kicked(String participant, String by, String reason) {
			String nick = XmppStringUtils.parseResource(participant);
			JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "kick", "nick="
					+ nick + ", reason=" + reason + ", actor:" + by);
			ConversationStore conversationStore = ConversationStore.getInstance();
			// Looks up the customer-service conversation with a null suborg and only resets its
			// evaluated flag; a missing conversation is ignored.
			JXConversation conversation = conversationStore.getConversation(null, JXMessage.ChatType.CUSTOMER_SERVICE);

			if (conversation == null) {
				return;
			}
			conversation.setEvaluated(false);
		}

		@Override
		public void left(String participant) {
			String room = XmppStringUtils.parseBareJid(participant);
			String sessionId = getSessionIdFromJid(room);

			MultiUserChat multiUserChat = multiUserChatManager.getMultiUserChat(room);
			String username = XmppStringUtils.parseResource(participant);
			JXLog.i(JXLog.Module.mcs, "JXMcsUserManager", "left",
					"has member left sessionId:" + sessionId + ", username:"
							+ username);

			String self = JXConfigManager.getInstance().getAppKey()
					+ "_"
					+ JXEntityFactory.getInstance().getSession()
							.getCurrentUsername();
			// The visitor's own departure is ignored here.
			if (username.equals(self)) {
				return;
			}

			// A count above one, for example 2, returns without change. At 1 or 0, a one-shot
			// presence watcher is installed.
			int occupantCount = multiUserChat.getOccupantsCount();
            ConversationStore conversationStore = ConversationStore.getInstance();
            String suborgId = conversationStore.getSuborgIdBySessionId(sessionId);
            JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "memberStatusListener", "participant leaveOut, username:" + username + ", occupantsCount=" + occupantCount + ", sessionId=" + sessionId + ", suborgId=" + suborgId);

			if (occupantCount > 1)
				return;

			multiUserChat.addParticipantListener(new PresenceListener() {
				@Override
				public void processPresence(Presence presence) {
					// The watcher removes itself first, so it examines only the next presence in
					// the room, whoever sends it.
					multiUserChat
							.removeParticipantListener(this);

					String skillsId = JXEntityFactory.getInstance()
							.getConversationDao().getSkillsIdBySessionId(sessionId);

					// 最后一个成员离开访客的会话
					if (presence.getType() == Presence.Type.unavailable && !"xOut".equals(presence.getStatus())) {
                        // Only an unavailable presence whose status is not "xOut" marks the
                        // conversation Agent_Offline. It then calls onMcsOffline on each status
                        // listener with the skills id stored for the session.
                        synchronized (conversationLock) {
                            JXLog.d(JXLog.Module.mcs, "JXMcsUserManager",
                                    "left",
                                    "participant offline, username:"
                                            + username);

                            JXConversation conversation = ConversationStore.getInstance()
                                    .getConversation(suborgId, JXMessage.ChatType.CUSTOMER_SERVICE);
                            if (conversation != null) {
                                JXLog.i(JXLog.Module.mcs, "JXMcsUserManager", "left", "conversation change to Agent_Offline.");
                                conversation.setSessionStatus(JXConversation.SessionStatus.Agent_Offline);
                                JXEntityFactory.getInstance().getConversationManager().updateConversation(conversation);
                            }

                            for (JXMcsStatusListener listener : mcsStatusListeners) {
                                listener.onMcsOffline(skillsId);
                            }
                        }
					}
				}
			});
		}

		@Override
		public void nicknameChanged(String participant, String newNickname) {

		}
	};

	/**
	 * Returns the alternative for the route (workgroupJid, agentNode), downloading the route table
	 * on first use. The response holds an "imroutes" array; each item has a "main" and an
	 * "alternative" object, each with a workgroupJID and an optional agentJID. A non-200 status,
	 * an empty array, or any parse or network error leaves the table null and returns null, so the
	 * next call downloads again.
	 */
	private AlternativeRoute getAlternativeWorkGroup(String workgroupJid,
			String agentNode) {
		final String operationName = "getAlternativeWorkGroup";
		try {
			if (alternativeRoutes == null) {
				String path = JXEntityFactory.getInstance().getUri().getImRoutesPath();

				JXResponseEntity responseEntity = HttpRequestUtil.request(
						JXConfigManager.getInstance().getRequestUrl(path), null, "GET");

				int code = responseEntity.getCode();
				String result = responseEntity.getContent();

				if (200 == code) {
					JXLog.d(JXLog.Module.mcs, "JXMcsUserManager",
							operationName,
							"getAlternativeWorkGroup success, result = "
									+ result);

					JSONObject json = new JSONObject(result);
					JSONArray array = json.getJSONArray("imroutes");
					// The map is created only for a non-empty array. getJSONArray throws when the
					// key is absent, and the catch turns that into a null result.
					if (array != null && array.length() > 0) {
						alternativeRoutes = new HashMap<AlternativeRoute, AlternativeRoute>();

						for (int i = 0; i < array.length(); i++) {
							JSONObject jsonObject = array.getJSONObject(i);
							JSONObject main = jsonObject
									.getJSONObject("main");
							String workgroup = main.getString("workgroupJID");

							// agentJID is optional, so a main route without it is keyed by
							// workgroup alone. That is how the first lookup, made with a null
							// agent, finds its entry.
							String agent = null;
							if (main.has("agentJID")) {
								agent = main.getString("agentJID");
							}
							AlternativeRoute mainRoute = new AlternativeRoute(
									workgroup, agent);

							JSONObject alternative = jsonObject
									.getJSONObject("alternative");
							workgroup = alternative.getString("workgroupJID");
							agent = null;
							if (alternative.has("agentJID")) {
								agent = alternative.getString("agentJID");
							}

							AlternativeRoute alternativeRoute = new AlternativeRoute(
									workgroup, agent);
							alternativeRoutes.put(mainRoute,
									alternativeRoute);
						}
					}
				} else {
					JXLog.w(JXLog.Module.config, "JXMcsUserManager",
							operationName, "getAlternativeWorkGroup failed , code:"
									+ code + ", resjson:" + result);
				}
			}

			if (alternativeRoutes != null) {
				// A probe key built from the same two fields. The lookup depends on
				// AlternativeRoute equals and hashCode treating it like the stored key.
				AlternativeRoute key = new AlternativeRoute();
				key.setAgentJid(agentNode);
				key.setWorkgroupJid(workgroupJid);
				AlternativeRoute alternativeRoute = alternativeRoutes.get(key);

				if (alternativeRoute != null) {
					JXLog.d(JXLog.Module.mcs, "JXMcsUserManager",
							operationName,
							"get alternative im enable route = "
									+ alternativeRoute);
					return alternativeRoute;
				}
			}
			return null;
		} catch (Exception e) {
			JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", operationName,
					"get alternative routes exception = " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Fetches the exclusive-agent record once and caches it in the field. The argument, which
	 * requestServiceInternal fills with its skills id, builds the request path. Empty input
	 * returns null without touching the cache. A non-200 status or any exception leaves the field
	 * as it was, so a cached agent is still returned and a missing one stays null.
	 */
	private ExclusiveAgent getExclusiveAgent(String suborgId) {
		if (TextUtils.isEmpty(suborgId)) {
			return null;
		}

		final String operationName = "getExclusiveAgent";
		String path = JXEntityFactory.getInstance().getUri().getExclusiveAgentPath(suborgId);

		String url = JXConfigManager.getInstance().getRequestUrl(path);

		try {
			if (exclusiveAgent == null) {
				JXResponseEntity responseEntity = HttpRequestUtil
						.request(url, null, "GET");
				int code = responseEntity.getCode();
				String result = responseEntity.getContent();

				if (200 == code) {
					JXLog.d(JXLog.Module.mcs, "JXMcsUserManager",
							operationName,
							"getExclusiveAgent success, ExclusiveAgent = "
									+ result);
					JSONObject json = new JSONObject(result);

					String workgroupJidNode = null;
					String agentJidNode = null;
					// Either JSON key may be absent. The agent is then built with a null part,
					// which requestServiceInternal treats as having no exclusive agent.
					if (json.has("agentJIDNode")) {
						agentJidNode = json.getString("agentJIDNode");
					}

					if (json.has("workgroupJIDNode")) {
						workgroupJidNode = json.getString("workgroupJIDNode");
					}
					exclusiveAgent = new ExclusiveAgent(agentJidNode,
							workgroupJidNode);
				} else {
					JXLog.w(JXLog.Module.config, "JXMcsUserManager",
							operationName, "getExclusiveAgent failed , code:"
									+ code + ", resjson:" + result);
				}
			}
		} catch (Exception e) {
			JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", operationName,
					"getExclusiveAgent exception =" + e.getMessage(), e);
		}
		return exclusiveAgent;
	}

	/**
	 * Lazy creation with a second null check inside the class lock, so concurrent first callers
	 * build only one manager.
	 */
	public static JXMcsUserManager getInstance() {
		if (instance == null)
			synchronized (JXMcsUserManager.class) {
				if (instance == null)
					instance = new JXMcsUserManager();
			}
		return instance;
	}

	/**
	 * Null is ignored, and contains prevents adding the same listener twice, so each listener is
	 * called once per event.
	 */
	public final void addUserSelfQueueListener(
			JXUserSelfQueueListener userSelfQueueListener) {
		if (userSelfQueueListener == null) {
			return;
		}

		if (!userSelfQueueListeners.contains(userSelfQueueListener)) {
			userSelfQueueListeners.add(userSelfQueueListener);
		}
	}

    /**
     * Replaces any earlier chat-state listener; passing null turns chat-state callbacks off.
     */
    public final void setChatStateListener(JXChatStateListener chatStateListener) {
        this.chatStateListener = chatStateListener;
    }

	public final void addMcsStatusListener(JXMcsStatusListener statusListener) {
		if (statusListener == null) {
			return;
		}

		if (!mcsStatusListeners.contains(statusListener)) {
			mcsStatusListeners.add(statusListener);
		}
	}

	public final void removeUserSelfQueueListener(
			JXUserSelfQueueListener userSelfQueueListener) {
		if (userSelfQueueListener == null) {
			return;
		}

		userSelfQueueListeners.remove(userSelfQueueListener);
	}

	public final void removeMcsStatusListener(
			JXMcsStatusListener statusListener) {
		if (statusListener == null) {
			return;
		}

		mcsStatusListeners.remove(statusListener);
	}

	/**
	 * 设置技能组与分组织的对应表
	 * 
	 * @param skillsId
	 * @param suborgId
	 */
	public final String putWorkgroupSuborg(String skillsId, String suborgId) {
		// ConcurrentHashMap rejects null keys and values, so null inputs return null instead of
		// throwing. Otherwise it returns the suborg id previously mapped to this skills id, or
		// null if there was none.
		if (skillsId == null || suborgId == null) {
			return null;
		}

		return workgroupSuborgMap.put(skillsId, suborgId);
	}

	/**
	 * 根据技能组获取分组织Id
	 * 
	 * @param skillsId
	 */
	public final String getSuborgId(String skillsId) {
		// Returns null for an unknown skills id. A null skills id throws NullPointerException from
		// ConcurrentHashMap.
		return workgroupSuborgMap.get(skillsId);
	}

	/**
	 * Returns the workgroup the suborg's conversation is still in, or null. It returns null when
	 * the conversation is Deactived or in robot service, has no skills id or session id, the room
	 * manager is not ready, or the room is not joined. It also removes the conversation's
	 * unevaluated message, so it is not a pure query.
	 */
	public final JXWorkgroup getJoinedWorkgroup(String suborgId) {
		JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "isNeedRequest",
				"suborgId: " + suborgId);

		ConversationStore conversationStore = ConversationStore.getInstance();
		JXConversation conversation = conversationStore.getConversation(suborgId, JXMessage.ChatType.CUSTOMER_SERVICE);
		conversation.removeUnevaluatedMessage();

		if (conversation.getSessionStatus() == JXConversation.SessionStatus.Deactived
				|| conversation.getSessionStatus() == JXConversation.SessionStatus.ROBOT_Service
				|| TextUtils.isEmpty(conversation.getSkillsId())) {
			return null;
		}

		String sessionId = conversation.getSessionId();

		if (!TextUtils.isEmpty(sessionId) && multiUserChatManager != null) {
			String jid = getJidFromSessionID(sessionId);
			MultiUserChat multiUserChat = multiUserChatManager.getMultiUserChat(jid);
			if (multiUserChat.isJoined()) {
				return new JXWorkgroup(conversation.getSkillsId(), conversation.getSubject());
			}
		}
		return null;
	}

	/**
	 * 请求接入自定的客服
	 * 
	 * @param skillsId
	 */
	public final synchronized boolean requestCustomerService(String skillsId)
			throws JXException {
		// The workgroup id is stored before the request, so it changes even when the request then
		// fails.
		this.workgroupId = skillsId;
		return requestWorkGroup(skillsId, 2, null, null,null);
	}

	/**
	 * 获取当前登陆用户的客服组列表
	 * @param suborgId
	 */
	public final List<JXWorkgroup> getCustomerServices(String suborgId)
			throws JXException {
		// Loads the workgroup list for a suborg with up to two GETs. An HTTP 401 on the first
		// attempt refreshes the token and retries; a 401 on the second attempt, any other non-200
		// status, or a body code other than 200 throws. On success it replaces the cached list,
		// maps each skills id to the suborg, and stores the suborg in the config.
		try {
			checkConnection();

			String path = JXEntityFactory.getInstance().getUri().getWorkgroupsPath();

			String url = JXConfigManager.getInstance().getRequestUrl(path)
					+ "?suborgId=" + suborgId;



			// The channel filter is added only when a channel number is configured.
			if (!TextUtils.isEmpty(JXConfigManager.getInstance().getChannelNo())) {
				url = url + "&appChannel=" + JXConfigManager.getInstance().getChannelNo();
			}

			boolean finished = false;
			int executeCount = 2;
			for (int i = 1; i <= executeCount; i++) {
				if (finished) {
					break;
				}
				Map<String, String> headers = new HashMap<String, String>();
				// The headers are rebuilt on each attempt, so the retry after a 401 sends the
				// refreshed token.
				headers.put("jxtimeout", "30000");
				headers.put("X-Token", JXEntityFactory.getInstance()
						.getSession().getToken());
				JXResponseEntity responseEntity = JXHttpClient.getInstance().execute(url, headers, null, "GET");
				int code = responseEntity.getCode();
				String result = responseEntity.getContent();

				if (200 == code) {
					JSONObject json = new JSONObject(result);
					int restcode = json.getInt("code");
					if (200 == restcode) {
						JSONArray jsonArray = json.getJSONArray("workgroups");
						List<JXWorkgroup> groups = new ArrayList<>();
						for (int j = 0; j < jsonArray.length(); j++) {
							JSONObject jsonObject = jsonArray.getJSONObject(j);
							String skillsId = jsonObject
									.getString("workgroupName");
							if (!TextUtils.isEmpty(skillsId)) {
								// The exclusive workgroup is reached only through the
								// exclusive-agent path, so it is left out of the list returned to
								// callers.
								if (skillsId.equals("exclusive-workgroup")) {
									continue;
								}
							}
							String displayName = jsonObject
									.getString("displayName");

							// 获取到workgroupJid
							String workgroupJID = jsonObject.getString("workgroupJID");

							// workgroupJID is required here: an entry without it makes getString
							// throw, which ends the whole call with a generic JXException. In the
							// service-type variant the field is optional.
							JXWorkgroup jxWorkgroup = new JXWorkgroup(skillsId,
									displayName);
							jxWorkgroup.setWorkgroupJID(workgroupJID);
							groups.add(jxWorkgroup);
							// 关联Suborg id
							putWorkgroupSuborg(skillsId, suborgId);

						}
						// The cached list is replaced only after every entry has parsed, so a
						// failure partway through leaves the previous list in place.
						workgroups.clear();
						workgroups.addAll(groups);

                        JXConfigManager.getInstance().updateSuborgId(suborgId);
                        JXConfigManager.getInstance().cacheSuborgId(suborgId);
				        finished = true;
						return groups;
					} else {
						JXLog.w(JXLog.Module.mcs, "JXMcsUserManager",
								"getCustomerServices",
								"get customer service error , rest response code:"
										+ restcode);
						throw new JXException();
					}
				} else {
					JXLog.w(JXLog.Module.mcs, "JXMcsUserManager",
							"getCustomerServices",
							"http response status code:" + code);
					if (code == 401
							&& i <= 1) {
						JXLog.i(JXLog.Module.mcs, "JXMcsUserManager",
								"getCustomerServices",
								"request rest interface 401, now refresh token...");
						TokenRefresher.getInstance().refreshToken();
						continue;
					}
					throw new JXException();
				}
			}
		} catch (Exception e) {
			JXLog.e(JXLog.Module.mcs, "JXMcsUserManager",
					"getCustomerServices",
					"get customer services list occur error.", e);
			// JXExceptions pass through, socket timeouts become code 1002, and any other failure,
			// including bad JSON, becomes a generic JXException.
			if (e instanceof JXException) {
				throw (JXException) e;
			} else if (e instanceof SocketTimeoutException) {
				throw new JXException(1002,
						"get customer services group timeout.");
			} else {
				throw new JXException("get customer services group failed.");
			}
		}
		return new ArrayList<>();
	}

    /**
     * Fetches one page of common questions for the configured suborg. Example: pageNo 1, pageSize
     * 20 and channel type 0 give
     * "/rest/<org>/commonQuestion?suborgId=<suborg>&pageNo=1&pageSize=20&channelNo=-1"; other
     * channel types send the configured channel number. Returns null both on any failure and when
     * the page has no records, never an empty list.
     */
    public static List<JXCommonQuestion> getCommonQuestions(int pageNo, int pageSize) {

        JXLog.d(JXLog.Module.config, "JXMcsUserManager", "get common question", "getCommonQuestion begin , suborgId = " + JXConfigManager.getInstance().getSuborgId() + " , pageNo = " + pageNo + " , pageSize = " + pageSize);


        StringBuffer path = new StringBuffer();
        try {
            path.append("/rest/")
                    .append(JXConfigManager.getInstance().getOrgName())
                    .append("/commonQuestion")
                    .append("?suborgId=" + JXConfigManager.getInstance().getSuborgId())
                    .append("&pageNo=" + pageNo)
                    .append("&pageSize=" + pageSize)
                    .append(JXConfigManager.getInstance().getMcsConfig().getChannelType() == 0 ? "&channelNo=-1" : "&channelNo=" + JXConfigManager.getInstance().getChannelNo());

            JSONObject jsonRequest = new JSONObject();
            // A body of "{}" is passed with the GET. requestRest throws unless the response's own
            // code field is 200.
            JSONObject response = requestRest(path.toString(), jsonRequest.toString(), "GET");

            JSONArray array = response.getJSONObject("data").getJSONArray("records");

            List<JXCommonQuestion> commonQuestions = new ArrayList<>();
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JXCommonQuestion commonQuestion = new JXCommonQuestion();
                    commonQuestion.setId(array.getJSONObject(i).getString("id"));
                    commonQuestion.setQuestion(array.getJSONObject(i).getString("question"));

                    // The answer is optional and the other two fields are required; a record
                    // missing one of them makes the whole call return null.
                    if (array.getJSONObject(i).has("answer")) {
                        commonQuestion.setAnswer(array.getJSONObject(i).getString("answer"));
                    }

                    commonQuestions.add(commonQuestion);
                }
                return commonQuestions;
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.config, "JXMcsUserManager", "get common question", "getCommonQuestion exception", e);
        }
        return null;

    }

	/**
	 * 请求接入到指定技能组
	 * @param skillsId
	 */
	public final synchronized boolean requestCustomerServiceWithSkills(
			String skillsId, String extendData) throws JXException {
		// Same as requestCustomerService, but sends extend data with the queue request.
		this.workgroupId = skillsId;
		return requestWorkGroup(skillsId, 2, extendData, null,null);
	}


	private static String getSkillsIdFromJid(String jid) {
		int endIndex = jid.indexOf("@");

		String id = jid.substring(0, endIndex);

		endIndex = id.indexOf("_");

		if (endIndex >= 0) {
			id = id.substring(++endIndex, id.length());
		}
		return id;
	}

	private static String getSessionIdFromJid(String jidWithoutResource) {
		int endIndex = jidWithoutResource.indexOf("@");
		return jidWithoutResource.substring(0, endIndex);
	}

	/**
	 * Runs the attachment downloads started while parsing history. A cached pool lets several
	 * downloads run at once.
	 */
	private ExecutorService executorService = Executors.newCachedThreadPool();



	/**
	 * Fetches up to limit history records for the visitor from the chat-log REST path. Example:
	 * suborg "s1", limit 20, date 1000 and skills "sales" give
	 * "?suborgId=s1&limit=0,20&isVisitor=true&before=1000&workgroupId=sales". A date of -1 leaves
	 * out the before filter, so the newest records are returned. The body's code field, not the
	 * HTTP status, decides success.
	 */
	private List<JXMessage> fetchMessagesByRest(String suborgId,
			String skillsId, long date, int limit) throws JXException {
		String visitorName = JXEntityFactory.getInstance().getSession().getCurrentUsername();

		JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "getMessageHistoryByRest",
				"get message history by rest ,suborgid = " + suborgId + " , date=" + date + " , workgroup = " + skillsId);

		int code = -1;
		String reason = "";
		try {

			String path = JXEntityFactory.getInstance().getUri().getChatLogPath(visitorName, JXConfigManager.getInstance().getAppName());

			StringBuilder sb = new StringBuilder();
			sb.append(JXConfigManager.getInstance().getRequestUrl(path));
			sb.append("?suborgId=").append(suborgId)
					.append("&limit=0,").append(limit).append("&isVisitor=true");

			if (date != -1) {
				sb.append("&before=").append(date);
			}

			if (!TextUtils.isEmpty(skillsId)) {
				sb.append("&workgroupId=").append(skillsId);
			}

			String url = sb.toString();
			JXResponseEntity responseEntity = HttpRequestUtil.request(url,
					null, "GET");

			String result = responseEntity.getContent();
			JSONObject response = new JSONObject(result);
			code = response.getInt("code");
			if (code == 200) {
				List<JXMessage> messages = parseRestMessages(visitorName,
						response);
				JXLog.d(JXLog.Module.mcs, "JXMcsUserManager",
						"getMessageHistoryByRest", "fetch messages completed.");
				return messages;
			} else {
				// The server's message text, if present, goes into the thrown exception. Timeouts
				// become code 1002.
				if (response.has("message"))
					reason = response.getString("message");
				JXLog.e(JXLog.Module.mcs, "JXMcsUserManager",
						"getMessageHistoryByRest",
						"get message history by rest failed, visitor="
								+ visitorName + ",date=" + date + ",code="
								+ code + ",reason=" + reason);
				throw new JXException(
						"get message history occur exception, reason:" + reason);
			}
		} catch (Exception e) {
			JXLog.e(JXLog.Module.mcs, "JXMcsUserManager",
					"getMessageHistoryByRest",
					"get message history by rest error, visitor=" + visitorName
							+ ",date=" + date);
			JXLog.e(JXLog.Module.mcs, "JXMcsUserManager",
					"getMessageHistoryByRest", e.getMessage(), e);

			if (e instanceof SocketTimeoutException) {
				throw new JXException(1002,
						"get message history time out.");
			} else if (e instanceof JXException) {
				throw (JXException) e;
			} else {
				throw new JXException("get message history occur exception.");
			}
		}
	}

	/**
	 * Turns sorted chat-log records into messages, skipping bodies that MessageJsonUtil cannot
	 * parse. The conversation whose id is stamped on each message is looked up with
	 * "<appName>_<visitor>" as its key.
	 */
	private List<JXMessage> parseRestMessages(String visitorName,
			JSONObject json) {
		List<JXMessage> messages = new ArrayList<JXMessage>();
		List<ChatLogRecord> records = parseChatLogs(json);

		ConversationStore cs = ConversationStore.getInstance();
		JXConversation conversation = cs.getConversation(JXConfigManager.getInstance().getAppName()
				+ "_" + visitorName, JXMessage.ChatType.CUSTOMER_SERVICE);

		JXMessage message;
		if (!records.isEmpty()) {
			for (ChatLogRecord record : records) {
				message = MessageJsonUtil.getMessageFromRest(record.id, record.body);
				if (message == null) {
					continue;
				} else {
					message.setDate(record.timestamp);
					String prefix = JXConfigManager.getInstance().getOrgName() + "#mcs_";
					// A record counts as received when its sender starts with "<org>#mcs_", its
					// message carries a TYPE attribute, or it came from the robot. Everything else
					// is marked as sent by the visitor.
					boolean recv = record.from
							.startsWith(prefix)
							|| message.getAttributes().get(
									JXMessageAttribute.TYPE.value()) != null
							|| message.fromRobot();

					message.setDirect(recv ? JXMessage.Direction.RECEIVE
							: JXMessage.Direction.SEND);
					switch (message.getType()) {
					// Media messages get a local attachment slot, are marked DOWNLOADING, and are
					// fetched on the executor, so the list returns before the downloads finish.
					// Rich text is marked as not local, and files only get their slot prepared.
					case IMAGE:
					case VOICE:
					case VIDEO:
					case VCARD:
                    {
                        ConversationStore conversationStore = ConversationStore.getInstance();
                        conversationStore.prepareAttachment(message);
                        JXLog.e(JXLog.Module.mcs, "JXMcsUserManager",
                                "downloadHistory",
                                "download history messageId="
                                        + message.getMessageId());
                        message.setStatus(JXMessage.Status.DOWNLOADING);
                        MessageDownloadTask downloadTask = new MessageDownloadTask(
                                ConversationStore.getInstance(), message, null,
                                false, false, true);
                        executorService.execute(downloadTask);
                        break;
					}
					case RICHTEXT:
					((RichTextMessage)message).setLocalFile(false);
					break;
					case FILE: {
						ConversationStore conversationStore = ConversationStore.getInstance();
						conversationStore.prepareAttachment(message);
						break;
					}
					default:
						break;
					}
				}
				if (message != null) {
					if (conversation != null)
						message.setConversationId(conversation.getId());
					// Voice history is marked read, so old voice messages are not shown as
					// unplayed.
					if (message instanceof VoiceMessage) {
						message.setAsRead();
					}
					messages.add(message);
				}
			}
		}
		return messages;
	}

	/**
	 * Orders records by timestamp only, oldest first. Collections.sort is stable, so records with
	 * equal timestamps keep their order from the response.
	 */
	static final class ChatLogRecord implements Comparable {
		String id;
		String from;
		long timestamp;
		String body;

		@Override
		public int compareTo(Object object) {
			ChatLogRecord other = (ChatLogRecord) object;
			return Long.compare(this.timestamp, other.timestamp);
		}
	}

	/**
	 * Reads the "chatLogs" array into records and sorts them by timestamp. Each entry is parsed in
	 * its own try, so one bad entry is logged and skipped. "type" and "to" are read only to
	 * require them, so an entry lacking either is dropped too. A response without the array gives
	 * an empty list.
	 */
	private static List<ChatLogRecord> parseChatLogs(JSONObject json) {
		List<ChatLogRecord> records = new ArrayList<ChatLogRecord>();
		try {
			JSONArray array = json.getJSONArray("chatLogs");
			if (array != null) {
				if (array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						try {
							JSONObject obj = array.getJSONObject(i);
							ChatLogRecord record = new ChatLogRecord();
							record.id = obj.getString("id");

							obj.getString("type");
							record.from = obj.getString("from");
							obj.getString("to");
							record.timestamp = obj.getLong("timestamp");
							record.body = obj.getString("body");
							records.add(record);
						} catch (Exception e) {
							JXLog.e(JXLog.Module.mcs, "JXMcsUserManager",
									"torestmsg",
									e.getMessage(), e);
						}

					}
				}
			}
		} catch (Exception e) {
			JXLog.e(JXLog.Module.mcs,
					"JXMcsUserManager", "torestmsg", e.getMessage(), e);
		}
		Collections.sort(records);
		return records;
	}

    /**
     * Loads history into the suborg's conversation and returns only the messages it did not
     * already hold. checkConnection runs first, so a disconnected client fails with 1009 before
     * any request. Other non-JXException failures become a generic JXException.
     */
    public final List<JXMessage> getMessageHistory(String suborgId,
			String skillsId, String message, int limit, boolean clearHistory) throws JXException {
		checkConnection();
		List<JXMessage> messages = new ArrayList<>();
		try {
			limit = limit - messages.size();

            ConversationStore cs = ConversationStore.getInstance();
            List<JXMessage> cacheMessages;
            long date = -1;
            JXConversation conversation = cs.getConversation(suborgId, JXMessage.ChatType.CUSTOMER_SERVICE);
            String skills = skillsId;
            // When a skills id is given and differs from the conversation's, one platform type
            // clears the cached list. On every other platform type the skills id is dropped, so
            // history is fetched across all workgroups.
            if (skillsId != null) {
                JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "getMessageHistory", "get message last skillsId = " + conversation.getSkillsId() + " , current skillisid = " + skillsId);
                if (!skillsId.equals(conversation.getSkillsId())) {
                    if (JXConfigManager.getInstance().getMcsConfig().getPlatformType() == PlatformType.Aiyoumi.getValue()) {
                        conversation.setMessageList(new ArrayList<JXMessage>());
                        conversation.setMessageCount(0);
                    }
                }

                /** 如果是爱优秘平台，不限制 */
                if (JXConfigManager.getInstance().getMcsConfig().getPlatformType() == PlatformType.Aiyoumi.getValue()) {

                } else {
                    skills = null;
                }
            }

            cacheMessages = conversation.getMessageList();
            // For paging, with an anchor message and a non-empty cache, the request asks for
            // records before the oldest cached one; for example, an oldest date of 5000 gives
            // before=4999. clearHistory always asks for the newest records.
            if (message != null && !cacheMessages.isEmpty()) {
                date = cacheMessages.get(0).getDate() - 1;
            }

            List<JXMessage> result = fetchMessagesByRest(
                    suborgId, skills, clearHistory ? -1 : date, limit);
            if (result == null) {
                return messages;
            }
            // On a first load (no anchor) with fewer cached messages than the limit, the cache is
            // cleared, so the server list replaces it instead of being merged with it.
            if (message == null && !cacheMessages.isEmpty() && cacheMessages.size() < limit) {
                conversation.getMessageList().clear();
            }

            if (!result.isEmpty()) {
                // Messages already cached are removed from the fetched list using JXMessage
                // equality, so the returned list holds only new ones. The conversation list
                // becomes the new fetched messages followed by the cached ones.
                result.removeAll(conversation.getMessageList());
                messages.addAll(result);
                result.addAll(conversation.getMessageList());

                // rebuild message list
                conversation.setMessageList(result);

                conversation.setMessageCount(result.size());

                // The conversation summary follows the last message in the rebuilt list. A revoked
                // message shows a fixed revoke notice, a text message shows its content, and other
                // types keep the old body. The date moves only on a first load.
                JXMessage lastMessage = result.get(result.size() - 1);
                if (lastMessage.getStatus() == JXMessage.Status.REVOKE) {
                    conversation.setBody("你撤回了一条消息");
                } else if (lastMessage instanceof TextMessage) {
                    conversation.setBody(((TextMessage) lastMessage)
                            .getContent());
                }

                conversation.setMessageType(lastMessage.getType());

                if (message == null)
                    conversation.setDate(lastMessage.getDate());
            } else {
                // An empty server answer resets the summary to empty text, even though cached
                // messages may remain.
                conversation.setMessageType(JXMessage.Type.TEXT);
                conversation.setBody("");
            }
            // Only messages that were new to the conversation are written to storage.
            saveHistoryMessages(messages);
		} catch (Exception e) {
			if (e instanceof JXException) {
				throw (JXException) e;
			} else {
				JXLog.e(JXLog.Module.message, "JXMcsUserManager", "getMessageHistory", "get message history occur exception.", e);
				throw new JXException("get message history occur exception.");
			}
		}
		return messages;
	}

	/**
	 * Writes each message through ConversationStore unless its id is already stored.
	 */
	private static void saveHistoryMessages(List<JXMessage> messages) {
		for (JXMessage item : messages) {
			String messageId = item.getMessageId();
			if (ConversationStore.getInstance().containsMessage(messageId)) {
				if (item.getType() != JXMessage.Type.FILE) {// 文件类型的消息即使重复也要保存入库
					continue;
				}
			}
			ConversationStore.getInstance().saveMessage(item);
		}
	}

	/**
	 * 在本地保存一条客服文本消息
	 * @param isSend 是否为访客发出
	 * @param suborgId
	 * @param sender 接收消息时的发送方
	 * @param content
	 */
	public static void saveLocalTextMessage(boolean isSend, String suborgId, String sender, String content) {
		// Builds and stores a delivered customer-service text message without sending it. A
		// visitor message goes from the current user to the suborg id; a received one goes from
		// sender to the current user. Each call gets a fresh id and the current time.
		JXMessage.Type type = JXMessage.Type.TEXT;
		JXMessage.ChatType chatType = JXMessage.ChatType.CUSTOMER_SERVICE;
		TextMessage message = (TextMessage) JXMessageUtil.createMessage(type, IDGenerator.createMessageId());
		message.setChatType(chatType);
		message.setStatus(JXMessage.Status.DELIVERED);
		message.setDisplayed(0);
		message.setBarCycle(-1);
		message.setDate(System.currentTimeMillis());
		message.setSuborgId(suborgId);
		String currentUsername = JXEntityFactory.getInstance().getSession().getCurrentUsername();
		message.setDirect(isSend ? JXMessage.Direction.SEND : JXMessage.Direction.RECEIVE);
		message.setFrom(isSend ? currentUsername : sender);
		message.setTo(!isSend ? currentUsername : suborgId);
		message.setContent(content);
		JXMessageUtil.saveMessage(message);
	}

	/**
	 * Maps a session id to its room JID and returns the manager's room object. init must have set
	 * multiUserChatManager first.
	 */
	final MultiUserChat getMultiUserChat(String sessionId) {
		String jid = getJidFromSessionID(sessionId);
		return multiUserChatManager.getMultiUserChat(jid);
	}

	/**
	 * Example: app key "k1" and skills id "sales" give "k1_sales@workgroup.<serviceDomain>".
	 * getSkillsIdFromJid reverses this when the app key has no underscore.
	 */
	private static String buildWorkgroupJid(String skillsId) {
		return JXConfigManager.getInstance().getAppKey()
				+ "_" + skillsId + "@workgroup." + JXConfigManager.serviceDomain;
	}

	/**
	 * Linear search for the first cache entry whose room JID equals the argument exactly, domain
	 * included. Returns null when none match.
	 */
	public McsCache getCacheByRoomJID(String roomJID) {
		if (mcsCaches == null)
			return null;

		for (int i = 0; i < mcsCaches.size(); i++) {
			if (mcsCaches.get(i).roomJID.equals(roomJID)) {
				return mcsCaches.get(i);
			}
		}

		return null;
	}

	/**
	 * After a join, sends the room an otherwise empty message carrying only the hidden extension.
	 * A null connection or a send failure is logged and never thrown, so the join still proceeds.
	 */
	private void sendHiddenMessage(MultiUserChat multiUserChat) {
		if (connection == null) {
			JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", "sendHidden",
					"connection is null, session:"
							+ getSessionIdFromJid(multiUserChat.getRoom()));
		} else {
			try {
				Message msg = new Message();
				HiddenExtension hiddenExtension = new HiddenExtension();
				msg.addExtension(hiddenExtension);
				multiUserChat.sendMessage(msg);
			} catch (Exception e) {
				JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", "sendHidden",
						"send hidden message error, session:"
								+ getSessionIdFromJid(multiUserChat.getRoom()),
						e);
			}
		}
	}

	/**
	 * Inverse of getSessionIdFromJid: "s1" gives "s1@<conferenceDomain>".
	 */
	public String getJidFromSessionID(String sessionId) {
		return sessionId + "@" + JXConfigManager.conferenceDomain;
	}

	public final String getCreateOrderUrl(String imSessionId) {
		StringBuilder sb = new StringBuilder();
		sb.append(JXConfigManager.getInstance().getServerAddress().protocol);
		sb.append("://");
		sb.append(JXConfigManager.getInstance().getServerAddress().ip);
		if (JXConfigManager.getInstance().getServerAddress().port != 0) {
			sb.append(":");
			sb.append(JXConfigManager.getInstance().getServerAddress().port);
		}
		String jidNode = JXConfigManager.getInstance().getOrgName() + "%23"
				+ JXConfigManager.getInstance().getAppName() + "_"
				+ JXEntityFactory.getInstance().getSession().getCurrentUsername();
		sb.append("/createOrder.html").append("?jidNode=").append(jidNode);
		sb.append("&app=true");
		sb.append("&suborgId=").append(JXConfigManager.getInstance().getSuborgId());
		sb.append("&workgroupId=").append(workgroupId);
		sb.append("&token=").append(JXEntityFactory.getInstance().getSession().getToken())
				.append("&imSessionId=").append(imSessionId);
		return sb.toString();
	}

	/**
	 * Ends a wait or session for the skills id, with behaviour set by the two flags. (false, any)
	 * is a user cancel: it requires a Waiting conversation, leaves the queue, and reports status 6
	 * with end code 1822. (true, false) skips those checks, ends the room session, and reports 6
	 * with 1833. (true, true) leaves the room but reports nothing, leaving callbacks to the
	 * caller.
	 */
	public final synchronized void cancelWait(String skillsId, boolean disconnectOutRoom,
			boolean endByUser) throws JXException {
		checkConnection();

		final String operationName = "cancelWait";
		String workgroupJID = buildWorkgroupJid(skillsId);

		String suborgId = getSuborgId(skillsId);
		// 离开常规通道
		JXConversation conversation = null;
		// The Waiting check, which throws 1811, happens before departQueue, so a conversation that
		// is not waiting is left untouched.
		if (!disconnectOutRoom) {
			synchronized (conversationLock) {
				ConversationStore conversationStore = ConversationStore.getInstance();
				conversation = conversationStore.getConversation(suborgId, JXMessage.ChatType.CUSTOMER_SERVICE);
				if (conversation.getSessionStatus() != JXConversation.SessionStatus.Waiting) {
					JXLog.d(JXLog.Module.mcs, "JXMcsUserManager",
							operationName, "session status not in waiting.");
					throw new JXException(1811,
							"user not in waiting can't cancel wait!");
				}
			}
			// 取消当前工作组排队请求
			try {
				JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", operationName,
						"exit conversation departQueue...");
				Workgroup workGroup = workGroupManager
						.getWorkgroup(workgroupJID);
				// departQueue failures are only logged, and local cleanup continues.
				workGroup.departQueue();
			} catch (Exception e) {
				JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", operationName,
						"departQueue exception.", e);
			}
		} else {
			ConversationStore conversationStore = ConversationStore.getInstance();
			conversation = conversationStore.getConversation(suborgId, JXMessage.ChatType.CUSTOMER_SERVICE);
		}

		Workgroup workGroup = workGroupManager
				.getWorkgroup(workgroupJID);
		// The workgroup is reset in every case before the room is left.
		workGroup.setRquestAccepted();

		String sessionId = conversation.getSessionId();

		JXLog.i(JXLog.Module.mcs, "JXMcsUserManager", operationName,
				"exitCsConversation conversation:" + conversation);
		if (conversation.getSessionStatus() != JXConversation.SessionStatus.Deactived) {
			ConversationStore conversationStore = ConversationStore.getInstance();
			// While a robot JID is recorded, the room is not left.
			if (TextUtils.isEmpty(conversationStore.getRobotJid())) {// 确认当前是否存在会话归属权，不存在则离开房间
				if (!TextUtils.isEmpty(sessionId)) {
					String jid = getJidFromSessionID(sessionId);
					McsCache cache = new McsCache(jid, skillsId);
					MultiUserChat multiUserChat = multiUserChatManager
							.getMultiUserChat(jid);
					try {
						// endSession is used only for (true, false). A user cancel and a server
						// departure both use leaveOut.
						if (disconnectOutRoom && !endByUser) {
							multiUserChat.endSession();
						} else {
							multiUserChat.leaveOut();
						}
					} catch (SmackException.NotConnectedException e) {
						// A leave failure throws before the conversation is deactivated, so its
						// status and cache entry stay as they were. NotConnected gives 1009 and
						// anything else gives 9999.
						JXLog.e(JXLog.Module.mcs, "JXMcsUserManager",
								operationName,
								"leaveOut exception, sessionId:" + sessionId,
								e);
						throw new JXException(1009,
								"not connected server.");
					} catch (Exception e) {
						JXLog.e(JXLog.Module.mcs, "JXMcsUserManager",
								operationName,
								"leaveOut exception,sessionId:" + sessionId, e);
						throw new JXException(9999,
								"cancel session exception sessionId="
										+ sessionId);
					}
					mcsCaches.remove(cache);
				}
			}
		}

		try {
			// Deactivation is persisted even when no room was left. A persistence failure is
			// logged, and the callbacks still run.
			conversation.setSessionStatus(JXConversation.SessionStatus.Deactived);
			JXEntityFactory.getInstance().getConversationManager().updateConversation(conversation);
			JXLog.w(JXLog.Module.mcs, "JXMcsUserManager", operationName, "conversation change to deactive.");
		} catch (Exception e) {
			JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", operationName,
					"updateMucStatus exception, skillsId:" + skillsId
							+ ", sessionID:" + sessionId, e);
		}

		if (!disconnectOutRoom) {
			for (JXUserSelfQueueListener listener : userSelfQueueListeners) {
				listener.onUserSelfStatus(skillsId, 6, null);
				listener.onEnded(skillsId, 1822);
				exclusiveAgent = null;
				alternativeRoutes = null;
			}
		} else {
			if (!endByUser) {
				for (JXUserSelfQueueListener listener : userSelfQueueListeners) {
					listener.onUserSelfStatus(skillsId,
							6, null);
					listener.onEnded(skillsId, 1833);
					exclusiveAgent = null;
					alternativeRoutes = null;
				}
			}
		}
	}

	/**
	 * Posts an open-satisfaction count for the suborg's current session to "<satisfy
	 * path>/<sessionId>". The body holds suborgId, ssVisitorId (the user part of the connection's
	 * JID, as JIDUtil extracts it) and the skills id as ssWorkGroupId. Nothing is sent when the
	 * suborg has no conversation, and a non-200 response is ignored. Exceptions other than
	 * JXException become code 9999.
	 */
	public final void countOpenSatisfy(String suborgId) throws JXException {
		if (TextUtils.isEmpty(suborgId)) {
			throw new JXException("suborgId is empty");
		}
		try {
			checkConnection();

			ConversationStore cs = ConversationStore.getInstance();
			JXConversation conversation = cs.queryConversation(suborgId);
			if (conversation != null) {
				String session = conversation.getSessionId();
				String skillsId = conversation.getSkillsId();
				String visitorId = JIDUtil
						.getUsernameFromJid(connection.getUser());
				String url = JXEntityFactory.getInstance().getUri().getSatisfyCountPath();
				url = JXConfigManager.getInstance().getRequestUrl(url);
				url = url + "/" + session;

				Map<String, String> headers = new HashMap<String, String>();
				headers.put("jxtimeout", "30000");
				headers.put("X-Token", JXEntityFactory.getInstance()
						.getSession().getToken());
				headers.put("Content-Type", "application/json");

				JSONObject param = new JSONObject();
				param.put("suborgId", suborgId);
				param.put("ssVisitorId", visitorId);
				param.put("ssWorkGroupId", skillsId);

				JXResponseEntity responseEntity = JXHttpClientManager.execute(url, headers,
						param.toString(), "POST");

				if (responseEntity != null) {
					int code = responseEntity.getCode();
					if (code == 200) {
						JXLog.i(JXLog.Module.mcs, "JXMcsUserManager",
								"countOpenSatisfy", "successs");
					}
				}
			}
		} catch (Exception e) {
			JXLog.i(JXLog.Module.mcs, "JXMcsUserManager", "countOpenSatisfy",
					e.toString());

			if (e instanceof JXException) {
				throw (JXException) e;
			}
			throw new JXException(9999, "post countOpenSatisfy is error");
		}
	}

	/**
	 * Forwards revoke notices from rooms. A groupchat message with the revoke extension is parsed
	 * and announced only when the message it revokes is stored locally.
	 */
	final class RevokeMessageListener implements StanzaListener {

		@Override
		public void processPacket(Stanza packet) {
			JXLog.d(JXLog.Module.mcs, "JXMcsUserManager",
					"revokeMessageListner", "get revoke message");
			if (packet instanceof Message) {
				Message message = (Message) packet;

				RevokeExtension ext = message.getExtension(
						"sp", "urn:xmpp:revoke");
				if (ext == null) {
					return;
				}

				JXMessage jxMessage = MessageJsonUtil.parseFromXmpp(message);
				if (jxMessage != null) {
					ConversationStore cs = ConversationStore.getInstance();

					// The revoked id comes from the extension, not from the parsed message.
					if (!cs.containsMessage(ext.getMessageId())) {
						JXLog.d(JXLog.Module.mcs, "JXMcsUserManager",
								"revokeMessageListner", "message "
										+ ext.getMessageId()
										+ " not exsit in local , jump it");
					} else {
                        JXEventNotifierManager.getInstance()
                                .sendNewMessageEvent(jxMessage);
                    }
				}
			}
		}
	}

	/**
	 * Matches groupchat messages with the revoke extension; both revoke listeners registered in
	 * init use it.
	 */
	private final AndFilter revokeFilter = new AndFilter(
			MessageTypeFilter.GROUPCHAT, new StanzaExtensionFilter("sp",
					"urn:xmpp:revoke"));

	private final StanzaListener revokeListener = new RevokeMessageListener();

	/** 机器人转人工的presence监听 */
	public StanzaListener robotPresenceListener = new StanzaListener() {
		// Reports onEnded with code 1842 when a presence carries both a suborg extension and a
		// robot extension of type "joinQueue". The skills id is kept in this field, so when the
		// suborg has no conversation, the value from an earlier presence is reported.
		String skillsId;

		@Override
		public void processPacket(Stanza stanza) {
			if (stanza instanceof Presence) {
				Presence presence = (Presence) stanza;
				RobotExtension robotExtension = presence.getExtension("robot", "jx:mcs:robot");
				SuborgIdExtension suborgIdExtension = presence.getExtension("sp", "urn:xmpp:suborg");
				if (suborgIdExtension != null) {
					String suborgId = suborgIdExtension.getSuborgId();
					ConversationStore conversationStore = ConversationStore.getInstance();
					JXConversation conversation = conversationStore.getConversation(suborgId, JXMessage.ChatType.CUSTOMER_SERVICE);
					if (conversation != null) {
						skillsId = conversation.getSkillsId();
					}
					if (robotExtension != null && robotExtension.getType().equals("joinQueue")) {
						JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", "presence listener", "get transfer presence");
						for (JXUserSelfQueueListener listener : userSelfQueueListeners) {
							listener.onEnded(skillsId, 1842);
						}
					}
				} else {
					JXLog.w("presence packet not contains suborgId extension:" + stanza.toXML());
				}
			}
		}
	};

	/**
	 * Sends a revoke for one message. A REVOKE-type message whose content is the target message
	 * id, addressed to the suborg id with the current session id, is stored locally and then sent
	 * to the room through ChatStateSender. Null or empty input throws 9999 before anything else.
	 * Because checkConnection runs inside the try, its 1009 also surfaces as 9999.
	 */
	public final void revokeMessage(JXMessage jxmessage, String suborgId)
			throws JXException {

		if (jxmessage == null || TextUtils.isEmpty(jxmessage.getMessageId())
				|| TextUtils.isEmpty(suborgId)) {
			JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "revokeMessage",
					"jxmessage is unavailable , message = " + jxmessage
							+ " , suborgId = " + suborgId);
			throw new JXException(9999, "message is unavailable");
		}

		ConversationStore cs = ConversationStore.getInstance();
		JXConversation conversation = cs
				.getConversation(suborgId, JXMessage.ChatType.CUSTOMER_SERVICE);
		String sessionId = conversation.getSessionId();
		try {
			checkConnection();

			String messageId = IDGenerator.createMessageId();
			TextMessage message = (TextMessage) JXMessageUtil.createMessage(
					JXMessage.Type.REVOKE, messageId);
			message.setChatType(JXMessage.ChatType.CUSTOMER_SERVICE);
			message.setContent(jxmessage.getMessageId());
			message.setTo(suborgId);

			message.setDirect(JXMessage.Direction.SEND);
			message.setSessionId(sessionId);
			ConversationStore conversationStore = ConversationStore.getInstance();
			// Stored before sending, so a failed send still leaves the revoke message in local
			// storage.
			conversationStore.saveMessage(message);

			MultiUserChat chat = getInstance().getMultiUserChat(sessionId);
			ChatStateSender.getInstance().sendMessage(message, chat);
		} catch (Exception e) {
			JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", "revokeMessage",
					"revoke message exception , message = " + jxmessage
							+ " , sessionid = " + sessionId, e);
			throw new JXException(9999, "revoke exception");
		}
	}

	/**
	 * 获取智能客服未解决问题选项
	 * @param suborgId
	 */
	public final synchronized List<String> getRobotUnSatisfiedReasons(
			String suborgId) {
        // Returns the robot dissatisfaction reasons for a suborg, or null while the feature is
        // off. An empty suborg falls back to the org name, and a cached list is returned as the
        // same object. Only a successful request is cached; on failure, the list read so far
        // (often empty) is returned, and the next call asks again.
        if (!JXConfigManager.getInstance().isRobotSatisfyEnabled()) {
            return null;
        }

        JXLog.d(JXLog.Module.mcs, "JXMcsUserManager",
                "getRobotUnSatisfiedReasons",
                "getRobotUnSatisfiedReasons begin , suborgId = " + suborgId);
        if (TextUtils.isEmpty(suborgId)) {
            suborgId = JXConfigManager.getInstance().getOrgName();
        }

        if (robotReasonsCache.get(suborgId) != null) {
            return robotReasonsCache.get(suborgId);
        }

        List<String> reasons = new ArrayList<>();

        StringBuffer path = new StringBuffer();
        try {
            // Example: org "acme" and suborg "s1" give
            // "/rest/acme/s1/robotNotSatisfyReason/getAllReason". The data array holds objects
            // with a "reason" string.
            path.append("/rest/")
                    .append(JXConfigManager.getInstance().getOrgName()).append("/")
                    .append(suborgId)
                    .append("/robotNotSatisfyReason/getAllReason");

            JSONObject response = requestRest(path.toString(), null, "GET");

            JSONArray array = response.getJSONArray("data");

            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    String reason = array.getJSONObject(i).getString("reason");
                    reasons.add(reason);
                }
            }


            robotReasonsCache.put(suborgId, reasons);
        } catch (Exception e) {
            JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", "getRobotUnSatisfiedReasons", "getRobotUnSatisfiedReasons exception", e);
        }
        return reasons;
    }

	/**
	 * Sends a PUT to the robot satisfy endpoint for the suborg, falling back to the org name when
	 * the suborg is empty. Errors are only logged, so callers cannot tell whether the request
	 * reached the server.
	 */
	public final synchronized void submitRobotSatisfy(String suborgId) {
        JXLog.d(JXLog.Module.mcs, "JXMcsUserManager",
                "submitRobotSatisfy",
                "submitRobotSatisfy begin , suborgId = " + suborgId);

        if (TextUtils.isEmpty(suborgId)) {
            suborgId = JXConfigManager.getInstance().getOrgName();
        }

        StringBuffer path = new StringBuffer();
        try {
            path.append("/rest/")
                    .append(JXConfigManager.getInstance().getOrgName()).append("/")
                    .append(JXConfigManager.getInstance().getAppName()).append("/satisfy/robot")
                    .append("?suborgId=" + suborgId);

            requestRest(path.toString(), null, "PUT");
        } catch (Exception e) {
            JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", "submitRobotSatisfy", "submitRobotSatisfy exception", e);
        }
    }

    /**
     * Posts the question, the XMPP user name and the channel number to the smart-box endpoint and
     * returns the strings in "data". An empty question or any failure gives null, and a response
     * without data gives an empty list. A non-string element fails the cast and also gives null.
     */
    public static List<String> getRobotSmartBox(String question) {

        if (TextUtils.isEmpty(question)) {
            JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "getRobotSmartBox", "question is null,check it.");
            return null;
        }
        JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "getRobotSmartBox", "getRobotSmartBox begin");

        StringBuffer path = new StringBuffer();
        try {
            path.append("/rest/")
                    .append(JXConfigManager.getInstance().getOrgName()).append("/")
                    .append(JXConfigManager.getInstance().getAppName()).append("/robot/smartbox");


            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("username", JXEntityFactory.getInstance().getSession()
                    .getCurrentXmppUsername());
            jsonRequest.put("channelNo", JXConfigManager.getInstance().getChannelNo());
            jsonRequest.put("question", question);

            JSONObject response = requestRest(path.toString(), jsonRequest.toString(), "POST");

            List<String> list = new ArrayList<>();

            if (response.has("data")) {
                JSONArray jsonArray = response.getJSONArray("data");
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int x = 0; x < jsonArray.length(); x++) {
                        list.add((String)jsonArray.get(x));
                    }
                }
            }

            return list;

        } catch (Exception e) {
            JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", "getRobotSmartBox", "getRobotSmartBox exception", e);
        }

        return null;
    }

	/**
	 * 发送智能客服未解决具体内容
	 * @param uid
	 * @param aid
	 * @param useful
	 * @param question 用户提出的问题
	 * @param unSatisfiedReason
	 * @throws JXException
	 */
    public final String sendRobotFeedback(String uid, String aid, boolean useful, String question, String unSatisfiedReason) throws JXException {
        // Posts robot answer feedback and returns the response's "message" value, or null. An
        // empty uid or aid returns null without a request. The reason is sent only for negative
        // feedback with a non-empty reason, and robotSessionId only once a robot join has set it.
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(aid)) {
            JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "sendRobotFeedBack", "uid or aid is null,check it.");
            return null;
        }

        JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "sendRobotFeedBack", "send robot feedback ,uid = " + uid + " , aid = " + aid + " , userful" + useful + ", question = " + question + " , unSatisfiedReason = " + unSatisfiedReason);

        StringBuffer path = new StringBuffer();
        try {
            path.append("/rest/")
                    .append(JXConfigManager.getInstance().getOrgName()).append("/")
                    .append(JXConfigManager.getInstance().getAppName()).append("/robot/satisfy");


            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("username", JXEntityFactory.getInstance().getSession().getCurrentXmppUsername());
            jsonRequest.put("channelNo", JXConfigManager.getInstance().getChannelNo());
            jsonRequest.put("uid", uid);
            jsonRequest.put("aid", aid);
            jsonRequest.put("question", question);
            jsonRequest.put("useful", useful);

            if (!useful && !TextUtils.isEmpty(unSatisfiedReason)) {
                jsonRequest.put("reason", unSatisfiedReason);
            }

            if (!TextUtils.isEmpty(robotSessionId)) {
                jsonRequest.put("robotSessionId", robotSessionId);
            }

            JSONObject response = requestRest(path.toString(), jsonRequest.toString(), "POST");

            // The cast assumes "message" is a string. A JSON null comes back as JSONObject.NULL
            // and fails the cast, which ends as a generic JXException.
            return (String) optJsonValue(response, "message");
        } catch (Exception e) {
            JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", "sendRobotFeedBack", "sendRobotFeedBack exception", e);
            if (e instanceof JXException) {
                throw (JXException) e;
            } else {
                throw new JXException("sendRobotFeedBack exception.");
            }
        }
    }

	/**
	 * 发送输入状态消息
	 * @param suborgId
	 * @param state composing、recording 或 gone
	 * @param content
	 */
	public static void sendChatStateMessage(String suborgId, String state, String content) {
		// Sends a chat-state notice to the suborg's current room when the feature is on. Only
		// composing, recording and gone are sent, and a null state throws NullPointerException
		// from equals. The content is carried on a CHATSTATE-type message, and a suborg with no
		// conversation is logged and skipped.
		if (!JXConfigManager.getInstance().getMcsConfig().isChatStateEnabled()) {
			return;
		}

		if (!state.equals("composing") && !state.equals("recording") && !state.equals("gone")) {
			JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", "sendChatStateMessage",
					"is not correct state , state = " + state);
			return;
		}

		String messageId = IDGenerator.createMessageId();
		TextMessage message = (TextMessage) JXMessageUtil.createMessage(JXMessage.Type.CHATSTATE, messageId);
		JXMessage.ChatType chatType = JXMessage.ChatType.CUSTOMER_SERVICE;
		message.setChatType(chatType);
		message.setContent(content);
		ConversationStore conversationStore = ConversationStore.getInstance();
		JXConversation conversation = conversationStore.getConversation(suborgId, chatType);
		if (conversation == null) {
			JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", "sendChatStateMessage",
					"conversation is null suborgId=" + suborgId);
			return;
		}
		String sessionId = conversation.getSessionId();
		MultiUserChat chat = getInstance().getMultiUserChat(sessionId);
		ChatStateSender.getInstance().sendChatState(chat, message, state);
	}

    /**
     * Asks the follow-up endpoint for an answer and returns its "answer" value. The user name and
     * question are URL-encoded as UTF-8, while fid is appended as is. requestRest returns this
     * endpoint's response whatever its code, so a non-200 code is not thrown and the result is
     * whatever answer the body holds, or null.
     */
    public static String getRobotFollowAnswer(String fid, String question) throws JXException {

        StringBuffer path = new StringBuffer();
        try {

            path.append("/mcs/getRobotFollow?orgName=")
                    .append(JXConfigManager.getInstance().getOrgName())
                    .append("&appName=")
                    .append(JXConfigManager.getInstance().getAppName());

            /** 添加参数 */
            path.append("&username=")
                    .append(URLEncoder.encode(JXEntityFactory.getInstance().getSession().getCurrentXmppUsername(), "UTF-8"))
                    .append("&channelNo=")
                    .append(JXConfigManager.getInstance().getChannelNo())
                    .append("&fid=")
                    .append(fid)
                    .append("&question=")
                    .append(URLEncoder.encode(question, "UTF-8"));

            JSONObject response = requestRest(path.toString(), null, "GET");

            return (String) optJsonValue(response, "answer");
        } catch (Exception e) {
            JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", "sendChanganRobotFollow", "sendChanganRobotFollow exception", e);
            if (e instanceof JXException) {
                throw (JXException) e;
            } else {
                throw new JXException("sendChanganRobotFollow exception.");
            }
        }

    }

    /**
     * The same follow-up query against the REST path, except that requestRest throws unless the
     * code is 200, and the "data" value is returned. A non-string data value fails the cast and
     * becomes a generic JXException.
     */
    public static String sendRobotFollow(String fid, String question) throws JXException {

        StringBuffer path = new StringBuffer();
        try {

            path.append("/rest/")
                    .append(JXConfigManager.getInstance().getOrgName()).append("/")
                    .append(JXConfigManager.getInstance().getAppName())
                    .append("/robot/follow");

            /** 添加参数 */
            path.append("?username=")
                    .append(URLEncoder.encode(JXEntityFactory.getInstance().getSession().getCurrentXmppUsername(), "UTF-8"))
                    .append("&channelNo=")
            .append(JXConfigManager.getInstance().getChannelNo())
            .append("&fid=")
                    .append(fid)
            .append("&question=")
                    .append(URLEncoder.encode(question, "UTF-8"));

            JSONObject response = requestRest(path.toString(), null, "GET");

            return (String) optJsonValue(response, "data");
        } catch (Exception e) {
            JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", "sendRobotFollow", "sendRobotFeedBack exception", e);
            if (e instanceof JXException) {
                throw (JXException) e;
            } else {
                throw new JXException("sendRobotFeedBack exception.");
            }
        }
    }

    /**
     * Sends a request to the configured base URL plus uri and returns the parsed JSON body. The
     * body's "code" field decides success, not the HTTP status: 200 returns the JSON, and any
     * other code throws JXException with that code and the body's message. For example,
     * {"code":404,"message":"x"} gives JXException(404, "x"). A body that is not JSON, or has no
     * code, gives 9999; a timeout gives 1002.
     */
    public static JSONObject requestRest(String uri, String body, String method) throws JXException {
        StringBuilder requestUrl = new StringBuilder();
        requestUrl.append(JXConfigManager.getInstance().getRequestUrl(uri.toString()));

        int code = -1;
        String resjson = null;

        try {
            JXResponseEntity responseEntity = HttpRequestUtil.request(requestUrl.toString(), body, method);
            resjson = responseEntity.getContent();
            JSONObject json = new JSONObject(resjson);
            code = json.getInt("code");
            // The follow-up path is returned whatever its code, because this check runs before the
            // 200 check.
            if (uri.contains("/mcs/getRobotFollow")) {
                return json;
            } else if (200 == code) {
                JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", method, "response available json =" + json);
                return json;
            } else {
                String reason = null;
                if (json.has("message")) {
                    reason = json.getString("message");
                }

                JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", method, "http response unavailable , uri = " + uri + " , response json =" + json);
                throw new JXException(code, reason);
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", method, "http request error ," + e.getMessage() + " , uri = " + uri + " , response = " + resjson, e);
            if (e instanceof JXException) {
                throw (JXException)e;
            } else if(e instanceof SocketTimeoutException) {
                throw new JXException(1002, "http request time out.");
            } else {
                throw new JXException(9999, "http request occur exception.");
            }
        }
    }

    /**
     * Works like getCustomerServices, with the same two-attempt token refresh, but also reads
     * "serviceTypes" and groups the workgroups under them. The entity always gets the full list;
     * service types are set only when the response has at least one. workgroupJID and serviceId
     * are optional here.
     */
    public final JXCustomerServiceEntity getCustomerServicesWithServiceType(String suborgId) throws JXException {
        try {
            checkConnection();

            JXCustomerServiceEntity entity = new JXCustomerServiceEntity();

            String path = JXEntityFactory.getInstance().getUri().getWorkgroupsPath();

            String url = JXConfigManager.getInstance().getRequestUrl(path)
                    + "?suborgId=" + suborgId;

            if (!TextUtils.isEmpty(JXConfigManager.getInstance().getChannelNo())) {
                url = url + "&appChannel=" + JXConfigManager.getInstance().getChannelNo();
            }

            boolean finished = false;
            int executeCount = 2;
            for (int i = 1; i <= executeCount; i++) {
                if (finished) {
                    break;
                }
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("jxtimeout", "30000");
                headers.put("X-Token", JXEntityFactory.getInstance()
                        .getSession().getToken());

                JXResponseEntity responseEntity = JXHttpClient.getInstance().execute(url, headers, null, "GET");
                int code = responseEntity.getCode();
                String result = responseEntity.getContent();

                if (200 == code) {
                    JSONObject json = new JSONObject(result);
                    int restcode = json.getInt("code");
                    if (200 == restcode) {

                        List<JXServiceType> serviceTypes = new ArrayList<>();

                        /** 找出所有的服务号 */
                        if (json.has("serviceTypes") && json.getJSONArray("serviceTypes").length() > 0) {
                            JSONArray array = json.getJSONArray("serviceTypes");
                            for (int x = 0; x < array.length(); x++) {
                                JSONObject jsonObject = array.getJSONObject(x);

                                String id = jsonObject.getString("id");
                                String serviceName = jsonObject.getString("desc");

                                serviceTypes.add(new JXServiceType(id, serviceName));
                            }
                        }


                        List<JXWorkgroup> groups = new ArrayList<>();

                        JSONArray jsonArray = json.getJSONArray("workgroups");
                        for (int j = 0; j < jsonArray.length(); j++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(j);
                            String skillsId = jsonObject
                                    .getString("workgroupName");
                            if (!TextUtils.isEmpty(skillsId)) {
                                if (skillsId.equals("exclusive-workgroup")) {
                                    continue;
                                }
                            }
                            String displayName = jsonObject
                                    .getString("displayName");

                            // 获取到workgroupJid
                            String workgroupJID = "";
                            if (jsonObject.has("workgroupJID")) {
                                workgroupJID = jsonObject.getString("workgroupJID");
                            }

                            String serviceTypeId = null;

                            if (jsonObject.has("serviceId")) {
                                serviceTypeId = jsonObject.getString("serviceId");
                            }

                            JXWorkgroup jxWorkgroup = new JXWorkgroup(skillsId, displayName, serviceTypeId);

                            if (!TextUtils.isEmpty(workgroupJID))
                                jxWorkgroup.setWorkgroupJID(workgroupJID);

                            groups.add(jxWorkgroup);
                            // 关联Suborg id
                            putWorkgroupSuborg(skillsId, suborgId);

                        }
                        workgroups.clear();
                        workgroups.addAll(groups);

                        entity.setWorkgroupList(groups);

                        if (!serviceTypes.isEmpty()) {
                            // Each service type gets the workgroups whose serviceId equals its id.
                            // A workgroup with no serviceId, or one that matches no type, appears
                            // only in the full list.
                            for (JXServiceType type : serviceTypes) {
                                List<JXWorkgroup> typeWorkgroups = new ArrayList<>();

                                for (JXWorkgroup workgroup : groups) {
                                    if (type.getId().equals(workgroup.getServiceTypeId())) {
                                        typeWorkgroups.add(workgroup);
                                    }
                                }

                                type.setWorkgroupList(typeWorkgroups);
                            }
                            entity.setServerTypes(serviceTypes);
                        }


                        JXConfigManager.getInstance().updateSuborgId(suborgId);
                        JXConfigManager.getInstance().cacheSuborgId(suborgId);

                        finished = true;
                    } else {
                        JXLog.w(JXLog.Module.mcs, "JXMcsUserManager",
                                "getCustomerServicesWithServiceType",
                                "get customer service error , rest response code:"
                                        + restcode);
                        throw new JXException();
                    }
                } else {
                    JXLog.w(JXLog.Module.mcs, "JXMcsUserManager",
                            "getCustomerServicesWithServiceType",
                            "http response status code:" + code);
                    if (code == 401
                            && i <= 1) {
                        JXLog.i(JXLog.Module.mcs, "JXMcsUserManager",
                                "getCustomerServices",
                                "request rest interface 401, now refresh token...");
                        TokenRefresher.getInstance().refreshToken();
                        continue;
                    }
                    throw new JXException();
                }
            }
            // Reached only after a successful attempt, since every failing path in the loop
            // throws.
            return entity;
        } catch (Exception e) {
            JXLog.e(JXLog.Module.mcs, "JXMcsUserManager",
                    "getCustomerServicesWithServiceType",
                    "get customer services list occur error.", e);
            if (e instanceof JXException) {
                throw (JXException) e;
            } else if (e instanceof SocketTimeoutException) {
                throw new JXException(1002,
                        "get customer services group timeout.");
            } else {
                throw new JXException("get customer services group failed.");
            }
        }
    }

    /**
     * Returns null only when the key is absent. A JSON null value comes back as JSONObject.NULL,
     * which fails the String casts that callers make.
     */
    private static Object optJsonValue(JSONObject json, String key) throws JSONException {
        if (json.has(key)) {
            return json.get(key);
        } else {
            return null;
        }
    }

    // 以非受检方式重新抛出异常，调用方无需声明 throws
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable, checked or not,
        // propagates unchanged. Callers write "throw sneakyThrow(t)" so the compiler sees the
        // branch end in a throw.
        throw (T) thrown;
    }

}
