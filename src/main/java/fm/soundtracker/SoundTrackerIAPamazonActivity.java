package fm.soundtracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import fm.soundtracker.data.Friend;
import fm.soundtracker.services.inappbilling.AmazonItemPurchasingObserver;
import fm.soundtracker.services.inappbilling.AmazonItemPurchasingObserverListener;
import fm.soundtracker.services.inappbilling.AmazonItemSKUS;
import fm.soundtracker.services.inappbilling.GAInfo;
import fm.soundtracker.services.inappbilling.LoadingSavingPurchaseStationTask;
import fm.soundtracker.services.inappbilling.OnPurchaseListener;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class SoundTrackerIAPamazonActivity extends Activity  implements AmazonItemPurchasingObserverListener{

	private static final String TAG = "SoundTrackerIAPamazonActivity";

	/**
	 * Keeps track of current purchases and SKU quantities.
	 */
	private AmazonItemPurchasingObserver.PurchaseDataStorage purchaseDataStorage;

	/**
	 * This is the handler that will be used to post runnables to the
	 * main/GUI/UI thread.
	 */
	protected Handler guiThreadHandler;
	Button buyButton = null;
	boolean purchaseAlreadyStarted = false;
	SoundTrackerDAO dao = null;

	static final int MAX_ATTEMPTS = 10;


	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupApplicationSpecificOnCreate();

		setupIAPOnCreate();
	}

	private void setupIAPOnCreate() {
		/*
		 * Create a PurchaseDataStorage to keep track of current purchases and entitlements.
		 * It is shared with the observer so that it can update the storage
		 * as requests are completed asynchronously.
		 */
		this.purchaseDataStorage = new AmazonItemPurchasingObserver.PurchaseDataStorage(this);

		// Create an Observer to handle the responses from Amazon.
		final AmazonItemPurchasingObserver purchasingObserver = new AmazonItemPurchasingObserver(this, this.purchaseDataStorage);
		// set Listener
		purchasingObserver.setListener(this);

		Log.d(TAG, "onCreate: registering AppPurchasingObserver");
		PurchasingManager.registerObserver(purchasingObserver);
	}

	/**
	 * We call the following PurchasingManager methods in onResume:
	 * 1) initiateGetUserIdRequest 
	 * 		returns the current Amazon userId.
	 * 2) initiateItemDataRequest for all skus
	 * 		returns metadata for all items available for this application.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		Log.d(TAG, "onResume: call initiateGetUserIdRequest");
		PurchasingManager.initiateGetUserIdRequest();

		// get purchase item data
		Log.d(TAG, "onResume: call initiateItemDataRequest for skus: " 
				+ AmazonItemSKUS.getAll());
		PurchasingManager.initiateItemDataRequest(AmazonItemSKUS.getAll());
	}

	/*
	 * Starts a purchase request for the ten stations item.
	 */
	public void buyItem(){
		final String requestId = PurchasingManager.initiatePurchaseRequest(AmazonItemSKUS.STATION_TEN.getSku());
		final AmazonItemPurchasingObserver.PurchaseData purchaseData = this.purchaseDataStorage.newPurchaseData(requestId);

		Log.d(TAG, "onBuyItemClick: requestId (" + requestId 
				+ ") requestState (" + purchaseData.getRequestState() + ")");
	}
	/*
	 * Consumes one purchased item and saves the updated SKU data.
	 */
	public void eatItem() {
		final String sku = AmazonItemSKUS.STATION_TEN.getSku();
		AmazonItemPurchasingObserver.SKUData skuData = this.purchaseDataStorage.getSKUData(sku);
		Log.d(TAG, "onEatItemClick: consuming 1 item");
		skuData.consume(1);
		this.purchaseDataStorage.saveSKUData(skuData);
	}


	/** 
	 * Called whenever the observer receives a GetUserId response from Amazon.
	 * Walks over the saved requestIds and fulfills any purchase that has not
	 * been fulfilled yet.
	 */
	@Override
	public void onGetUserIdResponseSuccessful(final String userId, final boolean userIdChanged) {

		Log.d(TAG, "onGetUserIdResponseSuccessful: update display based on current userId");

		final Set<String> savedRequestIds = this.purchaseDataStorage.getAllRequestIds();

		Log.d(TAG, "onGetUserIdResponseSuccessful: (" + savedRequestIds.size() + ") saved requestIds");

		for(String savedRequestId: savedRequestIds){

			// get the current purchaseData object
			final AmazonItemPurchasingObserver.PurchaseData purchaseData = this.purchaseDataStorage.getPurchaseData(savedRequestId);

			if(purchaseData == null){
				Log.d(TAG, "onGetUserIdResponseSuccessful: could NOT find purchaseData for requestId (" 
						+ savedRequestId + "), skipping");
				continue;
			}

			// IF the purchaseData is SENT we have not received any purchase response and cannot
			// fulfill it, so we skip it
			if(this.purchaseDataStorage.isRequestStateSent(savedRequestId)){
				Log.d(TAG, "onGetUserIdResponseSuccessful: have not received purchase response for " +
						"requestId still in " +	"SENT status: requestId (" + savedRequestId + "), skipping");
				continue;
			}

			Log.d(TAG, "onGetUserIdResponseSuccessful: requestId (" + savedRequestId + ") " + purchaseData);

			final String sku = purchaseData.getSKU();

			// get the current SKUData object
			final AmazonItemPurchasingObserver.SKUData skuData =this.purchaseDataStorage.getSKUData(sku);

			if(!purchaseData.isPurchaseTokenFulfilled()){

				Log.d(TAG, "onGetUserIdResponseSuccessful: purchaseToken (" 
						+ purchaseData.getPurchaseToken() 
						+  ") was NOT fulfilled, fulfilling purchase now");

				// update the view with the quantity we have
				this.updateItemsInView(skuData.getHaveQuantity(), 0/* no consume */);

				// mark the purchase and the request as fulfilled
				this.purchaseDataStorage.setPurchaseTokenFulfilled(purchaseData.getPurchaseToken());

				this.purchaseDataStorage.setRequestStateFulfilled(savedRequestId);
			} else {

				Log.d(TAG, "onGetUserIdResponseSuccessful: " + 
						"for purchaseToken (" + purchaseData.getPurchaseToken() + ") " +
						"call fulfillSKU on SKU: " + purchaseData.getSKU());

				final int haveQuantity = skuData.getHaveQuantity();
				final int consumedQuantity = skuData.getConsumedQuantity();


				Log.d(TAG, "onGetUserIdResponseSuccessful: " + 
						"call updateItemsInView, have (" + haveQuantity + 
						") items and consumed (" + consumedQuantity + ") items");
				// we pass in the haveQuantity for that SKU and the consumed quantity
				this.updateItemsInView(haveQuantity, consumedQuantity);
			}
		}
	}


	@Override
	public void onGetUserIdResponseFailed(final String requestId) {
		Log.d(TAG, "onGetUserIdResponseFailed for requestId (" + requestId + ")");
	}


	@Override
	public void onItemDataResponseSuccessfulWithUnavailableSkus(Set<String> unavailableSkus){
		this.disableButtonsForUnavailableSkus(unavailableSkus);
	}

	@Override
	public void onItemDataResponseSuccessful(Map<String, Item> itemData) {
		for (Map.Entry<String, Item> entry : itemData.entrySet()) {

			final String sku = entry.getKey();
			final Item item = entry.getValue();
			Log.d(TAG, "onItemDataResponseSuccessful: sku (" + sku + ") item (" + item + ")");
			
			if(AmazonItemSKUS.STATION_TEN.getSku().equals(sku)){
				this.enableBuyItemButton();
			}
		}
	}

	@Override
	public void onItemDataResponseFailed(String requestId) {
		Log.d(TAG, "onItemDataResponseFailed: for requestId (" + requestId + ")");
	}

	/**
	 * This method is notified of the successful purchase of a SKU. This is
	 * called after the user chooses to buy an item from within the application.
	 */
	@Override
	public void onPurchaseResponseSuccess(final String userId, 
			final String sku,
			final String purchaseToken) {
		Log.d(TAG, "onPurchaseResponseSuccess: for userId (" + userId + ") sku (" + sku + ")");

		// get current information about this SKU
		final AmazonItemPurchasingObserver.SKUData skuData = this.purchaseDataStorage.getSKUData(sku);
		if(skuData != null){
			// check that this is the SKU purchased
			if (AmazonItemSKUS.STATION_TEN.getSku().equals(skuData.getSKU())) {
				this.updateItemsInView(skuData.getHaveQuantity(), 0/* no consume */);
			}
		}
	}

	/**
	 * This method is called when the user is already entitled to the purchased item.
	 */
	@Override
	public void onPurchaseResponseAlreadyEntitled(final String userId, final String sku) {
		Log.d(TAG, "onPurchaseResponseAlreadyEntitled: for userId (" + userId + ") sku (" + sku + ")");
	}

	@Override
	public void onPurchaseResponseInvalidSKU(final String userId, final String sku) {
		Log.d(TAG, "onPurchaseResponseInvalidSKU: for userId (" + userId + ") sku (" + sku + ")");
	}

	@Override
	public void onPurchaseResponseFailed(final String requestId, final String sku) {
		Log.d(TAG, "onPurchaseResponseFailed: for requestId (" + requestId + ") sku (" + sku + ")");
	}

	@Override
	public void onPurchaseUpdatesResponseSuccess(final String userId, final String sku, final String purchaseToken) {
		Log.d(TAG, "onPurchaseUpdatesResponseSuccess: for userId (" + userId + ") sku (" + sku + ") purchaseToken (" + purchaseToken + ")");
	}

	@Override
	public void onPurchaseUpdatesResponseSuccessRevokedSku(final String userId, final String revokedSku) {
		Log.d(TAG, "onPurchaseUpdatesResponseSuccessRevokedSku: for userId (" + userId + ")");
	}

	@Override
	public void onPurchaseUpdatesResponseFailed(final String requestId) {
		Log.d(TAG, "onPurchaseUpdatesResponseFailed: for requestId (" + requestId + ")");
	}

	/**
	 * Sets up the layout, the buy button and the GUI thread handler.
	 */
	protected void setupApplicationSpecificOnCreate() {

		setContentView(R.layout.store_main);
		dao = SoundTrackerDAO.getInstance(getApplicationContext());
		//init buy button
		buyButton = (Button)findViewById(R.id.buy_btn);
		buyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Animation buttonAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_anim);
				v.startAnimation(buttonAnimation);
				final String sku = AmazonItemSKUS.STATION_TEN.getSku();
				final AmazonItemPurchasingObserver.SKUData skuData = SoundTrackerIAPamazonActivity.this.purchaseDataStorage.getSKUData(sku);
				if(skuData != null && skuData.getHaveQuantity() > 0){
					purchaseAmazonOK();
				}else{
					buyItem();
				}
				disableBuyItemButton();
			}
		});
		((Button)findViewById(R.id.buy_btn)).setText(R.string.buy);
		((Button)findViewById(R.id.buy_btn)).setVisibility(View.VISIBLE);


		// A handler that is used to queue runnables in the UI thread
		this.guiThreadHandler = new Handler();
	}


	/*
	 * Disables the buy button if its SKU is among the unavailable skus.
	 */
	protected void disableButtonsForUnavailableSkus(Set<String> unavailableSkus) {

		for (String unavailableSKU : unavailableSkus) {

			if (AmazonItemSKUS.getAll().contains(unavailableSKU)) {
				
				if (AmazonItemSKUS.STATION_TEN.getSku().equals(unavailableSKU)) {
					Log.d(TAG, "disableButtonsForUnavailableSkus: disabling buyItemButton");
					this.disableBuyItemButton();
				}
			}
		}
	}
	
	
	private void disableBuyItemButton(){
		buyButton.setEnabled(false);
	}

	private void enableBuyItemButton(){
		buyButton.setEnabled(true);
	}

	/**
	 * Updates the GUI on the main thread: completes the purchase if items are
	 * available, otherwise re-enables the buy button.
	 */
	protected void updateItemsInView(final int haveQuantity, final int consumedQuantity){

		Log.d(TAG, "updateItemsInView with haveQuantity (" + haveQuantity + ") and consumedQuantity ("
				+ consumedQuantity + ")");


		guiThreadHandler.post(new Runnable() {
			@Override
			public void run() {

				if(haveQuantity > 0){
					purchaseAmazonOK();
				}else{
					enableBuyItemButton();
				}
			}
		});


	}

	public final Friend getUser_2() {
		return ((SoundTrackerApplication) this.getApplication()).getUser_2();
	}

	private void purchaseAmazonOK() {

		if (purchaseAlreadyStarted)
			return;
		purchaseAlreadyStarted = true;

		OnPurchaseListener mListener = new OnPurchaseListener() {
			@Override
			public void onPurchaseSuccess() {
				eatItem();
				  alert(SoundTrackerIAPamazonActivity.this, getString(R.string.pf_success_purchase));
				purchaseAlreadyStarted = false;
			}

			@Override
			public void onPurchaseError() {
				enableBuyItemButton();
				  alert(SoundTrackerIAPamazonActivity.this, getString(R.string.pf_server_error));
				purchaseAlreadyStarted = false;
			}
		};
		String transactionId = UUID.randomUUID().toString();
		(new LoadingSavingPurchaseStationTask(this, null, getUser_2(), mListener)).execute(
				"Amazon",
				"fm.soundtracker.products.stations.ten",
				transactionId);


		
		prepareGAInfo(
				transactionId,
				"fm.soundtracker.products.stations.ten",
				"0.99",
				"EUR");
	}

	
	private void prepareGAInfo(final String orderId, final String sku, final String price, final String title) {
		//prepare data
		GAInfo gaInfo = new GAInfo();
		gaInfo.setOrderid(orderId);
		gaInfo.setPrice(price);
		gaInfo.setAffiliation("Soundtracker Amazon");
		gaInfo.setSKU(sku);
		gaInfo.setProductName(title);
		gaInfo.setCategory("Amazon");
		onPurchaseCompleted(gaInfo);
	}
	
	public void onPurchaseCompleted(final GAInfo info){
		Log.d(TAG, "GoogleAnalyticsTask Amazon in building transaction");
		Tracker t = SoundTrackerApplication.getGaTracker(SoundTrackerIAPamazonActivity.this);
		t.send(new HitBuilders.TransactionBuilder()
		    .setTransactionId(info.getOrderid())
		    .setAffiliation(info.getAffiliation())
		    .setRevenue(Double.valueOf(info.getPrice()))
		    .setTax(0.0)
		    .setShipping(0.0)
		    .setCurrencyCode(info.getCurrencyCode())	// Pass the currency
		    .build());
		Log.d(TAG, "GoogleAnalyticsTask Amazon in transaction send");
	}

	public void alert(final Activity act, final String msg)
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
		}
		
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		new AlertDialog.Builder(act)
		.setIcon(R.drawable.ic_action_logo)
		.setTitle(R.string.app_name_title)
		.setMessage(msg)
		.setPositiveButton("ok", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				act.finish();
			}
		}).setOnDismissListener( new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(final DialogInterface dialog) {
				act.finish();
			}
		})
		.show();
	}
}
