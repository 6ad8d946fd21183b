/*
 * Stand-in for Transaction of the Google Analytics SDK for Android, which can't be had here: an
 * e-commerce transaction, its order id, total (in micros), affiliation and items.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public class Transaction {

    private final String mOrderId;
    private final long mTotalCostInMicros;
    private final String mAffiliation;
    private final List<Item> mItems = new ArrayList<Item>();

    private Transaction(Builder builder) {
        mOrderId = builder.mOrderId;
        mTotalCostInMicros = builder.mTotalCostInMicros;
        mAffiliation = builder.mAffiliation;
    }

    public void addItem(Item item) {
        mItems.add(item);
    }

    public String getOrderId() {
        return mOrderId;
    }

    public long getTotalCostInMicros() {
        return mTotalCostInMicros;
    }

    public String getAffiliation() {
        return mAffiliation;
    }

    public List<Item> getItems() {
        return mItems;
    }

    public static final class Builder {
        private final String mOrderId;
        private final long mTotalCostInMicros;
        private String mAffiliation;

        public Builder(String orderId, long totalCostInMicros) {
            mOrderId = orderId;
            mTotalCostInMicros = totalCostInMicros;
        }

        public Builder setAffiliation(String affiliation) {
            mAffiliation = affiliation;
            return this;
        }

        public Transaction build() {
            return new Transaction(this);
        }
    }

    /** One line of a transaction: a SKU, its name, unit price (in micros) and quantity. */
    public static final class Item {
        private final String mSku;
        private final long mQuantity;

        private Item(String sku, long quantity) {
            mSku = sku;
            mQuantity = quantity;
        }

        public String getSku() {
            return mSku;
        }

        public long getQuantity() {
            return mQuantity;
        }

        public static final class Builder {
            private final String mSku;
            private final long mQuantity;

            /** Name and price are reported only by a real tracker; here they are not kept. */
            public Builder(String sku, String name, long priceInMicros, long quantity) {
                mSku = sku;
                mQuantity = quantity;
            }

            public Item build() {
                return new Item(mSku, mQuantity);
            }
        }
    }
}
