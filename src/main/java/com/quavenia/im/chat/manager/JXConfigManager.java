package com.quavenia.im.chat.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.chat.common.config.Server;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK配置（单例）：应用（appKey "&lt;org&gt;#&lt;app&gt;"）、服务器地址、登录时服务端下发的配置和域名。
 */
public class JXConfigManager {

    /** XMPP 服务域名 */
    public static String serviceDomain;

    /** 会话房间的域名 */
    public static String conferenceDomain;

    /** 设置页保存服务器地址的 SharedPreferences，见 JXSettingActivity */
    static final String SETTING_NAME = "jx_setting";
    private static final String CONFIG_NAME = "jx_config";

    private static final JXConfigManager instance = new JXConfigManager();

    private String orgName;
    private String appName;
    private String channelNo;
    private String suborgId;
    private final ServerAddress serverAddress = new ServerAddress("http", "localhost", 80);
    private McsConfig mcsConfig = new McsConfig(null);
    private final Map<String, String> joinQueueAttributes = new HashMap<String, String>();
    private final Map<String, String> joinQueueProperties = new HashMap<String, String>();
    private final Map<String, String> joinQueueExtras = new HashMap<String, String>();

    /** 服务器地址：REST 为 protocol://ip:port，XMPP 连接 ip */
    public static class ServerAddress {
        public String protocol;
        public String ip;
        public int port;

        ServerAddress(String protocol, String ip, int port) {
            this.protocol = protocol;
            this.ip = ip;
            this.port = port;
        }
    }

    /** 登录时服务端下发的客服配置 */
    public static class McsConfig {
        private final JSONObject config;

        McsConfig(JSONObject config) {
            this.config = config == null ? new JSONObject() : config;
        }

        public int getChannelType() {
            return config.optInt("channelType");
        }

        public int getPlatformType() {
            return config.optInt("platformType");
        }

        public boolean isChatStateEnabled() {
            return config.optBoolean("chatStateEnabled");
        }
    }

    public static JXConfigManager getInstance() {
        return instance;
    }

    /** 渠道隔离：有渠道号时，消息按渠道号保存和过滤 */
    public boolean isChannelIsolated() {
        return !TextUtils.isEmpty(channelNo);
    }

    /** 文件 URL 中 app-key 的路径 "&lt;org&gt;/&lt;app&gt;" */
    public String getUrlOfAppKey() {
        return orgName + "/" + appName;
    }

    /**
     * SDK 启动时调用：appKey 为 "&lt;org&gt;#&lt;app&gt;"；设置页保存的服务器地址（jx_setting 的 protocol、host、
     * port）替换默认值；读出上次缓存的分组织id。
     */
    void init(Context context, String appKey) {
        int index = appKey.indexOf('#');
        orgName = appKey.substring(0, index);
        appName = appKey.substring(index + 1);
        SharedPreferences setting = context.getSharedPreferences(SETTING_NAME, 0);
        String protocol = setting.getString("protocol", "");
        String host = setting.getString("host", "");
        String port = setting.getString("port", "");
        if (!TextUtils.isEmpty(protocol)) {
            serverAddress.protocol = protocol;
        }
        if (!TextUtils.isEmpty(host)) {
            serverAddress.ip = host;
        }
        if (!TextUtils.isEmpty(port)) {
            serverAddress.port = Integer.parseInt(port);
        }
        suborgId = context.getSharedPreferences(CONFIG_NAME, 0).getString("suborgId", null);
    }

    public String getAppKey() {
        return orgName + "#" + appName;
    }

    public String getOrgName() {
        return orgName;
    }

    public String getAppName() {
        return appName;
    }

    public String getChannelNo() {
        return channelNo;
    }

    public String getSuborgId() {
        return suborgId;
    }

    public void updateSuborgId(String suborgId) {
        this.suborgId = suborgId;
    }

    /** 保存分组织id，下次启动时读出 */
    public void cacheSuborgId(String suborgId) {
        JXApplication.getInstance().getContext().getSharedPreferences(CONFIG_NAME, 0).edit()
                .putString("suborgId", suborgId).apply();
    }

    public ServerAddress getServerAddress() {
        return serverAddress;
    }

    /** REST 接口的完整地址：protocol://ip:port + path（path 可带查询参数） */
    public String getRequestUrl(String path) {
        return serverAddress.protocol + "://" + serverAddress.ip + ":" + serverAddress.port + path;
    }

    public McsConfig getMcsConfig() {
        return mcsConfig;
    }

    void setMcsConfig(JSONObject config) {
        mcsConfig = new McsConfig(config);
    }

    /** 通话的 ICE 服务器：登录时服务端下发的 config 中的 ice（stun、turn、username、password）；没有时为 null */
    public Server.McsICE getMcsICE() {
        JSONObject ice = mcsConfig.config.optJSONObject("ice");
        if (ice == null) {
            return null;
        }
        Server.McsICE mcsICE = new Server.McsICE();
        mcsICE.stun = ice.optString("stun", null);
        mcsICE.turn = ice.optString("turn", null);
        mcsICE.username = ice.optString("username", null);
        mcsICE.password = ice.optString("password", null);
        return mcsICE;
    }

    public boolean isRobotSatisfyEnabled() {
        return mcsConfig.config.optBoolean("robotSatisfyEnabled");
    }

    public boolean isSaveMessageEnabled() {
        return mcsConfig.config.optBoolean("saveMessageEnabled");
    }

    public Map<String, String> getJoinQueueAttributes() {
        return joinQueueAttributes;
    }

    public Map<String, String> getJoinQueueProperties() {
        return joinQueueProperties;
    }

    public Map<String, String> getJoinQueueExtras() {
        return joinQueueExtras;
    }
}
