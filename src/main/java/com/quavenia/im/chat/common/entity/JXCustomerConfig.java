/*
 * Mutable pair of customer id and remark; both stay null until set.
 */
package com.quavenia.im.chat.common.entity;

/** 客户配置：客户id（cid）和备注（请求客服时的扩展数据） */
public class JXCustomerConfig {

    private String cid;
    private String remark;

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
