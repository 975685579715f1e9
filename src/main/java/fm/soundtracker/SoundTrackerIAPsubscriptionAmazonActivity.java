/*
 * Shows Amazon Appstore subscription buttons and turns Amazon purchase callbacks into a
 * server-side save of the subscription. onCreate inflates the layout, wires all four buttons to
 * one click listener, then registers an AmazonSubsPurchasingObserver that calls back into this
 * activity; every onResume asks PurchasingManager for the current user and for item data on all
 * SKUs. Item-data callbacks show the buttons for returned SKUs and hide unavailable ones, and a
 * click hides every button before passing the chosen SKU to CheckPurchaseServerTask. Purchase and
 * purchase-update callbacks all go through enableSubscriptionForSKU, where the alreadyStarted flag
 * allows one save until onBuySubscriptionClick clears it.
 */
package fm.soundtracker;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;

import fm.soundtracker.services.inappbilling.AmazonSubsPurchasingObserver;
import fm.soundtracker.services.inappbilling.AmazonSubsPurchasingObserverListener;
import fm.soundtracker.services.inappbilling.AmazonSubsSKUS;
import fm.soundtracker.services.inappbilling.LoadingSavingPurchaseSubscriptionTask;
import fm.soundtracker.util.FUtil;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class SoundTrackerIAPsubscriptionAmazonActivity extends SoundTrackerIAPsubscriptionAbsActivity implements AmazonSubsPurchasingObserverListener
{
    private String TAG = SoundTrackerIAPsubscriptionAmazonActivity.class.getSimpleName();

    static final int MAX_ATTEMPTS = 10;
    private Button btnBuyOneMonth;
    private Button btnBuyThreeMonth;
    private Button btnBuySixMonth;
    private Button btnBuyOneYear;
    SoundTrackerDAO dao = null;

    private OnClickListenerImpl mOnClickListener = new OnClickListenerImpl();
    /**
     * Created in setupIAPOnCreate and given to the observer as well, so the PurchaseData that
     * onBuySubscriptionClick creates for a request lives in the same storage the observer was
     * built with.
     */
    private AmazonSubsPurchasingObserver.PurchaseDataStorage purchaseDataStorage;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The button fields are assigned here, before the observer is registered, because the
        // item-data callbacks dereference them to show or hide buttons.
        setupApplicationSpecificOnCreate();
        setupIAPOnCreate();
    }

    private void setupIAPOnCreate()
    {
        purchaseDataStorage = new AmazonSubsPurchasingObserver.PurchaseDataStorage(this);

        // Setup the IAP Observer
        AmazonSubsPurchasingObserver purchasingObserver = new AmazonSubsPurchasingObserver( this, purchaseDataStorage );
        // The observer forwards each Amazon response to the matching on...Response method of this
        // activity.
        purchasingObserver.setListener(this);
        Log.i(TAG, "onCreate: registering AppPurchasingObserver");
        PurchasingManager.registerObserver( purchasingObserver );
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // call Purchasing Manager to find out the current user
        Log.i(TAG, "onResume: call initiateGetUserIdRequest");
        // Both requests are sent on every resume, so returning to the screen refreshes the user
        // and the button set; the answers arrive later through the callbacks below, not as return
        // values.
        PurchasingManager.initiateGetUserIdRequest();

        // call Purchasing Manager to get information for all SKUs
        Log.i(TAG, "onResume: call initiateItemDataRequest for skus: " + AmazonSubsSKUS.getAll() );
        PurchasingManager.initiateItemDataRequest( AmazonSubsSKUS.getAll() );
    }

    @Override
    public void onBuySubscriptionClick(String sku)
    {
        // Clears the guard so that the next purchase response for this request can start exactly
        // one save in enableSubscriptionForSKU.
        alreadyStarted=false;


        // make the purchase request, and log the request Id and SKU
        String requestId = PurchasingManager.initiatePurchaseRequest( sku );
        // The returned requestId gets its own PurchaseData in the storage shared with the
        // observer.
        AmazonSubsPurchasingObserver.PurchaseData purchaseData = purchaseDataStorage.newPurchaseData(requestId);
        Log.i(TAG, "onBuySoundtrackerClick: requestId (" + requestId + ") requestState (" + purchaseData.getRequestState() + ")" );
    }
	
	@Override
    public void onGetUserIdResponseSuccessful(String userId, boolean userChanged)
    {
        Log.i(TAG, "onGetUserIdResponseSuccess: update display if userId (" + userId
                + ") user changed from previous stored user (" + userChanged + ")" );
    }

    @Override
    public void onGetUserIdResponseFailed(String requestId)
    {
        Log.i(TAG, "onGetUserIdResponseFailed for requestId (" + requestId + ")" );
    }

    @Override
    public void onItemDataResponseSuccessfulWithUnavailableSkus(Set<String> unavailableSkus)
    {
        Log.i(TAG, "onItemDataResponseSuccessfulWithUnavailableSkus: for (" + unavailableSkus.size() + ") unavailableSkus" );

        // Only hides buttons; a SKU missing from this set keeps whatever visibility it had.
        disableButtonsForUnavailableSkus(unavailableSkus);
    }

    @Override
    public void onItemDataResponseSuccessful(Map<String,Item> itemData)
    {
        // Shows the button for each of the four known SKUs present in the map; for example a map
        // holding only the one-month SKU makes only btnBuyOneMonth visible, and keys matching none
        // of the four are just logged.
        for( Map.Entry<String,Item> entry : itemData.entrySet() )
        {
            String sku = entry.getKey();
            Item item = entry.getValue();
            Log.i(TAG, "onItemDataResponseSuccessful: sku (" + sku + ") item (" + item + ")" );
            if(AmazonSubsSKUS.PREMIUM_ONEMONTH.getSku().equals(sku)) enableBuyOneMonthButton();
            if(AmazonSubsSKUS.PREMIUM_THREEMONTH.getSku().equals(sku)) enableBuyThreeMonthButton();
            if(AmazonSubsSKUS.PREMIUM_SIXMONTH.getSku().equals(sku)) enableBuySixMonthButton();
            if(AmazonSubsSKUS.PREMIUM_ONEYEAR.getSku().equals(sku)) enableBuyOneYearButton();
        }
        // The progress bar is hidden even when the map is empty.
        findViewById(R.id.progressBar1).setVisibility(View.GONE);
    }

    @Override
    public void onItemDataResponseFailed(String requestId)
    {
        Log.i(TAG, "onItemDataResponseFailed: for requestId (" + requestId + ")" );
        // On failure no button is shown and the progress bar stays visible behind the server-error
        // alert.
        alert(this, getResources().getString(R.string.pf_server_error),true);

    }

    @Override
    public void onPurchaseResponseSuccess(String userId, String sku, String purchaseToken)
    {
        Log.i(TAG, "onPurchaseResponseSuccess: for userId (" + userId + ") sku (" + sku + ")" );
        enableSubscriptionForSKU(userId, sku, purchaseToken);
        
    }

    @Override
    public void onPurchaseResponseAlreadyEntitled(String userId, String sku)
    {
        Log.i(TAG, "onPurchaseResponseAlreadyEntitled: for userId (" + userId + ") sku (" + sku + ")" );

        // No purchase token is available in this case, so the save task receives null in the token
        // position.
        enableSubscriptionForSKU(userId, sku, null);
    }

    @Override
    public void onPurchaseResponseInvalidSKU(String userId, String sku)
    {
        // Only logged; the buttons hidden by the click stay hidden.
        Log.i(TAG, "onPurchaseResponseInvalidSKU: for userId (" + userId + ") sku (" + sku + ")" );

    }

    @Override
    public void onPurchaseResponseFailed(String requestId, String sku)
    {
        Log.i(TAG, "onPurchaseResponseFailed: for requestId (" + requestId + ") sku (" + sku + ")" );

    }

    @Override
    public void onPurchaseUpdatesResponseSuccess(String userId, String sku, String purchaseToken, boolean isSubscriptionActive)
    {
        Log.i(TAG, "onPurchaseUpdatesResponseSuccess: for userId (" + userId + ") sku (" + sku + ") isSubscriptionActive (" + isSubscriptionActive + ")" );

        // Inactive subscriptions reported by a purchase-updates response are ignored, so only an
        // active one can start a save.
        if( isSubscriptionActive )
        {
            enableSubscriptionForSKU(userId, sku, purchaseToken);
        }
    }

    @Override
    public void onPurchaseUpdatesResponseSuccessRevokedSku(String userId, String revokedSku)
    {
        Log.i(TAG, "onPurchaseUpdatesResponseSuccessRevokedSku: for userId (" + userId + ") revokedSku (" + revokedSku + ")" );
    }

    @Override
    public void onPurchaseUpdatesResponseFailed(String requestId)
    {
        Log.i(TAG, "onPurchaseUpdatesResponseFailed: for requestId (" + requestId + ")" );
    }

	private void setupApplicationSpecificOnCreate()
	{
		setContentView(R.layout.store_subscription);
		setTitle(R.string.charts_access);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        btnBuyOneMonth = (Button) findViewById(R.id.buy_btn_onemonth);
        btnBuyThreeMonth = (Button) findViewById(R.id.buy_btn_threemonth);
        btnBuySixMonth = (Button) findViewById(R.id.buy_btn_sixmonth);
        btnBuyOneYear = (Button) findViewById(R.id.buy_btn_oneyear);
        
        // Setup Listeners
        btnBuyOneMonth.setOnClickListener(mOnClickListener);
        btnBuyThreeMonth.setOnClickListener(mOnClickListener);
        btnBuySixMonth.setOnClickListener(mOnClickListener);
        btnBuyOneYear.setOnClickListener(mOnClickListener);
        
        
		// resetApplication has an empty body, so this call changes nothing.
		resetApplication();
	}
	
	private void resetApplication()
	{
	}
	
    /**
     * Hides the button of every unavailable SKU that is one of the four known ones; for example a
     * set holding the three-month SKU and an unknown SKU hides only btnBuyThreeMonth, and the
     * unknown one is skipped by the getAll check.
     */
    private void disableButtonsForUnavailableSkus(Set<String> unavailableSkus)
    {
        // for each entry in the list of unavailable skus, if it is one of the known skus, disable its button
        for( String unavailableSKU : unavailableSkus )
        {
            if( AmazonSubsSKUS.getAll().contains( unavailableSKU ) )
            {
            	if(AmazonSubsSKUS.PREMIUM_ONEMONTH.getSku().equals(unavailableSKU))
            	{
                    Log.i(TAG, "disableButtonsForUnavailableSkus: unavailableSKU (" + unavailableSKU + "), disabling buySoundtrackerButton" );
            		disableBuyOneMonthButton();
            	}
            	if(AmazonSubsSKUS.PREMIUM_THREEMONTH.getSku().equals(unavailableSKU))
            	{
                    Log.i(TAG, "disableButtonsForUnavailableSkus: unavailableSKU (" + unavailableSKU + "), disabling buySoundtrackerButton" );
                    disableBuyThreeMonthButton();
            	}
            	if(AmazonSubsSKUS.PREMIUM_SIXMONTH.getSku().equals(unavailableSKU))
            	{
                    Log.i(TAG, "disableButtonsForUnavailableSkus: unavailableSKU (" + unavailableSKU + "), disabling buySoundtrackerButton" );
                    disableBuySixMonthButton();
            	}
            	if(AmazonSubsSKUS.PREMIUM_ONEYEAR.getSku().equals(unavailableSKU))
            	{
                    Log.i(TAG, "disableButtonsForUnavailableSkus: unavailableSKU (" + unavailableSKU + "), disabling buySoundtrackerButton" );
                    disableBuyOneYearButton();
            	}
                
            }
        }


    }
	
	private void disableBuyOneMonthButton()
	{
		btnBuyOneMonth.setVisibility(View.GONE);
	}
	private void enableBuyOneMonthButton()
	{
		btnBuyOneMonth.setVisibility(View.VISIBLE);
	}
	
	private void disableBuyThreeMonthButton()
	{
		btnBuyThreeMonth.setVisibility(View.GONE);
	}
	private void enableBuyThreeMonthButton()
	{
		btnBuyThreeMonth.setVisibility(View.VISIBLE);
	}
	
	private void disableBuySixMonthButton()
	{
		btnBuySixMonth.setVisibility(View.GONE);
	}
	private void enableBuySixMonthButton()
	{
		btnBuySixMonth.setVisibility(View.VISIBLE);
	}
	
	private void disableBuyOneYearButton()
	{
		btnBuyOneYear.setVisibility(View.GONE);
	}
	private void enableBuyOneYearButton()
	{
		btnBuyOneYear.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Handles all four buy buttons: hides every button so no second purchase can start while the
	 * server check runs, maps the clicked view id to its SKU, and passes that SKU to
	 * CheckPurchaseServerTask.
	 */
	private class OnClickListenerImpl implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			Log.d(TAG, "BuyPressed " + v.toString());
			Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_anim);
			v.startAnimation(animation);
			disableBuyOneMonthButton();
			disableBuyThreeMonthButton();
			disableBuySixMonthButton();
			disableBuyOneYearButton();
			// A view id outside the four cases leaves this empty string, which is still passed to
			// the task.
			String selectedSku = ""; 
			switch(v.getId())
			{
			case R.id.buy_btn_onemonth:
				selectedSku = AmazonSubsSKUS.PREMIUM_ONEMONTH.getSku();
				break;
			case R.id.buy_btn_oneyear:
				selectedSku = AmazonSubsSKUS.PREMIUM_ONEYEAR.getSku();
				break;
			case R.id.buy_btn_threemonth:
				selectedSku = AmazonSubsSKUS.PREMIUM_THREEMONTH.getSku();
				break;
			case R.id.buy_btn_sixmonth:
				selectedSku = AmazonSubsSKUS.PREMIUM_SIXMONTH.getSku();
				break;
			}
			new CheckPurchaseServerTask().execute(selectedSku);
		}
		
	}
	/**
	 * Starts false, so a purchase-updates or already-entitled response that arrives before any
	 * click can also start one save.
	 */
	private boolean alreadyStarted = false;
	private void enableSubscriptionForSKU(String amazonUserId, String sku, String purchaseToken)
	{
		// A response passes only with a non-empty SKU containing the subscription prefix while no
		// save has started; duplicate responses for the same purchase are dropped here.
		if (!TextUtils.isEmpty(sku) && !alreadyStarted && sku.contains("fm.soundtracker.subscription."))
		{  
			// The flag is set before the known-SKU check, so a prefixed but unknown SKU reports an
			// error and also blocks later saves until the next onBuySubscriptionClick.
			alreadyStarted = true;
			Log.d(TAG, "SoundTrackerIAPsubscriptionActivity enableSubscriptionForSKU 1 :" + sku + ":");
			if (AmazonSubsSKUS.getAll().contains(sku))
			{
				try
				{
					Log.d(TAG, "SoundTrackerIAPsubscriptionActivity enableSubscriptionForSKU 2");
					// Arguments in order: SKU, a random UUID in the second position, the purchase
					// token (null when already entitled), the store name "Amazon" and the Amazon
					// user id.
					new LoadingSavingPurchaseSubscriptionTask(this, getUser_2(), null, onPurchaseListener).execute(sku, UUID.randomUUID().toString(),purchaseToken,"Amazon", amazonUserId);
					Log.d(TAG, "SoundTrackerIAPsubscriptionActivity enableSubscriptionForSKU 3");
					// Calls the FUtil method that matches the purchased term; a SKU matching none
					// of the four calls nothing.
					if(AmazonSubsSKUS.PREMIUM_ONEMONTH.getSku().equals(sku)) FUtil.purchasedSubscriptionOneMonth();
					else if(AmazonSubsSKUS.PREMIUM_THREEMONTH.getSku().equals(sku)) FUtil.purchasedSubscriptionThreeMonth();
					else if(AmazonSubsSKUS.PREMIUM_SIXMONTH.getSku().equals(sku)) FUtil.purchasedSubscriptionSixMonth();
					else if(AmazonSubsSKUS.PREMIUM_ONEYEAR.getSku().equals(sku)) FUtil.purchasedSubscriptionOneYear();
				} catch (Exception e)
				{
					// Any exception thrown while starting the task or in the FUtil call is
					// reported through onPurchaseError, so the save is not retried.
					e.printStackTrace();
					onPurchaseListener.onPurchaseError();
				}
			}
			else
			{
				Log.d(TAG, "SoundTrackerIAPsubscriptionActivity enableSubscriptionForSKU onPurchaseError");
				onPurchaseListener.onPurchaseError(); 
			}
		}
	}
	

}
