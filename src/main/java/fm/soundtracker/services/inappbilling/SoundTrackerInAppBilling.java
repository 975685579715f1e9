package fm.soundtracker.services.inappbilling;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;

import fm.soundtracker.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * The app's client of Google Play In-app Billing (v3). It buys the station credits pack, which is
 * consumed once bought so that it can be bought again, or a subscription. The screen hands it the
 * purchase flow's activity result; the outcome is then in getPurchasingCode(), getPurchaseInfo()
 * and getPurchase(). Only purchases signed with the app's key (InAppConfig) count as bought.
 */
public class SoundTrackerInAppBilling {

	private static final String TAG = "SoundTrackerInAppBilling";

	// Google Play's response codes, and the client's own below -1000
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_VERIFICATION_FAILED = -1003;
	static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	static final int IABHELPER_USER_CANCELLED = -1005;
	static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	private static final int API_VERSION = 3;
	private static final int PURCHASE_REQUEST_CODE = 10001;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String ITEM_TYPE_SUBS = "subs";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

	private final Activity mActivity;
	private final Context mContext;
	private final boolean mSubscription;
	private IInAppBillingService mService = null;
	private boolean mBound = false;
	private int mPurchasingCode = BILLING_RESPONSE_RESULT_OK;
	private volatile boolean mPurchaseInfo = false;
	private volatile Purchase mPurchase = null;

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	/** Client for the station credits pack. */
	public SoundTrackerInAppBilling(Activity activity, Context context) {
		this(activity, context, false);
	}

	/** Client for a subscription when subscription is true. */
	public SoundTrackerInAppBilling(Activity activity, Context context, boolean subscription) {
		mActivity = activity;
		mContext = context;
		mSubscription = subscription;
		mBound = mContext.bindService(new Intent(mContext, InAppBillingService.class), mServiceConnection,
				Context.BIND_AUTO_CREATE);
	}

	/** Starts Google Play's purchase flow for the SKU; its result comes to the activity. */
	public void onBuyButtonClicked(String sku) {
		mPurchaseInfo = false;
		mPurchase = null;
		if (mService == null) {
			fail(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
			return;
		}
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
					mSubscription ? ITEM_TYPE_SUBS : ITEM_TYPE_INAPP, "");
			int response = getResponseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				fail(response);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_REQUEST_CODE,
					new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			Log.e(TAG, "purchase flow not started", e);
			fail(IABHELPER_SEND_INTENT_FAILED);
		} catch (RemoteException e) {
			Log.e(TAG, "purchase flow not started", e);
			fail(IABHELPER_REMOTE_EXCEPTION);
		}
	}

	/**
	 * Takes an activity result of the screen.
	 * @return False when it was the purchase flow's result, whose outcome is now in
	 *     getPurchasingCode() and, once getPurchaseInfo() is true, in getPurchase(); true for any
	 *     other result, which is no purchase's.
	 */
	public boolean inappHandleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != PURCHASE_REQUEST_CODE) {
			return true;
		}
		if (data == null) {
			finish(IABHELPER_BAD_RESPONSE, null);
			return false;
		}
		int responseCode = getResponseCode(data.getExtras());
		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			if (!verifyPurchase(purchaseData, signature)) {
				finish(IABHELPER_VERIFICATION_FAILED, null);
				return false;
			}
			try {
				Purchase purchase = new Purchase(purchaseData);
				if (mSubscription) {
					finish(BILLING_RESPONSE_RESULT_OK, purchase);
				} else {
					consume(purchase);
				}
			} catch (JSONException e) {
				Log.e(TAG, "bad purchase data", e);
				finish(IABHELPER_BAD_RESPONSE, null);
			}
		} else if (resultCode == Activity.RESULT_OK) {
			finish(responseCode, null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			finish(IABHELPER_USER_CANCELLED, null);
		} else {
			finish(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, null);
		}
		return false;
	}

	/** @return The outcome of the last purchase: 0 when bought, -1005 when the user cancelled. */
	public int getPurchasingCode() {
		return mPurchasingCode;
	}

	/** @return True once the last purchase has come to an end. */
	public boolean getPurchaseInfo() {
		return mPurchaseInfo;
	}

	/** @return The last purchase when it was bought, else null. */
	public Purchase getPurchase() {
		return mPurchase;
	}

	/** Lets go of Google Play; the client is not used after this. */
	public void helperDispose() {
		if (mBound) {
			mBound = false;
			mContext.unbindService(mServiceConnection);
		}
		mService = null;
	}

	/** Consumes a bought credits pack in the background; it counts as bought once consumed. */
	private void consume(final Purchase purchase) {
		mPurchasingCode = BILLING_RESPONSE_RESULT_OK;
		final IInAppBillingService service = mService;
		new Thread(new Runnable() {
			@Override
			public void run() {
				int response = IABHELPER_REMOTE_EXCEPTION;
				try {
					if (service != null) {
						response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.mToken);
					}
				} catch (RemoteException e) {
					Log.e(TAG, "purchase not consumed", e);
				}
				if (response == BILLING_RESPONSE_RESULT_OK) {
					finish(BILLING_RESPONSE_RESULT_OK, purchase);
				} else {
					finish(response, null);
				}
			}
		}, "ConsumePurchase").start();
	}

	private void finish(int code, Purchase purchase) {
		mPurchasingCode = code;
		mPurchase = purchase;
		mPurchaseInfo = true;
	}

	/** Ends a purchase that could not start, and tells the user. */
	private void fail(int code) {
		Log.w(TAG, "purchase failed: " + code);
		finish(code, null);
		new AlertDialog.Builder(mActivity)
				.setTitle(R.string.app_name_title)
				.setMessage(R.string.pf_server_error)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	/** Google Play sends the response code as an int or a long; none means 0. */
	private static int getResponseCode(Bundle bundle) {
		Object code = bundle != null ? bundle.get(RESPONSE_CODE) : null;
		if (code instanceof Integer) {
			return (Integer) code;
		} else if (code instanceof Long) {
			return (int) ((Long) code).longValue();
		}
		return code == null ? BILLING_RESPONSE_RESULT_OK : IABHELPER_BAD_RESPONSE;
	}

	/** @return True when Google Play signed the purchase data with the app's key. */
	private static boolean verifyPurchase(String purchaseData, String signature) {
		if (TextUtils.isEmpty(purchaseData) || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(InAppConfig.getBase64Encoded(), Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(purchaseData.getBytes());
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "purchase signature not verified", e);
			return false;
		}
	}

	/** A purchase Google Play reported. */
	public static class Purchase {
		private final String mOrderId;
		private final String mToken;

		Purchase(String purchaseData) throws JSONException {
			JSONObject object = new JSONObject(purchaseData);
			mOrderId = object.optString("orderId");
			mToken = object.optString("purchaseToken");
		}

		public String getOrderId() {
			return mOrderId;
		}
	}
}
