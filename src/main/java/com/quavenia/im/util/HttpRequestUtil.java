/*
 * Sends a REST request with a JSON content type and the session's current token in an X-Token
 * header. The URL, body and method go to the shared HTTP client unchanged.
 */
package com.quavenia.im.util;

import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.http.JXHttpClient;
import com.quavenia.im.chat.common.http.JXResponseEntity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** REST 请求：带上会话的 X-Token，正文为 JSON */
public final class HttpRequestUtil {

    private HttpRequestUtil() {
    }

    public static JXResponseEntity request(String url, String body, String method) throws IOException {
        Map<String, String> headers = new HashMap<String, String>();
        // The token is read at call time, so a token stored by a refresh is used from the next
        // request on.
        headers.put("X-Token", JXEntityFactory.getInstance().getSession().getToken());
        headers.put("Content-Type", "application/json");
        return JXHttpClient.getInstance().execute(url, headers, body, method);
    }
}
