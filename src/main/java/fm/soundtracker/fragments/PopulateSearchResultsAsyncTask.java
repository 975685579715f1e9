package fm.soundtracker.fragments;

import android.os.AsyncTask;

import fm.soundtracker.data.Station;

import java.util.ArrayList;

/**
 * Loads the next page of station search results. After each page it starts a new task on the same
 * fragment, until mSearchResults holds at least getCount() items or the list is finished.
 */
class PopulateSearchResultsAsyncTask extends AsyncTask<Void, Void, Void> {
	StationsGridFragment absListFragment;
	
	boolean useDataInCache;
	
	public PopulateSearchResultsAsyncTask(StationsGridFragment absListFragment, boolean useDataInCache) {
		this.absListFragment = absListFragment;
		this.useDataInCache = useDataInCache;
	}
	
	public PopulateSearchResultsAsyncTask(StationsGridFragment absListFragment) {
		this.absListFragment = absListFragment;
		this.useDataInCache = false;
	}

	@Override
	protected void onPreExecute() {
		absListFragment.showProgressView();
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// Only a fresh search empties the batch. Chained tasks pass true so results add up across
		// pages.
		if(!useDataInCache) absListFragment.mSearchResults.clear();
		if (! absListFragment.getIsListFinished()) {
			// The offset moves forward before the fetch, so each run asks for the following page.
			// With offset 0 and count 20 it requests items from offset 20.
			absListFragment.setOffset(absListFragment.getOffset() + absListFragment.getCount());
			absListFragment.getObjects(false, absListFragment.getOffset(), absListFragment.getCount());
			ArrayList<Station> actualResults = absListFragment.pagingWithSearchList(absListFragment.mBufferedItemList);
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
			(new PopulateSearchResultsAsyncTask(absListFragment, true)).execute();
		}
		else {
			absListFragment.hideProgressView();
			if (absListFragment.mTotalSearchResults.size()==0) {
			}
		}
	}
}
