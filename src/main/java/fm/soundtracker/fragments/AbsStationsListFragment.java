/*
 * Loads, shows and deletes the stations of the current user as a list on top of AbsListFragment.
 * getObjects decides where the list comes from, using lastMotionEvent and the refresh flag. It
 * either reuses the shared data container's my_stations list or fetches a page from the DAO
 * through the current mStationsCursor bound, and after a full fetch the plus entry is appended and
 * the list reversed. The result lives in mBufferedItemList and is written back to the container.
 * getListItem turns each Station into a thumbnail row. The context menu, shown only when the
 * logged-in user's id equals mFriend's, removes a station locally at once and deletes it on the
 * server in a DeleteStationTask.
 */
package fm.soundtracker.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import fm.soundtracker.R;
import fm.soundtracker.SoundTrackerApplication;
import fm.soundtracker.SoundTrackerRootActivity;
import fm.soundtracker.data.Friend;
import fm.soundtracker.data.Station;
import fm.soundtracker.interfaces.StationObjectsContainer;
import fm.soundtracker.ui.ExtThumbnailItem;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.util.FUtil;
import fm.soundtracker.util.FmStringUtil;
import fm.soundtracker.util.GAUtil;
import fm.soundtracker.util.ImageStubUtil;
import fm.soundtracker.util.MixpanelUtil;
import fm.soundtracker.util.Navigator;
import fm.soundtracker.util.SoundTrackerCursor;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import greendroid.widget.item.Item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An abstract list fragment showing stations, with a "plus" entry
 * for creating a new station and a context menu for deleting one.
 */
public abstract class AbsStationsListFragment  extends AbsListFragment<Station> {
    protected Friend mFriend;
    /**
     * One shared instance of type TYPE_NEW. getListItem draws it as a plus icon and a click on it
     * opens artist search. Because it is static, every instance of these fragments adds this same
     * object to its list.
     */
    public static final Station PLUS_STATION = new Station(Station.TYPE_NEW);
    /**
     * Set together with mBufferedItemList in loadStations. After loadWithPlus it is therefore the
     * same list, now holding the plus entry and in reversed order.
     */
    protected ArrayList<Station> list;
    /**
     * Carries the adapter position and the server id of the station to delete from the
     * context-menu handler to DeleteStationTask.
     */
    protected class DeleteStationData {
        public int position;
        public long id;
        public DeleteStationData(int pos, long id) {
            this.position = pos;
            this.id = id;
        }
    }
    /**
     * The constructor
     */
    public AbsStationsListFragment() {
        super();
        // Paging state whose current bound getObjects passes to the DAO.
        mStationsCursor = new SoundTrackerCursor(40);
        // set initial stations not loaded!
        SoundTrackerApplication.getDataContainer().setStations(new ArrayList<Station>(), StationObjectsContainer.Type.my_stations);
        list = new ArrayList<Station>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FUtil.stations();
    }

    @Override
    protected Item getListItem(Station object) {
        ExtThumbnailItem res;
        // Only real stations get text; any other type, such as PLUS_STATION, becomes an empty row
        // with a plus icon.
        if (object.type == Station.TYPE_STATION) {

            // Subtitle has an optional owner-location line, then "last played" and "created"
            // elapsed times, each on its own line. With a location that gives three lines, without
            // one two.
            StringBuilder sb = new StringBuilder();
            String loc = object.getOwnerLocation();
            if (loc != null)
                sb.append(loc).append("\n");
            sb.append(getResources().getString(R.string.last_played)).append(": ");
            sb.append(FmStringUtil.getElapsedTimeInHours(object.getLastPlayedTs(), getResources()));

            sb.append("\n").append(getResources().getString(R.string.created)).append(": ");
            sb.append(FmStringUtil.getElapsedTimeInHours(object.getCreatedTs(), getResources()));

            res = new ExtThumbnailItem(object.getName(), sb.toString(), ImageStubUtil.getRndCoverStubResId(),
                    object.getImageUrl(), null, mThumbnailItemLayout );
        } else {
            res = new ExtThumbnailItem("", "", R.drawable.ic_plus,
                    "", "", mThumbnailItemLayout );
        }
        return res;
    }

    /**
     * Retrieve the information objects
     */
    @Override
    protected ArrayList<Station> getObjects(boolean refresh) {
        SoundTrackerDAO dao = SoundTrackerDAO.getInstance(getActionBarActivity());
         ArrayList<Station> sList = getDataContainer().getStations(StationObjectsContainer.Type.my_stations);

        // The total station count is requested from the profile only while mListAvailableSize is
        // still 0 and a user exists. A profile reporting 0 therefore causes a new request on every
        // call.
        if (mListAvailableSize == 0 && getUser() != null)
            mListAvailableSize = dao.getProfile(getUser().getId())
                    .getStationCount();

        SoundTrackerCursor.Bound cursorBound = mStationsCursor.getCurrentBound();
        // init station list
        if (refresh) {
            // SLIDE_UP fetches the next bound only if the cursor exists, adds no plus entry and
            // leaves the container untouched. ACTION_BAR always refetches with the plus entry.
            // EMPTY reuses the cache when it is not empty. Any other value leaves
            // mBufferedItemList as it was.
            switch (lastMotionEvent) {
                case SLIDE_UP:
                    if(mStationsCursor.isExists()) {
                        loadStations(cursorBound);
                    }
                    break;
                case ACTION_BAR:
                    loadWithPlus(cursorBound);
                    updateDataContainer(true, StationObjectsContainer.Type.my_stations);
                    break;
                case EMPTY:
                    mBufferedItemList = sList;
                    fillEmptyList(sList, cursorBound);
                    updateDataContainer(true, StationObjectsContainer.Type.my_stations);
                    break;
            }
        } else {
            fillEmptyList(sList, cursorBound);
            updateDataContainer(true, StationObjectsContainer.Type.my_stations);
        }
        // restore ActionEvent
        this.lastMotionEvent = ActionEvent.EMPTY;
        // check next part of items
        checkNextPartOfItems(mStationsCursor);
        return mBufferedItemList;
    }

    @Override
    protected ArrayList<Station> getObjects(boolean b, int offset, int count) {
        // Returns null; this class pages only through mStationsCursor in getObjects(boolean).
        return null;
    }

    private void fillEmptyList(ArrayList<Station> listFromContainer, SoundTrackerCursor.Bound cursorBound) {
        // Example: an empty container triggers a fetch plus the plus entry. A container with 3
        // stations is reused as is, with no fetch.
        if (listFromContainer.size() < 1) {
            loadWithPlus(cursorBound);
        } else {
            mBufferedItemList = listFromContainer;
        }
    }

    private void loadWithPlus(SoundTrackerCursor.Bound cursorBound) {
        loadStations(cursorBound);
        // The plus entry is appended and the list then reversed, so it ends up first and the
        // server order is flipped. Example: [A,B,C] becomes [A,B,C,PLUS], then [PLUS,C,B,A]. This
        // mutates the list the DAO returned.
        mBufferedItemList.add(PLUS_STATION);
        Collections.reverse(mBufferedItemList);
    }

    /**
     * With clear the container's list is replaced by mBufferedItemList itself, otherwise the
     * buffer is appended. getObjects always passes true.
     */
    protected void updateDataContainer(boolean clear, StationObjectsContainer.Type type) {
        if (clear) {
            getDataContainer().setStations(mBufferedItemList, type);
        }else {
            getDataContainer().addStations(mBufferedItemList, type);
        }
    }
    protected void loadStations(SoundTrackerCursor.Bound cursorBound) {
        SoundTrackerDAO dao = SoundTrackerDAO.getInstance(getActionBarActivity());
        // Without a user, owner id 0 is sent.
        mBufferedItemList = list = dao.getStations(getUser() != null ? getUser().getId() : 0l, cursorBound);
    }

    @Override
    protected int getListLayoutId() {
        return R.layout.list;
    }

    @Override
    protected void onItemClickListener(Station object, int position) {
        if (object.type == Station.TYPE_STATION) {
            // The current user is set as the owner, since this list holds the user's own stations,
            // before UIFacade hands the station to the player and comments.
            object.setOwner(getUser());
            UIFacade.setStation(object);
            UIFacade.setStationForComments(object);
            GAUtil.stationStart(getApplicationContext(), object);
            UIFacade.setFriend(getUser());
            Navigator.showPlayer(getActionBarActivity(), true);
            MixpanelUtil.trackStationStart(getUser().getId(), object.getStationId());
        }
        else {
            // The hosting activity must be a SoundTrackerRootActivity, or this cast throws.
            Navigator.showArtistSearch((SoundTrackerRootActivity) getActionBarActivity());
        }
    }
    @Override
    public Loader<List<Station>> onCreateLoader(int id, Bundle args) {
        return super.onCreateLoader(id, args);
    }

    @Override
    public void onLoadFinished(Loader<List<Station>> listLoader, List<Station> stations) {
        super.onLoadFinished(listLoader, stations);
    }

    @Override
    protected void initActionBar(ActionBar bar) {
        super.initActionBar(bar);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        // The menu is only offered for list views and when the user views their own stations.
        // mFriend must be set whenever a user is present, as it is dereferenced here.
        if (v instanceof AbsListView &&
                getUser() != null && getUser().getId() == mFriend.getId()) {
            menu.setHeaderTitle(R.string.delete_station_popup);
            getActivity().getMenuInflater().inflate(R.menu.station_context_menu, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context item callbacks reach every fragment of the activity. Only the visible one
        // handles the item; the others return false so the event can pass on.
        if (getUserVisibleHint()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                    .getMenuInfo();
            int itemId = item.getItemId();
            Station station = mObjects.get(info.position);
            switch (itemId) {
                case R.id.station_delete:
                    // The plus entry cannot be deleted.
                    if (station.type != Station.TYPE_STATION)
                        break;
                    DeleteStationData deleteStationData = new DeleteStationData(info.position, station.getStationId());
                    // The list, container and adapter are updated before the server call starts.
                    // The server result never puts the item back.
                    removeItem(deleteStationData.position);
                    getDataContainerBeta().removeStation(deleteStationData.id, StationObjectsContainer.Type.my_stations);
                    mListItemAdapter.notifyDataSetChanged();
                    executeTask(new DeleteStationTask(),
                            new DeleteStationData[]{deleteStationData});
                    break;
            }
            return true;
        } else {
            return false;
        }
    }

    protected class DeleteStationTask extends
            AsyncTask<DeleteStationData, Void, Void> {

        @Override
        protected Void doInBackground(DeleteStationData... params) {
            // Runs off the UI thread and uses only the first parameter. FUtil.deleteStation is
            // called only when the DAO reports success.
            SoundTrackerDAO dao = SoundTrackerDAO.getInstance();
            DeleteStationData data = params[0];

            if(dao.deleteStation(data.id))  {
                FUtil.deleteStation();
            }
            return null;
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    protected Station getPlusStation() {
        return PLUS_STATION;
    }
    @Override
    public void onResume() {
        super.onResume();
    }

}
