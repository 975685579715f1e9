/*
 * Shows a grid of music genres and turns a tapped genre into a new station. Genres come from the
 * shared data container, or from SoundTrackerDAO when the container is empty or a refresh is
 * forced, and are left in mBufferedItemList for the inherited list code. A tap first checks the
 * station credits and subscription kept by SearchProductFragment; if neither allows creation, the
 * user gets a purchase check or a login prompt. Otherwise CreateStationByGenreTask builds the
 * station off the main thread and, on success, hands it to the music service, refreshes the credit
 * banner and opens the player.
 */
package fm.soundtracker.fragments;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import fm.soundtracker.R;
import fm.soundtracker.SoundTrackerApplication;
import fm.soundtracker.analytics.google.CreateStationEventType;
import fm.soundtracker.data.Genre;
import fm.soundtracker.data.Station;
import fm.soundtracker.services.inappbilling.CheckPurchaseServerTask;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.ui.event.ProgressAsyncTask;
import fm.soundtracker.util.AdWordsUtil;
import fm.soundtracker.util.GAUtil;
import fm.soundtracker.util.MixpanelUtil;
import fm.soundtracker.util.Navigator;
import fm.soundtracker.util.SubscriptionUtils;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import greendroid.widget.ItemAdapter;
import greendroid.widget.item.Item;
import greendroid.widget.item.TextItem;
import greendroid.widget.itemview.ItemView;

import java.util.ArrayList;
import java.util.List;

public class SearchGenreFragment extends SearchProductFragment<Genre> {

    public static String TAG = "SearchGenreFragment";

    @Override
    protected void init(View v) {

    }

    @Override
    protected Item getListItem(Genre object) {
        // Each cell carries only the genre's name.
        return new GenreItem(object.getName());
    }


    /**
     * Text item whose cell view is inflated from R.layout.genre.
     */
    public class GenreItem extends TextItem {


        public GenreItem(String text) {
            super(text);
        }

        @Override
        public ItemView newView(Context context, ViewGroup parent) {
            return createCellFromXml(context, R.layout.genre, parent);
        }
    }


    /**
     * Replaces the parent's simple grid layout with the genre screen; the grid id stays R.id.grid,
     * as in the parent.
     */
    @Override
    protected int getListLayoutId() {
        return R.layout.create_new_station_genre;
    }

    @Override
    protected int getAbsListViewId() {
        return R.id.grid;
    }


     /**
      * A forced refresh always goes to the server; otherwise cached genres are reused unless the
      * container holds none. Both paths leave the list in mBufferedItemList, which is what is
      * returned.
      */
     @Override
    protected ArrayList getObjects(boolean forceRefresh) {
        if (forceRefresh) {
            loadGenres();
        } else {
            if (getDataContainerBeta().getGenres().size() == 0) {
                loadGenres();
            } else {
                mBufferedItemList = getDataContainerBeta().getGenres();
            }
        }
        return mBufferedItemList;
    }

    @Override
    protected ArrayList getObjects(boolean forceRefresh, int pageSize, int pageNumber) {
        return null;
    }

    /**
     * SoundTrackerDAO returns the list directly, so this blocks the calling thread; the result
     * goes into the data container, so later non-forced loads reuse it, and into
     * mBufferedItemList.
     */
    private void loadGenres() {
        ArrayList<Genre> genres = SoundTrackerDAO.getInstance().getGenres();
        getDataContainerBeta().setGenres(genres);
        mBufferedItemList = genres;
    }



    /**
     * Creation is refused only when both no credits remain (currentCreditStations is 0 or less)
     * and the subscription is not valid and updated; for example, 0 credits with a valid
     * subscription still creates the station.
     */
    @Override
    protected void onItemClickListener(Genre object, int position) {
        if ((SearchGenreFragment.this.currentCreditStations <= 0)
                &&(!SubscriptionUtils.isPurchasedSubscriptionValidAndUpdated(SearchGenreFragment.this.getUser().getPurchasedSubscriptionInfo()))) {
            // Logged-in users get a server purchase check; other users get an alert whose OK
            // button opens login.
            if (SoundTrackerApplication.IS_LOGGED) {
                SearchGenreFragment.this.executeTask(new CheckPurchaseServerTask(
                        SearchGenreFragment.this.getActionBarActivity(), SearchGenreFragment.this, SearchGenreFragment.this.getUser(), false));
            } else {
                SearchGenreFragment.this.displayAlertDialog(getResources().getString(R.string.app_name_title),getResources().getString(R.string.auth_problem));
            }
        } else {
           try {
               // The task runs asynchronously, so the tracking calls below fire right after it
               // starts, before the station exists. A NullPointerException in any step is printed
               // and skips the steps after it.
               new CreateStationByGenreTask().execute(object.getName());
               GAUtil.createStationEvents(getApplicationContext(), CreateStationEventType.SELECT_FIRST_ARTIST, getUser());
               GAUtil.trackCreateStationSteps(getActionBarActivity(), false);
               AdWordsUtil.trackCreateStationSteps(getActionBarActivity(), false);
           } catch (NullPointerException e) {
               e.printStackTrace();
           }
        }
    }

    @Override
    protected ItemAdapter initItemAdapter(List<Genre> data) {
        // createItems fills this fresh list from the genres, and the adapter is built on it.
        ArrayList<Item> mDataBuffered = new ArrayList<Item>();
        createItems(data, mDataBuffered);
        return new ItemAdapter(getActionBarActivity(), mDataBuffered);
    }



    /**
     * Creates a station from a genre name in the background; getText supplies the text
     * ProgressAsyncTask shows while it runs.
     */
    class CreateStationByGenreTask extends ProgressAsyncTask<String, Void, Station> {

        public CreateStationByGenreTask() {
            super(SearchGenreFragment.this.getActionBarActivity(), true);
        }

        @Override
        protected String getText() {
            return SearchGenreFragment.this.getString(R.string.create_station);
        }

        @Override
        protected Station doInBackground(String... genres) {
            Station station = null;
            // Only the first argument is used as the genre; the user's stored location from
            // UIFacade.userLocation is sent along, and the station image is loaded here on the
            // background thread as well.
            station = fm.soundtracker.webservices.connectivity.SoundTrackerDAO.getInstance(getActionBarActivity()).createStationV3V4(genres[0], getUser(), UIFacade.userLocation.x, UIFacade.userLocation.y);
            Station.loadStationImage(getApplicationContext(), station);
            return station;
        }

        @Override
        protected void onPostExecute(final Station result) {
            // super runs before the null check, so it runs even when creation returned null.
            super.onPostExecute(result);
            if (result != null) {
                try {
                    // Analytics first, then the station goes to the music service and to comments,
                    // updateCounter re-reads the remaining credits, and the player opens last; any
                    // exception is printed and stops the remaining steps.
                    gaGanreFinish(result);
                    UIFacade.getMusicService().setStation(result);
                    UIFacade.setStationForComments(result);
                    updateCounter();
                    Navigator.showPlayer(getActionBarActivity(), getUser());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Records the finished creation with the analytics helpers and sets
         * MixpanelUtil.SELECT_FIRST_ARTIST before reporting the new station id.
         */
        private void gaGanreFinish(Station result) {
            GAUtil.createStationEvents(getApplicationContext(), CreateStationEventType.SAVE_NEW_STATION, getUser());
            GAUtil.finishCreateStationSteps(getApplicationContext());
            AdWordsUtil.finishCreateStationSteps(getApplicationContext());
            GAUtil.stationStart(getApplicationContext(), result);
            MixpanelUtil.SELECT_FIRST_ARTIST = true;
            MixpanelUtil.afterStationCreation(result.getStationId());
        }

    }

}
