/*
 * Lists the users who liked a station. The station id comes from the activity intent's "stationId"
 * extra and defaults to 0 when the extra is absent. Paging is enabled with 20 users per page, and
 * results are not cached between loads.
 */
package fm.soundtracker.fragments;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fm.soundtracker.R;
import fm.soundtracker.data.Friend;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import java.util.ArrayList;

public class LikersFragment extends StationInfoFragment {

    public static final String TAG = "likers";
    private static final int COUNT = 20;
    private static final boolean IS_PAGING_ENABLED = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setIsPagingEnabled(IS_PAGING_ENABLED);
        setCount(COUNT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The inherited list header is hidden on this screen.
        view.findViewById(R.id.list_header).setVisibility(View.GONE);
        return view;
    }

    @Override
    protected void initActionBar(ActionBar actionBar) {
        super.initActionBar(actionBar);
        if (actionBar != null) {
            actionBar.setTitle(R.string.likers);
        }
    }

    @Override
    protected ArrayList<Friend> getObjects(boolean forceRefresh) {

        SoundTrackerDAO dao = SoundTrackerDAO.getInstance(getApplicationContext());

        // The non-paged load ignores forceRefresh and always fetches up to 100 users starting at
        // offset 0.
        mBufferedItemList = dao.getUsersTaggedStation(getActionBarActivity().getIntent().getLongExtra("stationId", 0), 0, 100);

        return mBufferedItemList;
    }

    @Override
    protected ArrayList<Friend> getObjects(boolean forceRefresh, int offset, int count) {
        SoundTrackerDAO dao = SoundTrackerDAO.getInstance(getApplicationContext());

        // A forced refresh reopens paging and resets the offset before fetching the first page.
        if (forceRefresh) {
            setIsPagingEnabled(true);
            setIsListFinished(false);
            resetOffset();
            mBufferedItemList = dao.getUsersTaggedStation(getActionBarActivity().getIntent().getLongExtra("stationId", 0), getOffset(), count);
        } else {
            mBufferedItemList = dao.getUsersTaggedStation(getActionBarActivity().getIntent().getLongExtra("stationId", 0), offset, count);
            // Paging ends only when SoundTrackerDAO.successCheck is true and the fetched page is
            // empty.
            if (SoundTrackerDAO.successCheck && mBufferedItemList.size() == 0) {
                setIsListFinished(true);
            }

        }

        return mBufferedItemList;
    }
}
