/*
 * Passes each request to the shared JXHttpClient instance; any exception is logged under the
 * config module with the method and URL before the caller receives null.
 */
package com.quavenia.im.chat.common.http;

import com.quavenia.im.util.log.JXLog;

import java.util.Map;

/** 不抛出异常的 HTTP 请求：出错时返回 null */
public class JXHttpClientManager {

    public static JXResponseEntity execute(String url, Map<String, String> headers, String body, String method) {
        try {
            return JXHttpClient.getInstance().execute(url, headers, body, method);
        } catch (Exception e) {
            JXLog.e(JXLog.Module.config, "JXHttpClientManager", "execute", method + " " + url, e);
            return null;
        }
    }
}
