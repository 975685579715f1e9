/*
 * Shows the same nearby stations as NearbyStationsListFragment, but as image tiles in a grid. It
 * reuses the superclass for loading, paging and saved coordinates. It swaps in a grid layout,
 * hides the list header, builds AsyncImageItem tiles and adds analytics calls on start. A menu
 * item with id LIST_ICON_ID opens the list view at the same coordinates, and that list's
 * GRID_ICON_ID pops back here.
 */
package fm.soundtracker.fragments;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import fm.soundtracker.R;
import fm.soundtracker.data.Station;
import fm.soundtracker.ui.AsyncImageItem;
import fm.soundtracker.util.AdWordsUtil;
import fm.soundtracker.util.FUtil;
import fm.soundtracker.util.GAUtil;
import fm.soundtracker.util.ImageStubUtil;
import fm.soundtracker.util.SoundTrackerCursor;

import greendroid.widget.item.Item;

import java.util.List;

public class NearbyStationsGridFragment extends NearbyStationsListFragment {

    /**
     * Compared with the menu item id in onOptionsItemSelected. It differs from the list fragment's
     * GRID_ICON_ID (1), so each fragment reacts only to its own toggle.
     */
    public static final int LIST_ICON_ID = 2;
    public static final int OPTIONS_ICON_GROUP_ID = 2;
    public static final String TAG = "nearby_stations";
    /**
     * Grid Fragment
     */
    public NearbyStationsGridFragment() {
        super();
        // NearbyStationsListFragment.onCreate assigns a new SoundTrackerCursor(40) again when this
        // fragment is created, so paging always starts from a fresh cursor.
        mStationsCursor = new SoundTrackerCursor(40);
        Log.d("Nearby", "Grid fragment");
    }

    /**
     * Marks the location as known so the coordinates are used as given. After the system recreates
     * the fragment through the no-argument constructor, the superclass restores latitude and
     * longitude from the saved bundle.
     */
    public NearbyStationsGridFragment(double latitude, double longitude) {
        super();
        mStationsCursor = new SoundTrackerCursor(40);
        Log.d("Nearby", "Grid fragment");
        mLatitude = latitude;
        mLongitude = longitude;
        mLocationChecked=true;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        GAUtil.sendNearbyMap(getActionBarActivity());
        AdWordsUtil.sendNearbyMap(getActionBarActivity());
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle arg2) {
        View view = super.onCreateView(inflater, container, arg2);
        View headerLayout =  view.findViewById(R.id.list_header);
        if (headerLayout != null) { //when superclass doesn't need map view
            headerLayout.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkUserContext();
        FUtil.nearbyMap();
        FUtil.nearbyList();
    }

    /**
     * newInstance and getInstance are interchangeable; both return a grid bound to the given
     * coordinates.
     */
    public static NearbyStationsGridFragment newInstance(double latitude, double longitude) {
         NearbyStationsGridFragment gridFragment = new NearbyStationsGridFragment(latitude, longitude);
        return gridFragment;
    }

    public static NearbyStationsGridFragment getInstance(double latitude, double longitude) {
        return new NearbyStationsGridFragment(latitude, longitude);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.nearby_stations_grid;
    }

    /**
     * Both id getters return the grid widget id. The list fragment's getListLayoutId instead
     * returns a layout resource, so the superclass receives a different kind of value depending on
     * the subclass.
     */
    @Override
    protected int getListLayoutId() {
        return R.id.grid;
    }

    @Override
    protected int getAbsListViewId() {
        return R.id.grid;
    }
    
    @Override
    public void onLoadFinished(Loader<List<Station>> arg0, List<Station> arg1) {
        super.onLoadFinished(arg0, arg1);
        // Touch paging applies only when isUser is false. In user mode getObjects returns the
        // cached nearby list, which has no cursor to advance.
        if (!isUser) {
        getListView().setOnTouchListener(new View.OnTouchListener() {
        	
            private boolean loadMoreItems = false;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
			    
			    // More rows are requested once the last visible row is within about 40 rows of the
			    // end. For example, with 50 rows and the last visible at position 10, 10+40=50 >=
			    // 49 is true. With 60 rows the check is 50 >= 59, which is false.
			    loadMoreItems = getListView().getLastVisiblePosition() + 40 >= getListView().getCount() - 1;
			    
	            int action = event.getAction();	
				// Checked only on ACTION_DOWN, so each gesture asks at most once. SLIDE_UP makes
				// the superclass getObjects load only when mStationsCursor.isExists() holds.
				if (action == MotionEvent.ACTION_DOWN && loadMoreItems) {
                    lastMotionEvent = ActionEvent.SLIDE_UP;
                    mStationsCursor.useHistory(false);
                    addMoreItems(mStationsCursor);
				}
			    // Returning false leaves the event to the grid, so scrolling still works after the
			    // check.
			    return false;
			}
		});
        }
    }
    
    @Override
    protected Item getListItem(Station station) {
        // A tile holds a stub drawable id, the station image URL and the station name.
        AsyncImageItem item = new AsyncImageItem(ImageStubUtil.getRndCoverStubResId(), station.getImageUrl(), station.getName());
        return item;
    }
    
    
    /** Context menu */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case LIST_ICON_ID:
                // Opens the list at the same coordinates, while GRID_ICON_ID in the list
                // fragment pops the back stack to return here.
                NearbyStationsListFragment listFragment = new NearbyStationsListFragment();
                listFragment.mLatitude = mLatitude;
                listFragment.mLongitude = mLongitude;
                listFragment.mLocationChecked = true;
                replace(listFragment, TAG);
                break;
        }

        // The superclass handler still runs after the switch, whether or not the list toggle
        // matched.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onItemClickListener(Station object, int position) {
        // The superclass already calls FUtil.playNearblyMusic for TYPE_STATION items, so for those
        // items the call below runs a second time.
        super.onItemClickListener(object, position);
        FUtil.playNearblyMusic();
    }
}
