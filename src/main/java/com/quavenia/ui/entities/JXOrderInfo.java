/*
 * Serializable data holder for one order's creation time, id, paid price, product link and store
 * details, read and written through plain getters and setters. It does no validation, so each
 * string field stays null, and the price stays 0.0, until it is set.
 */
package com.quavenia.ui.entities;

import java.io.Serializable;

public class JXOrderInfo implements Serializable {
    private String orderCreatTime;
    private String orderId;
    /**
     * The price is held as a double, so an amount with cents such as 0.1 is stored only
     * approximately in binary floating point.
     */
    private double orderPayPrice;
    private String prodUrl;
    private String storeId;
    private String storeLogoUrl;
    private String storeName;

    public String getOrderCreatTime() {
        return orderCreatTime;
    }

    public String getOrderId() {
        return orderId;
    }

    public double getOrderPayPrice() {
        return orderPayPrice;
    }

    public String getProdUrl() {
        return prodUrl;
    }

    public String getStoreId() {
        return storeId;
    }

    public String getStoreLogoUrl() {
        return storeLogoUrl;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setOrderCreatTime(String orderCreatTime) {
        this.orderCreatTime = orderCreatTime;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setOrderPayPrice(double orderPayPrice) {
        this.orderPayPrice = orderPayPrice;
    }

    public void setProdUrl(String prodUrl) {
        this.prodUrl = prodUrl;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public void setStoreLogoUrl(String storeLogoUrl) {
        this.storeLogoUrl = storeLogoUrl;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    @Override
    public String toString() {
        // The text covers only the creation time, id, price and product link; the three store
        // fields never appear in it.
        return "JXOrderInfo{" +
                "orderCreatTime='" + orderCreatTime + '\'' +
                ", OrderId='" + orderId + '\'' +
                ", OrderPayPrice=" + orderPayPrice +
                ", ProdUrl='" + prodUrl + '\'' +
                '}';
    }
}
