/*
 * Shows the listeners of one station as a list loaded in pages from
 * SoundTrackerDAO.getStationListeners, using 0 as the station id when the extra is missing.
 * onCreate turns paging on with a page size of 20, and both getObjects variants store their result
 * in the inherited mBufferedItemList before returning it.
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

/**
 * Instances of this fragment are used for displaying list of station's listeners.
 * <p/>
 * The station id is read from the parent activity's intent extras
 * under the key "stationId".
 */
public class ListenersFragment extends StationInfoFragment {
    /**
     * Page size handed to the base class through setCount in onCreate.
     */
    private static final int COUNT = 20;
    public static final String TAG = "listeners";
    private static final boolean IS_PAGING_ENABLED = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setIsPagingEnabled(IS_PAGING_ENABLED);
        setCount(COUNT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View mMainLayout = super.onCreateView(inflater, container, savedInstanceState);
        // The station-info layout inherited from the base class has a list header that this list
        // does not use, so it is hidden.
        mMainLayout.findViewById(R.id.list_header).setVisibility(View.GONE);
        return mMainLayout;
    }

    @Override
    protected void initActionBar(ActionBar actionbar) {
        super.initActionBar(actionbar);
        actionbar.setTitle(R.string.listeners);
    }

    @Override
    protected ArrayList<Friend> getObjects(boolean isRefresh) {
        // This unpaged variant ignores isRefresh and always requests the first 100 listeners from
        // offset 0.
        SoundTrackerDAO dao = SoundTrackerDAO.getInstance(getApplicationContext());
        mBufferedItemList =
                dao.getStationListeners(getActionBarActivity().getIntent()
                        .getLongExtra("stationId", 0L), 0, 100);
        return mBufferedItemList;
    }

    @Override
    protected ArrayList<Friend> getObjects(boolean isRefresh, int index, int count) {
        SoundTrackerDAO dao = SoundTrackerDAO.getInstance(getApplicationContext());
        // A refresh turns paging back on, clears the finished flag and resets the offset, then
        // loads from getOffset(), so a list that was already exhausted can page again.
        if (isRefresh) {
            setIsPagingEnabled(IS_PAGING_ENABLED);
            setIsListFinished(false);
            resetOffset();
            mBufferedItemList = dao.getStationListeners(getActionBarActivity().getIntent()
                    .getLongExtra("stationId", 0L), getOffset(), count);
        } else {
            mBufferedItemList = dao.getStationListeners(getActionBarActivity().getIntent()
                    .getLongExtra("stationId", 0L), index, count);
            // The list is marked finished only when the DAO's static successCheck flag reports
            // success and the page is empty, so a failed request does not end paging. Example with
            // a page size of 20: listeners 0 to 19 and 20 to 39 arrive, then index 40 returns none
            // and paging stops.
            if (SoundTrackerDAO.successCheck && mBufferedItemList.size() == 0) {
                setIsListFinished(true);
            }
        }
        return mBufferedItemList;
    }
}
