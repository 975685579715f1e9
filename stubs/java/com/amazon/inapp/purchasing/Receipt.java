// Stand-in for Amazon In-App Purchasing v1 (com.amazon.inapp.purchasing.Receipt): proof of one
// purchase.
package com.amazon.inapp.purchasing;

public final class Receipt {

    private final String mSku;
    private final String mPurchaseToken;
    private final SubscriptionPeriod mSubscriptionPeriod;

    public Receipt(String sku, String purchaseToken, SubscriptionPeriod subscriptionPeriod) {
        mSku = sku;
        mPurchaseToken = purchaseToken;
        mSubscriptionPeriod = subscriptionPeriod;
    }

    public String getSku() {
        return mSku;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    /** @return The period of a subscription, null for other items. */
    public SubscriptionPeriod getSubscriptionPeriod() {
        return mSubscriptionPeriod;
    }
}
