/*
 * Builds REST paths under /rest/<org>/<app>, reading org and app names from JXConfigManager on
 * every call, so a config change shows in the next path. Example: org a and app b give
 * /rest/a/b/workgroups.
 */
package com.quavenia.im.chat.common.config;

import com.quavenia.im.chat.manager.JXConfigManager;

/** REST 接口的路径（不含服务器地址，见 JXConfigManager.getRequestUrl） */
public class JXUri {

    private static String appPath() {
        return "/rest/" + JXConfigManager.getInstance().getOrgName() + "/" + JXConfigManager.getInstance().getAppName();
    }

    public String getImRoutesPath() {
        return appPath() + "/imroutes";
    }

    public String getExclusiveAgentPath(String skillsId) {
        return appPath() + "/exclusiveAgent/" + skillsId;
    }

    public String getWorkgroupsPath() {
        return appPath() + "/workgroups";
    }

    /** 访客的聊天记录；路径中的应用名为 appName */
    public String getChatLogPath(String visitorName, String appName) {
        // Uses the given appName in place of the configured one; the org still comes from
        // JXConfigManager.
        return "/rest/" + JXConfigManager.getInstance().getOrgName() + "/" + appName + "/chatlogs/" + visitorName;
    }

    public String getSatisfyCountPath() {
        return appPath() + "/satisfy/count";
    }
}
