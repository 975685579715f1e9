// Stand-in for Amazon In-App Purchasing v1 (com.amazon.inapp.purchasing.BasePurchasingObserver):
// an observer that ignores every answer until a subclass overrides it.
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class BasePurchasingObserver implements PurchasingObserver {

    public BasePurchasingObserver(Context context) {
    }

    @Override
    public void onSdkAvailable(boolean isSandboxMode) {
    }

    @Override
    public void onGetUserIdResponse(GetUserIdResponse response) {
    }

    @Override
    public void onItemDataResponse(ItemDataResponse response) {
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
    }
}
