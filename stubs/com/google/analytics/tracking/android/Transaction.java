/*
 * Stand-in for Transaction of the Google Analytics SDK for Android, which can't be had here: an
 * e-commerce transaction and its items, built as the app builds them. Nothing reads them back,
 * since the stand-in tracker sends nothing.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public class Transaction {

    private final List<Item> mItems = new ArrayList<Item>();

    private Transaction() {
    }

    public void addItem(Item item) {
        mItems.add(item);
    }

    public static final class Builder {

        public Builder(String orderId, long totalCostInMicros) {
        }

        public Builder setAffiliation(String affiliation) {
            return this;
        }

        public Transaction build() {
            return new Transaction();
        }
    }

    public static final class Item {

        private Item() {
        }

        public static final class Builder {

            public Builder(String sku, String name, long priceInMicros, long quantity) {
            }

            public Item build() {
                return new Item();
            }
        }
    }
}
