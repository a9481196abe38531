/*
 * Two platform types, each carrying the int code that getValue returns.
 */
package com.quavenia.im.chat.common.entity;

/** 客服平台类型（登录返回的 config.platformType） */
public enum PlatformType {
    Default(0), Aiyoumi(1);

    private final int value;

    PlatformType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
