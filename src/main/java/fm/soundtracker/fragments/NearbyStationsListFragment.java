/*
 * Lists stations inside a small latitude and longitude box around a coordinate and shows a static
 * map image centred on it. Clicking a station hands it to the player. When isUser is false,
 * getObjects pages through mStationsCursor; a touch listener near the end of the list requests
 * more, and lastMotionEvent decides whether a refresh loads. When isUser is true, the whole nearby
 * list is fetched once and cached in the shared data container. Coordinates survive recreation
 * through onSaveInstanceState and onCreate.
 */
package fm.soundtracker.fragments;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;

import fm.soundtracker.R;
import fm.soundtracker.data.Friend;
import fm.soundtracker.data.Geo;
import fm.soundtracker.data.Station;
import fm.soundtracker.interfaces.StationObjectsContainer;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.util.FUtil;
import fm.soundtracker.util.Navigator;
import fm.soundtracker.util.SoundTrackerCursor;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import java.util.ArrayList;
import java.util.List;

public class NearbyStationsListFragment extends AbsStationsListFragment {
    /**
     * Matched in onOptionsItemSelected. It pops the back stack to return to the grid that opened
     * this list.
     */
    public static final int GRID_ICON_ID = 1;
    public static final int OPTIONS_ICON_GROUP_ID = 1;
    private static final String MAP_KEY = "YOUR_GOOGLE_MAPS_API_KEY";
    /**
     * Built once when the class loads. init appends the centre, marker and size parameters for
     * each view.
     */
    private static final String MAP_URL = fm.soundtracker.webservices.connectivity.SoundTrackerConnection.getOutsideUrl("http://maps.google.com/staticmap?zoom=16&mobile=true&key="+MAP_KEY);

    private static final String ipDbApiKey = "YOUR_IPINFODB_API_KEY";
    private Geo mGeo;
    private int listSize = 0;
    /**
     * Degrees, with latitude used for the box's X bounds and longitude for its Y bounds. They stay
     * 0,0 until a factory, the saved bundle or the grid's menu handler sets them.
     */
    protected double mLatitude = 0, mLongitude = 0;
    protected boolean mLocationChecked = false;

    public NearbyStationsListFragment() {
        AQUtility.setDebug(false);
        mLocationChecked = false;
    }
    
    /**
     * Private, so getInstance is the way to get a coordinate-bound list. A system recreation uses
     * the public constructor, and the coordinates then come from the saved bundle.
     */
    private NearbyStationsListFragment(double latitude, double longitude) {
        super();
        AQUtility.setDebug(false);
        mLatitude = latitude;
        mLongitude = longitude;
        mLocationChecked = true;
    }

    public static NearbyStationsListFragment newInstance() {
        return new NearbyStationsListFragment();
    }
    
    public static NearbyStationsListFragment getInstance(double latitude, double longitude) {
        return new NearbyStationsListFragment(latitude, longitude);
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces any cursor set in a constructor, so a recreated fragment starts paging from a
        // fresh cursor of size 40.
        mStationsCursor = new SoundTrackerCursor(40);

        if (savedInstanceState != null) {
            // Same keys as onSaveInstanceState; a missing key yields 0.0.
            mLatitude = savedInstanceState.getDouble("latitude");
            mLongitude = savedInstanceState.getDouble("longitude");
        }
    }
    
    protected int getListSize() {
        return listSize;
    } 

    @Override
    protected ArrayList<Station> getObjects(boolean refresh) {
        // The box is recomputed on each call, so a coordinate change is picked up by the next
        // load.
        mGeo = getMyGeo();
        SoundTrackerDAO dao = SoundTrackerDAO.getInstance(getActionBarActivity());
        if(!isUser){
	        SoundTrackerCursor.Bound cursorBound = mStationsCursor.getCurrentBound();
	        
	        // A non-refresh load always fetches the current bound. On refresh, ACTION_BAR and
	        // EMPTY fetch it, while SLIDE_UP fetches only if the cursor isExists(). Any other case
	        // leaves mBufferedItemList with its previous contents.
	        if (!refresh) {
	        	loadStations(cursorBound, dao);
	        }
	        else {
	        	if (lastMotionEvent == ActionEvent.ACTION_BAR) {
	        		loadStations(cursorBound, dao);
	        	}
	        	else if (lastMotionEvent == ActionEvent.SLIDE_UP) {
	        		if (mStationsCursor.isExists()) {
	        			loadStations(cursorBound, dao);
	        		}
	        	}
	            else if (lastMotionEvent == ActionEvent.EMPTY){
	            	loadStations(cursorBound, dao);
	            }
	        }
            // Reset after every load, so a refresh with no new touch or action-bar event reloads
            // the current bound.
            lastMotionEvent = ActionEvent.EMPTY;
	        
	        checkNextPartOfItems(mStationsCursor);
        } else {
            // User mode fetches only when the cached nearby list is empty or a refresh is asked
            // for. Otherwise it returns the cached list and does no network call.
            if (getDataContainerBeta().getStations(StationObjectsContainer.Type.nearby).size() == 0
                    || refresh) {
                mBufferedItemList = dao.getNearbyStations(mGeo);
                getDataContainerBeta().setStations(mBufferedItemList, StationObjectsContainer.Type.nearby);
            } else {
                mBufferedItemList = getDataContainerBeta().getStations(StationObjectsContainer.Type.nearby);
            }
        }
        
        return mBufferedItemList;
    }
    
    @Override
    protected ArrayList<Station> getObjects(boolean refresh, int offset, int count) {
    	return null;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle arg2) {
        View view = super.onCreateView(inflater, container, arg2);
        // The size label from the shared layout is hidden in this view.
        getAquery().id(view.findViewById(R.id.list_size_str)).gone();
        return view;
        }
    
    protected void loadStations(SoundTrackerCursor.Bound cursorBound, SoundTrackerDAO dao) {
    	// Replaces mBufferedItemList with just the stations for one cursor bound; getObjects
    	// returns that list.
    	mBufferedItemList = dao.getNearbyStations(mGeo, cursorBound);
    }
    
    @Override
    public void onLoadFinished(Loader<List<Station>> arg0, List<Station> arg1) {
        super.onLoadFinished(arg0, arg1);
        if (!isUser) {
        getListView().setOnTouchListener(new View.OnTouchListener() {
        	
            private boolean loadMoreItems = false;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
                // Same 40-row look-ahead as the grid. For example, with 100 rows and the last
                // visible at 60, 100 >= 99 triggers a load.
                loadMoreItems = getListView().getLastVisiblePosition() + 40 >= getListView().getCount() - 1;
	            int action = event.getAction();	
				if (action == MotionEvent.ACTION_DOWN && loadMoreItems) {
                    lastMotionEvent = ActionEvent.SLIDE_UP;
                    mStationsCursor.useHistory(false);
                    addMoreItems(mStationsCursor);
				}
			    return false;
			}
		});
        }
    }
    
    @Override
    protected void initActionBar(ActionBar actionBar) {
        super.initActionBar(actionBar);
        // Guarded because the action bar may be null.
        if (actionBar != null) {
        	actionBar.setTitle(R.string.nearby_stations);
        }
    }
    
    @Override
    protected void init(View v) {
        AQuery aq = new AQuery(v);
        // For example, 52.5, 13.4 gives "&center=52.5,13.4&markers=52.5,13.4".
        String latLngMarkers = "&center="+mLatitude +","+mLongitude+"&markers="+mLatitude+","+mLongitude;
        // Uses the holder's current pixel size. If the view has not been laid out yet, both are 0
        // and the request asks for a 0x0 image.
        String size = "&size="+v.findViewById(R.id.web_view_holder).getWidth()+"x"+v.findViewById(R.id.web_view_holder).getHeight();
        aq.id(R.id.web_view_holder).image(MAP_URL+latLngMarkers+size);
        }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private Geo getMyGeo() {
        Geo geo = new Geo();
        // Makes a box 0.01 degrees wide on each axis. For example, latitude 52.5 gives X1=52.495
        // and X2=52.505.
        geo.setX1(mLatitude-0.005);
        geo.setX2(mLatitude+0.005);
        geo.setY1(mLongitude-0.005);
        geo.setY2(mLongitude+0.005);
        return geo;
    }
    
    /**
     * Static copy of the same ±0.005-degree box for callers that have only a coordinate.
     */
    public static Geo getMyGeo(double latitude, double longitude) {
        Geo geo = new Geo();
        geo.setX1(latitude-0.005);
        geo.setX2(latitude+0.005);
        geo.setY1(longitude-0.005);
        geo.setY2(longitude+0.005);
        return geo;
    }

    @Override
    protected int getListLayoutId() {
        return R.layout.nearby_stations_list;
    }

    @Override
    protected void onItemClickListener(Station object, int position) {
        // Only TYPE_STATION items react. An owner Friend is built from the station's owner fields
        // and attached before the station is stored in UIFacade, so the player and comments see
        // the owner.
        if (object.type == Station.TYPE_STATION) {
            Friend f = new Friend();
            f.setName(object.getOwnerName());
            f.setAddress(object.getOwnerLocation());
            f.setId(object.getOwnerId());
            f.setOwnerImageURL(object.getOwnerImage());
            object.setOwner(f);
            UIFacade.setStation(object);
            UIFacade.setStationForComments(object);
            FUtil.playNearblyMusic();
            UIFacade.setFriend(getUser());
            Navigator.showPlayer(getActionBarActivity(), false);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the keys that onCreate reads back.
        outState.putDouble("latitude", mLatitude);
        outState.putDouble("longitude", mLongitude);
    }

    @Override
    public void onResume() {
        super.onResume();
        init(false);
    }
    
    /** ACTIONBAR */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case GRID_ICON_ID:
                // Returns at once to the fragment below on the back stack, normally the grid that
                // replaced itself with this list. The superclass handler still runs afterwards.
                getActionBarActivity().getSupportFragmentManager().popBackStackImmediate();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
