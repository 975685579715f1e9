/*
 * Google Play counterpart of the subscription screen: only the one-month and one-year buttons are
 * wired, and both send a fixed SKU to CheckPurchaseServerTask. onBuySubscriptionClick starts the
 * purchase flow through the SoundTrackerInAppBilling helper created in onCreate, and the purchase
 * result returns through onActivityResult. On success the INAPP_PURCHASE_DATA JSON is parsed and
 * productId, orderId and purchaseToken go to LoadingSavingPurchaseSubscriptionTask together with
 * the helper. onDestroy disposes of the helper.
 */
package fm.soundtracker;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import fm.soundtracker.services.inappbilling.LoadingSavingPurchaseSubscriptionTask;
import fm.soundtracker.services.inappbilling.SoundTrackerInAppBilling;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import org.json.JSONObject;

public class SoundTrackerIAPsubscriptionGoogleActivity extends SoundTrackerIAPsubscriptionAbsActivity 
{
    // Debug logging
    private String TAG = SoundTrackerIAPsubscriptionGoogleActivity.class.getSimpleName();
    
    static final int MAX_ATTEMPTS = 10;

    private OnClickListenerImpl mOnClickListener = new OnClickListenerImpl();
    SoundTrackerInAppBilling mInAppBilling = null;
    SoundTrackerDAO dao = null;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.store_subscription);
		// dao is assigned here and not read again in this class.
		dao = SoundTrackerDAO.getInstance(getApplicationContext());
		
		// Set up the click listeners for the buy buttons
		findViewById(R.id.buy_btn_onemonth).setOnClickListener(mOnClickListener);
		findViewById(R.id.buy_btn_oneyear).setOnClickListener(mOnClickListener);
		
		setTitle(R.string.charts_access);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
		// Setup the IAB Helper object for In-App Purchasing
		mInAppBilling = new SoundTrackerInAppBilling(this, getApplicationContext(), true);
        
    }

    // In-App purchase method for G Play Store, handles all the IAB result messages
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Only when the helper reports that it did not consume the result does the activity pass
        // it to super and inspect the purchasing code itself.
        if (!mInAppBilling.inappHandleActivityResult(requestCode, resultCode, data))
        {
            super.onActivityResult(requestCode, resultCode, data);
            
            // -1005: the user cancelled the purchase
            if(mInAppBilling.getPurchasingCode() == -1005)
            {
                Log.d(TAG, "SoundTrackerIAPsubscriptionActivity IABHELPER_USER_CANCELLED");
                // A cancelled purchase shows the server-error alert with fatal set to false.
                purchaseError(false);
            }
            else
            {
                Log.d(TAG, "SoundTrackerIAPsubscriptionActivity IABHELPER_USER_OK");
                purchaseGoogleSucceeded(requestCode, resultCode, data);
            }
        }
    }
    
    private void purchaseError(boolean fatal)
    {
		alert(this, getResources().getString(R.string.pf_server_error), fatal);
    }
    
    private void purchaseGoogleSucceeded(final int requestCode, final int resultCode, final Intent data)
    {
    	Log.d(TAG, "SoundTrackerIAPsubscriptionActivity purchaseGoogleSucceeded");
        // -1 is the value of Activity.RESULT_OK; any other result code reports a purchase error.
        if (resultCode == -1)
        {
        	Log.d(TAG, "SoundTrackerIAPsubscriptionActivity purchaseGoogleSucceeded RESULT_OK");
            String inappPurchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            startPurchaseSubscriptionTask(inappPurchaseData);
            
        }
        else
        {
        	Log.d(TAG, "SoundTrackerIAPsubscriptionActivity purchaseGoogleSucceeded onPurchaseError");
            onPurchaseListener.onPurchaseError();
        }
    }

	public void startPurchaseSubscriptionTask(final String result)
	{
		try {
			// A missing productId, orderId or purchaseToken makes getString throw JSONException,
			// which the catch below turns into onPurchaseError.
			JSONObject jo = new JSONObject(result);
			String sku = jo.getString("productId");
			String revStr = jo.getString("orderId");
			String purchaseToken = jo.getString("purchaseToken");
			Log.d(TAG, "SoundTrackerIAPsubscriptionActivity purchaseGoogleSucceeded 1");
			startPurchaseSubscriptionTask(sku, revStr, purchaseToken);
			Log.d(TAG, "SoundTrackerIAPsubscriptionActivity purchaseGoogleSucceeded 2");
		} catch (Exception e) {
			e.printStackTrace();
			onPurchaseListener.onPurchaseError();
		}
	}
	
	public void startPurchaseSubscriptionTask(final String sku, final String revStr, final String purchaseToken) {
		// Unlike the Amazon flow, the second argument is the real orderId, the store name is
		// "GooglePlay", no user id follows, and the billing helper is passed to the task.
		new LoadingSavingPurchaseSubscriptionTask(this, getUser_2(), mInAppBilling, onPurchaseListener).execute(sku, revStr, purchaseToken, "GooglePlay");
	}


    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.d(TAG, "Destroying helper.");
        // Guards the case where the activity is destroyed before onCreate assigned the helper.
        if (mInAppBilling != null)
        {
            mInAppBilling.helperDispose();
        }
    }

	// Starts the Google Play purchase flow for the given SKU
	@Override
    public void onBuySubscriptionClick(final String SKU)
	{
        // Purchase the item
		mInAppBilling.onBuyButtonClicked(SKU);
	}
	
	/**
	 * Attached to only the one-month and one-year buttons, so these two cases cover every view
	 * that can reach it; unlike the Amazon screen it leaves the buttons visible while the check
	 * runs.
	 */
	private class OnClickListenerImpl implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			Log.d(TAG, "BuyPressed " + v.toString());
			Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_anim);
			v.startAnimation(animation);
			String selectedSku = ""; 
			switch(v.getId())
			{
			case R.id.buy_btn_onemonth:
				selectedSku = "fm.soundtracker.subscription.onemonth";
				break;
			case R.id.buy_btn_oneyear:
				selectedSku = "fm.soundtracker.subscription.oneyear";
				break;
			}
			new CheckPurchaseServerTask().execute(selectedSku);
		}
		
	}

}
