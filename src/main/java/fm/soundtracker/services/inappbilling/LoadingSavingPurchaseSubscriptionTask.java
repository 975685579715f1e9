package fm.soundtracker.services.inappbilling;

import android.app.Activity;
import android.util.Log;

import fm.soundtracker.R;
import fm.soundtracker.data.Friend;
import fm.soundtracker.ui.event.ProgressAsyncTask;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

/**
 * Saves a subscription purchase on the server, which answers with the user's new subscription
 * dates. Params are productId, orderId, purchaseToken, payMode and, for Amazon, the Amazon user
 * id, in that order.
 */
public class LoadingSavingPurchaseSubscriptionTask extends ProgressAsyncTask<String, Void, Boolean> {

    /**
     * Maximum number of attempts to update the purchase on the server.
     */
    final static int MAX_ATTEMPTS = 10;
    /**
     * Payment mode for purchases made through Google Play.
     */
    final static String PAY_TYPE = "GooglePlay";
    public final String TAG = "LoadingSavingPurchaseSubscriptionTask";
    private Friend user;
    private Activity activity;
    private SoundTrackerInAppBilling soundTrackerInAppBilling;
    private OnPurchaseListener onPurchaseListener;

    public LoadingSavingPurchaseSubscriptionTask(Activity activity, Friend user, SoundTrackerInAppBilling soundTrackerInAppBilling, OnPurchaseListener onPurchaseListener) {
        super(activity, true);
        this.activity = activity;
        this.user = user;
        this.soundTrackerInAppBilling = soundTrackerInAppBilling;
        this.onPurchaseListener = onPurchaseListener;
    }

    @Override
    protected String getText() {
        return activity.getResources().getString(R.string.pf_purchase_saving);
    }

    @Override
    protected Boolean doInBackground(String... parms) {
        try {
            String productId = parms[0];
            String orderId = parms[1];
            String purchaseToken = parms[2];
            String payMode = parms[3];
            String amazonUserId = parms.length > 4 ? parms[4] : null;

            if (payMode.equals(PAY_TYPE)) {
                // Wait until Google Play's purchase has come to an end
                while (!soundTrackerInAppBilling.getPurchaseInfo()) {
                    Thread.sleep(500);
                }
                // Only a purchase the billing client accepted has an order id
                orderId = soundTrackerInAppBilling.getPurchase().getOrderId();
            }

            return updatePurchaseServer(productId, orderId, purchaseToken, payMode, amazonUserId);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sends the subscription to our server once it is ready; the server's answer updates the
     * user's subscription info.
     */
    private boolean updatePurchaseServer(String productId, String orderId, String purchaseToken, String payMode, String amazonUserId) {
        SoundTrackerDAO soundTrackerDAO = SoundTrackerDAO.getInstance(activity.getApplicationContext());

        for (int i = 0; i < MAX_ATTEMPTS; i++) {
            if (soundTrackerDAO.checkPurchaseServerReady(productId)) {
                Log.d(TAG, "Attempt " + i + "/" + MAX_ATTEMPTS + " sending subscription " + productId + " " + payMode);
                return soundTrackerDAO.newPurchaseSubscription(productId, orderId, user, payMode, purchaseToken, amazonUserId);
            }
            Log.d(TAG, "Attempt " + i + "/" + MAX_ATTEMPTS + " SoundTracker purchase API server not ready... ");
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (result) {
            onPurchaseListener.onPurchaseSuccess();
        } else {
            onPurchaseListener.onPurchaseError();
        }
    }
}
