/*
 * Gets a fresh REST token by posting the session's username and password, then writes the returned
 * token back into that same session. post is the shared request helper. It builds the path from
 * the configured org and app names, sends the JSON body, and converts any reply whose code field
 * is not 200 into a JXException.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.http.JXHttpClient;
import com.quavenia.im.chat.common.http.JXResponseEntity;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.log.JXLog;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 刷新 REST 的 token（单例）：POST /rest/&lt;org&gt;/&lt;app&gt;/visitor/token {"username","password"}。
 */
public class TokenRefresher {

    private static final TokenRefresher instance = new TokenRefresher();

    private TokenRefresher() {
    }

    public static TokenRefresher getInstance() {
        return instance;
    }

    public void refreshToken() throws Exception {
        JXSession session = JXEntityFactory.getInstance().getSession();
        JSONObject request = new JSONObject();
        request.put("username", session.getCurrentUsername());
        request.put("password", session.getPassword());
        JSONObject response = post("/visitor/token", request);
        // JSONObject.getString throws when the reply has no token key, and in that case the
        // session keeps its old token.
        session.setToken(response.getString("token"));
        JXLog.i(JXLog.Module.config, "TokenRefresher", "refreshToken", "token refreshed");
    }

    /** POST 到 /rest/&lt;org&gt;/&lt;app&gt; + path；返回 code 不为 200 时抛出 JXException(code, message) */
    static JSONObject post(String path, JSONObject request) throws Exception {
        JXConfigManager config = JXConfigManager.getInstance();
        // For example, org org1, app app1 and path /visitor/token give
        // /rest/org1/app1/visitor/token, which getRequestUrl then turns into the full URL.
        String url = config.getRequestUrl("/rest/" + config.getOrgName() + "/" + config.getAppName() + path);
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        JXResponseEntity response = JXHttpClient.getInstance().execute(url, headers, request.toString(), "POST");
        JSONObject json = new JSONObject(response.getContent());
        // Success is judged only by the code field inside the JSON body. A body that is not a JSON
        // object, or that lacks an int code, makes the parsing above throw instead.
        if (json.getInt("code") != 200) {
            throw new JXException(json.getInt("code"), json.optString("message"));
        }
        return json;
    }
}
