package fm.soundtracker.fragments;

import android.os.AsyncTask;

import fm.soundtracker.data.Friend;

import java.util.ArrayList;

/**
 * Same paging loop as the station search, but for friends. The task chains itself until
 * mSearchResults holds at least getCount() items or the list is finished.
 */
class PopulateSearchedFriendsAsyncTask extends AsyncTask<Void, Void, Void> {
	FriendsListFragment absListFragment;
	
	boolean useDataInCache;
	
	public PopulateSearchedFriendsAsyncTask(FriendsListFragment absListFragment, boolean useDataInCache) {
		this.absListFragment = absListFragment;
		this.useDataInCache = useDataInCache;
	}
	
	public PopulateSearchedFriendsAsyncTask(FriendsListFragment absListFragment) {
		this.absListFragment = absListFragment;
		this.useDataInCache = false;
	}

	@Override
	protected void onPreExecute() {
		absListFragment.showProgressView();
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// A fresh search gets a new list instead of clearing the old one. Code still holding the
		// previous list keeps its contents.
		if(!useDataInCache) absListFragment.mSearchResults = new ArrayList<Friend>();
		if (! absListFragment.getIsListFinished()) {
			absListFragment.setOffset(absListFragment.getOffset() + absListFragment.getCount());
			absListFragment.getObjects(false, absListFragment.getOffset(), absListFragment.getCount());
			// Only items that pass pagingWithSearchList count toward the full-page target, so a
			// page can add fewer than getCount() friends.
			ArrayList<Friend> actualResults = absListFragment.pagingWithSearchList(absListFragment.mBufferedItemList);
			absListFragment.mSearchResults.addAll(actualResults);
			absListFragment.mTotalSearchResults.addAll(actualResults);
			absListFragment.refreshList(actualResults);
			absListFragment.addObjects(actualResults);
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		absListFragment.afterReloadData();
		// Keep fetching pages until a full page of search results is collected or the list is finished
		if (absListFragment.mSearchResults.size()<absListFragment.getCount() && !absListFragment.getIsListFinished()) {
			(new PopulateSearchedFriendsAsyncTask(absListFragment, true)).execute();
		}
		else {
			absListFragment.hideProgressView();
			if (absListFragment.mTotalSearchResults.size()==0) {
			}
		}
	}
}
