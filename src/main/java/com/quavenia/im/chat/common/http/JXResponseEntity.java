/*
 * Holds the status code and body text of one response; both are fixed in the constructor and only
 * read afterwards.
 */
package com.quavenia.im.chat.common.http;

/** HTTP 响应：状态码和正文 */
public class JXResponseEntity {

    private final int code;
    private final String content;

    public JXResponseEntity(int code, String content) {
        this.code = code;
        this.content = content;
    }

    public int getCode() {
        return code;
    }

    public String getContent() {
        return content;
    }
}
