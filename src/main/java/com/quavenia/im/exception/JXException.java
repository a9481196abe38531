/*
 * Checked exception that carries an int error code alongside its message. The constructors that
 * take no code chain to the two-argument one with -1, and toString shows both the code and the
 * message.
 */
package com.quavenia.im.exception;

/**
 * SDK的受检异常，带错误码（如 1002 超时、1700 无在线客服、1832 留言）。
 * 无错误码时 getErrorCode() 为 -1。
 */
public class JXException extends Exception {

    private final int errorCode;

    public JXException() {
        this(-1, null);
    }

    public JXException(String message) {
        this(-1, message);
    }

    public JXException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "JXException{code=" + errorCode + ", message=" + getMessage() + "}";
    }
}
