package com.quavenia.im.callback;

/** 客服状态监听 */
public interface JXMcsStatusListener {

    /** 客服离线（最后一名客服离开会话） */
    void onMcsOffline(String skillsId);
}
