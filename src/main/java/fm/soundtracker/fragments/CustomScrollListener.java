/*
 * Loads the next page of an AbsListFragment when the list is scrolled to its loading end. Loading
 * needs paging on, the list not finished and at least one item. The fragment's dataReloaded flag
 * lets one load fire per arrival at the trigger position and resets once the list moves away. When
 * a search is active, the next page comes from populateSearch instead of ReloadDataAsyncTask.
 */
package fm.soundtracker.fragments;

import android.widget.AbsListView;

final class CustomScrollListener implements AbsListView.OnScrollListener {
    /**
     * The fragment whose paging flags are read and whose dataReloaded flag is written on each
     * scroll event.
     */
    AbsListFragment absListFragment;

    CustomScrollListener(AbsListFragment absListFragment) {
        this.absListFragment = absListFragment;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // ignore
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        boolean loadMore = false;
        if (absListFragment.getIsPagingEnabled()
                && !absListFragment.getIsListFinished() && totalItemCount > 0) {
            switch (totalItemCount) {
                case 1:
                    // With a single item, loading starts as soon as that item, index 0, is the
                    // first visible one.
                    if (firstVisibleItem == (totalItemCount - 1)) { // need to load more data immediately
                        if (!absListFragment.dataReloaded) {
                            if (absListFragment.isSearchActive) {
                                absListFragment.populateSearch();
                            } else {
                                new ReloadDataAsyncTask(absListFragment).execute();
                            }
                            absListFragment.dataReloaded = true;
                        }
                    } else {
                        absListFragment.dataReloaded = false;
                    }
                    break;
                default:
                    // For a top-anchored list with first 10, visible 5 and total 15, this gives
                    // 13, which equals 15 - 2, so a load starts. Bottom-anchored lists such as
                    // chats load instead when the first visible index is 1.
                    int secondToLastItemIndex = firstVisibleItem + visibleItemCount - 2;
                    if (absListFragment.isScrollFromBottom()) {
                        if (firstVisibleItem == 1) {
                            loadMore = true;

                        }
                    } else {
                        if (secondToLastItemIndex == totalItemCount - 2) {
                            loadMore = true;
                        }
                    }
                    if (loadMore) {
                        // onScroll fires many times at the same position, so dataReloaded limits
                        // it to one load until the trigger position is left.
                        if (!absListFragment.dataReloaded) {
                            if (absListFragment.isSearchActive) {
                                absListFragment.populateSearch();
                            } else {
                                new ReloadDataAsyncTask(absListFragment).execute();
                            }
                            absListFragment.dataReloaded = true;
                        }
                    } else {
                        absListFragment.dataReloaded = false;
                    }
            }

        }
    }
}
