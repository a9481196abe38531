/*
 * Mutable pair of a workgroup JID and an agent JID, with value equality over both fields and null
 * handled on each side. The setters change fields that hashCode uses, so an instance must not be
 * modified while it sits in a hash-based set or serves as a map key.
 */
package com.quavenia.im.chat.mcs.entity;

/**
 * 备选路由的一跳：客服组JID（node）和可选的客服JID。两者都相同即相等。
 */
public class AlternativeRoute {

    private String workgroupJid;
    private String agentJid;

    public AlternativeRoute() {
    }

    public AlternativeRoute(String workgroupJid, String agentJid) {
        this.workgroupJid = workgroupJid;
        this.agentJid = agentJid;
    }

    public String getWorkgroupJid() {
        return workgroupJid;
    }

    public void setWorkgroupJid(String workgroupJid) {
        this.workgroupJid = workgroupJid;
    }

    public String getAgentJid() {
        return agentJid;
    }

    public void setAgentJid(String agentJid) {
        this.agentJid = agentJid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AlternativeRoute)) {
            return false;
        }
        AlternativeRoute other = (AlternativeRoute) o;
        // A null field equals only null. So (w1, null) equals (w1, null) but not (w1, a1).
        return (workgroupJid == null ? other.workgroupJid == null : workgroupJid.equals(other.workgroupJid))
                && (agentJid == null ? other.agentJid == null : agentJid.equals(other.agentJid));
    }

    @Override
    public int hashCode() {
        // Computed as 31 times the workgroup hash plus the agent hash, with null counting as 0.
        // (null, null) therefore hashes to 0, which stays consistent with equals.
        return 31 * (workgroupJid == null ? 0 : workgroupJid.hashCode()) + (agentJid == null ? 0 : agentJid.hashCode());
    }

    @Override
    public String toString() {
        return "AlternativeRoute{workgroupJid=" + workgroupJid + ", agentJid=" + agentJid + "}";
    }
}
