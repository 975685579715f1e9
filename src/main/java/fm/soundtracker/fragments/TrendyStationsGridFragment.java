/*
 * Shows trending stations in a grid, paged 20 at a time. getObjects keeps the loaded stations in
 * the shared data container under Type.trendy and fetches from SoundTrackerDAO only on reload, on
 * an empty cache or when the cache doesn't reach offset + count; otherwise it serves the cache and
 * rewinds the offset. onStart sends trending analytics events, and the grid options item swaps
 * this fragment for TrendyStationsListFragment.
 */
package fm.soundtracker.fragments;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import fm.soundtracker.R;
import fm.soundtracker.data.Station;
import fm.soundtracker.interfaces.StationObjectsContainer;
import fm.soundtracker.ui.AsyncImageItem;
import fm.soundtracker.util.AdWordsUtil;
import fm.soundtracker.util.FUtil;
import fm.soundtracker.util.GAUtil;
import fm.soundtracker.util.ImageStubUtil;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import greendroid.widget.item.Item;

import java.util.ArrayList;
import java.util.List;

public class TrendyStationsGridFragment extends AbsTrendyStationsListFragment {

    public static final String TAG = "trendy_stations";
    /**
     * Both constants are 4, and only GRID_ICON_ID is checked in this class.
     */
    public static final int OPTIONS_ICON_GROUP_ID = 4;
    public static final int GRID_ICON_ID = 4;
    /**
     * Page size handed to setCount in onCreate and used to rebuild the offset in getObjects.
     */
    private static final int COUNT = 20;
    private static final boolean IS_PAGING_ENABLED = true;
    /**
     * -1 means no title was given, and onCreate then leaves the action bar title alone.
     */
    private int mTitleId = -1;

    public TrendyStationsGridFragment() {
        super();
    }

    /**
     * When the system recreates a fragment it uses the no-argument constructor, so the title
     * passed here is then lost.
     */
    public TrendyStationsGridFragment(int titleId) {
        super();
        mTitleId = titleId;
    }

    @Override
    protected int getAbsListViewId() {
        return R.id.grid;
    }

    @Override
    public void onStart() {
        super.onStart();
        FUtil.trandingStations();
        GAUtil.sendTrending(getActivity());
        AdWordsUtil.sendTrending(getActivity());
    }

    @Override
    protected void init(View v) {
    }


    public void onCreate(Bundle arguments) {
        super.onCreate(arguments);
        // setRetainInstance throws IllegalStateException for nested fragments; the exception is
        // ignored so that creation goes on either way.
        try {
            setRetainInstance(false);
        } catch (IllegalStateException e) {
           
        }

        // This needs an attached activity with a support action bar.
        if (mTitleId != -1) {
            getActionBarActivity().getSupportActionBar().setTitle(mTitleId);
        }

        setIsPagingEnabled(IS_PAGING_ENABLED);
        setCount(COUNT);
    }

    @Override
    public Loader<List<Station>> onCreateLoader(int id, Bundle args) {
        return super.onCreateLoader(id, args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.findViewById(R.id.list_header).setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onLoadFinished(Loader<List<Station>> loader, List<Station> data) {
        super.onLoadFinished(loader, data);
    }

    @Override
    protected ArrayList<Station> getObjects(boolean reload, int offset, int count) {
        // A reload or an empty cache restarts from the reset offset and replaces the cached list
        // with the fetched page.
        if (getDataContainerBeta().getStations(StationObjectsContainer.Type.trendy).size() == 0 || reload) {
            resetOffset();
            mBufferedItemList = SoundTrackerDAO.getInstance().getTrendyStations(getOffset(), count);
            getDataContainerBeta().setStations(mBufferedItemList, StationObjectsContainer.Type.trendy);
        } else {
            // The cache doesn't cover the requested page. For example, 20 cached with offset 20
            // and count 20 gives 20 < 40, so stations 20–39 are fetched and appended, leaving 40
            // cached.
            if (getDataContainerBeta().getStations(StationObjectsContainer.Type.trendy).size() < offset + count) {
                mBufferedItemList = SoundTrackerDAO.getInstance().getTrendyStations(offset, count);

                ArrayList<Station> newStations = getDataContainerBeta().getStations(StationObjectsContainer.Type.trendy);
                newStations.addAll(mBufferedItemList);
                getDataContainerBeta().setStations(newStations, StationObjectsContainer.Type.trendy);
                // An empty page marks the end of the list only when the last request succeeded, so
                // a failed request doesn't stop paging.
                if (SoundTrackerDAO.successCheck) {
                    if (mBufferedItemList.size() == 0) {
                        setIsListFinished(true);
                    }
                }
            } else {
                // The cache already covers the request, so the whole cached list is returned
                // instead of a single page.
                mBufferedItemList = getDataContainerBeta().getStations(StationObjectsContainer.Type.trendy);
                //Restore current/previous offset
                int restoredOffset = getCount() * ((mBufferedItemList.size() / getCount()) - 1);
                setOffset(restoredOffset);
            }
        }
        return mBufferedItemList;
    }

    @Override
    protected void reloadData() {
        super.reloadData();
        // mBufferedItemList holds whatever getObjects last returned, so the list is redrawn from
        // that.
        refreshList(mBufferedItemList);
    }

    @Override
    protected Item getListItem(Station station) {
        // A random stub cover is shown until the station image loads.
        return new AsyncImageItem(ImageStubUtil.getRndCoverStubResId(), station.getImageUrl(), station.getName());
    }

    @Override
    protected int getListLayoutId() {
        return R.layout.grid;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The grid icon switches to the list version under the tag trendy_stations_list, and
            // the item still goes on to super.
            case GRID_ICON_ID:
                replace(new TrendyStationsListFragment(), "trendy_stations_list");
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void initActionBar(ActionBar actionbar) {
        super.initActionBar(actionbar);
    }

    protected void onItemClickListener(Station object, int position) {
        super.onItemClickListener(object, position);
        FUtil.playTrandingMusic();
    }
}
