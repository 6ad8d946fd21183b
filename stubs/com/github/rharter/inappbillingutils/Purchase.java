/*
 * Stand-in for Purchase of the in-app billing helper library, which can't be had here: one owned
 * item, its SKU and order id.
 */
package com.github.rharter.inappbillingutils;

public class Purchase {

    private final String mSku;
    private final String mOrderId;

    Purchase(String sku, String orderId) {
        mSku = sku;
        mOrderId = orderId;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }
}
