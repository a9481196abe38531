/*
 * Callback interface for queue events of one workgroup; WorkGroupManager calls departedQueue,
 * queuePositionUpdated and queueWaitTimeUpdated.
 */
package com.quavenia.jivesoftware.smackx.workgroup.user;

/**
 * 排队状态监听，每个方法的第一个参数为客服组 JID
 */
public interface WorkGroupQueueListener {

    void joinedQueue(String workgroupJid);

    void departedQueue(String workgroupJid);

    void queuePositionUpdated(String workgroupJid, int position, String queueName);

    void queueWaitTimeUpdated(String workgroupJid, int secondsRemaining);
}
