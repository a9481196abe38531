/*
 * Service type whose id and description are fixed at construction. Its workgroup list stays null
 * until setWorkgroupList is called, and after that it holds the caller's own list object.
 */
package com.quavenia.im.chat.mcs.entity;

import java.util.List;

/** 服务类型，及属于它的客服组 */
public class JXServiceType {

    private final String id;
    private final String desc;
    private List<JXWorkgroup> workgroupList;

    public JXServiceType(String id, String desc) {
        this.id = id;
        this.desc = desc;
    }

    public String getId() {
        return id;
    }

    public String getDesc() {
        return desc;
    }

    public List<JXWorkgroup> getWorkgroupList() {
        return workgroupList;
    }

    public void setWorkgroupList(List<JXWorkgroup> workgroupList) {
        this.workgroupList = workgroupList;
    }
}
