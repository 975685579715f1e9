// Stand-in for Amazon In-App Purchasing v1 (com.amazon.inapp.purchasing.PurchasingObserver): gets
// the answers to the requests made through PurchasingManager.
package com.amazon.inapp.purchasing;

public interface PurchasingObserver {

    void onSdkAvailable(boolean isSandboxMode);

    void onGetUserIdResponse(GetUserIdResponse response);

    void onItemDataResponse(ItemDataResponse response);

    void onPurchaseResponse(PurchaseResponse response);

    void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);
}
