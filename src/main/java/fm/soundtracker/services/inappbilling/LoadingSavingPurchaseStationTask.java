package fm.soundtracker.services.inappbilling;

import android.app.Activity;
import android.util.Log;

import fm.soundtracker.R;
import fm.soundtracker.data.Friend;
import fm.soundtracker.ui.event.ProgressAsyncTask;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

/**
 * Saves a station purchase on the server. Params are payMode, productId, orderId, in that order.
 */
public class LoadingSavingPurchaseStationTask extends ProgressAsyncTask<String, Void, Boolean> {

    /**
     * Maximum number of attempts to update the purchase on the server.
     */
    final static int MAX_ATTEMPTS = 10;
    /**
     * Payment mode for purchases made through Google Play.
     */
    final static String PAY_TYPE = "GooglePlay";
    public final String TAG = "LoadingSavingPurchaseTask";
    private Friend user;
    private Activity activity;
    private SoundTrackerInAppBilling soundTrackerInAppBilling;
	private OnPurchaseListener onPurchaseListener;

    public LoadingSavingPurchaseStationTask(Activity activity, SoundTrackerInAppBilling soundTrackerInAppBilling, Friend user, OnPurchaseListener onPurchaseListener) {
        super(activity, true);
        this.activity = activity;
        this.soundTrackerInAppBilling = soundTrackerInAppBilling;
        this.user = user;
        this.onPurchaseListener = onPurchaseListener;
    }

    @Override
    protected String getText() {
        return activity.getResources().getString(R.string.pf_purchase_saving);
    }

    @Override
    protected Boolean doInBackground(String... parms) {
        Boolean result = true;
        try {
            // Fewer than three params throws here. The catch below turns that into false.
            String payMode = parms[0]; //pay mode
            String productId = parms[1]; //product name
            String orderId = parms[2]; //order id, replaced when paying through GooglePlay

            if (payMode.equals(PAY_TYPE)) {
                /**
                 * Waiting to get purchase info
                 */
                while (!soundTrackerInAppBilling.getPurchaseInfo()) {
                    Log.d(TAG, "mInAppBilling.getPurchaseInfo() " + payMode + " "
                            + soundTrackerInAppBilling.getPurchaseInfo());
                    Log.d(TAG, "whiting 500s...");
                    Thread.sleep(500);
                }

                /**
                 * Getting the orderId to update server if payMode = GooglePlay...
                 */
                orderId = soundTrackerInAppBilling.getPurchase().getOrderId(); //Override orderId if comes from GooglePlay
            }

            /**
             * Update station purchase to server
             */
            result = updatePurchaseServer(payMode, productId, orderId);
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Update to our server the purchased station
     */
    private boolean updatePurchaseServer(String payMode, String productId, String orderId) {
        boolean result = false;

        Log.d(TAG, "Sending data to SoundTracker server... " + payMode + " "
                + productId);

        SoundTrackerDAO soundTrackerDAO = SoundTrackerDAO.getInstance(activity.getApplicationContext());

        /**
         * Do attemps according MAX_ATTEMPTS to update purchase.
         * Get out as soon as the server is ready and the purchase is sent
         */
        for (int i = 0; i < MAX_ATTEMPTS; i++) {
            if (!soundTrackerDAO.checkPurchaseServerReady(productId)) {
                Log.d(TAG, "Attempt " + i + "/" + MAX_ATTEMPTS
                        + " SoundTracker purchase API server not ready... ");
            } else {
                Log.d(TAG, " Attempt " + i + "/" + MAX_ATTEMPTS
                        + " SoundTracker purchase server ready to update purchase!");
                Log.d(TAG, "Sending data to SoundTracker server...");
                // Returns true once this call is made, regardless of what newPurchaseStation
                // reports.
                soundTrackerDAO.newPurchaseStation(productId, orderId, user,
                        payMode);
                return true;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        Log.d(TAG, "Server well updated. onPostExecute " + result);
        // Runs on the main thread, so the listener may touch the UI.
        if(result){
            onPurchaseListener.onPurchaseSuccess();
        }else{
            onPurchaseListener.onPurchaseError();
        }

    }
}
