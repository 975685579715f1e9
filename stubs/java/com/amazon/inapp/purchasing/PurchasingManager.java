// Stand-in for Amazon In-App Purchasing v1 (com.amazon.inapp.purchasing.PurchasingManager): takes
// the requests and answers each on the main thread to the registered observer. No Amazon Appstore
// is reachable: there is no Amazon user, no item is available and every purchase fails.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Each request gets a fresh random id and exactly one answer, posted to the main thread and built
 * from fixed values. onSdkAvailable always reports sandbox mode, whatever the Amazon service would
 * report for the install.
 */
public final class PurchasingManager {

    private static PurchasingObserver sObserver = null;

    private PurchasingManager() {
    }

    public static void registerObserver(final PurchasingObserver observer) {
        sObserver = observer;
        post(new Runnable() {
            @Override
            public void run() {
                observer.onSdkAvailable(true);
            }
        });
    }

    public static String initiateGetUserIdRequest() {
        final String requestId = newRequestId();
        final PurchasingObserver observer = sObserver;
        post(new Runnable() {
            @Override
            public void run() {
                observer.onGetUserIdResponse(new GetUserIdResponse(requestId,
                        GetUserIdResponse.GetUserIdRequestStatus.FAILED, null));
            }
        });
        return requestId;
    }

    public static String initiateItemDataRequest(Set<String> skus) {
        final String requestId = newRequestId();
        final PurchasingObserver observer = sObserver;
        final Set<String> unavailableSkus = new HashSet<String>(skus);
        post(new Runnable() {
            @Override
            public void run() {
                observer.onItemDataResponse(new ItemDataResponse(requestId,
                        ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS,
                        new HashMap<String, Item>(), unavailableSkus));
            }
        });
        return requestId;
    }

    public static String initiatePurchaseRequest(String sku) {
        final String requestId = newRequestId();
        final PurchasingObserver observer = sObserver;
        post(new Runnable() {
            @Override
            public void run() {
                observer.onPurchaseResponse(new PurchaseResponse(requestId, null,
                        PurchaseResponse.PurchaseRequestStatus.FAILED, null));
            }
        });
        return requestId;
    }

    public static String initiatePurchaseUpdatesRequest(Offset offset) {
        final String requestId = newRequestId();
        final PurchasingObserver observer = sObserver;
        post(new Runnable() {
            @Override
            public void run() {
                observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, null,
                        PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.FAILED,
                        Collections.<Receipt>emptySet(), Collections.<String>emptySet(), Offset.BEGINNING, false));
            }
        });
        return requestId;
    }

    private static String newRequestId() {
        return UUID.randomUUID().toString();
    }

    private static void post(Runnable answer) {
        if (sObserver != null) {
            new Handler(Looper.getMainLooper()).post(answer);
        }
    }
}
