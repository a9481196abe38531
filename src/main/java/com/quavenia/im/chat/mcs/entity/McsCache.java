/*
 * Record of a joined session room, kept in public mutable fields. equals and hashCode use only the
 * room JID. Two entries for the same room therefore count as one, even when their skills id or
 * agent details differ.
 */
package com.quavenia.im.chat.mcs.entity;

/**
 * 已加入的会话房间。两个缓存的房间JID相同即相等。
 */
public class McsCache {

    /**
     * roomJID feeds hashCode and is public, so it must not be reassigned while the entry sits in a
     * hash-based collection.
     */
    public String roomJID;
    public String skillsId;
    public String agentNickName;
    /** 客服在房间中的昵称（即客服的JID node） */
    public String agentJidnode;

    public McsCache(String roomJID, String skillsId) {
        this.roomJID = roomJID;
        this.skillsId = skillsId;
    }

    public void setAgentNickName(String agentNickName) {
        this.agentNickName = agentNickName;
    }

    public void setAgentJidnode(String agentJidnode) {
        this.agentJidnode = agentJidnode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof McsCache)) {
            return false;
        }
        String other = ((McsCache) o).roomJID;
        return roomJID == null ? other == null : roomJID.equals(other);
    }

    @Override
    public int hashCode() {
        return roomJID == null ? 0 : roomJID.hashCode();
    }
}
