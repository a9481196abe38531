/*
 * Three callbacks, each keyed by session id: typing stopped, text changed, recording.
 */
package com.quavenia.im.callback;

/** 客服输入状态的监听 */
public interface JXChatStateListener {

    void onStop(String sessionId);

    void onTextChange(String content, String sessionId);

    void onRecording(String sessionId);
}
