package com.quavenia.im.kurento.listener;

/**
 * 来电监听
 */
public interface JXIncommingCallListener {

    /** Returns the name shown for the caller of the session's room, or null. */
    String inComingCall(String sessionID);
}
