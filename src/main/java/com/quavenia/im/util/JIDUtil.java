/*
 * Parses and builds JID strings with indexOf and substring, stepping inward. A visitor JID
 * o#a_u1@d/r becomes o#a_u1@d after dropping the resource, then o#a_u1 after dropping the domain,
 * then u1 after dropping everything up to the first underscore. Each step passes null through as
 * null.
 */
package com.quavenia.im.util;

import com.quavenia.im.chat.manager.JXConfigManager;

/**
 * JID 工具。JID 都是字符串（node@domain/resource）；访客的 node 为 "&lt;org&gt;#&lt;app&gt;_&lt;username&gt;"。
 * 参数为 null 时返回 null。
 */
public final class JIDUtil {

    private JIDUtil() {
    }

    /** 去掉 "/resource" */
    public static String getBareJidFromFullJid(String jid) {
        if (jid == null) {
            return null;
        }
        // Cuts at the first slash, so a resource that itself contains slashes is removed whole:
        // n@d/r/x gives n@d.
        int index = jid.indexOf('/');
        return index >= 0 ? jid.substring(0, index) : jid;
    }

    /** 整个 node（"@" 之前），如 "org#app_user" */
    public static String getPrefixUsernameFromJid(String jid) {
        String bare = getBareJidFromFullJid(jid);
        if (bare == null) {
            return null;
        }
        // A string with no @ is returned unchanged, so a plain node passes straight through.
        int index = bare.indexOf('@');
        return index >= 0 ? bare.substring(0, index) : bare;
    }

    /** 去掉 "&lt;appKey&gt;_" 前缀：第一个 "_" 之后的部分；没有 "_" 时原样返回 */
    public static String getUsernameFromPrefixName(String prefixName) {
        if (prefixName == null) {
            return null;
        }
        // Cuts at the first underscore, so underscores after it stay in the result: o#a_u_1 gives
        // u_1, and o#a_b_u gives b_u.
        int index = prefixName.indexOf('_');
        return index >= 0 ? prefixName.substring(index + 1) : prefixName;
    }

    /** 访客 JID 中的用户名 */
    public static String getUsernameFromJid(String jid) {
        return getUsernameFromPrefixName(getPrefixUsernameFromJid(jid));
    }

    /** 会话房间 JID（sessionId@conference...）中的会话id */
    public static String getSessionId(String roomJid) {
        return getPrefixUsernameFromJid(roomJid);
    }

    /** node + "@" + 服务域名 */
    public static String assembleJIDFromJidNode(String jidNode) {
        if (jidNode == null) {
            return null;
        }
        // The domain is read from the static serviceDomain at call time. For example, node n with
        // domain d gives n@d, and a node that already contains @ is not checked.
        return jidNode + "@" + JXConfigManager.serviceDomain;
    }
}
