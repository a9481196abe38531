/*
 * Callbacks for other members of a session room, each naming the member by full room JID; kick and
 * ban also carry the actor and a reason.
 */
package com.quavenia.im.callback;

import com.quavenia.jivesoftware.smack.packet.Presence;

/**
 * 会话房间中其他成员的状态监听；participant 为成员在房间中的完整 JID (room@service/nick)
 */
public interface ParticipantStatusListener {

    /** 成员进入房间，presence 为其进入时的出席包 */
    void joined(String participant, Presence presence);

    /** 成员离开房间 */
    void left(String participant);

    void kicked(String participant, String actor, String reason);

    void banned(String participant, String actor, String reason);

    void nicknameChanged(String participant, String newNickname);
}
