/*
 * Mutable holder of a trader's name, pid, logo URL and suborg id; each field is set on its own and
 * stays null until then.
 */
package com.quavenia.im.chat.common.entity;

/** 商户配置（会话列表中选中的商户） */
public class JXTraderConfig {

    private String name;
    private String pid;
    private String logoUrl;
    private String suborgId;

    public void setName(String name) {
        this.name = name;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public void setSuborgId(String suborgId) {
        this.suborgId = suborgId;
    }
}
