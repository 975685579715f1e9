/*
 * Runs a one-product purchase screen: a tap on the buy button starts a Google Play purchase of the
 * ten-stations product through SoundTrackerInAppBilling. The click sets paymentMode, and
 * onActivityResult acts only when that mode is set. If the billing helper does not handle the
 * returned result, it either reports a cancelled flow or starts LoadingSavingPurchaseStationTask
 * to record the purchase. Every outcome is shown in a dialog whose OK button closes the activity,
 * and the billing helper is disposed in onDestroy.
 */
package fm.soundtracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import fm.soundtracker.data.Friend;
import fm.soundtracker.services.inappbilling.LoadingSavingPurchaseStationTask;
import fm.soundtracker.services.inappbilling.OnPurchaseListener;
import fm.soundtracker.services.inappbilling.SoundTrackerInAppBilling;

import java.util.Locale;

public class SoundTrackerIAPdefaultActivity extends Activity {

	Button buyButton = null;
	private String TAG = "InAppBilling";
	private String paymentMode = null;
	private OnClickListenerImpl mOnClickListener = new OnClickListenerImpl();
	SoundTrackerInAppBilling mInAppBilling = null;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.store_main);
        
        this.buyButton = (Button) findViewById(R.id.buy_btn);
        this.buyButton.setOnClickListener(mOnClickListener);        
        
        // The helper is created once per activity instance, and onDestroy releases it.
        mInAppBilling = new SoundTrackerInAppBilling(this, getApplicationContext());
               
    }	
	
	public final Friend getUser_2() {
		return ((SoundTrackerApplication)getApplication()).getUser_2();
	}
	
	/**
	 * Only SIM_STATE_READY counts as a SIM; absent, locked or unknown states all return false.
	 * Here it is used only for the purchase log line.
	 */
	public boolean isSimExists() {
	    TelephonyManager telephonyManager = (TelephonyManager)
	                                     getSystemService(Context.TELEPHONY_SERVICE);
	     boolean isSimExists;
	     switch (telephonyManager.getSimState()) {
	        case TelephonyManager.SIM_STATE_READY:
	            isSimExists = true;
	            break;
	     
	        default:
	            isSimExists = false;
	            break;
	     }
	     
	    return isSimExists;
	}
	
	public static Boolean isMobileAvailable(Context appcontext)
	{
	    TelephonyManager tel = (TelephonyManager) appcontext.getSystemService(Context.TELEPHONY_SERVICE);
	    return tel.getNetworkOperator() == null || !tel.getNetworkOperator().equals("");
	}
	
	/**
	 * Every clicked view plays btn_anim first, but only buy_btn goes on to start a purchase; other
	 * ids fall through to the default case.
	 */
	private class OnClickListenerImpl implements View.OnClickListener {

		@Override
		public void onClick(View v) {				
			
			Animation animation = AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.btn_anim);			
			v.startAnimation(animation);
			
			switch (v.getId()) {					
				case R.id.buy_btn:
					Log.d(TAG, "--Locale lingua: "+ Locale.getDefault().getDisplayLanguage());
					Log.d(TAG, "--Locale county: "+ getUser_2().getCountry());
					Log.d(TAG, "--Locale sim?: "+ isSimExists());
					try {
						mInAppBilling.onBuyButtonClicked("fm.soundtracker.products.stations.ten");
						// onActivityResult ignores all results until this mode is set, so it has
						// to be set whenever a purchase is started.
						paymentMode = "GooglePlay";
					} catch (Exception e) {
						mInAppBilling.onBuyButtonClicked("fm.soundtracker.products.stations.ten");
						paymentMode = "GooglePlay";
						e.printStackTrace();
					}
					
					break;
				
				default:
					break;
			}		
		}
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Until a buy click has set paymentMode, results go unhandled and are not passed to super.
		if ("GooglePlay".equals(paymentMode)) {
			// When the helper consumes the result, nothing more happens here.
			if (mInAppBilling.inappHandleActivityResult(requestCode, resultCode, data)) {
				;
			} else {
				super.onActivityResult(requestCode, resultCode, data);
				// -1005: purchase flow cancelled by the user
				if (mInAppBilling.getPurchasingCode() == -1005) {
					
					// A cancelled flow shows the server-error text, and OK closes the screen.
					alert(this, getResources().getString(R.string.pf_server_error));
					
				} else {	
					
					// Both callbacks report through alert, so either outcome ends with the
					// activity closing when OK is pressed.
					OnPurchaseListener onPurchaseListener = new OnPurchaseListener() {
						
						@Override
						public void onPurchaseSuccess() {
							alert(SoundTrackerIAPdefaultActivity.this,
									getResources().getString(R.string.pf_success_purchase));
						}
						
						@Override
						public void onPurchaseError() {
							
							alert(SoundTrackerIAPdefaultActivity.this,
									getResources().getString(R.string.pf_server_error));
						}
					};
					LoadingSavingPurchaseStationTask lsptask = 
							new LoadingSavingPurchaseStationTask(this, mInAppBilling, getUser_2(),
																onPurchaseListener);
					// The arguments are the payment mode, the same product id passed to
					// onBuyButtonClicked, and an empty third value.
					lsptask.execute(paymentMode, "fm.soundtracker.products.stations.ten", "");
				}
			}					
		}	
	}
	
	public void alert(Activity activity, String message) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) 
			;
		
		// ColorDrawable(0) is fully transparent, so the window behind the dialog is cleared before
		// it appears.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		new AlertDialog.Builder(activity)
            .setIcon(R.drawable.ic_action_logo)
            .setTitle(R.string.app_name_title)
            .setMessage(message)
            .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
						// OK finishes the activity that was passed in, which is not necessarily
						// this instance.
						activity.finish();
                }
            })
			.show();		
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    Log.d(TAG, "Destroying helper.");
	    // The helper is released only when it exists, so a destroy with no helper does not throw.
	    if (mInAppBilling != null) {
	    	mInAppBilling.helperDispose();
	    }
	}	
}
