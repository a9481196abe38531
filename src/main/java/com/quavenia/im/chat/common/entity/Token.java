/*
 * Immutable wrapper around one token string, which may be null.
 */
package com.quavenia.im.chat.common.entity;

/** 用户的 REST 令牌（X-Token），按用户名缓存在表 token */
public class Token {

    private final String token;

    public Token(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
