/*
 * Shows the user's liked stations in the stations grid, caching them in the data container under
 * Type.liked and paging through the DAO. When the first page comes back empty, the fragment's root
 * view is replaced with a no-likes layout. A context menu deletes a station: it is untagged and
 * removed from the list and cache at once, then a background task asks the DAO to delete the tag.
 */
package fm.soundtracker.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import fm.soundtracker.R;
import fm.soundtracker.data.Station;
import fm.soundtracker.interfaces.StationObjectsContainer;
import fm.soundtracker.util.FUtil;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import java.util.ArrayList;
import java.util.Iterator;

public class LikedStationsFragment extends StationsGridFragment {

    public static final String TAG = "liked_stations";

    /**
     * Holds the root view from the superclass so initNoLikesView can replace its children; it must
     * be a LinearLayout for that cast to work.
     */
    View placeHolder;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        likedStations = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = super.onCreateView(inflater,container,savedInstanceState);
        placeHolder = v;
        // The inherited list header is hidden on this screen.
        v.findViewById(R.id.list_header).setVisibility(View.GONE);
        return v;
    }

    @Override
    protected void onItemClickListener(Station station, int position) {
        super.onItemClickListener(station, position);
        FUtil.likedStations();
        FUtil.playLikedMusic();
    }

    @Override
    protected void initActionBar(ActionBar actionBar) {
        super.initActionBar(actionBar);
    }

    @Override
    protected ArrayList<Station> getObjects(boolean forceRefresh) {

        SoundTrackerDAO dao = SoundTrackerDAO.getInstance();

        // Non-paged load: fetches all liked stations when the cache is empty or a refresh is
        // forced; otherwise it returns the cached list itself.
        if (getDataContainerBeta().getStations(StationObjectsContainer.Type.liked).size() == 0 || forceRefresh) {
            mBufferedItemList = dao.getLikedStations();
            getDataContainerBeta().setStations(mBufferedItemList, StationObjectsContainer.Type.liked);
        } else {
            mBufferedItemList = getDataContainerBeta().getStations(StationObjectsContainer.Type.liked);
        }
        return mBufferedItemList;
    }

    @Override
    protected ArrayList<Station> getObjects(boolean forceRefresh, int offset, int count) {

        SoundTrackerDAO dao = SoundTrackerDAO.getInstance();

        // Forced or empty-cache load: resets the offset, fetches the first page and replaces the
        // cache.
        if (getDataContainerBeta().getStations(StationObjectsContainer.Type.liked).size() == 0 || forceRefresh) {
            resetOffset();
            mBufferedItemList = dao.getLikedStations(getOffset(), count);
            getDataContainerBeta().setStations(mBufferedItemList, StationObjectsContainer.Type.liked);

            // An empty first page switches the screen to the no-likes layout.
            if (mBufferedItemList.isEmpty()) {
                initNoLikesView();
            }
        } else if (getDataContainerBeta().getStations(StationObjectsContainer.Type.liked).size() < offset + count) {

            // The cache holds fewer than offset + count stations, so this page is not cached yet.
            // For example, with 25 cached, offset 20 and count 20, 25 < 40, so the page is fetched
            // and appended.
            mBufferedItemList = SoundTrackerDAO.getInstance().getLikedStations(offset, count);
            ArrayList<Station> stations = getDataContainerBeta().getStations(StationObjectsContainer.Type.liked);

            stations.addAll(mBufferedItemList);
            getDataContainerBeta().setStations(stations, StationObjectsContainer.Type.liked);

            // Paging ends only when SoundTrackerDAO.successCheck is true and the fetched page is
            // empty.
            if (SoundTrackerDAO.successCheck && mBufferedItemList.size() == 0) {
                setIsListFinished(true);

            }
        } else {
            // The cache already covers this page, so the whole cached list is returned. The offset
            // is moved back to the start of the last full page: with count 20 and 40 cached, 20 *
            // (40 / 20 - 1) = 20.
            mBufferedItemList = getDataContainerBeta().getStations(StationObjectsContainer.Type.liked);
            int restoredOffset = getCount() * (mBufferedItemList.size() / getCount() - 1);
            setOffset(restoredOffset);
        }

        return mBufferedItemList;
    }

    private void removeOthersStations() {
        Iterator<Station> itr = mBufferedItemList.iterator();
        while(itr.hasNext()) {
            Station element = itr.next();
            if(!element.isTagged()) {
                itr.remove();
            }
        }
    }

    private void initNoLikesView() {
        // Posted to the UI thread because getObjects runs on the loader's background thread.
        // Errors raised inside the runnable are caught and printed.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    LinearLayout myView = (LinearLayout) placeHolder;
                    View child = getActivity().getLayoutInflater().inflate(R.layout.no_likes, null);
                    myView.removeAllViews();
                    myView.addView(child);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        Log.d(getClass().getName(), "Liked menu");
        // The delete menu is only built for list or grid views and only when a user is present.
        if (v instanceof AbsListView && getUser() != null) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            menu.setHeaderTitle(R.string.delete_station_popup);
            getActivity().getMenuInflater().inflate(R.menu.liked_context_menu, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Only the fragment visible to the user handles the selection; returning false lets other
        // fragments handle it.
        if (getUserVisibleHint()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            int idItem = item.getItemId();

            Station station = mObjects.get(info.position);

            switch (idItem) {
                case R.id.liked_delete:
                    // The station is removed from the list, the cache and the adapter before the
                    // server call, so it disappears at once whatever the call's result.
                    station.setTagged(false);
                    final AbsStationsListFragment.DeleteStationData deleteStationData = new AbsStationsListFragment.DeleteStationData(info.position, station.getStationId());
                    removeItem(deleteStationData.position);
                    getDataContainerBeta().removeStation(deleteStationData.id, StationObjectsContainer.Type.liked);
                    mListItemAdapter.notifyDataSetChanged();
                    executeTask(new DeleteLikedStationTask(), deleteStationData);
                    break;
            }
            return true;
        }
        return false;
    }

    protected class DeleteLikedStationTask extends AsyncTask<AbsStationsListFragment.DeleteStationData, Void, Void> {
        @Override
        protected Void doInBackground(AbsStationsListFragment.DeleteStationData... params) {
            AbsStationsListFragment.DeleteStationData deleteStationData = params[0];
            // FUtil.deleteStation is called only when the DAO reports that the tag was deleted.
            if (SoundTrackerDAO.getInstance().deleteStationTag(deleteStationData.id)) {
                FUtil.deleteStation();
            }

            return null;
        }
    }


}
