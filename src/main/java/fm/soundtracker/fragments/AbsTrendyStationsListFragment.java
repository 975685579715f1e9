/*
 * Shows trending stations, cached in the shared data container under the trendy type. getObjects
 * returns the cached list unless a refresh is asked for or the cache is empty; then loadStations
 * fetches from the DAO and stores the result back. A click builds a Friend from the station's
 * owner fields and opens the player for that owner. The empty context-menu override means the
 * inherited delete action is never offered here.
 */
package fm.soundtracker.fragments;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;

import fm.soundtracker.SoundTrackerApplication;
import fm.soundtracker.data.Friend;
import fm.soundtracker.data.Station;
import fm.soundtracker.interfaces.StationObjectsContainer;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.util.FUtil;
import fm.soundtracker.util.Navigator;
import fm.soundtracker.util.SoundTrackerCursor;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import java.util.ArrayList;

public abstract class AbsTrendyStationsListFragment  extends AbsStationsListFragment {
    int listSize = 0;

    /**
     * The constructor
     */
    public AbsTrendyStationsListFragment() {
        super();
        // Replaces the cursor made by the superclass constructor.
        mStationsCursor = new SoundTrackerCursor(40);
        // set initial stations not loaded!
        SoundTrackerApplication.getDataContainer().setStations(new ArrayList<Station>(), StationObjectsContainer.Type.trendy);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Android throws IllegalStateException when a nested child fragment asks to be
            // retained; it is ignored so the fragment works hosted either way.
            setRetainInstance(true);
        }catch(IllegalStateException ise) {}

    }

    /**
     * Retrieve the information objects
     */
    @Override
    protected ArrayList<Station> getObjects(boolean refresh) {
        ArrayList<Station> sList = getDataContainerBeta().getStations(StationObjectsContainer.Type.trendy);

        // Example: not refreshing with 5 cached stations returns them without a fetch. Refreshing,
        // or an empty cache, always fetches.
        if (!refresh && sList.size() > 0) {
            if (sList.size() > 0) {
                mBufferedItemList = sList;
                return mBufferedItemList;
            } else {
                loadStations();
            }
        } else {
            loadStations();
        }
        return mBufferedItemList;
    }

    protected void loadStations() {
        SoundTrackerDAO dao = SoundTrackerDAO.getInstance(getActionBarActivity());
        mBufferedItemList = dao.getTrendyStations();
        // Stored so the next non-refresh call can reuse it.
        getDataContainerBeta().setStations(mBufferedItemList, StationObjectsContainer.Type.trendy);
    }

    @Override
    protected void onItemClickListener(Station object, int position) {
        if (object.type == Station.TYPE_STATION) {
            // Trending stations belong to other users, so the owner comes from the station's own
            // fields. UIFacade's friend is still set to the current user.
            Friend f = new Friend();
            f.setName(object.getOwnerName());
            f.setAddress(object.getOwnerLocation());
            f.setId(object.getOwnerId());
            f.setOwnerImageURL(object.getOwnerImage());
            object.setOwner(f);
            UIFacade.setStation(object);
            UIFacade.setStationForComments(object);
            UIFacade.setFriend(getUser());
            FUtil.trandingStations();
            FUtil.playTrandingMusic();
            Navigator.showPlayer(getActionBarActivity(), f);
        }
    }
    /**
     * Keeps the last path segment of each URL when it is all digits and joins them with a trailing
     * comma. Example: ["a/b/12", "a/x"] gives "12,", and an empty list gives "".
     */
    private String getIdString(ArrayList<String> stationsId) {
        StringBuffer sb = new StringBuffer();
        for(String url : stationsId) {
            String[] s = url.split("/");
            String id = s[s.length-1];
            if (id.matches("[0-9]+")) {
                sb.append(id);
                sb.append(",");
           }
        }
        Log.d("Station id", sb.toString());
        return sb.toString();

    }

      /**
       * Left empty so no delete menu appears for stations of other users.
       */
      @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
    }

   @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    protected void initActionBar(ActionBar bar) {
        super.initActionBar(bar);
    }

}
