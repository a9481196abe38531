/*
 * Builds message ids from random UUIDs with the dashes removed, which leaves 32 hex characters.
 */
package com.quavenia.im.util;

import java.util.UUID;

public final class IDGenerator {

    private IDGenerator() {
    }

    /** 新的消息id，全局唯一 */
    public static String createMessageId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
