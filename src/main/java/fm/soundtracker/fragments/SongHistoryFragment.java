/*
 * Reuses the favorite-songs list to show tags for the songs played so far, with paging off and an
 * empty context menu. The history comes from UIFacade, and its tags are fetched from
 * SoundTrackerDAO for the current station.
 */
package fm.soundtracker.fragments;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import fm.soundtracker.R;
import fm.soundtracker.data.Song;
import fm.soundtracker.data.Tag;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import java.util.ArrayList;
import java.util.LinkedList;

public class SongHistoryFragment extends FavoriteSongsFragment {
    public static final String TAG = "SongHistoryFragment";
    protected static final boolean IS_PAGING_ENABLED = false;

    @Override
    protected void initActionBar(ActionBar actionBar) {

        super.initActionBar(actionBar);
        if (actionBar != null) {
            actionBar.setTitle(R.string.song_history);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setIsPagingEnabled(IS_PAGING_ENABLED);
    }

    /**
     * Returns an empty list when no music service exists or nothing has been played; otherwise it
     * asks the server for as many tags as there are history entries, so 5 played songs request 5
     * tags for the current station id. forceRefresh is ignored.
     */
    @Override
    protected ArrayList<Tag> getObjects(boolean forceRefresh) {
        ArrayList<Tag> temp;
        LinkedList<Song> historyContainer = UIFacade.getHistory();
        if (UIFacade.getMusicService()==null){
            temp = new ArrayList<Tag>();

        }else {
            if (historyContainer.size() == 0) {
                temp = new ArrayList<Tag>();
            } else {
                final long stationId = UIFacade.getMusicService().getStation().getStationId();
                // The fetched tags are also stored in mTags.
                mTags = SoundTrackerDAO.getInstance().getHistoryTags(stationId, historyContainer.size());
                temp = mTags;
            }
        }
        return temp;
    }

        @Override
        protected ArrayList<Tag> getObjects(boolean forceRefresh, final int pageSize, final int pageNumber) {

        return null;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
    }

    /**
     * Returning true marks every selection as handled, so nothing else processes it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        return true;
    }

}
