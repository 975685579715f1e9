/*
 * Loader that fetches a fragment's list off the main thread. Each start calls forceLoad, so every
 * start reruns loadInBackground, which hands the refresh flag given at construction to the
 * fragment's getObjects and returns that list.
 */
package fm.soundtracker.fragments;

import android.content.AsyncTaskLoader;
import android.content.Context;

import java.util.List;

public class AmazonInitTask<T> extends AsyncTaskLoader<List<T>> {
    boolean forceRefresh;

    AmazonAbsListFragment<T> mAbsListFragment;

    public AmazonInitTask(Context context, boolean forceRefresh, AmazonAbsListFragment<T> absListFragment) {
        super(context);
        this.forceRefresh = forceRefresh;
        this.mAbsListFragment = absListFragment;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        forceLoad();
    }

    @Override
    public List<T> loadInBackground() {
        List<T> list = mAbsListFragment.getObjects(forceRefresh);
        return list;
    }
}
