// Stand-in for Amazon In-App Purchasing v1 (com.amazon.inapp.purchasing.ItemDataResponse): the
// items the Appstore offers for the asked SKUs, and the SKUs it does not offer.
package com.amazon.inapp.purchasing;

import java.util.Map;
import java.util.Set;

public final class ItemDataResponse {

    public enum ItemDataRequestStatus {
        SUCCESSFUL,
        SUCCESSFUL_WITH_UNAVAILABLE_SKUS,
        FAILED
    }

    private final String mRequestId;
    private final ItemDataRequestStatus mStatus;
    private final Map<String, Item> mItemData;
    private final Set<String> mUnavailableSkus;

    public ItemDataResponse(String requestId, ItemDataRequestStatus status, Map<String, Item> itemData,
            Set<String> unavailableSkus) {
        mRequestId = requestId;
        mStatus = status;
        mItemData = itemData;
        mUnavailableSkus = unavailableSkus;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public ItemDataRequestStatus getItemDataRequestStatus() {
        return mStatus;
    }

    public Map<String, Item> getItemData() {
        return mItemData;
    }

    public Set<String> getUnavailableSkus() {
        return mUnavailableSkus;
    }
}
