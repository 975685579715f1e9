/*
 * Reloads an AbsListFragment's data on a background thread. The progress view is shown first and
 * reloadData runs off the UI thread. Then afterReloadData runs, the list optionally jumps to the
 * end of the buffered items, and progress is hidden.
 */
package fm.soundtracker.fragments;

import android.os.AsyncTask;

/** Reloads the list data in the background while showing the progress view. */
class ReloadDataAsyncTask extends AsyncTask<Void, Void, Void> {

	AbsListFragment absListFragment;

	public ReloadDataAsyncTask(AbsListFragment absListFragment) {
		this.absListFragment = absListFragment;
	}

	protected void onPreExecute() {
		absListFragment.showProgressView();
	}

	@Override
	protected Void doInBackground(Void... paramArrayOfVoid) {
		absListFragment.reloadData();
		return null;
	}

	protected void onPostExecute(Void param) {
		absListFragment.afterReloadData();
		// For lists that scroll from the bottom, this selects the position equal to the buffered
		// item count. For example, 20 buffered items selects position 20.
		if (absListFragment.isScrollFromBottom()) {
			absListFragment.getListView().setSelection(
					absListFragment.mBufferedItemList.size());
		}
		absListFragment.hideProgressView();
	}
}
