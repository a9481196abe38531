package com.quavenia.im.kurento.listener;

/**
 * 通话状态监听
 */
public interface JXCallListener {

    /** 1 rejected, 2 hung up by the other side, 3 answered, 4 ended here. */
    void onStateChanged(int state);

    /** 10: the invite timed out. */
    void onError(int errorCode);

    /** The agent calls; callerName is the agent's nickname, or null when unknown. */
    void onIncomingCall(String callerName);
}
