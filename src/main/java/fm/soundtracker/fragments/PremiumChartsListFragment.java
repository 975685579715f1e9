/*
 * Shows station charts for one country, held in currentCountry. The country comes from the
 * "country" fragment argument at creation, or later from the country picker, which the menu item
 * opens and whose result triggers init(true, true). onCreateView hides the banners and list, and
 * hideProgressView makes them visible again. The top-station banner is refreshed on resume and
 * after every finished load.
 */
package fm.soundtracker.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

import fm.soundtracker.ChartsCountryPickerActivity;
import fm.soundtracker.R;
import fm.soundtracker.data.Station;
import fm.soundtracker.util.AdWordsUtil;
import fm.soundtracker.util.GAUtil;

import java.util.List;

public class PremiumChartsListFragment extends AbsChartsStationsListFragment {

	/**
	 * Request code for the country picker, matched again in onActivityResult. The picker is
	 * started on the host activity, so the result reaches this fragment only if that activity
	 * forwards it.
	 */
	public static final int PICK_COUNTRY = 9001;
	
	public static final int OPTIONS_ICON_GROUP_ID = 3;
	
	/**
	 * Same value as the group id; onOptionsItemSelected compares only the item id.
	 */
	public static final int SELECT_COUNTRY_ICON_ID = 3;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate runs, so the item layout is already chosen when the parent's
		// creation code executes.
		mThumbnailItemLayout = R.layout.ext_thumbnail_item_view_transparent;
		super.onCreate(savedInstanceState);
		Log.d("PremiumChartsListFragment", "PremiumChartsListFragment onCreate " + (savedInstanceState != null ? savedInstanceState.toString() : "null"));
		// A null arguments bundle throws here and is caught. The country then keeps its previous
		// value, just as it does for a null or empty "country" string.
		try {
			String receivedCountry = getArguments().getString("country");
			Log.d("PremiumChartsListFragment", "PremiumChartsListFragment receivedCountry: " + receivedCountry);
			if (!TextUtils.isEmpty(receivedCountry)) {
				currentCountry = receivedCountry;
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		GAUtil.sendCharts(getActivity());
		AdWordsUtil.sendCharts(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		updateBanner(getView());
	}

	
	@Override
	protected int getListLayoutId() {
		return R.layout.charts_list;
	}
	
	@Override
	protected void init(View v) {
		Log.d("PremiumChartsListFragment", "PremiumChartsListFragment init(View v)");
	}
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem i = menu.add(OPTIONS_ICON_GROUP_ID, SELECT_COUNTRY_ICON_ID, Menu.CATEGORY_CONTAINER, R.string.country);
		i.setIcon(R.drawable.ic_menu_charts);
		// setShowAsAction only exists from API 11. On older devices both items stay in the
		// overflow options menu.
		if (Build.VERSION.SDK_INT>=11) {
			i.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.findItem(R.id.menu_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		if (item.getItemId() == SELECT_COUNTRY_ICON_ID) {
			GAUtil.sendCountries(getActivity());
			AdWordsUtil.sendCountries(getActivity());
			Intent countryPicker = new Intent(getApplicationContext(), ChartsCountryPickerActivity.class);
			getActivity().startActivityForResult(countryPicker, PICK_COUNTRY);
		} 
		// Picking the country item still falls through to the parent handler.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("PremiumChartsListFragment", "PremiumChartsListFragment onActivityResult 1");
		if (requestCode == PICK_COUNTRY) {
			if (resultCode == Activity.RESULT_OK) {
				Log.d("PremiumChartsListFragment", "PremiumChartsListFragment onActivityResult 2");
				// The picker returns its choice in the "country" extra. init(true, true) then
				// reloads the charts for that country.
				currentCountry = data.getStringExtra("country");
				init(true, true);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		// Hidden until the first load finishes
		AQuery aq = new AQuery(v);
		aq.id(R.id.list_banner).invisible();
		aq.id(R.id.charts_banner).invisible();
		aq.id(R.id.list).invisible();
		
		return v;
	}
	
	@Override
	protected void showProgressView() {
		super.showProgressView();
		
	}
	
	@Override
	protected void hideProgressView() {
		super.hideProgressView();
		
		// Undoes the hiding done in onCreateView, so the content first appears once loading ends.
		AQuery aq = new AQuery(getView());
		aq.id(R.id.list_banner).visible();
		aq.id(R.id.charts_banner).visible();
		aq.id(R.id.list).visible();
	}
	
	@Override
	public void onLoadFinished(Loader<List<Station>> loader, List<Station> data) {
		super.onLoadFinished(loader, data);
		updateBanner(getView());
	}
	
	private void updateBanner(View v) {
		AQuery aq = new AQuery(v);
		// Text and flag change only for a TYPE_STATION top station. Otherwise the previous banner
		// contents stay.
		if (currenTopStation != null && currenTopStation.type == Station.TYPE_STATION) {
			aq.id(R.id.topsongsin_text).text(currenTopStation.getName());
			aq.id(R.id.topsongsin_flag).image(currenTopStation.getImageUrl());
		}		
		// currenTopStation is read when the click happens, not when the listener is set. The click
		// passes whatever station is current then, with position 0.
		aq.id(R.id.premium_coverflow_banner).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemClickListener(currenTopStation, 0);
				
			}
		});
	}
	
	
}
