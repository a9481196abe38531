/*
 * Order record with shop, status code, total paid as text and its product lines. It can be
 * serialized whole because the element type of its list is serializable too.
 */
package com.quavenia.ui.entities;

import java.io.Serializable;
import java.util.List;

/**
 * 商品订单：店铺、状态、实付金额和订单里的商品
 */
public class ZhuiyiProductOrderEntity implements Serializable {

    private String shopName;
    private String orderStatus;
    /**
     * Amount as text, shown as received, not computed from the product prices.
     */
    private String orderTotalPay;
    private List<ZhuiyiProductEntity> productList;

    public String getShopName() {
        return shopName;
    }

    /** WAIT_SELLER_SEND_GOODS, WAIT_BUYER_PAY, WAIT_BUYER_CONFIRM_GOODS, TRADE_CLOSED, TRADE_BUYER_SIGNED */
    public String getOrderStatus() {
        return orderStatus;
    }

    public String getOrderTotalPay() {
        return orderTotalPay;
    }

    public List<ZhuiyiProductEntity> getProductList() {
        // May be null when no product list was filled, so check it before iterating.
        return productList;
    }
}
