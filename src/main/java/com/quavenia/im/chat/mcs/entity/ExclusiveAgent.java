/*
 * Immutable holder of an agent's JID node and the JID node of that agent's workgroup. Both are set
 * once in the constructor, with no null check.
 */
package com.quavenia.im.chat.mcs.entity;

/** 专属客服：客服的JID node 和所在客服组的JID node */
public class ExclusiveAgent {

    private final String agentJidNode;
    private final String workgroupJidNode;

    public ExclusiveAgent(String agentJidNode, String workgroupJidNode) {
        this.agentJidNode = agentJidNode;
        this.workgroupJidNode = workgroupJidNode;
    }

    public String getAgentJidNode() {
        return agentJidNode;
    }

    public String getWorkgroupJidNode() {
        return workgroupJidNode;
    }
}
