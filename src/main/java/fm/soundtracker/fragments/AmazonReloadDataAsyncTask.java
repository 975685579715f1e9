/*
 * Runs a fragment reload in three steps. The progress view is shown on the UI thread, reloadData
 * runs on a background thread, and then afterReloadData and hiding the progress view run back on
 * the UI thread.
 */
package fm.soundtracker.fragments;

import android.os.AsyncTask;

class AmazonReloadDataAsyncTask extends AsyncTask<Void, Void, Void> {
    AmazonAbsListFragment absListFragment;

    public AmazonReloadDataAsyncTask(AmazonAbsListFragment absListFragment) {
        this.absListFragment = absListFragment;
    }

    @Override
    protected void onPreExecute() {
        absListFragment.showProgressView();
    }

    @Override
    protected Void doInBackground(Void... params) {
        absListFragment.reloadData();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
            absListFragment.afterReloadData();
        absListFragment.hideProgressView();
    }
}
