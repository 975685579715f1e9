/*
 * Shows a country's chart stations as a list and starts playback of a station the user taps.
 * getObjects decides whether to reuse the charts list held in the shared data container or fetch a
 * new one through loadStations. loadStations calls the DAO on the calling thread, moves the first
 * station into the static currenTopStation and stores the rest, with the country, back in the
 * container. Row and image clicks both run PlayStationTask, which fetches fresh station data off
 * the main thread and then hands it to UIFacade and the player screen.
 */
package fm.soundtracker.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;

import fm.soundtracker.R;
import fm.soundtracker.SoundTrackerApplication;
import fm.soundtracker.data.Friend;
import fm.soundtracker.data.Station;
import fm.soundtracker.interfaces.StationObjectsContainer;
import fm.soundtracker.ui.ExtThumbnailItem;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.util.FUtil;
import fm.soundtracker.util.ImageStubUtil;
import fm.soundtracker.util.Navigator;
import fm.soundtracker.util.SoundTrackerCursor;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import greendroid.widget.item.Item;

import java.util.ArrayList;
import java.util.List;

public abstract class AbsChartsStationsListFragment extends AbsStationsListFragment implements ExtThumbnailItem.OnImageClickListener {
    /**
     * Static, so the top station from the last load is shared by every instance of every subclass;
     * it is null when the last load returned nothing.
     */
    static Station currenTopStation;
    int listSize = 0;
    protected String currentCountry = "usa";


    public AbsChartsStationsListFragment() {
        // Empties the shared charts list so the first getObjects call sees size 0 and loads from
        // the server instead of reusing another screen's list.
        mStationsCursor = new SoundTrackerCursor(40);
        //make sure that we have a clear list
        SoundTrackerApplication.getDataContainer().setStations(new ArrayList<Station>(), StationObjectsContainer.Type.charts);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setRetainInstance(true);
        } catch (IllegalStateException e) {
            //do nothing
        }
        try {
            // A missing user or country throws the NullPointerException caught below. The fallback
            // locale country is not lowercased, so it is compared with the stored chart country
            // exactly as the locale returns it.
            currentCountry = getUser().getCountry().toLowerCase();
        } catch (NullPointerException npe) {
            Log.d("currentCountry", "currentCountry NO COUNTRY use lang " + getActivity().getResources().getConfiguration().locale.getCountry());
            currentCountry = getActivity().getResources().getConfiguration().locale.getCountry();
        }
    }

    @Override
    protected Item getListItem(Station item) {
        ExtThumbnailItem result;
        // Every station gets a row, so row positions stay equal to indexes in the station list
        // that onImageClick reads. Only TYPE_STATION rows get artwork and image clicks.
        if (item.type == Station.TYPE_STATION) {
            result = new ExtThumbnailItem(item.getName(), item.getDescription(), ImageStubUtil.getRndCoverStubResId(), item.getImageUrl(), null, mThumbnailItemLayout);
            result.setOnImageClickListener(this);
        } else {
            //this item will not be shown in the listView, we just keep it invisible
            result = new ExtThumbnailItem("", "", R.drawable.transparent_line, "", "", mThumbnailItemLayout);
        }
        return result;
    }

    @Override
    protected ArrayList<Station> getObjects(boolean clean) {

        ArrayList<Station> stations = getDataContainerBeta().getStations(StationObjectsContainer.Type.charts);
        String listCountry = getDataContainerBeta().getChartsCountry();
        // Reloads when asked to, when nothing is cached, or when the cache was loaded for another
        // country. For example, currentCountry "de" with a cached country of "usa" reloads even
        // though the list is full.
        if (clean || stations.size() == 0 || !currentCountry.equals(listCountry)) {
            loadStations();
        } else {
            if (stations.size() > 0) {
                mBufferedItemList = stations;
            } else {
                loadStations();
            }
        }
        // loadStations sets mBufferedItemList, so both branches return the list that was just
        // loaded or reused.
        return mBufferedItemList;
    }

    @Override
    protected ArrayList<Station> getObjects(boolean clean, int to, int from) {
        //this method should not be invoked
        return null;
    }

    protected void loadStations(String offset, String country) {
        SoundTrackerDAO dao = SoundTrackerDAO.getInstance(getActionBarActivity());
        // A blocking network call, so callers must be off the main thread.
        List<Station> stations = dao.getChartsStations(offset, country);
        if (stations.size() > 0) {
            // With 5 stations returned, the first becomes currenTopStation and the list keeps the
            // other 4.
            currenTopStation = stations.remove(0);
        } else {
            currenTopStation = null;
        }
        // The cast assumes the DAO returns an ArrayList; any other List type throws
        // ClassCastException.
        mBufferedItemList = list = (ArrayList<Station>) stations;
        getDataContainerBeta().setStations(mBufferedItemList, StationObjectsContainer.Type.charts);
        // Records currentCountry rather than the country argument, and getObjects compares against
        // that value on its next call.
        getDataContainerBeta().setChartsCountry(currentCountry);
    }

    @Override
    protected void loadStations(SoundTrackerCursor.Bound lastLoadedBound) {
        // The cursor's numeric offset is sent as text, so an offset of 40 becomes "40".
        loadStations(Integer.toString(lastLoadedBound.getOffset()), currentCountry);
    }

    protected void loadStations() {
        loadStations("0", currentCountry);
    }


    @Override
    protected void onItemClickListener(Station item, int index) {
        // Rows for non-station entries are drawn invisible, so clicks on them are ignored here.
        if (item != null && item.type == Station.TYPE_STATION)
        {
            new PlayStationTask().execute(item);
        }
    }

    @Override
    public void onImageClick(View view) {
        int position = getListView().getPositionForView(view);
        // Reads the list the rows were built from, so no reload runs here.
        Station station = mObjects.get(position);
        if (station != null && station.type == Station.TYPE_STATION) {
            new PlayStationTask().execute(station);
        }
    }

    private String getIdString(ArrayList<String> listID) {
        // Keeps the last "/"-separated segment of each entry when it is all digits. Each kept id
        // is followed by a comma, so "a/b/123" and "x/abc" give "123,".
        StringBuffer buffer = new StringBuffer();
        for (String item : listID) {
            String[] tmpStr = item.split("/");
            String id = tmpStr[tmpStr.length - 1];
            if (id.matches("[0-9]+")) {
                buffer.append(id);
                buffer.append(",");
            }
        }
        Log.d("Station id", buffer.toString());
        return buffer.toString();
    }

    private class PlayStationTask extends AsyncTask<Station, Void, Station> {
        @Override
        protected void onPreExecute() {
            showProgressView();
        }

        @Override
        protected Station doInBackground(Station... stations) {
            // Runs on a worker thread and returns the DAO's updated copy of the tapped station,
            // which onPostExecute then uses.
            return SoundTrackerDAO.getInstance(getActionBarActivity()).updateCurrentStation(stations[0]);
        }

        @Override
        protected void onPostExecute(Station result) {
            hideProgressView();
            // Builds the owner as a Friend from the station's owner fields so the player gets both
            // the station and its owner.
            Friend friend = new Friend();
            friend.setName(result.getOwnerName());
            friend.setAddress(result.getOwnerLocation());
            friend.setId(result.getOwnerId());
            friend.setOwnerImageURL(result.getOwnerImage());
            result.setOwner(friend);
            // The station, comment target and current user are all set before the player screen
            // opens.
            UIFacade.setStation(result);
            UIFacade.setStationForComments(result);
            UIFacade.setFriend(getUser());


            FUtil.trandingStations();
            FUtil.playTrandingMusic();

            Navigator.showPlayer(getActionBarActivity(), friend);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    protected void initActionBar(ActionBar actionBar) {
        super.initActionBar(actionBar);
    }
}
