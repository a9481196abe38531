/*
 * Workgroup descriptor whose skills id and display name are fixed at construction. The service
 * type id is set only through the three-argument constructor and is otherwise null.
 */
package com.quavenia.im.chat.mcs.entity;

/** 客服组（技能组） */
public class JXWorkgroup {

    private final String skillsId;
    private final String displayName;
    private String serviceTypeId;
    private String workgroupJID;

    public JXWorkgroup(String skillsId, String displayName) {
        this.skillsId = skillsId;
        this.displayName = displayName;
    }

    public JXWorkgroup(String skillsId, String displayName, String serviceTypeId) {
        // Chains to the two-argument constructor, so the only extra work here is storing
        // serviceTypeId.
        this(skillsId, displayName);
        this.serviceTypeId = serviceTypeId;
    }

    /** 技能组id */
    public String getMcsId() {
        return skillsId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getServiceTypeId() {
        return serviceTypeId;
    }

    public void setWorkgroupJID(String workgroupJID) {
        this.workgroupJID = workgroupJID;
    }
}
