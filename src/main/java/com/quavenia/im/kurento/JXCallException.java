package com.quavenia.im.kurento;

/**
 * Thrown when a call can't be placed: code 0 when there is no session id or no agent to call,
 * 2 when a call is already on.
 */
public class JXCallException extends RuntimeException {

    /**
     * Unchecked, so callers are not forced to catch it. The code tells the cases apart.
     */
    private final int code;

    public JXCallException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "JXCallException{code=" + code + ", message=" + getMessage() + "}";
    }
}
