/*
 * Holds the visitor's username, password and REST token in volatile fields, so values written by
 * start, clear or setToken on one thread are seen by readers on other threads. The XMPP user is
 * not stored here; it is read from the login singleton on each call. onNetworkChanged does nothing
 * after clear or before start, because it needs a username.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.im.util.log.JXLog;

/**
 * 当前访客的会话信息：用户名、XMPP 用户、密码和 REST 的 token。由 JXImManager.Login 在登录时设置，
 * 通过 JXEntityFactory.getSession() 取得。
 */
public class JXSession {

    private volatile String username;
    private volatile String password;
    private volatile String token;

    void start(String username, String password, String token) {
        this.username = username;
        this.password = password;
        this.token = token;
    }

    void clear() {
        username = null;
        password = null;
        token = null;
    }

    public String getCurrentUsername() {
        return username;
    }

    /** 当前XMPP用户的完整JID；未连接时为 null */
    public String getCurrentXmppUsername() {
        return JXImManager.Login.getInstance().getUser();
    }

    String getPassword() {
        return password;
    }

    public String getToken() {
        return token;
    }

    void setToken(String token) {
        this.token = token;
    }

    /**
     * 网络变化（连上或切换网络）：断开的连接在后台重连（重连后自动登录），不阻塞调用线程（主线程）。
     */
    public void onNetworkChanged() {
        JXLog.d(JXLog.Module.network, "JXSession", "onNetworkChanged", "username=" + username);
        if (username == null) {
            return;
        }
        // Reconnect runs on a new thread named jx-reconnect so the caller does not wait for it.
        // Each call made while a username is set starts one more such thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JXImManager.Login.getInstance().reconnect();
            }
        }, "jx-reconnect").start();
    }
}
