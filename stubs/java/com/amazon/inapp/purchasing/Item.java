// Stand-in for Amazon In-App Purchasing v1 (com.amazon.inapp.purchasing.Item): an item the
// Appstore offers.
package com.amazon.inapp.purchasing;

public class Item {

    private final String mSku;
    private final String mPrice;
    private final String mTitle;

    public Item(String sku, String price, String title) {
        mSku = sku;
        mPrice = price;
        mTitle = title;
    }

    @Override
    public String toString() {
        return "Item(" + mSku + ", " + mPrice + ", " + mTitle + ")";
    }
}
