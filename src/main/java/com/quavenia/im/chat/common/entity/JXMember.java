package com.quavenia.im.chat.common.entity;

/** 群成员（表 group_member 的一行）；role 2 表示群黑名单 */
public class JXMember {

    private int id;
    private String groupId;
    private String userName;
    private String nickName;
    private long date;
    /**
     * Stored unchecked; besides 2, no value has a meaning given here.
     */
    private int role;

    public void setId(int id) {
        this.id = id;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }
}
