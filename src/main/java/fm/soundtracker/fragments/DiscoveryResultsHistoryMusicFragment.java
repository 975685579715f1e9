/*
 * Lists the user's discovered-track history from SoundTrackerDAO. It reuses the favorite-songs
 * list screen with the header hidden. getObjects either loads the first 50 entries into mTags, or
 * pages through results, marking the list finished when the server returns an empty page. Tapping
 * an entry opens the discovery results screen for that ElrarioData. Deleting from the context menu
 * runs a background task and removes the entry from mTags and the adapter only when the server
 * reports success.
 */
package fm.soundtracker.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import fm.soundtracker.R;
import fm.soundtracker.elrario.ElrarioData;
import fm.soundtracker.data.Tag;
import fm.soundtracker.ui.CustomToast;
import fm.soundtracker.ui.event.ProgressAsyncTask;
import fm.soundtracker.util.GAUtil;
import fm.soundtracker.util.Navigator;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import java.util.ArrayList;

public class DiscoveryResultsHistoryMusicFragment extends FavoriteSongsFragment {

    public static final String TAG = "DiscoveryResultsMusicFragment";
    /**
     * Passed to Navigator.showSongDiscoveryResults as false, while the live discovery screen
     * passes true.
     */
    private static final boolean ADD_NEW_SONG = false;


    @Override
    public void onStart() {
        super.onStart();
        GAUtil.sendDiscoveryResults(getActionBarActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);
        // update UI
        View listHeader = view.findViewById(R.id.list_header);
        listHeader.setVisibility(View.GONE);
        // init(true) is only called when the superclass has already created an adapter.
        if (mAdapter != null) {
            init(true);
        }

        return view;
    }

    /**
     * Always asks for offset 0 and 50 rows, and appends them to mTags after clearing it on a hard
     * refresh.
     */
    protected ArrayList<Tag> getObjects(boolean hardRefresh) {
        if (hardRefresh) {
            mTags.clear();
        }

        mBufferedItemList = SoundTrackerDAO.getInstance().getDiscoveredTracks(getUser().getId(), 0, 50);
        mTags.addAll(mBufferedItemList);
        return mTags;
    }

    @Override
    protected ArrayList<Tag> getObjects(boolean hardRefresh, int offset, int rowCount) {
        // A hard refresh re-enables paging, clears the finished flag and resets the offset before
        // fetching from getOffset().
        if (hardRefresh) {
            setIsPagingEnabled(true);
            setIsListFinished(false);
            resetOffset();
            mBufferedItemList = SoundTrackerDAO.getInstance().getDiscoveredTracks(getUser().getId(), getOffset(), rowCount);
        } else {
            mBufferedItemList = SoundTrackerDAO.getInstance().getDiscoveredTracks(getUser().getId(), offset, rowCount);
            // The list is marked finished only when the call succeeded and returned nothing.
            // Example: offset 40 returning 0 rows with successCheck true ends paging, while a
            // failed call leaves paging open for a retry.
            if (SoundTrackerDAO.successCheck) {
                if (mBufferedItemList.size() == 0) {
                    setIsListFinished(true);
                }
            }
        }
        showPage(mBufferedItemList, hardRefresh);

        return mBufferedItemList;

    }

    @Override
    protected void afterReloadData() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void init(View view) {
    }

    @Override
    protected int getListLayoutId() {
        return R.layout.list;
    }

    @Override
    protected void onItemClickListener(Tag currentStation, int position) {
        if (currentStation != null) {
            // List entries are cast to ElrarioData, so this screen expects every Tag in it to be
            // one.
            Navigator.showSongDiscoveryResults(getActivity(), (ElrarioData) currentStation, ADD_NEW_SONG);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        int itemId = item.getItemId();
        // The entry is read from mTags by the menu's adapter position before the switch, so that
        // position must match mTags.
        final ElrarioData dataToRemove = (ElrarioData) mTags.get(info.position);
        switch (itemId) {
            case R.id.station_delete:
                if (getActionBarActivity() != null) {
                    // The task keeps the entry at the list position so that entry is removed once
                    // the server confirms. The method returns true for every item.
                    executeTask(new DeleteDiscoveredTrackFromHistoryTask(getActionBarActivity(), true, info.position),
                                new Long[]{dataToRemove.getId()});
                }

                break;

            default:
                break;
        }

        return true;
    }

    @Override
    public void tagError() {
        if (getActivity() != null) {
            String errorMsg = getActivity().getString(R.string.error);
            CustomToast.show(getActivity(), errorMsg);
        }
    }

    private class DeleteDiscoveredTrackFromHistoryTask extends ProgressAsyncTask<Long, Long, Boolean> {

        private Tag tagToRemove;

        public DeleteDiscoveredTrackFromHistoryTask(Activity context, boolean cancelable, int position) {
            super(context, cancelable);
            // The Tag is captured at construction, and onPostExecute removes that object rather
            // than an index.
            this.tagToRemove = mTags.get(position);
        }

        @Override
        protected Boolean doInBackground(Long... params) {
            SoundTrackerDAO dao = SoundTrackerDAO.getInstance();
            // params[0] is the id of the discovered track taken from the ElrarioData.
            return dao.deleteDiscoveredTrack(params[0]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // On failure the list is left unchanged and an error toast is shown through tagError.
            if (!success) {
                tagError();
            } else {
                mTags.remove(tagToRemove);
                mAdapter.notifyDataSetChanged();
            }

        }

        @Override
        protected String getText() {
            return getCurrentContext().getString(R.string.loading);
        }

    }
}
