/*
 * Tracks one multi-user chat room on an XMPPConnection. join registers a synchronous presence
 * listener for stanzas from the room, sends the join presence and blocks until the room answers
 * from the chosen room/nick address. That listener keeps occupantsMap up to date, reports
 * occupants joining, leaving, kicked, banned or renamed, and hands every room presence on to the
 * presence listeners. Any exit of this user, whether by leave, leaveOut, endSession or by a kick,
 * ban or unavailable presence from the server, ends in userHasLeft. userHasLeft clears the state,
 * tells MultiUserChatManager and unregisters the listener. join, the public leave methods and
 * userHasLeft are synchronized on this instance.
 */
package com.quavenia.jivesoftware.smackx.muc;

import com.quavenia.im.callback.ParticipantStatusListener;
import com.quavenia.im.callback.UserStatusListener;
import com.quavenia.jivesoftware.smack.PresenceListener;
import com.quavenia.jivesoftware.smack.SmackException.NoResponseException;
import com.quavenia.jivesoftware.smack.SmackException.NotConnectedException;
import com.quavenia.jivesoftware.smack.StanzaListener;
import com.quavenia.jivesoftware.smack.XMPPConnection;
import com.quavenia.jivesoftware.smack.XMPPException.XMPPErrorException;
import com.quavenia.jivesoftware.smack.filter.AndFilter;
import com.quavenia.jivesoftware.smack.filter.FromMatchesFilter;
import com.quavenia.jivesoftware.smack.filter.StanzaFilter;
import com.quavenia.jivesoftware.smack.filter.StanzaTypeFilter;
import com.quavenia.jivesoftware.smack.packet.Message;
import com.quavenia.jivesoftware.smack.packet.Presence;
import com.quavenia.jivesoftware.smack.packet.Stanza;
import com.quavenia.jivesoftware.smackx.muc.packet.MUCInitialPresence;
import com.quavenia.jivesoftware.smackx.muc.packet.MUCItem;
import com.quavenia.jivesoftware.smackx.muc.packet.MUCUser;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 客服会话房间 (XEP-0045)，Smack 4.1.9 MultiUserChat 的精简版本，监听器为 im.callback 中的接口。
 * <p>
 * Leaving the room, as sent:
 * <ul>
 * <li>leave(): {@code <presence to='ROOM/NICK' type='unavailable'/>}</li>
 * <li>leaveOut(), the visitor leaves on purpose:
 * {@code <presence to='ROOM/NICK' type='unavailable'><status>xOut</status></presence>}</li>
 * <li>endSession(), the visitor ends the session and the server closes the room:
 * {@code <presence to='ROOM/NICK' type='unavailable'><status>xEnd</status></presence>}</li>
 * </ul>
 * join(nick) sends {@code <presence to='ROOM/NICK'><x xmlns='http://jabber.org/protocol/muc'/></presence>}
 * and waits for the room's presence from ROOM/NICK.
 */
public class MultiUserChat {

    private final XMPPConnection connection;
    private final String room;
    private final MultiUserChatManager multiUserChatManager;
    /**
     * Keyed by full occupant JID ("ROOM/NICK"); the value is the latest available presence. Its
     * size is the occupant count, and userHasLeft empties it.
     */
    private final Map<String, Presence> occupantsMap = new ConcurrentHashMap<>();

    private final Set<UserStatusListener> userStatusListeners = new CopyOnWriteArraySet<>();
    private final Set<ParticipantStatusListener> participantStatusListeners = new CopyOnWriteArraySet<>();
    private final Set<PresenceListener> presenceListeners = new CopyOnWriteArraySet<>();

    /**
     * Built from the room's JID, so it matches stanzas sent by the room and by its occupant
     * addresses.
     */
    private final StanzaFilter fromRoomFilter;
    private final StanzaListener presenceListener;

    /**
     * Set only after a successful join and reset to null by userHasLeft; used to recognise this
     * user's own presence.
     */
    private String nickname = null;
    private boolean joined = false;

    MultiUserChat(XMPPConnection connection, String room, MultiUserChatManager multiUserChatManager) {
        this.connection = connection;
        this.room = room;
        this.multiUserChatManager = multiUserChatManager;
        fromRoomFilter = FromMatchesFilter.create(room);

        presenceListener = new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) {
                Presence presence = (Presence) packet;
                String from = presence.getFrom();
                // Compares the full sender JID with this user's own occupant JID "ROOM/NICK".
                boolean self = from.equals(room + "/" + nickname);
                if (presence.getType() == Presence.Type.available) {
                    // put returns null only for the first available presence from a JID, so joined
                    // fires once per occupant and not on later status changes; this user's own
                    // presence never fires it.
                    if (occupantsMap.put(from, presence) == null && !self) {
                        for (ParticipantStatusListener listener : participantStatusListeners) {
                            listener.joined(from, presence);
                        }
                    }
                } else if (presence.getType() == Presence.Type.unavailable) {
                    // Removed before the status codes are read, so the occupant count drops for
                    // kicks and bans too.
                    occupantsMap.remove(from);
                    MUCUser mucUser = MUCUser.from(presence);
                    // A muc#user element with status codes means a kick, ban or nick change, which
                    // checkPresenceCode handles; without codes it is a plain departure.
                    if (mucUser != null && mucUser.hasStatus()) {
                        checkPresenceCode(mucUser, self, from);
                    } else if (!self) {
                        for (ParticipantStatusListener listener : participantStatusListeners) {
                            listener.left(from);
                        }
                    } else {
                        // 自己被移出房间（如房间被销毁）
                        userHasLeft();
                    }
                }
                // Runs for every presence that passes the filter, after occupantsMap and the
                // status callbacks have been updated.
                for (PresenceListener listener : presenceListeners) {
                    listener.processPresence(presence);
                }
            }
        };
    }

    public String getRoom() {
        return room;
    }

    public synchronized void join(String nickname) throws NoResponseException, XMPPErrorException,
            NotConnectedException {
        // A second join first sends an unavailable presence for the old nickname and resets the
        // state.
        if (joined) {
            leave();
        }
        Presence joinPresence = new Presence(Presence.Type.available);
        joinPresence.setTo(room + "/" + nickname);
        joinPresence.addExtension(new MUCInitialPresence());

        StanzaFilter responseFilter = new AndFilter(FromMatchesFilter.createFull(room + "/" + nickname),
                new StanzaTypeFilter(Presence.class));
        // Registered before the join presence is sent, so room presences that arrive with or right
        // after the reply are not missed.
        connection.addSyncStanzaListener(presenceListener, new AndFilter(fromRoomFilter,
                StanzaTypeFilter.PRESENCE));
        try {
            // Blocks until the first presence from ROOM/NICK arrives; an error presence or a
            // timeout is thrown from nextResultOrThrow.
            connection.createPacketCollectorAndSend(responseFilter, joinPresence).nextResultOrThrow();
        } catch (NoResponseException | XMPPErrorException e) {
            // A failed join must not leave the listener attached to the connection.
            connection.removeSyncStanzaListener(presenceListener);
            throw e;
        }
        // State changes only after the room has answered, so isJoined stays false for a failed
        // join.
        this.nickname = nickname;
        joined = true;
        multiUserChatManager.addJoinedRoom(room);
    }

    public boolean isJoined() {
        return joined;
    }

    public synchronized void leave() throws NotConnectedException {
        leave(null);
    }

    /** 访客主动离开会话 */
    public synchronized void leaveOut() throws NotConnectedException {
        leave("xOut");
    }

    /** 访客结束会话 */
    public synchronized void endSession() throws NotConnectedException {
        leave("xEnd");
    }

    private void leave(String status) throws NotConnectedException {
        // Nothing is sent when not joined, so leaving twice sends one presence.
        if (!joined) {
            return;
        }
        Presence leavePresence = new Presence(Presence.Type.unavailable);
        leavePresence.setTo(room + "/" + nickname);
        // leave() passes null; leaveOut and endSession pass "xOut" and "xEnd" as the presence
        // status.
        leavePresence.setStatus(status);
        connection.sendStanza(leavePresence);
        // Local state is cleared right after sending, without waiting for the room's unavailable
        // reply.
        userHasLeft();
    }

    public int getOccupantsCount() {
        return occupantsMap.size();
    }

    public void sendMessage(Message message) throws NotConnectedException {
        // Overwrites the recipient and type of the caller's message, so any message object can be
        // sent into the room.
        message.setTo(room);
        message.setType(Message.Type.groupchat);
        connection.sendStanza(message);
    }

    public boolean addParticipantListener(PresenceListener listener) {
        return presenceListeners.add(listener);
    }

    public boolean removeParticipantListener(PresenceListener listener) {
        return presenceListeners.remove(listener);
    }

    public boolean addUserStatusListener(UserStatusListener listener) {
        return userStatusListeners.add(listener);
    }

    public boolean removeUserStatusListener(UserStatusListener listener) {
        return userStatusListeners.remove(listener);
    }

    public boolean addParticipantStatusListener(ParticipantStatusListener listener) {
        return participantStatusListeners.add(listener);
    }

    public boolean removeParticipantStatusListener(ParticipantStatusListener listener) {
        return participantStatusListeners.remove(listener);
    }

    /** 移除房间上的所有监听 */
    public void removeListeners() {
        userStatusListeners.clear();
        participantStatusListeners.clear();
        presenceListeners.clear();
    }

    /**
     * Called from leave and from the presence listener thread, hence synchronized; after it runs,
     * isJoined is false and a later join starts from scratch.
     */
    private synchronized void userHasLeft() {
        occupantsMap.clear();
        nickname = null;
        joined = false;
        multiUserChatManager.removeJoinedRoom(room);
        connection.removeSyncStanzaListener(presenceListener);
    }

    /**
     * Codes 307 and 301 are checked independently, so a presence carrying both fires both
     * callbacks. For this user, state is cleared before UserStatusListener is told, so callbacks
     * already see isJoined false. actor, reason and the new nick are null when the presence has no
     * item.
     */
    private void checkPresenceCode(MUCUser mucUser, boolean self, String from) {
        Set<MUCUser.Status> statusCodes = mucUser.getStatus();
        MUCItem item = mucUser.getItem();
        String actor = item == null ? null : item.getActor();
        String reason = item == null ? null : item.getReason();
        if (statusCodes.contains(MUCUser.Status.KICKED_307)) {
            if (self) {
                userHasLeft();
                for (UserStatusListener listener : userStatusListeners) {
                    listener.kicked(room, actor, reason);
                }
            } else {
                for (ParticipantStatusListener listener : participantStatusListeners) {
                    listener.kicked(from, actor, reason);
                }
            }
        }
        if (statusCodes.contains(MUCUser.Status.BANNED_301)) {
            if (self) {
                userHasLeft();
                for (UserStatusListener listener : userStatusListeners) {
                    listener.banned(room, actor, reason);
                }
            } else {
                for (ParticipantStatusListener listener : participantStatusListeners) {
                    listener.banned(from, actor, reason);
                }
            }
        }
        if (statusCodes.contains(MUCUser.Status.NEW_NICKNAME_303)) {
            for (ParticipantStatusListener listener : participantStatusListeners) {
                // The 303 branch does not test self, so this user's own nick change also reaches
                // participant listeners.
                listener.nicknameChanged(from, item == null ? null : item.getNick());
            }
        }
    }
}
