/*
 * Lifecycle hook for calls: init receives the XMPP connection, and onDestroy tears down.
 */
package com.quavenia.im.chat.common.factory;

import com.quavenia.jivesoftware.smack.XMPPConnection;

/** 音视频通话模块：客服模块初始化时 init，重置时 onDestroy */
public interface KurentoCall {

    void init(XMPPConnection connection);

    void onDestroy();
}
