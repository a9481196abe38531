/*
 * Mutable container that pairs a workgroup list with a service-type list. Both start null until
 * their setters run, and each list is stored and returned as the same object the caller passed in,
 * not a copy.
 */
package com.quavenia.im.chat.mcs.entity;

import java.util.List;

/** 分组织的客服组和服务类型 */
public class JXCustomerServiceEntity {

    private List<JXWorkgroup> workgroupList;
    private List<JXServiceType> serverTypes;

    public List<JXWorkgroup> getWorkgroupList() {
        return workgroupList;
    }

    public void setWorkgroupList(List<JXWorkgroup> workgroupList) {
        this.workgroupList = workgroupList;
    }

    /** 服务类型；服务端没有给出时为 null */
    public List<JXServiceType> getServerTypes() {
        return serverTypes;
    }

    public void setServerTypes(List<JXServiceType> serverTypes) {
        this.serverTypes = serverTypes;
    }
}
