package com.quavenia.im.callback;

/**
 * 访客排队和会话状态的监听。
 * status：1 开始请求，2 已受邀（等待中），3 机器人服务，4 客服进入会话，5 回呼，6 会话结束，8 重连后重新认证。
 */
public interface JXUserSelfQueueListener {

    /**
     * status takes the codes listed above; extra comes along with the status.
     */
    void onUserSelfStatus(String skillsId, int status, String extra);

    /** 会话结束，code 见 JXMcsUserManager（如 1821 房间销毁，1822 取消排队） */
    void onEnded(String skillsId, int code);

    /**
     * position is the visitor's place in the queue named queueName.
     */
    void onUserSelfQueueUpdate(String skillsId, int position, String queueName);
}
