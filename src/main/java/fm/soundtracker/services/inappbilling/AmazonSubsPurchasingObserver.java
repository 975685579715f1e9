/*
 * Handles the Amazon Appstore's answers for the subscription items in the same way as the item
 * observer, but keeps no quantities: a successful purchase only records the request as RECEIVED
 * with its SKU and token. After each user-id answer it pages through the purchase history from the
 * beginning and passes on each receipt together with whether its subscription period is still
 * open. Records are kept in their own preferences file under keys prefixed with the current Amazon
 * user id, and the listener must be set before callbacks arrive, because every handler calls it
 * without a check.
 */
package fm.soundtracker.services.inappbilling;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Observer of the Amazon Appstore for the premium subscriptions: keeps each purchase request in a
 * {@link PurchaseDataStorage} and passes the answers on to its listener, telling for each
 * subscription of the user whether it is still active.
 */
public class AmazonSubsPurchasingObserver extends BasePurchasingObserver {

	private static final String TAG = "AmazonSubsPurchasingObserver";

	private final PurchaseDataStorage purchaseDataStorage;
	private AmazonSubsPurchasingObserverListener listener;

	public AmazonSubsPurchasingObserver(Activity activity, PurchaseDataStorage purchaseDataStorage) {
		super(activity);
		this.purchaseDataStorage = purchaseDataStorage;
	}

	public void setListener(AmazonSubsPurchasingObserverListener listener) {
		this.listener = listener;
	}

	@Override
	public void onSdkAvailable(boolean isSandboxMode) {
		Log.d(TAG, "onSdkAvailable: isSandboxMode (" + isSandboxMode + ")");
	}

	@Override
	public void onGetUserIdResponse(GetUserIdResponse response) {
		if (response.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
			String userId = response.getUserId();
			// Stores the user first, so that later record keys carry this user's prefix.
			boolean userChanged = purchaseDataStorage.setUserId(userId);
			listener.onGetUserIdResponseSuccessful(userId, userChanged);
			// Starts paging the subscription history from the start; the pages arrive in
			// onPurchaseUpdatesResponse.
			PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
		} else {
			listener.onGetUserIdResponseFailed(response.getRequestId());
		}
	}

	@Override
	public void onItemDataResponse(ItemDataResponse response) {
		ItemDataResponse.ItemDataRequestStatus status = response.getItemDataRequestStatus();
		if (status == ItemDataResponse.ItemDataRequestStatus.FAILED) {
			listener.onItemDataResponseFailed(response.getRequestId());
			return;
		}
		// When some SKUs are unavailable the listener hears of them first, and then gets the item
		// data that did arrive.
		if (status == ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS) {
			listener.onItemDataResponseSuccessfulWithUnavailableSkus(response.getUnavailableSkus());
		}
		listener.onItemDataResponseSuccessful(response.getItemData());
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		String requestId = response.getRequestId();
		// A response with no stored request gets a fresh SENT record, so the branches below have
		// something to update or remove.
		PurchaseData purchaseData = purchaseDataStorage.getPurchaseData(requestId);
		if (purchaseData == null) {
			purchaseData = purchaseDataStorage.newPurchaseData(requestId);
		}
		Log.d(TAG, "onPurchaseResponse: requestId (" + requestId + ") status (" + response.getPurchaseRequestStatus() + ")");
		switch (response.getPurchaseRequestStatus()) {
		case SUCCESSFUL:
			Receipt receipt = response.getReceipt();
			purchaseData.sku = receipt.getSku();
			purchaseData.purchaseToken = receipt.getPurchaseToken();
			// Only the request is recorded; subscription state is not stored here but comes from
			// the purchase updates.
			purchaseData.requestState = RequestState.RECEIVED;
			purchaseDataStorage.savePurchaseData(purchaseData);
			listener.onPurchaseResponseSuccess(response.getUserId(), receipt.getSku(), receipt.getPurchaseToken());
			break;
		case ALREADY_ENTITLED:
			// Drops the record; the SKU passed on is the one stored before, which is null for a
			// record created just above.
			purchaseDataStorage.removePurchaseData(requestId);
			listener.onPurchaseResponseAlreadyEntitled(response.getUserId(), purchaseData.sku);
			break;
		case INVALID_SKU:
			purchaseDataStorage.removePurchaseData(requestId);
			listener.onPurchaseResponseInvalidSKU(response.getUserId(), purchaseData.sku);
			break;
		default:
			purchaseDataStorage.removePurchaseData(requestId);
			// The request id goes where the other outcomes pass the user id.
			listener.onPurchaseResponseFailed(requestId, purchaseData.sku);
			break;
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		// A failed page ends the paging, because no next request is made.
		if (response.getPurchaseUpdatesRequestStatus() != PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL) {
			listener.onPurchaseUpdatesResponseFailed(response.getRequestId());
			return;
		}
		String userId = response.getUserId();
		// Revoked SKUs are only reported; no record changes.
		for (String revokedSku : response.getRevokedSkus()) {
			listener.onPurchaseUpdatesResponseSuccessRevokedSku(userId, revokedSku);
		}
		for (Receipt receipt : response.getReceipts()) {
			// A subscription is active while its period has no end date
			boolean isSubscriptionActive = receipt.getSubscriptionPeriod() != null
					&& receipt.getSubscriptionPeriod().getEndDate() == null;
			// Inactive receipts are reported as well, with false, so the listener receives every
			// subscription in the history.
			listener.onPurchaseUpdatesResponseSuccess(userId, receipt.getSku(), receipt.getPurchaseToken(), isSubscriptionActive);
		}
		// Keeps requesting pages from the offset given until isMore is false.
		if (response.isMore()) {
			PurchasingManager.initiatePurchaseUpdatesRequest(response.getOffset());
		}
	}

	/** Where a purchase request stands. */
	public enum RequestState {
		/**
		 * Has no fulfilled state, unlike the item observer, since subscriptions are not consumed.
		 */
		SENT, RECEIVED
	}

	/** One purchase request and, once bought, its SKU and purchase token. */
	public static class PurchaseData {
		private final String requestId;
		private RequestState requestState = RequestState.SENT;
		private String sku;
		private String purchaseToken;

		PurchaseData(String requestId) {
			this.requestId = requestId;
		}

		public RequestState getRequestState() {
			return requestState;
		}
	}

	/** Keeps the purchase requests of the current Amazon user in the preferences. */
	public static class PurchaseDataStorage {
		/**
		 * A file separate from the item observer's, so the two stores never share keys.
		 */
		private static final String PREFS_NAME = "amazon_subs_purchases";
		private static final String KEY_USER_ID = "userId";

		private final SharedPreferences preferences;
		private String userId;

		public PurchaseDataStorage(Activity activity) {
			preferences = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			// Restores the last stored user, so lookups work before a new user-id answer.
			userId = preferences.getString(KEY_USER_ID, "");
		}

		/** @return True when the user differs from the last one stored. */
		boolean setUserId(String userId) {
			// True when the new id differs from the stored one; the records of the earlier user
			// stay under their own prefix.
			boolean changed = !this.userId.equals(userId);
			this.userId = userId;
			preferences.edit().putString(KEY_USER_ID, userId).commit();
			return changed;
		}

		/**
		 * Saves the SENT record only; unlike the item store, no set of request ids is kept.
		 */
		public PurchaseData newPurchaseData(String requestId) {
			PurchaseData purchaseData = new PurchaseData(requestId);
			savePurchaseData(purchaseData);
			return purchaseData;
		}

		PurchaseData getPurchaseData(String requestId) {
			// Records are keyed as user.request.id, so they are visible only while that user is
			// current.
			String json = preferences.getString(userId + ".request." + requestId, null);
			if (json == null) {
				return null;
			}
			try {
				JSONObject object = new JSONObject(json);
				PurchaseData purchaseData = new PurchaseData(requestId);
				// Stored by name: renaming a RequestState constant stops older records from
				// loading.
				purchaseData.requestState = RequestState.valueOf(object.getString("requestState"));
				// Save leaves out null values, so a missing SKU or token reads back as null.
				purchaseData.sku = object.optString("sku", null);
				purchaseData.purchaseToken = object.optString("purchaseToken", null);
				return purchaseData;
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}

		void savePurchaseData(PurchaseData purchaseData) {
			try {
				JSONObject object = new JSONObject();
				object.put("requestState", purchaseData.requestState.name());
				object.putOpt("sku", purchaseData.sku);
				object.putOpt("purchaseToken", purchaseData.purchaseToken);
				// Replaces any earlier record of the same request; commit writes synchronously.
				preferences.edit().putString(userId + ".request." + purchaseData.requestId, object.toString()).commit();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		void removePurchaseData(String requestId) {
			// Removes only the record, since this store keeps no id set to update.
			preferences.edit().remove(userId + ".request." + requestId).commit();
		}
	}
}
