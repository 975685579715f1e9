/*
 * Lists the listeners of a station that is on air, as a single non-paged list. The station id
 * comes from the hosting activity's intent, and every load queries the server again for up to 50
 * listeners.
 */
package fm.soundtracker.fragments;

import android.os.Bundle;
import android.support.v7.app.ActionBar;

import fm.soundtracker.R;
import fm.soundtracker.data.Friend;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import java.util.ArrayList;

public class OnAirListenersFragment extends ListenersFragment {

    public static final String TAG = "OnAirListenersFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns paging off, so the single getObjects call supplies the whole list.
        setIsPagingEnabled(false);
    }

    @Override
    protected void initActionBar(ActionBar actionBar) {
        super.initActionBar(actionBar);
        actionBar.setTitle(R.string.on_air_listeners);
    }

    @Override
    protected ArrayList<Friend> getObjects(boolean refresh) {
        SoundTrackerDAO mDao = SoundTrackerDAO.getInstance(getApplicationContext());
        // Falls back to 0 when the intent has no stationId extra, and the request is still made
        // with 0.
        long stationId = getActionBarActivity().getIntent().getLongExtra("stationId", 0L);
        // The refresh flag is ignored, so every call hits the server; the second argument caps the
        // result at 50.
        mBufferedItemList = mDao.getStationOnAirListeners(stationId, 50);
        return mBufferedItemList;
    }
}
