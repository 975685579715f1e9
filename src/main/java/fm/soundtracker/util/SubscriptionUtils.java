/*
 * Decides whether the stored subscription or trial can be trusted and, when it cannot, asks the
 * server again on a background task. Validity compares an expiry date with the last server check
 * date, not with the device clock. Freshness requires that last check to be under one day old. The
 * results go to the application, to UIFacade and to a listener. The class also opens the
 * store-specific purchase screen and shows a "go premium" dialog that leads to it.
 */
package fm.soundtracker.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.androidquery.AQuery;

import fm.soundtracker.AppReleaseSettings;
import fm.soundtracker.R;
import fm.soundtracker.SoundTrackerApplication;
import fm.soundtracker.SoundTrackerIAPsubscriptionAmazonActivity;
import fm.soundtracker.SoundTrackerIAPsubscriptionGoogleActivity;
import fm.soundtracker.data.Friend;
import fm.soundtracker.data.PurchasedSubscriptionItem;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.ui.event.ProgressAsyncTask;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

public class SubscriptionUtils {

	/**
	 * 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; int arithmetic is enough because the product
	 * fits in an int.
	 */
	public static final long MAX_TIME_TO_CHECK_SUBSCRIPTION_STATUS = 24 * 60 * 60 * 1000;
	public static final long ONE_DAY = 24 * 60 * 60 * 1000;
	
	/**
	 * A null user skips the server and hands null straight to the listener. A user whose info is
	 * both valid and under a day old is passed on synchronously. Any other user, including one
	 * with null info, triggers the background check.
	 */
	public static void checkSubscriptionOnServer(Activity activity, Friend user, OnSubscriptionCheckedListener onSubscriptionCheckedListener) {
		if(user != null && !isSubscriptionOrTrialValidAndUpdated(user.getPurchasedSubscriptionInfo())) {
			new SubscriptionCheckTask(activity, false, onSubscriptionCheckedListener).execute(user);
		} else {
			onSubscriptionCheckedListener.onSubscriptionUpdated(user);			
		}
	}
	
	/**
	 * Any exception, including one from null info, makes the result false, which forces a server
	 * check.
	 */
	private static boolean isSubscriptionUpdated(PurchasedSubscriptionItem info) {
		try {
			long CurrentTime = System.currentTimeMillis();		
			long lastCheckServer = FmStringUtil.getDateFromTimestamp(info.getLastCheckServerDate()).getTime();;
			Log.i("isSubscriptionUpdated", "isSubscriptionUpdated currentTime " + CurrentTime);
			Log.i("isSubscriptionUpdated", "isSubscriptionUpdated lastCheckServerTime " + lastCheckServer);
			Log.i("isSubscriptionUpdated", "isSubscriptionUpdated MAX_TIME_TO_CHECK " + MAX_TIME_TO_CHECK_SUBSCRIPTION_STATUS);
			// Example: a check made 23 hours ago gives 82,800,000 ms, under the limit, so true; at
			// 25 hours it gives false.
			if(CurrentTime - lastCheckServer < MAX_TIME_TO_CHECK_SUBSCRIPTION_STATUS) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Measures trial time left relative to the last server check date; a missing date counts as 0
	 * ms.
	 */
	public static boolean isTrialSubscriptionValid(PurchasedSubscriptionItem info) {
		try {
			String endDateStr = info.getTrialExpirationDate();
			String currentDateStr = info.getLastCheckServerDate();
			long endDateTime = TextUtils.isEmpty(endDateStr) ? 0 : FmStringUtil.getDateFromTimestamp(endDateStr).getTime();
			long currentDateTime = TextUtils.isEmpty(currentDateStr) ? 0 : FmStringUtil.getDateFromTimestamp(currentDateStr).getTime();
			
			// If the expiry is missing (0), left is zero or negative, so false. If only the check
			// date is missing, left equals the expiry time, so true for any expiry after the
			// epoch.
			long left = (endDateTime - currentDateTime);
			if (left > 0) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Same rule as the trial check, but it reads the premium expiration date.
	 */
	public static boolean isPurchasedSubscriptionValid(PurchasedSubscriptionItem info) {
		try {
			String endDateStr = info.getPremiumExpirationDate();
			String currentDateStr = info.getLastCheckServerDate();
			long endDateTime = TextUtils.isEmpty(endDateStr) ? 0 : FmStringUtil.getDateFromTimestamp(endDateStr).getTime();
			long currentDateTime = TextUtils.isEmpty(currentDateStr) ? 0 : FmStringUtil.getDateFromTimestamp(currentDateStr).getTime();
			
			long left = (endDateTime - currentDateTime);
			if (left > 0) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * True if either the purchase or the trial is both valid and checked within the last day.
	 */
	public static boolean isSubscriptionOrTrialValidAndUpdated(PurchasedSubscriptionItem info) {
		return isPurchasedSubscriptionValidAndUpdated(info) || isTrialSubscriptionValidAndUpdated(info); 
	}
	
	public static boolean isTrialSubscriptionValidAndUpdated(PurchasedSubscriptionItem info) {
		boolean valid = isTrialSubscriptionValid(info);
		boolean updated = isSubscriptionUpdated(info);
		Log.i("isTrialSubscriptionValidAndUpdated", "isSubscriptionValidAndUpdated valid " + valid);
		Log.i("isTrialSubscriptionValidAndUpdated", "isSubscriptionValidAndUpdated updated " + updated);
		return valid && updated;
	}
	
	public static boolean isPurchasedSubscriptionValidAndUpdated(PurchasedSubscriptionItem info) {
		boolean valid = isPurchasedSubscriptionValid(info);
		boolean updated = isSubscriptionUpdated(info);
		Log.i("isPurchasedSubscriptionValidAndUpdated", "isSubscriptionValidAndUpdated valid " + valid);
		Log.i("isPurchasedSubscriptionValidAndUpdated", "isSubscriptionValidAndUpdated updated " + updated);
		return valid && updated;
	}
	
	/**
	 * Chooses the purchase activity for the configured store; any other store value starts
	 * nothing.
	 */
	public static void startSubscriptionActivity(Context context) {
		Intent in = null;
		if (AppReleaseSettings.STORE == AppReleaseSettings.Store.GOOGLE) {
			in = new Intent(context, SoundTrackerIAPsubscriptionGoogleActivity.class);
		} else if (AppReleaseSettings.STORE == AppReleaseSettings.Store.AMAZON) {
			in = new Intent(context, SoundTrackerIAPsubscriptionAmazonActivity.class);
		} else {
			return;
		}
		// NEW_TASK lets a non-Activity context start the screen; CLEAR_TOP reuses an existing
		// instance already on the stack.
		in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(in);
	}

	/**
	 * Builds a dialog whose positive button opens the subscription screen, then fills in the
	 * owner's image, name and country.
	 */
	public static void showGoPremiumDialog(final Context context, String ownerImageUrl, String ownerNickName, String country) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(true).setPositiveButton(R.string.go_premium, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				startSubscriptionActivity(context);
			}
		}).setNegativeButton(R.string.cancel, null);

		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = li.inflate(R.layout.go_premium_dialog, null);
		builder.setView(view);

		// The dialog is shown before the views are looked up, because AlertDialog installs its
		// custom view only once it creates its content.
		AlertDialog dialog = builder.create();
		dialog.show();
		
		AQuery aq = new AQuery(context);
		aq.id(dialog.findViewById(R.id.owner_image)).image(ownerImageUrl);		
		aq.id(dialog.findViewById(R.id.owner_name)).text(ownerNickName);		
		// The text is joined as nickname, the charts_listening string and the country, separated
		// by spaces.
		aq.id(dialog.findViewById(R.id.listening_from)).text(ownerNickName + " " + context.getText(R.string.charts_listening) + " " + country);		
		dialog.show();
	}

	
	/**
	 * Runs the server refresh with a progress indicator, then publishes the refreshed user on the
	 * main thread.
	 */
	private static class SubscriptionCheckTask extends ProgressAsyncTask<Friend, Void, Friend>  {

		Activity activity;
		OnSubscriptionCheckedListener onSubscriptionCheckedListener;
		
		public SubscriptionCheckTask(Activity activity, boolean cancelOnProgressClose, OnSubscriptionCheckedListener onSubscriptionCheckedListener) {
			super(activity, cancelOnProgressClose);
			this.activity = activity;
			this.onSubscriptionCheckedListener = onSubscriptionCheckedListener;
		}
		
		@Override
		protected Friend doInBackground(Friend... params) {
			Friend user = params[0];
			// Uses the DAO's server result as the new user object, replacing the one passed in.
			return SoundTrackerDAO.getInstance(activity).updateSubscriptionInfoByServer(user);
		}

		@Override
		protected void onPostExecute(Friend user) {
			super.onPostExecute(user);
			// The user is stored in the application and in UIFacade before the listener runs, so
			// the listener sees the updated global state. Any exception is printed and swallowed,
			// so the listener may never be called.
			try {
				((SoundTrackerApplication) activity.getApplication()).setUser(user);
				UIFacade.setUser(user);
				onSubscriptionCheckedListener.onSubscriptionUpdated(user);
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
		
		@Override
		protected String getText() {
			return activity.getString(R.string.loading);
		}
	}
	
	public interface OnSubscriptionCheckedListener {
		void onSubscriptionUpdated(Friend user);
	}
}
