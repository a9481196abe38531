/*
 * Immutable value holding a workgroup invitation's room, workgroup, suborg id, type and session
 * id; it is filled by a constructor and read by getters.
 */
package com.quavenia.jivesoftware.smackx.workgroup;

import java.util.List;
import java.util.Map;

/**
 * 客服组发来的会话房间邀请（由 WorkGroupManager 从邀请消息生成，格式见 WorkGroupManager）
 */
public class WorkgroupInvitation {

    private final String groupChatName;
    private final String workgroupName;
    private final String suborgId;
    private final String type;
    private final String sessionID;

    public WorkgroupInvitation(String groupChatName, String workgroupName, String suborgId, String type,
            String sessionID) {
        this.groupChatName = groupChatName;
        this.workgroupName = workgroupName;
        this.suborgId = suborgId;
        this.type = type;
        this.sessionID = sessionID;
    }

    /** Smack 4.1.9's constructor, used by the shaded agent-side AgentSession. */
    public WorkgroupInvitation(String jid, String group, String workgroup, String sessID, String msgBody,
            String from, Map<String, List<String>> metaData) {
        // Keeps only group, workgroup and sessID; jid, msgBody, from and metaData are dropped, and
        // suborgId and type are null.
        this(group, workgroup, null, null, sessID);
    }

    /** 房间 JID */
    public String getGroupChatName() {
        return groupChatName;
    }

    /** 客服组 JID */
    public String getWorkgroupName() {
        return workgroupName;
    }

    public String getSuborgId() {
        // Null when the invitation message carried no sp element, as WorkGroupManager builds it.
        return suborgId;
    }

    /** 邀请类型，"recall" 为坐席召回 */
    public String getType() {
        // Taken from the invite's reason; null when the invite had none.
        return type;
    }

    public String getSessionID() {
        return sessionID;
    }
}
