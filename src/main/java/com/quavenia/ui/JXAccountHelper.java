/*
 * Gives UI code the customer id from the SDK's current customer config; JXInitActivity derives the
 * visitor login name from it.
 */
package com.quavenia.ui;

import com.quavenia.im.chat.common.entity.JXCustomerConfig;
import com.quavenia.im.chat.manager.JXImManager;

/**
 * 访客账号相关
 */
public class JXAccountHelper {

    /** 当前客户配置的 cid；没有配置时为 null */
    public static String getCustomerConfigCid() {
        JXCustomerConfig config = JXImManager.Config.getInstance().getCustomerConfig();
        return config == null ? null : config.getCid();
    }
}
