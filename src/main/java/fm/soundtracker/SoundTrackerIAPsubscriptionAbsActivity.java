/*
 * Serves as an abstract base for subscription purchase screens, sharing their purchase-result
 * handling, dialogs and server check. CheckPurchaseServerTask asks the server in the background
 * whether a SKU can be bought. Only when the answer is yes does it call the subclass's
 * onBuySubscriptionClick, and otherwise it shows an error. Subclasses hand onPurchaseListener to
 * their billing code: success shows a closing dialog and may turn ads off, while failure shows a
 * dialog that leaves the screen open. ElrarioSDK pause and resume calls are forwarded from the
 * lifecycle methods.
 */
package fm.soundtracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.elrario.sdk.ElrarioSDK;

import fm.soundtracker.data.AppSettings;
import fm.soundtracker.data.Friend;
import fm.soundtracker.services.inappbilling.OnPurchaseListener;
import fm.soundtracker.util.SubscriptionUtils;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

public abstract class SoundTrackerIAPsubscriptionAbsActivity extends ActionBarActivity {
	
	protected OnPurchaseListener onPurchaseListener = new OnPurchaseListener() {
		
		@Override
		public void onPurchaseSuccess() {
			alert(SoundTrackerIAPsubscriptionAbsActivity.this,
					getResources().getString(R.string.pf_success_purchase),
					true);
			try {
				// Ads are switched off only when the stored subscription checks as valid and
				// updated. A failure here is printed, and the success dialog has already been
				// queued.
				if (SubscriptionUtils.isPurchasedSubscriptionValidAndUpdated(getUser_2().getPurchasedSubscriptionInfo())) {
					new AppSettings(SoundTrackerIAPsubscriptionAbsActivity.this).setAdsEnabled(false);
				}				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onPurchaseError() {
			
			alert(SoundTrackerIAPsubscriptionAbsActivity.this,
					getResources().getString(R.string.pf_server_error),
					false);
		}
	};
	
	public final Friend getUser_2() {
		return ((SoundTrackerApplication)getApplication()).getUser_2();
	}
	
	/**
	 * Run with the SKU as the first parameter. The subclass layout must contain progressBar1,
	 * which is shown while the check runs and hidden afterwards.
	 */
	class CheckPurchaseServerTask extends AsyncTask<String, Void, Boolean> {
		String sku;
		@Override
		protected void onPreExecute() {			
			findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			
			try{	
				// The SKU is kept in a field so onPostExecute can pass it on.
				sku = params[0];
				
				SoundTrackerDAO dao = SoundTrackerDAO.getInstance();
				// An empty SKU, a negative server answer or any exception all end in false.
				if ( ! TextUtils.isEmpty(sku) && dao.checkPurchaseServerReady(sku)) {
					return true;
				}		
	
			}catch(Exception e){
				//Handled below
			}
			return false;
		}		
		
		@Override
		protected void onPostExecute(Boolean result) {
			
			findViewById(R.id.progressBar1).setVisibility(View.GONE);
			if (result && ! TextUtils.isEmpty(sku)) {
				onBuySubscriptionClick(sku);
			} else {
				
				alert(SoundTrackerIAPsubscriptionAbsActivity.this,
						getResources().getString(R.string.pf_server_error),
						false);
			}
		}
	}	

	public void alert(Activity activity, final String message, final boolean exit) {
		// Posting to the UI thread lets background code such as the purchase listener call alert
		// safely.
		activity.runOnUiThread(new Runnable() {
			 @Override
			 public void run(){

		new AlertDialog.Builder(activity)
            .setIcon(R.drawable.ic_launcher)
            .setTitle(R.string.app_name_title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	// With exit true, OK finishes this activity, not the one passed in, and with
                	// false the dialog only closes.
                	if (exit) {
                    	finish();	
                	}
                }
            })
			.show();
			 }});
	}	
	
	/**
	 * Called only after the server check passes, so implementations start the real purchase flow
	 * for the given SKU.
	 */
	public abstract void onBuySubscriptionClick(String sku);
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The home/up button behaves exactly like back.
            this.onBackPressed();
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
	
	@Override
    protected void onPause() {
        // ElrarioSDK pause and resume are forwarded here only below API level 14.
        if (Build.VERSION.SDK_INT < 14) {
            ElrarioSDK.getInstance().onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (Build.VERSION.SDK_INT < 14) {
            ElrarioSDK.getInstance().onResume();
        }
        super.onResume();
    }
}
