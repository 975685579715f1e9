/*
 * Lets the user search for artists while typing and pick one as a seed for a new station. Each
 * text change stores the query in the shared static lastRequest and starts a fresh
 * SetSearchAdapterTask. That task calls the artist search on a background thread, then refills
 * mListItemAdapter and mObjects on the UI thread. Picking an artist needs station credits or a
 * valid paid subscription. With either, a non-empty query adds the artist to the shared
 * CreateStationData and the map step opens. Without them, CheckPurchaseServerTask checks the
 * purchase server and opens the store, or an auth alert is shown when the user is not logged in.
 */
package fm.soundtracker.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;

import fm.soundtracker.R;
import fm.soundtracker.SoundTrackerApplication;
import fm.soundtracker.SoundTrackerBaseActivity;
import fm.soundtracker.analytics.google.CreateStationEventType;
import fm.soundtracker.artist.Artist;
import fm.soundtracker.data.CreateStationData;
import fm.soundtracker.data.Genre;
import fm.soundtracker.ui.AsyncImageItem;
import fm.soundtracker.ui.AsyncItemAdapter;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.ui.event.ProgressAsyncTask;
import fm.soundtracker.util.AdWordsUtil;
import fm.soundtracker.util.GAUtil;
import fm.soundtracker.util.ImageStubUtil;
import fm.soundtracker.util.Navigator;
import fm.soundtracker.util.SubscriptionUtils;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import greendroid.widget.ItemAdapter;
import greendroid.widget.item.Item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchArtistFragment extends SearchProductFragment<Artist> {
	public static String TAG = "search_artist";
	/**
	 * This is static, so every instance shares the latest query text. The listener writes it and
	 * getObjects reads it from the background task.
	 */
	static String lastRequest = "";

	ArrayAdapter mAdapter;
	Genre[] mGenreResult;
	Artist[] mArtistResult;

	MenuItem searchItem;
	AQuery listAq;
	ArrayList<Artist> mSearchResults;
	/**
	 * The most recent search task, kept so that a still-running one can be cancelled when the text
	 * changes again.
	 */
	SetSearchAdapterTask mCurrentTask;
 	/**
 	 * startSearch toggles this with placeholderContainer. Both are set in onCreateView, so
 	 * startSearch relies on that having run first.
 	 */
 	private View listContainer;
 	private View placeholderContainer;

	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // first out any leftover progress refresh buttons from a previous effort
        if (menu.findItem(R.id.menu_refresh) != null) {
            menu.removeItem(R.id.menu_refresh);
        }
		inflater.inflate(R.menu.menu_search, menu);
		
		// Store search item
		searchItem = menu.findItem(R.id.action_search);
		// The expand listener sets the logo icon when the search view opens. Both callbacks return
		// true, so expanding and collapsing always go ahead.
		MenuItemCompat.setOnActionExpandListener(searchItem, actionExpandListener());
		
		searchItem.setTitle(getString(R.string.search_artist));
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setQueryHint(getString(R.string.search_artist));
		searchView.setInputType(49);
		searchView.setImeOptions(1073741827);
		// Only text changes trigger a search; submit returns false and is left to the SearchView.
		searchView.setOnQueryTextListener(queryTextListener() );
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	protected int getListLayoutId(){
	    return R.layout.artist_search;
	}
	
	
	@Override
	protected void init(View v) {
		// The View argument is not used; initialising this page only refreshes the credit counter.
		updateCounter();
	}
	
	@Override
		public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Calls the boolean init overload after a configuration change, as onResume does.
		init(true);
	}

	@Override
	protected Item getListItem(Artist obj) {	
		return new AsyncImageItem( ImageStubUtil.getRndCoverStubResId(), obj.getImageUrl(), 
				obj.getName() ); 
	}	

	@Override
	protected ArrayList<Artist> getObjects(boolean forceRefresh) {
		// forceRefresh is ignored. Each call runs a new artist search with whatever lastRequest
		// holds at that moment and wraps the returned array in a mutable list.
		return new ArrayList<Artist>(Arrays.asList( SoundTrackerDAO.getInstance().searchForArtist(lastRequest) ) );
	}
	
	@Override
	protected ArrayList<Artist> getObjects(boolean forceRefresh, int offset, int count) {
		// TODO add pagination to search
		return null;
	}
	
	// just a convenience
	public String getStringFromResource(int resource) {
		return getResources().getString(resource);
	}
	
 // MenuItemCompat methods for API < 14
 	private MenuItemCompat.OnActionExpandListener actionExpandListener() {
 		return new MenuItemCompat.OnActionExpandListener() {
 			@Override
 			public boolean onMenuItemActionCollapse(MenuItem item) {
 				return true;
 			}
 		 
 			@Override
 			public boolean onMenuItemActionExpand(MenuItem item) {
 				getActionBarActivity().getSupportActionBar().setIcon(R.drawable.ic_action_logo);
 		        return true;
 			}
 		};
 	}
 		
 	private SearchView.OnQueryTextListener queryTextListener() {
 		return new SearchView.OnQueryTextListener() {	
 			@Override
 			public boolean onQueryTextSubmit(String s) {
 				return false; // submit is left to the default handling
 			}
 	  	 
 			@Override
 			public boolean onQueryTextChange(String s) {
 				// Every keystroke stores the text and starts a new search, so results follow the
 				// text as it is typed.
 				lastRequest = s.toString();
 		        // dynamic search
 		        startSearch();
 		        return true;
 			}
 		};
 	}
 	 	
 	private void startSearch() {
 		try {
 			// Only a task in the RUNNING state is cancelled; a finished or pending task is simply
 			// replaced.
 			if (mCurrentTask != null && mCurrentTask.getStatus() == AsyncTask.Status.RUNNING) {
 				// kill previous task if necessary
 				mCurrentTask.cancel(true);
 			}
 			mCurrentTask = new SetSearchAdapterTask();
 			mCurrentTask.execute();
 			// A non-empty query shows the result list. Clearing the text brings back the
 			// placeholder, even though a search for the empty string still runs.
 			if (!TextUtils.isEmpty(lastRequest)) {
 				placeholderContainer.setVisibility(View.GONE);
 				listContainer.setVisibility(View.VISIBLE);
 			}
 			else {
 				placeholderContainer.setVisibility(View.VISIBLE);
 				listContainer.setVisibility(View.GONE);
 			}
 		} catch (Exception e) {
 			e.printStackTrace();
 		}
 	}
 	
 	@SuppressWarnings({ "unchecked", "rawtypes" })
 	protected void setSearchAdapter() {		
 		// Unlike SetSearchAdapterTask, this runs the search on the calling thread. Only setObjects
 		// and the adapter swap are posted to the UI thread.
 		mSearchResults = getObjects(false);
 		if (mSearchResults != null) {
 			try {
 				ArrayList<Item> items = new ArrayList<Item>();
 				mListItemAdapter.clear();
 				createItems(mSearchResults, items);
 				for (Item i : items) {
 					mListItemAdapter.add(i);
 				}
 				mListItemAdapter.notifyDataSetChanged();
 				// The local name hides the mAdapter field, so the field is not changed here.
 				final ItemAdapter mAdapter = new AsyncItemAdapter(getApplicationContext(), 0, items);
 				// Update the display with the results on the UI thread.
 				getActivity().runOnUiThread(new Runnable() {
 					public void run() {
 						setObjects(mSearchResults);
 						mListView.setAdapter(mAdapter); 
 					}
 				});
 			} catch (NullPointerException e) {
 				e.printStackTrace();
 			}
 		}
 	}
 	
	
	@Override
	public void onLoadFinished(Loader<List<Artist>> loader, List<Artist> data) {
		super.onLoadFinished(loader, data);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceStae) {
		super.onCreate(savedInstanceStae);
		listAq = new AQuery(getActionBarActivity());

	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		placeholderContainer = v.findViewById(R.id.placeholder_container);
		listContainer = v.findViewById(R.id.list_container);
		
		View addStationImage = v.findViewById(R.id.add_station_image);
		if (addStationImage != null) {
			addStationImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						if (searchItem != null)
							MenuItemCompat.expandActionView(searchItem);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		try {
			// For a user with zero stations in total, the first-station label is shown. If there
			// is no user or no label, the exception is printed and the label stays hidden.
			if(getUser().getPurchasedStationsInfo().getTotalStationsCount() == 0) {
				TextView label = (TextView) v.findViewById(R.id.add_first_station_label);
				label.setVisibility(View.VISIBLE);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return v;
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onDetach() {
		super.onDetach();		
	}	
	
	@Override
	protected void onItemClickListener(final Artist object, final int position) {		
		// check number of stations user can still create
		if((currentCreditStations <= 0) && !SubscriptionUtils.isPurchasedSubscriptionValidAndUpdated(getUser().getPurchasedSubscriptionInfo())) {
			
			// Logged-in users get the purchase-server check, which opens the store when the server
			// is ready. Other users only see the auth alert.
			if (SoundTrackerApplication.IS_LOGGED) {
				executeTask(new CheckPurchaseServerTask(getActionBarActivity(), false));
			} else {			
				displayAlertDialog(getResources().getString(R.string.app_name_title), 
						getResources().getString(R.string.auth_problem));
			}
		}
		else {		

			try {					
				// An artist is added and the map screen opened only while a query is present. The
				// tracking calls below run either way.
				if (lastRequest != null && lastRequest.length() > 0) {
					CreateStationData data = UIFacade.getCreateStationData();
					data.addCreateStationArtist(object);
					// The analytics event fires only when this click made the shared list hold
					// exactly one artist, that is, when the first seed artist is picked.
					switch (data.getCreateStationArtists().size()) {
						case 1: GAUtil.createStationEvents(getApplicationContext(), CreateStationEventType.SELECT_FIRST_ARTIST, getUser()); break;				
					}
					showCreateStation(true);
				} 
				
				GAUtil.trackCreateStationSteps(getActionBarActivity(), false);
				AdWordsUtil.trackCreateStationSteps(getActionBarActivity(), false);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}		
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// The counter is refreshed before init(true), so init sees the current credits.
		updateCounter();
		init(true);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Closes any progress dialog left open by a ProgressAsyncTask so it does not stay on
		// screen while the fragment is paused.
		ProgressAsyncTask.dismissDialog();
	}
	
	@Override
	public void showCreateStation(boolean addToBackstrack) {		
		((SoundTrackerBaseActivity) getActionBarActivity()).replaceTopFragment(new CreateStationMapFragment(), addToBackstrack, "create_station_map");
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The credits are read again after any activity returns a result to this fragment.
		updateCounter();
	}
	
	// MenuItemCompat methods for API < 14
 	private MenuItemCompat.OnActionExpandListener getSearchExpandListener() {
 		return new MenuItemCompat.OnActionExpandListener() {
 			@Override
 			public boolean onMenuItemActionCollapse(MenuItem item) {
 				return true;
 			}
 			 
 			@Override
 			public boolean onMenuItemActionExpand(MenuItem item) {
 				// On expand this runs initAB, which turns on the up and home buttons, instead of
 				// setting the logo icon as actionExpandListener does.
 				initAB(getActionBarActivity().getSupportActionBar());
 		        return true;
 			}
 		};		
 	}
 	
 	@Override
 	protected void initAB(ActionBar actionBar) {
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
 	}
 	
private class SearchGenreAdapter extends ArrayAdapter<Genre> {

		public SearchGenreAdapter(Context context, int textViewResourceId, Genre[] objects) {
			super(context, textViewResourceId, objects);
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			// A new row is inflated only when there is no view to recycle. The Genre is stored as
			// the view's tag, so click handlers can read it back from the row.
			if (convertView == null) {
				convertView = getActionBarActivity().getLayoutInflater().inflate(R.layout.genre, parent, false);
			}
			
			Genre genre = getItem(position);
			TextView genreName = (TextView) convertView.findViewById(R.id.gd_text);
			genreName.setText(genre.getName());
			convertView.setTag(genre);
			
			return convertView;
		}
	}

private class SearchArtistAdapter extends ArrayAdapter<Artist> {

		public SearchArtistAdapter(Context context, int textViewResourceId, Artist[] objects) {
			super(context, textViewResourceId, objects);
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getActionBarActivity().getLayoutInflater().inflate(R.layout.asyncimage_item_view, parent, false);
			}
			Artist artist = this.getItem(position);
			
			// recycle rebinds the shared AQuery to this row, so one AQuery instance serves every
			// row.
			AQuery aq = listAq.recycle(convertView);
			aq.id(R.id.async_image_item_title).text(artist.getName());
			
			String tbUrl = artist.getImageUrl();
			Bitmap placeholder = aq.getCachedImage(ImageStubUtil.getRndCoverStubResId());
			// While shouldDelay is true, for example during a fast scroll, only the cached
			// placeholder is set. Otherwise the image at the URL is loaded with memory and file
			// caching on.
			if(aq.shouldDelay(position, convertView, parent, tbUrl)){
				aq.id(R.id.async_image_item).image(placeholder);
			} else {
				aq.id(R.id.async_image_item).image(tbUrl, true, true, 0, 0, null, 0);
			}
			
			return convertView;			
		}
	}

/**
 * An inner class, so isVisible, getUser, getActionBarActivity and displayAlertDialog all refer to
 * the enclosing fragment.
 */
class CheckPurchaseServerTask extends AsyncTask<Void, Void, Boolean> {
	
	private Activity mActivity;
	private ProgressDialog pd;
	
	public CheckPurchaseServerTask(Activity context, boolean isNewStation) {
		this.mActivity = context;
	}
	
    @Override
    protected void onPreExecute() {
        // The dialog cannot be cancelled, so it stays until onPostExecute dismisses it.
        pd = new ProgressDialog(mActivity);
        pd.setTitle(mActivity.getResources().getString(R.string.app_name_title));
        pd.setMessage(mActivity.getResources().getString(R.string.check_server));
        pd.setCancelable(false);
        pd.show();
    }
    
	@Override
	protected Boolean doInBackground(Void... params) {
        SoundTrackerDAO dao = SoundTrackerDAO.getInstance();
        // The result is the DAO's readiness answer for the given product id.
        return (dao.checkPurchaseServerReady("fm.soundtracker.products.stations.ten")) ? true : false;
   }  
   
	@Override
	protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
		// All of the result handling, the store or the alert plus the dialog dismissal, happens
		// only while the fragment is visible.
		if(isVisible()) {
	        if (result) {        	
	        	Navigator.showStore(getActionBarActivity(), getUser());
	        } else {
	        	displayAlertDialog(mActivity.getResources().getString(R.string.app_name_title), 
	        			mActivity.getResources().getString(R.string.auth_problem));
	        }
	        pd.dismiss();
		}
	}   	   
}

@SuppressWarnings({ "unchecked", "rawtypes" })
private class SetSearchAdapterTask extends AsyncTask<String, Void, Void> {

	private ArrayList<Artist> mTaskResults;

	@Override
	protected Void doInBackground(String... params) {	
		// Runs the search off the UI thread. The query is read from lastRequest, so the params
		// passed in are not used.
		mTaskResults = getObjects(false);
 		return null;
	}

	@Override
	protected void onPostExecute(Void arg) {
		super.onPostExecute(arg);
		// This runs on the UI thread. A null result leaves the list and the adapter unchanged.
		mSearchResults = mTaskResults;
 		if (mSearchResults != null) {
 			try {
 				
 				ArrayList<Artist> items = new ArrayList<Artist>();
 				// Replaces the list made just above, so items is the same list as mSearchResults,
 				// and mObjects below shares it too.
 				items = mSearchResults;
 				 				
 				ArrayList<Item> items2 = new ArrayList<Item>();
 				mListItemAdapter.clear();
 				createItems(items, items2);
 				for (Item i : items2) {
 					mListItemAdapter.add(i);
 				}
 				mObjects = items;
 				
 				mListItemAdapter.notifyDataSetChanged();

	            // Setting onItemClick listener here
		        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The click position indexes straight into mObjects. That list and the
						// adapter were filled together from the same results, so row n maps to
						// artist n.
						if (mObjects != null && mObjects.size() > 0) {
							onItemClickListener(mObjects.get(position), position);
						} 
		            }           
		        });
 				
 			} catch (NullPointerException e) {
 				e.printStackTrace();
 			} 		
 		}
	}
}
}
