package com.quavenia.im.chat.manager;

import android.text.TextUtils;

/**
 * SDK配置（单例）。这里只有存储和 UrlPathHelper 读取的部分。
 */
public class JXConfigManager {

    /** XMPP 服务域名 */
    public static String serviceDomain;

    private static final JXConfigManager instance = new JXConfigManager();

    private String orgName;
    private String appName;
    private String channelNo;

    public static JXConfigManager getInstance() {
        return instance;
    }

    /** 渠道隔离：有渠道号时，消息按渠道号保存和过滤 */
    public boolean n() {
        return !TextUtils.isEmpty(channelNo);
    }

    /** 当前渠道号 */
    public String d() {
        return channelNo;
    }

    /** 文件 URL 中 app-key 的路径 "&lt;org&gt;/&lt;app&gt;" */
    public String getUrlOfAppKey() {
        return orgName + "/" + appName;
    }
}
