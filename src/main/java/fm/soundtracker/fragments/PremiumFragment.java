/*
 * Shows swipeable premium pages and keeps a banner in step with the user's subscription state. The
 * superclass builds the pager from the layout and pager ids returned here. Each resume runs
 * refreshPremiumBanner. It hides the banner for a valid paid subscription, shows the days left for
 * a valid trial, and shows the banner when there is no user or no valid subscription. The banner's
 * click handler checks the user again at click time and opens the subscription activity unless a
 * paid subscription is valid.
 */
package fm.soundtracker.fragments;

import android.support.v4.app.Fragment;
import android.view.View;

import com.androidquery.AQuery;

import fm.soundtracker.R;
import fm.soundtracker.util.FmStringUtil;
import fm.soundtracker.util.SubscriptionUtils;

import java.util.ArrayList;

/**
 * Swipeable premium pages with a banner showing the user's subscription or trial state.
 */
public final class PremiumFragment extends ActionBarTabViewFragment {
	public static final String TAG = "SwipePremiumFragment";

	public PremiumFragment() {
		super();
	}

	public PremiumFragment(ArrayList<Fragment> pages, ArrayList<String> titles, String title) {
		super(pages, titles, title);
	}

	public PremiumFragment(ArrayList<Fragment> pages, String[] titles, String title) {
		super(pages, titles, title);
	}

	protected int getLayoutId() {
		return R.layout.swipe_premium_layout;
	}

	protected int getPagerId() {
		return R.id.view_pager;
	}


	@Override
	public void onResume() {
		super.onResume();
		// This runs on every resume, not once, so the banner reflects any change to the user's
		// subscription info since the fragment was last shown.
		refreshPremiumBanner(getView());
	}	
	
	private void refreshPremiumBanner(View v) {
		AQuery aq = new AQuery(v);
		if(getUser() == null) {
			aq.id(R.id.banner_layout).visible();
		} else {		
			// When the info is valid and updated but neither the paid check nor the trial check
			// passes, neither inner branch runs and the banner's visibility is left as it was.
			if(SubscriptionUtils.isSubscriptionOrTrialValidAndUpdated(getUser().getPurchasedSubscriptionInfo())){
				if(SubscriptionUtils.isPurchasedSubscriptionValid(getUser().getPurchasedSubscriptionInfo())) {
					aq.id(R.id.banner_layout).gone();
				} 
				else if(SubscriptionUtils.isTrialSubscriptionValid(getUser().getPurchasedSubscriptionInfo())) {
					// Example: a trial ending in 1 day uses the singular string, while 3 days
					// formats trial_expire_days with the text "3", because the count is passed as
					// a String and not as an int.
					int days = FmStringUtil.getDaysFromTodayToTimestamp(getUser().getPurchasedSubscriptionInfo().getTrialExpirationDate());
					String text = null;
					if (days == 1) {
						text = getString(R.string.trial_expire_oneday);
					} else
					text = String.format(getString(R.string.trial_expire_days), Integer.toString(days));
					aq.id(R.id.premium_status).text(text);
					aq.id(R.id.banner_layout).visible();
				}
			} else {
				aq.id(R.id.banner_layout).visible();	
			}
		}
		
		// The listener reads getUser() when clicked rather than reusing the values from above, so
		// it acts on the state at the time of the click.
		aq.id(R.id.banner_layout).clicked(new View.OnClickListener() {
			public void onClick(View v) {
				if(getUser() == null) {
					return;
				}

				if(SubscriptionUtils.isSubscriptionOrTrialValidAndUpdated(getUser().getPurchasedSubscriptionInfo())) {
					if(SubscriptionUtils.isPurchasedSubscriptionValid(getUser().getPurchasedSubscriptionInfo())) {
						// user already has a valid subscription, don't allow them to purchase a new one
					}
					else if(SubscriptionUtils.isTrialSubscriptionValid(getUser().getPurchasedSubscriptionInfo())) {
						// Trial users, and users without a valid subscription in the else branch
						// below, are sent to the subscription activity of the hosting activity.
						SubscriptionUtils.startSubscriptionActivity(PremiumFragment.this.getActivity());
					}
				}
				else {
					SubscriptionUtils.startSubscriptionActivity(PremiumFragment.this.getActivity());
				}
			}
		});
	}	
}
