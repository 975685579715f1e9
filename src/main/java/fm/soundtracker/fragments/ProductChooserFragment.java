/*
 * Builds the create-station screen as two tabs, artist search and genre search, and drives a
 * banner that shows the user's remaining station credits. The constructor sets the title, the tab
 * titles and the pages. onResume finds the banner views in the hosting activity and calls
 * updateCounter. updateCounter hides the banner, shows a count or offers a recharge, depending on
 * subscription and credit state.
 */
package fm.soundtracker.fragments;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fm.soundtracker.R;
import fm.soundtracker.services.inappbilling.CheckPurchaseServerTask;
import fm.soundtracker.util.SubscriptionUtils;

import java.util.ArrayList;

/**
 * Tabbed station creation screen (artists and popular genres) with a banner
 * showing the remaining station credits.
 */
public class ProductChooserFragment extends ActionBarTabViewFragment  {
	public static final String TAG = "product_chooser";
	
	/**
	 * Filled in by onResume. It stays null until then, so updateCounter must not run before
	 * onResume has looked it up.
	 */
	protected TextView stationsCounterBanner = null;
	/**
	 * The remaining station credits as read in the last updateCounter call.
	 */
	protected int currentCreditStations = 0;
	LinearLayout mBannerLayout = null;
		
	public ProductChooserFragment() {
		super();
		mTitle = getApplicationContext().getString(R.string.create_station);
		// The titles are in the same order as the pages added below, so tab 0 is artist search and
		// tab 1 is genre search.
		mTitles = new String[] {
				getApplicationContext().getString(R.string.artists), 
				getApplicationContext().getString(R.string.popular_genres),
				};
		ArrayList<Fragment> pages = new ArrayList<Fragment>();
		pages.add(new SearchArtistFragment());
		pages.add(new SearchGenreFragment());
		setPagesArray(pages);
	}
		
	protected int getLayoutId() {
		return R.layout.search_product;
	}
	
	protected int getPagerId() {
		return R.id.pager;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		try {
			// The banner views are looked up in the hosting activity's view tree, not in this
			// fragment's view. If a lookup fails, the exception is printed and the counter is not
			// updated.
			mBannerLayout = (LinearLayout) getActionBarActivity().findViewById(R.id.banner_layout);
			stationsCounterBanner = (TextView) getActionBarActivity().findViewById(R.id.stations_remaining);
			updateCounter();
			
		} catch (Exception e) {
			e.printStackTrace();	
		}
	}
	
	protected void updateCounter(){
	    try {
	    	
	    	// The credits are read before the subscription check, so a missing user throws here
	    	// and the catch below ends the update.
	    	currentCreditStations = getUser().getPurchasedStationsInfo().getRemainingStations();

	    	// A valid, updated paid subscription takes precedence and hides the banner whatever
	    	// the credits. Otherwise, 1 credit shows the singular string and 3 credits formats
	    	// pf_stations_remaining with 3. Zero or fewer credits fall through to the recharge
	    	// branch.
	    	if (getUser() != null && SubscriptionUtils.isPurchasedSubscriptionValidAndUpdated(getUser().getPurchasedSubscriptionInfo())) {
				mBannerLayout.setVisibility(View.GONE);
	    	} else if(currentCreditStations > 0) {
	    			if(currentCreditStations == 1)	{
						stationsCounterBanner.setText(R.string.pf_1_stations_remaining);
	    			} else {
						stationsCounterBanner.setText(String.format(getString(R.string.pf_stations_remaining), currentCreditStations));
	    			}
					mBannerLayout.setBackgroundColor(Color.parseColor("#2570A1"));
	    	} else {
	    		mBannerLayout.setBackgroundColor(Color.parseColor("#80a600"));
	    		stationsCounterBanner.setText(R.string.pf_recharge_now);
	    		// Only the zero-credit branch attaches this listener. Tapping it runs the
	    		// purchase-server check for the current user through executeTask.
	    		stationsCounterBanner.setOnClickListener(new View.OnClickListener() {
	    			public void onClick(View v) {
	    				executeTask(new CheckPurchaseServerTask(getActionBarActivity(), ProductChooserFragment.this, getUser(), false));
	    			}
	    		});
	    	}
		} catch(NullPointerException e){
			// Any null along the way ends the update after the trace is printed, and the banner
			// keeps whatever state it had reached.
			e.printStackTrace(); 
		}
	}		




}
