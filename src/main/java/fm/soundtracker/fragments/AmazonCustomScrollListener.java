/*
 * Starts the next page load when the last list row comes into view. It only acts when the fragment
 * has paging enabled, the list is not finished and it has at least one row. It then starts one
 * AmazonReloadDataAsyncTask and uses the fragment's dataReloaded latch, which resets once the last
 * row is no longer visible.
 */
package fm.soundtracker.fragments;

import android.widget.AbsListView;

final class AmazonCustomScrollListener implements AbsListView.OnScrollListener {
            AmazonAbsListFragment absListFragment;

            AmazonCustomScrollListener(AmazonAbsListFragment absListFragment) {
                this.absListFragment = absListFragment;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // intentionally empty
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                if (absListFragment.getIsPagingEnabled() && !absListFragment.getIsListFinished() && (totalItemCount > 0)) {
                    switch (totalItemCount) {
                        case 1:
                            // With a single row, the reload starts when row 0 is the first visible
                            // one.
                            if (firstVisibleItem == totalItemCount - 1) {
                                if (!absListFragment.dataReloaded) {
                                    new AmazonReloadDataAsyncTask(absListFragment).execute();
                                    absListFragment.dataReloaded = true;
                                }
                            } else {
                                absListFragment.dataReloaded = false;
                            }
                            return;
                        default:
                            // The -2 on both sides cancels, so the condition means first + visible
                            // == total. With total 20, first 12 and visible 8, it matches and a
                            // reload starts.
                            if (firstVisibleItem + visibleItemCount - 2 == totalItemCount - 2) {
                                if (!absListFragment.dataReloaded) {
                                    new AmazonReloadDataAsyncTask(absListFragment).execute();

                                    absListFragment.dataReloaded = true;
                                }
                            } else {
                                absListFragment.dataReloaded = false;
                            }
                            return;

                    }
                }
            }
        }
