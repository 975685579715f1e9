/*
 * Callbacks that AmazonItemPurchasingObserver makes, one for each outcome of the user-id,
 * item-data, purchase and purchase-updates requests. Failures carry the request id; purchase
 * outcomes carry the user id and the SKU, except onPurchaseResponseFailed, which gets the request
 * id in place of the user id.
 */
package fm.soundtracker.services.inappbilling;

import com.amazon.inapp.purchasing.Item;

import java.util.Map;
import java.util.Set;

/**
 * Told by {@link AmazonItemPurchasingObserver} of the Amazon Appstore's answers about the station
 * credits pack.
 */
public interface AmazonItemPurchasingObserverListener {

	void onGetUserIdResponseSuccessful(String userId, boolean userChanged);

	void onGetUserIdResponseFailed(String requestId);

	/**
	 * Comes just before onItemDataResponseSuccessful when some SKUs were unavailable.
	 */
	void onItemDataResponseSuccessfulWithUnavailableSkus(Set<String> unavailableSkus);

	void onItemDataResponseSuccessful(Map<String, Item> itemData);

	void onItemDataResponseFailed(String requestId);

	void onPurchaseResponseSuccess(String userId, String sku, String purchaseToken);

	void onPurchaseResponseAlreadyEntitled(String userId, String sku);

	void onPurchaseResponseInvalidSKU(String userId, String sku);

	void onPurchaseResponseFailed(String requestId, String sku);

	void onPurchaseUpdatesResponseSuccess(String userId, String sku, String purchaseToken);

	void onPurchaseUpdatesResponseSuccessRevokedSku(String userId, String revokedSku);

	void onPurchaseUpdatesResponseFailed(String requestId);
}
