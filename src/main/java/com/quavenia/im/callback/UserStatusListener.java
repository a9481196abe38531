package com.quavenia.im.callback;

/**
 * 当前用户在会话房间中的状态监听
 */
public interface UserStatusListener {

    /** 被踢出房间；room 为房间 JID */
    void kicked(String room, String actor, String reason);

    /** 被禁止进入房间；room 为房间 JID */
    void banned(String room, String actor, String reason);
}
