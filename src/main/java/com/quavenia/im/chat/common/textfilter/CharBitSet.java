/*
 * Fixed-size bit set with one bit per char value, 0 to 65535.
 */
package com.quavenia.im.chat.common.textfilter;

/**
 * 字符的位掩码
 */
public final class CharBitSet {
    private final long[] bits; // 位掩码

    public CharBitSet() {
        bits = new long[1024]; // 65536 / 64;
    }

    public final void set(int index) {
        // The index shifted right by six picks the long, and its low six bits pick the bit: index
        // 65 sets bit 1 of bits[1]. Indexes past 65535 fall outside the array.
        bits[index >>> 6] |= 1L << (index & 0x3f);
    }

    public final boolean contains(int index) {
        return (bits[index >>> 6] & (1L << (index & 0x3f))) != 0;
    }
}
