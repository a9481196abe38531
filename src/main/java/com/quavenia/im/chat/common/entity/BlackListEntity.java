/*
 * Immutable value for one blacklist entry, set once in the constructor; toString prints all three
 * fields, including id.
 */
package com.quavenia.im.chat.common.entity;

/** 黑名单中的一个用户（表 blacklist 的一行） */
public class BlackListEntity {

    private final String id;
    private final String username;
    private final long date;

    public BlackListEntity(String id, String username, long date) {
        this.id = id;
        this.username = username;
        this.date = date;
    }

    public String getUsername() {
        return username;
    }

    public long getDate() {
        return date;
    }

    @Override
    public String toString() {
        return "BlackListEntity{id=" + id + ", username=" + username + ", date=" + date + "}";
    }
}
