/*
 * The public entry point of the SDK; init must run first. init sets up the application context,
 * loads the appKey and server address into JXConfigManager, and starts the core service. The
 * nested singletons then do the work. Login owns the XMPP connection and its lifecycle, wiring in
 * a connection listener and a message listener. McsUser, Conversation and Message pass their calls
 * on to JXMcsUserManager, ConversationStore, the open helper and JXEventNotifierManager. Logout
 * clears the state these parts share: the customer-service cache, the in-memory conversations and
 * the visitor database.
 */
package com.quavenia.im.chat.manager;

import android.content.Context;
import android.content.Intent;

import com.quavenia.im.callback.JXEventListner;
import com.quavenia.im.callback.JXMessageCallback;
import com.quavenia.im.callback.JXUserSelfQueueListener;
import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.chat.JXCoreService;
import com.quavenia.im.chat.common.entity.JXCustomerConfig;
import com.quavenia.im.chat.common.entity.JXTraderConfig;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.jivesoftware.smack.AbstractConnectionListener;
import com.quavenia.jivesoftware.smack.ConnectionConfiguration;
import com.quavenia.jivesoftware.smack.ConnectionListener;
import com.quavenia.jivesoftware.smack.ReconnectionManager;
import com.quavenia.jivesoftware.smack.XMPPConnection;
import com.quavenia.jivesoftware.smack.filter.StanzaTypeFilter;
import com.quavenia.jivesoftware.smack.packet.Presence;
import com.quavenia.jivesoftware.smack.tcp.XMPPTCPConnection;
import com.quavenia.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

import org.json.JSONObject;

import java.util.List;

/**
 * SDK 的入口：init 启动SDK，嵌套的单例 Config、Login、McsUser、Conversation、Message 提供各部分的功能。
 */
public class JXImManager {

    private static final JXImManager instance = new JXImManager();

    private JXImManager() {
    }

    public static JXImManager getInstance() {
        return instance;
    }

    /**
     * 启动SDK：appKey 为 "&lt;org&gt;#&lt;app&gt;"；设置页保存的服务器地址替换默认值；启动核心服务（网络监听）。
     */
    public void init(Context context, String appKey) {
        // The application context is set first. The service is started only after the config holds
        // its app key and server address.
        JXApplication.getInstance().init(context);
        JXConfigManager.getInstance().init(context, appKey);
        context.startService(new Intent(context, JXCoreService.class));
    }

    /** 关闭时不输出调试和信息级别的日志 */
    public void setDebugMode(boolean debug) {
        JXLog.setDebug(debug);
    }

    /** 配置 */
    public static class Config {
        private static final Config instance = new Config();

        private JXCustomerConfig customerConfig;
        private JXTraderConfig traderConfig;

        public static Config getInstance() {
            return instance;
        }

        public JXCustomerConfig getCustomerConfig() {
            return customerConfig;
        }

        public void setCustomerConfig(JXCustomerConfig customerConfig) {
            this.customerConfig = customerConfig;
        }

        public void setTraderConfig(JXTraderConfig traderConfig) {
            this.traderConfig = traderConfig;
        }

        /**
         * Returns the live address object, so changes to its fields affect every later
         * getRequestUrl.
         */
        public JXConfigManager.ServerAddress getServerAddress() {
            return JXConfigManager.getInstance().getServerAddress();
        }

        /** 本SDK不接入追一机器人 */
        public boolean useZhuiYiBot() {
            return false;
        }

        /** 本SDK不是 HKBN 定制版 */
        public boolean isHKBN() {
            return false;
        }
    }

    /**
     * 访客登录和退出。登录：REST 登录取得 token、XMPP 密码、端口、域名和客服配置，打开访客数据库，
     * 以 "&lt;appKey&gt;_&lt;用户名&gt;" 登录 XMPP（服务器地址的 ip），再初始化客服模块并上线。
     * 每次重新认证（重连）后重新加入会话房间；连接正常关闭时清除客服缓存。
     */
    public static class Login {
        private static final Login instance = new Login();

        /**
         * A single listener instance, added to each new connection for message stanzas only.
         */
        private final XmppMessageListener messageListener = new XmppMessageListener();
        /**
         * Volatile, so getUser and reconnect, which are not synchronized, see the value set or
         * cleared by login and logout.
         */
        private volatile XMPPTCPConnection connection;
        /** 客服模块已为当前连接初始化，之后的认证都是重连 */
        private volatile boolean initialized;

        private final ConnectionListener connectionListener = new AbstractConnectionListener() {
            @Override
            public void authenticated(XMPPConnection connection, boolean resumed) {
                JXLog.i(JXLog.Module.mcs, "Login", "authenticated", "resumed=" + resumed + ", initialized=" + initialized);
                // During the first login, initialized is still false, so login itself sends
                // presence after manager.init. On later authentications, such as reconnects,
                // presence is sent here.
                if (initialized) {
                    sendPresence(connection);
                }
                // Runs on every authentication, the first one included, not only after reconnects.
                JXMcsUserManager.getInstance().rejoinAfterAuthed(connection);
            }

            @Override
            public void connectionClosed() {
                JXMcsUserManager.getInstance().clearAllMcsCache();
            }
        };

        public static Login getInstance() {
            return instance;
        }

        /**
         * 登录访客（阻塞，不要在主线程调用）。已以该用户登录时什么也不做，以别的用户登录时先退出。
         */
        public synchronized void login(String username) throws JXException {
            JXSession session = JXEntityFactory.getInstance().getSession();
            // Returns early only when the connection is authenticated and the session user
            // matches. A dropped connection or a different name goes through logout and a fresh
            // login.
            if (connection != null && connection.isAuthenticated() && username.equals(session.getCurrentUsername())) {
                return;
            }
            // logout returns at once when there is no connection, so a first login just continues.
            logout();
            JXConfigManager config = JXConfigManager.getInstance();
            try {
                // The REST reply must include domain, conferenceDomain, password, token and
                // xmppPort. getString and getInt throw when a key is missing, which lands in the
                // catch below. config may be absent.
                JSONObject json = TokenRefresher.post("/visitor/login", new JSONObject().put("username", username));
                String domain = json.getString("domain");
                JXConfigManager.serviceDomain = domain;
                JXConfigManager.conferenceDomain = json.getString("conferenceDomain");
                config.setMcsConfig(json.optJSONObject("config"));
                session.start(username, json.getString("password"), json.getString("token"));
                // The visitor database is opened before connecting, so it is ready when stanzas
                // start arriving.
                McsUser.getInstance().initDbWithUsername(username);

                JXMcsUserManager manager = JXMcsUserManager.getInstance();
                // The XMPP user is appKey, underscore, username, e.g. "org#app_u1". The host is
                // the configured ip, while the port and service name come from the login reply.
                // Automatic presence is turned off so that presence can be sent by hand later.
                XMPPTCPConnectionConfiguration configuration = XMPPTCPConnectionConfiguration.builder()
                        .setHost(config.getServerAddress().ip)
                        .setPort(json.getInt("xmppPort"))
                        .setServiceName(domain)
                        .setUsernameAndPassword(config.getAppKey() + "_" + username, json.getString("password"))
                        .setSecurityMode(ConnectionConfiguration.SecurityMode.ifpossible)
                        .setSendPresence(false)
                        .build();
                XMPPTCPConnection xmppConnection = new XMPPTCPConnection(configuration);
                xmppConnection.addConnectionListener(connectionListener);
                xmppConnection.addSyncStanzaListener(messageListener, StanzaTypeFilter.MESSAGE);
                // Dropped connections are re-established automatically, and each re-login fires
                // authenticated above.
                ReconnectionManager.getInstanceFor(xmppConnection).enableAutomaticReconnection();
                // The field is set before connect so that logout in the catch can find and
                // disconnect a half-open connection.
                connection = xmppConnection;
                xmppConnection.connect();
                xmppConnection.login();
                // Customer-service setup needs the logged-in connection. Setting initialized
                // afterwards marks every later authentication as a reconnect.
                manager.init(xmppConnection);
                initialized = true;
                // 上线在客服模块初始化之后，离线期间保存的消息此时才送达
                sendPresence(xmppConnection);
                JXLog.i(JXLog.Module.mcs, "Login", "login", "logged in as " + xmppConnection.getUser());
            } catch (Exception e) {
                JXLog.e(JXLog.Module.mcs, "Login", "login", "login failed, username=" + username, e);
                logout();
                // A JXException passes through unchanged. Any other failure becomes a JXException
                // with code 1009 and the original message.
                if (e instanceof JXException) {
                    throw (JXException) e;
                }
                throw new JXException(1009, "login failed: " + e.getMessage());
            }
        }

        /** 退出：离开排队和会话（清除客服缓存），断开连接，关闭访客数据库 */
        public synchronized void logout() {
            XMPPTCPConnection xmppConnection = connection;
            if (xmppConnection == null) {
                return;
            }
            JXLog.i(JXLog.Module.mcs, "Login", "logout", "user=" + xmppConnection.getUser());
            // Runs while the connection is still up, before the field is cleared and the socket
            // closed.
            JXMcsUserManager.getInstance().clearAllMcsCache();
            // Cleared before disconnect, so getUser and reconnect stop using this connection at
            // once.
            connection = null;
            initialized = false;
            xmppConnection.disconnect();
            JXEntityFactory.getInstance().getSession().clear();
            // Resets the in-memory conversations, room map and robot JID so the next visitor
            // starts empty. The visitor database is then closed.
            ConversationStore.init();
            JXEntityFactory.getInstance().getOpenHelper().close();
        }

        /** 连接断开时重连（重连后自动登录，之后由 authenticated 重新加入会话） */
        void reconnect() {
            XMPPTCPConnection xmppConnection = connection;
            // Does nothing when logged out or still connected. A failed attempt is only logged.
            if (xmppConnection == null || xmppConnection.isConnected()) {
                return;
            }
            try {
                xmppConnection.connect();
            } catch (Exception e) {
                JXLog.e(JXLog.Module.mcs, "Login", "reconnect", "reconnect failed", e);
            }
        }

        /** 当前连接的完整JID；未登录时为 null */
        String getUser() {
            XMPPTCPConnection xmppConnection = connection;
            return xmppConnection == null ? null : xmppConnection.getUser();
        }

        private static void sendPresence(XMPPConnection connection) {
            try {
                // A failure is logged and not rethrown, so login continues after a failed
                // presence.
                connection.sendStanza(new Presence(Presence.Type.available));
            } catch (Exception e) {
                JXLog.e(JXLog.Module.mcs, "Login", "sendPresence", "send presence failed", e);
            }
        }
    }

    /** 访客的客服相关功能 */
    public static class McsUser {
        private static final McsUser instance = new McsUser();

        /**
         * Volatile, so a value set on one thread is read on another without locking.
         */
        private volatile String agentNickName;
        private volatile String agentJidNode;

        public static McsUser getInstance() {
            return instance;
        }

        /** 打开该访客的数据库 */
        public void initDbWithUsername(String username) {
            // One database per visitor username; logout closes it through the same open helper.
            JXEntityFactory.getInstance().getOpenHelper().open(JXApplication.getInstance().getContext(), username);
        }

        public void addUserSelfQueueListeners(JXUserSelfQueueListener listener) {
            JXMcsUserManager.getInstance().addUserSelfQueueListener(listener);
        }

        public void removeUserSelfQueueListeners(JXUserSelfQueueListener listener) {
            JXMcsUserManager.getInstance().removeUserSelfQueueListener(listener);
        }

        /** 当前会话中客服的昵称 */
        public void setAgentNickName(String agentNickName) {
            this.agentNickName = agentNickName;
        }

        /** 当前会话中客服的JID node */
        public void setAgentJidNode(String agentJidNode) {
            this.agentJidNode = agentJidNode;
        }
    }

    /** 会话 */
    public static class Conversation {
        private static final Conversation instance = new Conversation();

        public static Conversation getInstance() {
            return instance;
        }

        /** 从访客数据库读出所有会话 */
        public void loadAllConversations() {
            // ConversationStore keeps entries already in memory and adds only those it lacks.
            ConversationStore.getInstance().loadAllConversations();
        }

        public List<JXConversation> getAllConversations() {
            return ConversationStore.getInstance().getAllConversations();
        }

        public JXConversation getConversation(String suborgId, JXMessage.ChatType chatType) {
            // Returns null for a null suborgId; otherwise it loads or creates the conversation.
            return ConversationStore.getConversation(suborgId, chatType);
        }
    }

    /** 消息事件 */
    public static class Message {
        private static final Message instance = new Message();

        /**
         * Volatile, so a callback set on one thread is seen by others. It may be null.
         */
        private volatile JXMessageCallback messageCallback;

        public static Message getInstance() {
            return instance;
        }

        public void registerEventListener(JXEventListner listener) {
            JXEventNotifierManager.getInstance().registerEventListener(listener);
        }

        public void removeEventListener(JXEventListner listener) {
            JXEventNotifierManager.getInstance().removeEventListener(listener);
        }

        /** 消息发送结果的回调，可为 null */
        public void setMessageCallback(JXMessageCallback messageCallback) {
            this.messageCallback = messageCallback;
        }
    }
}
