/*
 * Shows the user's stations in a grid with a local search box, paging results in through the
 * AbsStationsListFragment base. Stations are cached in the shared data container under the
 * my_stations type, and onCreate empties that entry. Both getObjects overloads either reuse the
 * cache or rebuild it: the add-station placeholder first, then stations from SoundTrackerDAO.
 * Typing in the SearchView filters the cached liked or my_stations list by name. When the filtered
 * list is short of a page and paging is not finished, a background search task is started; a
 * finished load clears the query.
 */
package fm.soundtracker.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;

import fm.soundtracker.R;
import fm.soundtracker.data.Friend;
import fm.soundtracker.data.Station;
import fm.soundtracker.interfaces.StationObjectsContainer;
import fm.soundtracker.ui.AsyncImageItem;
import fm.soundtracker.util.FUtil;
import fm.soundtracker.util.ImageStubUtil;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import greendroid.widget.item.Item;

import java.util.ArrayList;
import java.util.List;

public class StationsGridFragment extends AbsStationsListFragment {
	public static final String TAG = "my_stations";


	/**
	 * Last trimmed query. Each change is compared against it, so repeated text does not filter
	 * again, and an empty value means no filter.
	 */
	String mLastRequest = "";
	
	/**
	 * Kept so a newer search can cancel the task started for the previous one.
	 */
	PopulateSearchResultsAsyncTask searchTask;
	private SearchView searchView;
	/**
	 * Filtered results for the current query: mSearchResults feeds the adapter and
	 * mTotalSearchResults is handed to setObjects.
	 */
	ArrayList<Station> mSearchResults = new ArrayList<Station>();
	ArrayList<Station> mTotalSearchResults = new ArrayList<Station>();
	
	/**
	 * Chooses which container entry search reads: liked when true, my_stations otherwise. Nothing
	 * in this class sets it to true.
	 */
	protected boolean likedStations = false;
	
	public StationsGridFragment() {
	}

	public StationsGridFragment(Friend user) { mFriend = user;
	}

	@Override
	public void onStart() {
		super.onStart();
		FUtil.myStations();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}
	
	@Override
	protected int getAbsListViewId() {
		return R.id.grid;
	}

	GridView mGridView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// This screen hides the list header that the shared layout provides.
		v.findViewById(R.id.list_header).setVisibility(View.GONE);
		return v;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		inflater.inflate(R.menu.menu_search, menu);
		
		MenuItem searchItem = menu.findItem(R.id.action_search);
		MenuItemCompat.setOnActionExpandListener(searchItem,
				actionExpandListener());
		
		searchItem.setTitle(getString(R.string.stations));

		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		// Single-line text with a search action key and no enter action, so the keyboard offers
		// search instead of a newline.
		searchView.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
		searchView
				.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_ENTER_ACTION);

		searchView.setOnQueryTextListener(queryTextListener());
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	private MenuItemCompat.OnActionExpandListener actionExpandListener() {
		// Expanding sets the logo as the action bar icon. Both callbacks return true so the item
		// actually expands and collapses.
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
			public boolean onQueryTextSubmit(String query) {
				// Returning false leaves submit to the SearchView's default handling; filtering
				// already happens as the text changes.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				
				// Because of the trim, typing "rock " after "rock" counts as the same request and
				// is ignored.
				String newRequest = newText.toString().trim();
				
				if (!mLastRequest.equals(newRequest)) {

					mLastRequest = newRequest;
				
					// An empty request restores the full list and ends search mode; anything else
					// filters the same list.
					if(mLastRequest.length()==0){
						if(likedStations){
							resetSearch(getDataContainerBeta().getStations(StationObjectsContainer.Type.liked));
						}else{
							resetSearch(getDataContainerBeta().getStations(StationObjectsContainer.Type.my_stations));
						}
					}else{
						if(likedStations){
							populateSearchResults(getDataContainerBeta().getStations(StationObjectsContainer.Type.liked));
						}else{
							populateSearchResults(getDataContainerBeta().getStations(StationObjectsContainer.Type.my_stations));
						}
					}
				}
				return true;
			}
		};
	}
	
	@Override
	protected void init(View v) {
		mGridView = (GridView) v.findViewById(R.id.grid);
	}

	@Override
	protected ArrayList<Station> getObjects(boolean forceRefresh) {
		SoundTrackerDAO dao = SoundTrackerDAO.getInstance(getActionBarActivity());
		// The cache is reused only when it is non-empty and no refresh is forced. Otherwise a new
		// list is built with the placeholder first, filled from the DAO for the user's id, and
		// stored back for later calls and for search.
		if(getDataContainerBeta().getStations(StationObjectsContainer.Type.my_stations).size() != 0 && !forceRefresh){
			mBufferedItemList = getDataContainerBeta().getStations(StationObjectsContainer.Type.my_stations);
		}else {
			mBufferedItemList = new ArrayList<Station>();
			mBufferedItemList.add(getPlusStation());
			mBufferedItemList.addAll(dao.getStations(getUser().getId()));	
			getDataContainerBeta().setStations(mBufferedItemList, StationObjectsContainer.Type.my_stations);
		}	
		
		return mBufferedItemList;
	}
	
	@Override
	protected ArrayList<Station> getObjects(boolean forceRefresh, int paramOffset, int paramCount) {
		try {
			if(getDataContainerBeta().getStations(StationObjectsContainer.Type.my_stations).size() != 0 && !forceRefresh){
				// In the cached case, the next page is fetched and appended to the cache while the
				// cache holds fewer than offset + count + 1 items. With offset 20 and count 20, a
				// fetch happens while it holds 40 items or fewer.
				if(getDataContainerBeta().getStations(StationObjectsContainer.Type.my_stations).size() < (paramOffset+paramCount+1)){
					mBufferedItemList = SoundTrackerDAO.getInstance().getStations(getUser().getId(), paramOffset, paramCount);
					ArrayList<Station> objectsList = getDataContainerBeta().getStations(StationObjectsContainer.Type.my_stations);
					objectsList.addAll(mBufferedItemList);					
					getDataContainerBeta().setStations(objectsList, StationObjectsContainer.Type.my_stations);
					// An empty page from a call the DAO flags as successful marks the list
					// finished, which stops paging; an empty page from a failed call leaves paging
					// on.
					if(SoundTrackerDAO.successCheck && mBufferedItemList.size() == 0){
						setIsListFinished(true);
					}
				}else{
					mBufferedItemList = getDataContainerBeta().getStations(StationObjectsContainer.Type.my_stations);
					// Otherwise the cache already covers the request, and the offset is rebuilt
					// from its size. With a count of 20 and 41 cached items: 20 * (41 / 20 - 1) =
					// 20 * (2 - 1) = 20.
					int restoredOffset = getCount() * ((mBufferedItemList.size() / getCount()) - 1);
					setOffset(restoredOffset);
				}
			}else {
				// A fresh or forced load restarts the offset and rebuilds the cache with the
				// placeholder first.
				resetOffset();
				mBufferedItemList = new ArrayList<Station>();
				mBufferedItemList.add(getPlusStation());
				mBufferedItemList.addAll(SoundTrackerDAO.getInstance().getStations(getUser().getId(), getOffset(), paramCount));					
				getDataContainerBeta().setStations(mBufferedItemList, StationObjectsContainer.Type.my_stations);
			}
		} catch (Exception e) {
			// On any exception the current mBufferedItemList is returned as it is.
			e.printStackTrace();
		}
		return mBufferedItemList;
	}

	@Override
	protected void reloadData() {
		super.reloadData();
		// After the base reload, the adapter is refilled from the buffered list.
		refreshList(mBufferedItemList);
	}

	@Override
	public void onLoadFinished(Loader<List<Station>> arg0,
			List<Station> arg1) {
		super.onLoadFinished(arg0, arg1);
		if(searchView!=null){
			// Clears the text without submitting it. The change event that follows takes the
			// empty-request branch unless the last request was already empty.
			searchView.setQuery("", false);
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected Item getListItem(Station object) {
		Item item = null;
		// Real stations get a random cover stub while their image loads. Any other type becomes
		// the add-station tile, with no image URL.
		if(object.type == Station.TYPE_STATION) {
			int stubResId = ImageStubUtil.getRndCoverStubResId();
			item = new AsyncImageItem(stubResId, object.getImageUrl(), object.getName());
		} else {
			item = new AsyncImageItem(R.drawable.ic_plus_station_dark, "", getActionBarActivity().getString(R.string.add_station));
		}
		
		return item;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Pages hold 20 items and an empty-item slot is enabled. Resetting my_stations to an empty
		// list makes the size check in getObjects fail, so the first call takes its rebuild
		// branch.
		isEmptyItemInList = true;
		setIsPagingEnabled(true);
		setCount(20);
		ArrayList<Station> stationsList = new ArrayList<Station>();
		getDataContainerBeta().setStations(stationsList, StationObjectsContainer.Type.my_stations);
	}
	
	@Override
	protected int getListLayoutId() {
		return R.layout.grid_with_search;
	}
	
	@Override
	protected void initActionBar(ActionBar actionBar) {
		super.initActionBar(actionBar);
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Leaves search mode and puts the given unfiltered list back into the view.
	 */
	protected void resetSearch(ArrayList<Station> objects) {
		
		isSearchActive = false;
		initListViewData(objects);
	}
	
	protected void populateSearchResults(ArrayList<Station> objects) {

		try {
			// Both lists are filtered separately from the same input, so the shown results and the
			// list given to setObjects are separate ArrayList objects.
			isSearchActive = true;
			mSearchResults = new ArrayList<Station>();
			mTotalSearchResults = new ArrayList<Station>();
			mSearchResults.addAll(pagingWithSearchList(objects));
			mTotalSearchResults.addAll(pagingWithSearchList(objects));
			this.mListItemAdapter.clear();
			refreshList(mSearchResults);
			this.mListItemAdapter.notifyDataSetChanged();
			setObjects(mTotalSearchResults);
			// More is fetched only while paging is not finished and the matches fill less than a
			// page, for example 5 matches with a count of 20. The running task is cancelled first
			// so only the latest query's task runs.
			if(!getIsListFinished()) {
				if (mSearchResults.size() < getCount()){
					if(searchTask!=null){
						searchTask.cancel(true);
					}
					searchTask = new PopulateSearchResultsAsyncTask(this, true);
					searchTask.execute();
				}
			} else {
				if (mSearchResults.size() == 0) {
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * A station matches when its name contains the query, ignoring case. Because && binds tighter
	 * than ||, an empty query lets every entry through, null entries included. A null input list
	 * returns null.
	 */
	protected ArrayList<Station> pagingWithSearchList(ArrayList<Station> objects) {
		if (objects != null) {
			try {
				ArrayList<Station> searchUserList = new ArrayList<Station>();
				for (Station object : objects) {
					if (object != null && object.getName() != null
							&& object.getName().toLowerCase()
									.contains(mLastRequest.toLowerCase())
							|| mLastRequest.length() < 1) {
						searchUserList.add(object);
					}
				}
				return searchUserList;
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		Log.d(getClass().getName(), "My stations  menu");
	}
	
	@Override
	protected void onItemClickListener(Station object, int position) {
		super.onItemClickListener(object, position);
		// After the base handling, FUtil.playMyMusic runs only for a signed-in user.
		if (getUser() != null) {
			FUtil.playMyMusic();
		}
	}



	@Override
	protected void populateSearch() {
		// Starts a new task on every call, using the constructor without the extra flag.
		new PopulateSearchResultsAsyncTask(this).execute();
	}
}
