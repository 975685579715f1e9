/*
 * Handles the Amazon Appstore's answers for a consumable credits item and mirrors them into
 * SharedPreferences under keys prefixed with the current Amazon user id. A user-id answer stores
 * the user and requests all purchase updates from the beginning, then keeps requesting pages while
 * more remain. A successful purchase records the request as RECEIVED and adds the item's quantity
 * to its SKU's count; any other status drops the request's record. Every answer also goes to the
 * listener, which must be set before the SDK calls back, because each handler calls it without a
 * null check.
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

import java.util.HashSet;
import java.util.Set;

/**
 * Observer of the Amazon Appstore for the station credits pack, a consumable item: keeps each
 * purchase and the quantity bought in a {@link PurchaseDataStorage} and passes the answers on to
 * its listener.
 */
public class AmazonItemPurchasingObserver extends BasePurchasingObserver {

	private static final String TAG = "AmazonItemPurchasingObserver";

	/**
	 * Its current user id prefixes every key it reads or writes, so records follow whichever user
	 * onGetUserIdResponse stored last.
	 */
	private final PurchaseDataStorage purchaseDataStorage;
	private AmazonItemPurchasingObserverListener listener;

	public AmazonItemPurchasingObserver(Activity activity, PurchaseDataStorage purchaseDataStorage) {
		super(activity);
		this.purchaseDataStorage = purchaseDataStorage;
	}

	public void setListener(AmazonItemPurchasingObserverListener listener) {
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
			// The user is stored before anything else, so that records written afterwards carry
			// this user's prefix; userChanged is true when the id differs from the one stored
			// before.
			boolean userChanged = purchaseDataStorage.setUserId(userId);
			listener.onGetUserIdResponseSuccessful(userId, userChanged);
			// Asks for the whole purchase history from the start; the pages arrive in
			// onPurchaseUpdatesResponse.
			PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
		} else {
			listener.onGetUserIdResponseFailed(response.getRequestId());
		}
	}

	@Override
	public void onItemDataResponse(ItemDataResponse response) {
		ItemDataResponse.ItemDataRequestStatus status = response.getItemDataRequestStatus();
		// A failed request reports only its request id; no item data is delivered.
		if (status == ItemDataResponse.ItemDataRequestStatus.FAILED) {
			listener.onItemDataResponseFailed(response.getRequestId());
			return;
		}
		// When some SKUs are unavailable, the listener gets two calls: first the unavailable set,
		// then the item data that did arrive.
		if (status == ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS) {
			listener.onItemDataResponseSuccessfulWithUnavailableSkus(response.getUnavailableSkus());
		}
		listener.onItemDataResponseSuccessful(response.getItemData());
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		String requestId = response.getRequestId();
		// Looks up the record saved when the request was sent; if there is none, a SENT record is
		// created and registered, so every branch below has a record to update or remove.
		PurchaseData purchaseData = purchaseDataStorage.getPurchaseData(requestId);
		if (purchaseData == null) {
			purchaseData = purchaseDataStorage.newPurchaseData(requestId);
		}
		Log.d(TAG, "onPurchaseResponse: requestId (" + requestId + ") status (" + response.getPurchaseRequestStatus() + ")");
		switch (response.getPurchaseRequestStatus()) {
		case SUCCESSFUL:
			Receipt receipt = response.getReceipt();
			String sku = receipt.getSku();
			// The SKU and token come from the receipt, not from the stored record.
			purchaseData.sku = sku;
			purchaseData.purchaseToken = receipt.getPurchaseToken();
			purchaseData.requestState = RequestState.RECEIVED;
			purchaseDataStorage.savePurchaseData(purchaseData);
			// A SKU with no stored counts starts from a fresh SKUData at 0 bought and 0 used.
			SKUData skuData = purchaseDataStorage.getSKUData(sku);
			if (skuData == null) {
				skuData = new SKUData(sku);
			}
			AmazonItemSKUS item = AmazonItemSKUS.valueForSKU(sku);
			// Adds the pack size of the SKU, or 1 when valueForSKU returns null; for example, 2
			// left plus a pack of 5 saves 7.
			skuData.haveQuantity += item != null ? item.getQuantity() : 1;
			purchaseDataStorage.saveSKUData(skuData);
			listener.onPurchaseResponseSuccess(response.getUserId(), sku, receipt.getPurchaseToken());
			break;
		case ALREADY_ENTITLED:
			// Drops the record and its id; the SKU passed on is the one stored before, which is
			// null for a record created just above.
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
		// On failure no further page is requested, so the paging stops here.
		if (response.getPurchaseUpdatesRequestStatus() != PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL) {
			listener.onPurchaseUpdatesResponseFailed(response.getRequestId());
			return;
		}
		String userId = response.getUserId();
		// Revoked SKUs are only reported; the stored quantities are not changed here.
		for (String revokedSku : response.getRevokedSkus()) {
			listener.onPurchaseUpdatesResponseSuccessRevokedSku(userId, revokedSku);
		}
		// Receipts from the history are passed on without being saved or counted.
		for (Receipt receipt : response.getReceipts()) {
			listener.onPurchaseUpdatesResponseSuccess(userId, receipt.getSku(), receipt.getPurchaseToken());
		}
		// Requests the next page from the offset this answer gave, so pages keep coming until
		// isMore is false.
		if (response.isMore()) {
			PurchasingManager.initiatePurchaseUpdatesRequest(response.getOffset());
		}
	}

	/** Where a purchase request stands. */
	public enum RequestState {
		/**
		 * SENT when the record is created, RECEIVED once a successful receipt arrives, FULFILLED
		 * after setRequestStateFulfilled.
		 */
		SENT, RECEIVED, FULFILLED
	}

	/** One purchase request and, once bought, its SKU and purchase token. */
	public static class PurchaseData {
		private final String requestId;
		private RequestState requestState = RequestState.SENT;
		private String sku;
		private String purchaseToken;
		/**
		 * Set by setPurchaseTokenFulfilled on every request that holds the same token.
		 */
		private boolean purchaseTokenFulfilled = false;

		PurchaseData(String requestId) {
			this.requestId = requestId;
		}

		public RequestState getRequestState() {
			return requestState;
		}

		public String getSKU() {
			return sku;
		}

		public String getPurchaseToken() {
			return purchaseToken;
		}

		public boolean isPurchaseTokenFulfilled() {
			return purchaseTokenFulfilled;
		}

		@Override
		public String toString() {
			return "PurchaseData(" + requestId + ", " + requestState + ", " + sku + ", " + purchaseToken + ", "
					+ purchaseTokenFulfilled + ")";
		}
	}

	/** How many of a SKU the user has bought and not yet used, and how many were used. */
	public static class SKUData {
		private final String sku;
		/**
		 * Bought units not yet used; purchases add to it and consume subtracts from it.
		 */
		private int haveQuantity = 0;
		private int consumedQuantity = 0;

		SKUData(String sku) {
			this.sku = sku;
		}

		public String getSKU() {
			return sku;
		}

		public int getHaveQuantity() {
			return haveQuantity;
		}

		public int getConsumedQuantity() {
			return consumedQuantity;
		}

		/**
		 * Changes the counts only in memory; call saveSKUData afterwards to keep them. Nothing
		 * stops the count going below zero: 1 left, consume 3 gives -2 left and 3 more used.
		 */
		public void consume(int quantity) {
			haveQuantity -= quantity;
			consumedQuantity += quantity;
		}
	}

	/**
	 * Keeps the purchase requests and SKU quantities of the current Amazon user in the
	 * preferences.
	 */
	public static class PurchaseDataStorage {
		/**
		 * Its own preferences file, separate from the one the subscription observer uses.
		 */
		private static final String PREFS_NAME = "amazon_item_purchases";
		private static final String KEY_USER_ID = "userId";

		private final SharedPreferences preferences;
		private String userId;

		public PurchaseDataStorage(Activity activity) {
			preferences = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			// Restores the last stored user, so records can be read before a new user-id answer
			// arrives.
			userId = preferences.getString(KEY_USER_ID, "");
		}

		/** @return True when the user differs from the last one stored. */
		boolean setUserId(String userId) {
			boolean changed = !this.userId.equals(userId);
			this.userId = userId;
			// commit writes synchronously, so the stored user matches this instance once the call
			// returns.
			preferences.edit().putString(KEY_USER_ID, userId).commit();
			return changed;
		}

		/**
		 * Saves the SENT record, then adds its id to the user's id set; the keys take the form
		 * user.request.id and user.requestIds.
		 */
		public PurchaseData newPurchaseData(String requestId) {
			PurchaseData purchaseData = new PurchaseData(requestId);
			savePurchaseData(purchaseData);
			Set<String> requestIds = getAllRequestIds();
			requestIds.add(requestId);
			preferences.edit().putStringSet(userId + ".requestIds", requestIds).commit();
			return purchaseData;
		}

		public Set<String> getAllRequestIds() {
			// Returns a copy, because the set that SharedPreferences returns must not be modified;
			// callers may change the copy freely.
			return new HashSet<String>(preferences.getStringSet(userId + ".requestIds", new HashSet<String>()));
		}

		public PurchaseData getPurchaseData(String requestId) {
			String json = preferences.getString(userId + ".request." + requestId, null);
			if (json == null) {
				return null;
			}
			try {
				JSONObject object = new JSONObject(json);
				PurchaseData purchaseData = new PurchaseData(requestId);
				// The state is stored by its name, so renaming a RequestState constant stops older
				// records from loading through valueOf.
				purchaseData.requestState = RequestState.valueOf(object.getString("requestState"));
				// Because save leaves out a null SKU or token, a missing key reads back as null
				// here.
				purchaseData.sku = object.optString("sku", null);
				purchaseData.purchaseToken = object.optString("purchaseToken", null);
				// A record without this flag throws JSONException, so it is read as missing.
				purchaseData.purchaseTokenFulfilled = object.getBoolean("purchaseTokenFulfilled");
				return purchaseData;
			} catch (JSONException e) {
				// A record that cannot be parsed is treated the same as one that does not exist.
				e.printStackTrace();
				return null;
			}
		}

		void savePurchaseData(PurchaseData purchaseData) {
			try {
				JSONObject object = new JSONObject();
				object.put("requestState", purchaseData.requestState.name());
				// putOpt leaves out null values, so an unset SKU or token is not written at all.
				object.putOpt("sku", purchaseData.sku);
				object.putOpt("purchaseToken", purchaseData.purchaseToken);
				object.put("purchaseTokenFulfilled", purchaseData.purchaseTokenFulfilled);
				// Replaces any earlier record of the same request.
				preferences.edit().putString(userId + ".request." + purchaseData.requestId, object.toString()).commit();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		void removePurchaseData(String requestId) {
			// Removes the record and its id in a single commit, so the id set and the records stay
			// in step.
			Set<String> requestIds = getAllRequestIds();
			requestIds.remove(requestId);
			preferences.edit().remove(userId + ".request." + requestId)
					.putStringSet(userId + ".requestIds", requestIds).commit();
		}

		public boolean isRequestStateSent(String requestId) {
			PurchaseData purchaseData = getPurchaseData(requestId);
			// A missing or unreadable record counts as not sent.
			return purchaseData != null && purchaseData.requestState == RequestState.SENT;
		}

		public void setRequestStateFulfilled(String requestId) {
			PurchaseData purchaseData = getPurchaseData(requestId);
			// Does nothing when the request has no readable record.
			if (purchaseData != null) {
				purchaseData.requestState = RequestState.FULFILLED;
				savePurchaseData(purchaseData);
			}
		}

		public void setPurchaseTokenFulfilled(String purchaseToken) {
			// Every request of the user is checked, because records are keyed by request id and
			// not by token; a null token marks none.
			for (String requestId : getAllRequestIds()) {
				PurchaseData purchaseData = getPurchaseData(requestId);
				if (purchaseData != null && purchaseToken != null && purchaseToken.equals(purchaseData.purchaseToken)) {
					purchaseData.purchaseTokenFulfilled = true;
					savePurchaseData(purchaseData);
				}
			}
		}

		/** @return The SKU's quantities, or null while none was bought. */
		public SKUData getSKUData(String sku) {
			// Counts are kept per user and SKU under the key user.sku.sku.
			String json = preferences.getString(userId + ".sku." + sku, null);
			if (json == null) {
				return null;
			}
			try {
				JSONObject object = new JSONObject(json);
				SKUData skuData = new SKUData(sku);
				// A missing count throws JSONException, so the whole entry is read as null.
				skuData.haveQuantity = object.getInt("haveQuantity");
				skuData.consumedQuantity = object.getInt("consumedQuantity");
				return skuData;
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}

		public void saveSKUData(SKUData skuData) {
			try {
				JSONObject object = new JSONObject();
				object.put("haveQuantity", skuData.haveQuantity);
				object.put("consumedQuantity", skuData.consumedQuantity);
				// Replaces the stored counts with the ones in memory.
				preferences.edit().putString(userId + ".sku." + skuData.sku, object.toString()).commit();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
