/*
 * A serializable product line of an order with read-only getters. No constructor or setter here
 * fills the fields, so a new instance holds nulls and a zero quantity until they are filled by
 * other means such as deserialization.
 */
package com.quavenia.ui.entities;

import java.io.Serializable;

/**
 * 订单里的一件商品
 */
public class ZhuiyiProductEntity implements Serializable {

    private String productName;
    private String productdescription;
    /**
     * Price is kept as text, so no rounding or currency arithmetic happens here.
     */
    private String productPrice;
    private int productNum;
    private String productImgUrl;

    public String getProductName() {
        return productName;
    }

    public String getProductdescription() {
        return productdescription;
    }

    public String getProductPrice() {
        return productPrice;
    }

    public int getProductNum() {
        return productNum;
    }

    public String getProductImgUrl() {
        return productImgUrl;
    }
}
