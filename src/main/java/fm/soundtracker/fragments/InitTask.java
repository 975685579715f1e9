/*
 * Loader that fetches a list fragment's objects on a background thread, calling the paged
 * getObjects or the whole-list one depending on the fragment's paging flag.
 */
package fm.soundtracker.fragments;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

public  class InitTask <T> extends AsyncTaskLoader<List<T>> {


    AbsListFragment<T> mAbsListFragment;
    boolean isPagingEnabled;
    boolean forceRefresh;
    int offset;
    int count;

    public InitTask(Context context, boolean forceRefresh, AbsListFragment<T> absListFragment) {
        super(context);
        this.forceRefresh = forceRefresh;
        mAbsListFragment = absListFragment;
        // Paging flag, offset and count are copied when the loader is built, so later changes in
        // the fragment do not affect this load.
        isPagingEnabled = mAbsListFragment.getIsPagingEnabled();
        offset = mAbsListFragment.getOffset();
        count = mAbsListFragment.getCount();
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Forcing a load on every start means no earlier result is reused.
        forceLoad();
    }

    @Override
    public List<T> loadInBackground() {

        return isPagingEnabled ? mAbsListFragment.getObjects(forceRefresh, offset, count) : mAbsListFragment.getObjects(forceRefresh);

    }

}
