/*
 * Shows stations found around a stored coordinate in three action bar tabs: a grid of stations, a
 * list of their owners built as Friend items, and a map with one marker per station. Station data
 * comes from the getObjects overrides, which either reuse the shared data container's nearby cache
 * when the coordinate still matches or query the DAO for a small box around mLatitude/mLongitude,
 * and the result goes into mBufferedItemList. onLoadFinished then rebuilds the map markers from
 * the cached nearby stations, and the markers map links each Marker back to its Station for taps,
 * info windows and playback. currentDataType, set by the tab listener, decides which view is
 * visible and how fetched stations are shaped; tabs are added in onResume, their index saved in
 * onPause and removed in onStop.
 */
package fm.soundtracker.fragments;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import fm.soundtracker.AppReleaseSettings;
import fm.soundtracker.R;
import fm.soundtracker.data.Friend;
import fm.soundtracker.data.Geo;
import fm.soundtracker.data.Station;
import fm.soundtracker.immutables.DataType;
import fm.soundtracker.interfaces.ListItem;
import fm.soundtracker.interfaces.StationObjectsContainer;
import fm.soundtracker.proximity.PinUtils;
import fm.soundtracker.proximity.ScanData;
import fm.soundtracker.ui.AsyncImageItem;
import fm.soundtracker.ui.OnAirAsyncImageItem;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.util.AdWordsUtil;
import fm.soundtracker.util.DisplayUtils;
import fm.soundtracker.util.FUtil;
import fm.soundtracker.util.FmStringUtil;
import fm.soundtracker.util.GAUtil;
import fm.soundtracker.util.ImageStubUtil;
import fm.soundtracker.util.Navigator;
import fm.soundtracker.util.NearbyFriendAdapter;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import greendroid.widget.ItemAdapter;
import greendroid.widget.item.Item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own marker-click listener and tab listener, so marker taps arrive in onMarkerClick
 * and tab switches in onTabSelected.
 */
public class NearbyFragment extends AbsListFragment<ListItem> implements
        GoogleMap.OnMarkerClickListener, ActionBar.TabListener {

    /**
     * Page size handed to the base class through setCount in onCreate.
     */
    private static final int COUNT = 20;

    /**
     * Stays null until the child SupportMapFragment returns a map; setUpMapIfNeeded and
     * onLoadFinished both retry while it is null.
     */
    protected GoogleMap mapView;
    /**
     * Center of the search box; set by the constructors, restored from saved state, and replaced
     * by the camera target on a menu refresh or by the device position on the my-location button.
     */
    protected double mLatitude = 0;
    protected double mLongitude = 0;

    public static final String TAG = "nearby";

    /**
     * Built during field initialization, so it exists before any info window can attach it to a
     * play button.
     */
    protected View.OnClickListener clickListener = createClickListener();

    /**
     * Owner picture for the marker whose info window is open; reset to null on every marker click
     * so the window first draws without the previous owner's image, then filled when the download
     * returns.
     */
    private Bitmap currMarkerOwnerBitmap = null;


    /**
     * Links each marker on the map to its station; lookups are cast to Station, so only stations
     * may be stored here.
     */
    HashMap<Marker, ListItem> markers = new HashMap<Marker, ListItem>();

    /**
     * Passed unchanged to every getNearbyStations call; nothing in this class assigns it after
     * initialization.
     */
    private String wrJson = "";
    /**
     * Passed as the last argument of every getNearbyStations call.
     */
    private static boolean ON_AIR = true;
    private static final boolean IS_PAGING_ENABLED = true;


    ActionBar actionBar;

    /**
     * Only the play_station id is handled, and it expects the view's tag to be a Station, as set
     * by the info window adapter; clicks from any other view are ignored.
     */
    private View.OnClickListener createClickListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.play_station:
                        showPlayer((Station)v.getTag());
                        break;

                    default:
                        break;
                }
            }
        };
    }

    /**
     * Starts from the shared user location, reading x as latitude and y as longitude.
     */
    public NearbyFragment() {
        super();
        this.mLatitude = UIFacade.userLocation.x;
        this.mLongitude = UIFacade.userLocation.y;
    }

    /**
     * The system recreates fragments through the no-argument constructor, so these coordinates
     * survive only because onSaveInstanceState stores them.
     */
    public NearbyFragment(double latitude, double longitude) {
        super();
        this.mLatitude = latitude;
        this.mLongitude = longitude;
    }

    /**
     * Masks screenLayout down to its size bits before comparing, so both large and xlarge screens
     * return true.
     */
    public boolean isLarge() {
        return (getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same keys in onActivityCreated.
        outState.putDouble("mLatitude", mLatitude);
        outState.putDouble("mLongitude", mLongitude);
    }

    /**
     * Posts the text change to the UI thread, setting the view res_id to the decimal form of
     * newValue; a NullPointerException thrown while scheduling is caught and only printed.
     */
    public void initNearbyBar(final int res_id, final int newValue) {
        try {
            getActionBarActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    AQuery aq = getAquery().recycle(getView());
                    aq.id(res_id).text(String.valueOf(newValue));
                }
            });
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initActionBar(ActionBar actionBar) {
        super.initActionBar(actionBar);
        if (actionBar != null) {
            actionBar.setTitle(R.string.nearby);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Coordinates are restored only when both keys are present, so a bundle holding one of
        // them leaves the constructor values in place.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("latitude")
                    && savedInstanceState.containsKey("longitude")) {
                this.mLatitude = savedInstanceState.getDouble("latitude");
                this.mLongitude = savedInstanceState.getDouble("longitude");
            }
        }

        setIsPagingEnabled(IS_PAGING_ENABLED);
        setCount(COUNT);
        // Loading does not start automatically here; onActivityCreated calls startLoader() itself
        // after the map fragment has been added.
        startLoader = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle arg2) {
        View view = super.onCreateView(inflater, container, arg2);
        return view;
    }

    @Override
    protected boolean swipeToRefreshEnabled() {
        // Pull-to-refresh is off; reloading instead goes through the refresh menu item or the
        // my-location button, both of which end in refreshLocation.
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // Saved coordinates replace the constructor values only when both keys are present.
            if (savedInstanceState.containsKey("mLatitude")
                    && savedInstanceState.containsKey("mLongitude")) {
                this.mLatitude = savedInstanceState.getDouble("mLatitude");
                this.mLongitude = savedInstanceState.getDouble("mLongitude");
            }
        }
        // A new map fragment goes into the map container under TAG; setUpMapIfNeeded and
        // onLoadFinished look it up by that tag, and onDestroy removes it.
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        getChildFragmentManager().beginTransaction().replace(R.id.map, mapFragment, TAG).commit();

        // Loading starts only after the map fragment transaction, so onLoadFinished has a fragment
        // to look up by TAG.
        startLoader();
    }

    /**
     * Starts a network scan; when it finishes with at least one nearby network the DAO fetches
     * proximity pins into cb, otherwise cb is called directly with empty strings and a null status
     * so the caller still gets a reply. A scan error only logs, and cb is then never called.
     */
    public void getPinsAsyncAquery(final AjaxCallback<String> cb) {

        PinUtils.startDataCollect(getActionBarActivity().getBaseContext(), new PinUtils.ScanFinished() {

            @Override
            public void onScanFinished(ScanData scanData) {

                Log.d("NearbyFragment", "Proximity pin song onScanFinished, start GetPinsTask");
                if (scanData != null) {
                    if (scanData.getNearbyNetworks().size() > 0) {
                        SoundTrackerDAO.getInstance(getApplicationContext()).getProximityPins(scanData, cb);
                    } else {
                        // If scan gets no nearby network SKIP Ajax Call
                        Log.d("NearbyFragment", "Proximity pin song Scan Newtorks size 0");
                        cb.callback("", "", null);
                    }
                } else {

                    // No scan data, SKIP Ajax Call
                    Log.d("NearbyFragment", "Proximity pin song Scan Newtorks null");
                    cb.callback("", "", null);
                }

            }

            @Override
            public void onScanError() {
                Log.d("NearbyFragment", "Proximity pin song onScanError");
            }
        });

    }


    @Override
    public void onResume() {
        super.onResume();
        // Panel visibility follows currentDataType, which may have changed while the fragment was
        // paused.
        setPanelBackground();
        setUpMapIfNeeded();

        actionBar = getActionBarActivity().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            // All tabs are removed first so repeated resumes never stack duplicate tabs.
            actionBar.removeAllTabs();
            actionBar.addTab(actionBar.newTab().setText(getApplicationContext().getString(R.string.stations)).setTabListener(this));
            actionBar.addTab(actionBar.newTab().setText(getApplicationContext().getString(R.string.people)).setTabListener(this));

            // The map tab, at position 2, is added only for stores outside the four listed;
            // without it only the stations and people tabs exist.
            if (AppReleaseSettings.STORE !=  AppReleaseSettings.Store.NOOK && AppReleaseSettings.STORE !=  AppReleaseSettings.Store.NOKIA && AppReleaseSettings.STORE !=  AppReleaseSettings.Store.ANDROID_ALTERNATIVE && AppReleaseSettings.STORE !=  AppReleaseSettings.Store.BLACKBERRY) {
                actionBar.addTab(actionBar.newTab().setText(getApplicationContext().getString(R.string.map)).setTabListener(this));
            }
            // Reselects the tab saved in onPause; selecting a tab fires onTabSelected, which maps
            // its position to a data type.
            actionBar.setSelectedNavigationItem(getDataContainerBeta().getNearbyTabState());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        setUpMapIfNeeded();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the selected tab index in the shared data container so onResume can reselect it.
        getDataContainerBeta().setNearbyTabState(actionBar.getSelectedNavigationIndex());
    }

    @Override
    public void onStop() {
        super.onStop();
        if (actionBar != null) {
            // Tabs are removed and the standard mode restored so later screens using the same
            // action bar don't show this fragment's tabs.
            actionBar.removeAllTabs();
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }

    }

    /**
     * STATION shows the curtain and the grid, FRIEND the curtain and the list, and any other type
     * hides all three so only the map shows; INVISIBLE keeps their layout space. Any exception,
     * such as getView() returning null before the view exists, is caught and printed.
     */
    private void setPanelBackground() {
        try {
            if (currentDataType == DataType.STATION) {
                getView().findViewById(R.id.curtain).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.list).setVisibility(View.INVISIBLE);
                getView().findViewById(R.id.grid).setVisibility(View.VISIBLE);
            } else if (currentDataType == DataType.FRIEND) {
                getView().findViewById(R.id.curtain).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.list).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.grid).setVisibility(View.INVISIBLE);
            } else {
                getView().findViewById(R.id.curtain).setVisibility(View.INVISIBLE);
                getView().findViewById(R.id.list).setVisibility(View.INVISIBLE);
                getView().findViewById(R.id.grid).setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Configures the map only once, on the first call that gets a non-null map; while getMap
     * returns null the container is hidden with GONE and later calls retry.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mapView == null) {
            // Try to obtain the map from the SupportMapFragment.
            mapView = ((SupportMapFragment) getChildFragmentManager().findFragmentByTag(TAG)).getMap();
            if (mapView != null) {
                getView().findViewById(R.id.map).setVisibility(View.VISIBLE);

                mapView.getUiSettings().setZoomControlsEnabled(false);
                mapView.setMyLocationEnabled(true);

                // Marker taps are routed to onMarkerClick, which loads the owner picture.
                mapView.setOnMarkerClickListener(this);

                // A tap on the info window plays the station behind that marker.
                mapView.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        showPlayer((Station) markers.get(marker));
                    }
                });

                // Recenters the search on the device position and reloads; returning false lets
                // the map's own behavior of moving the camera to that position also run.
                mapView.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {

                    @Override
                    public boolean onMyLocationButtonClick() {
                        if (mapView != null && mapView.getMyLocation() != null) {
                            mLatitude = mapView.getMyLocation().getLatitude();
                            mLongitude = mapView.getMyLocation().getLongitude();
                            refreshLocation();
                        }
                        return false;
                    }
                });

                // Builds the whole window rather than only its contents, so getInfoContents is
                // never consulted; a fresh layout is inflated on every call, which lets each
                // showInfoWindow pick up the latest owner bitmap.
                mapView.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                    @Override
                    public View getInfoWindow(final Marker marker) {


                        View v = getActionBarActivity().getLayoutInflater().inflate(
                                R.layout.nearby_station_popup, null);

                        AQuery aq = getAquery().recycle(v);

                        Station station = (Station) markers.get(marker);
                        // For a marker with no station the empty layout is returned as is.
                        if (station != null) {

                            ((TextView) v.findViewById(R.id.station_title)).setText(station
                                    .getName());

                            ((TextView) v.findViewById(R.id.subtitle)).setText(station
                                    .getOwnerName());
                            ((TextView) v.findViewById(R.id.time_title)).setText(FmStringUtil
                                    .getElapsedTimeInHours(station.getCreatedTs(), getResources()));

                            if (currMarkerOwnerBitmap != null) {
                                aq.id(R.id.async_image).image(currMarkerOwnerBitmap);
                            } else {
                                aq.id(R.id.async_image).clear();
                            }

                            // The play button carries the station as its tag, which clickListener
                            // reads back.
                            aq.id(R.id.play_station).tag(station).clicked(clickListener);
                        }
                        return v;
                    }

                    @Override
                    public View getInfoContents(Marker marker) {
                        return null;
                    }
                });
            } else {
                getView().findViewById(R.id.map).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Records the tap for analytics, centers the camera on the marker and opens its window with no
     * picture, then downloads the owner image through AQuery; the callback stores the bitmap and
     * reopens the window so getInfoWindow redraws with it. Returns true only for known stations,
     * which consumes the tap; unknown markers get the map's default handling.
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {

        GAUtil.sendMapMarkerPop(getActivity());
        AdWordsUtil.sendMapMarkerPop(getActivity());

        CameraUpdate cu = CameraUpdateFactory.newLatLng(marker
                .getPosition());
        mapView.animateCamera(cu);

        currMarkerOwnerBitmap = null;
        marker.showInfoWindow();

        boolean res = false;
        Station station = (Station) markers.get(marker);
        AQuery aq = getAquery();
        if (station != null) {
            aq.ajax(station.getOwnerImage(), Bitmap.class, 0L, new AjaxCallback<Bitmap>() {
                @Override
                public void callback(String url, Bitmap bm, AjaxStatus status) {
                    currMarkerOwnerBitmap = bm;
                    marker.showInfoWindow();
                }
            });
            res = true;
        }
        return res;
    }

    /**
     * Only takes each marker off the map; the map entries stay, and onLoadFinished clears them
     * right after this call. Exceptions are caught and printed.
     */
    private void clearAllMapMarkers() {
        try {
            if (markers != null) {
                Iterator<Map.Entry<Marker, ListItem>> it = markers.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Marker, ListItem> markerEntry = it.next();
                    markerEntry.getKey().remove();
                }
            }
        } catch (Exception ex) {
            // Catch exception on markers
            ex.printStackTrace();
        }
    }

    /**
     * Builds a box reaching 0.005 degrees each way from the center; for latitude 45.0 that gives
     * X1 about 44.995 and X2 about 45.005, roughly 1.1 km north to south. The offset is a float
     * literal widened to double, so the bounds are slightly off the exact decimal.
     */
    private Geo getMyGeo() {
        Geo myGeo = new Geo();
        myGeo.setX1(mLatitude - 0.005f);
        myGeo.setX2(mLatitude + 0.005f);
        myGeo.setY1(mLongitude - 0.005f);
        myGeo.setY2(mLongitude + 0.005f);
        return myGeo;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the map fragment added in onActivityCreated, if it is still attached under TAG.
        Fragment mapFragment = getChildFragmentManager().findFragmentByTag(TAG);
        if (mapFragment != null) {
            getChildFragmentManager().beginTransaction().remove(mapFragment).commit();
        }
    }

    @Override
    protected void init(View v) {

    }

    /**
     * Station items show an on-air variant that carries the live flag; every other item gets the
     * plain image item; both start from a random cover stub until the image URL loads.
     */
    @Override
    protected Item getListItem(ListItem obj) {
        AsyncImageItem item;

        if (currentDataType == DataType.STATION) {
            Station st = (Station) obj;

            item = new OnAirAsyncImageItem(ImageStubUtil.getRndCoverStubResId(), obj.getImageUrl(), obj.getItemTitle(), st.isLiveStation());
        } else {
            item = new AsyncImageItem(ImageStubUtil.getRndCoverStubResId(), obj.getImageUrl(), obj.getItemTitle());
        }
        return item;
    }

    /**
     * Reuses the cached nearby stations only when not forced, the container reports the same place
     * and the cache is non-empty; otherwise it fetches with offset 0 and count 50 and caches the
     * result with the current coordinates. The result is shaped by currentDataType: stations as
     * is, owners deduplicated for FRIEND, and an empty list for UNSPECIFIED.
     */
    @Override
    protected ArrayList<ListItem> getObjects(boolean forceRefresh) {
        ArrayList<? extends ListItem> list;
        // check cached data if user coordinates are the same as were used
        if (!forceRefresh && getDataContainerBeta().isNearbyPlace(mLatitude, mLongitude) &&
                getDataContainerBeta().getStations(StationObjectsContainer.Type.nearby).size() != 0) {
            list = getDataContainerBeta().getStations(StationObjectsContainer.Type.nearby);
        } else {
            list = SoundTrackerDAO.getInstance().getNearbyStations(getMyGeo(), 0, 50, wrJson, ON_AIR);
            getDataContainerBeta().setNearbyStations((ArrayList) list, mLatitude, mLongitude);
        }
        switch (currentDataType) {
            case STATION:
                mBufferedItemList = (ArrayList<ListItem>) list;
                break;
            case FRIEND:
                mBufferedItemList = getUniqueOwners(getOwners((ArrayList<ListItem>) list));
                break;
            // UNSPECIFIED falls through into default, which only breaks.
            case UNSPECIFIED:
                mBufferedItemList = new ArrayList<ListItem>();
            default:
                break;
        }
        return mBufferedItemList;
    }

    /**
     * Paged fetch with three cases: a valid cache too short for offset + count fetches the next
     * page and appends it; a cache that covers the request is reused and the offset rebuilt;
     * anything else resets paging and fetches from the first offset.
     */
    @Override
    protected ArrayList<ListItem> getObjects(boolean forceRefresh, int offset, int count) {

        Log.d("tag", "nearbyTest getObjects offset: " + offset);
        Log.d("tag", "nearbyTest wrJson 2");
        ArrayList<ListItem> precStations = new ArrayList<ListItem>();
        ArrayList<? extends ListItem> list;



        if (!forceRefresh && getDataContainerBeta().isNearbyPlace(mLatitude, mLongitude) &&
                getDataContainerBeta().getStations(StationObjectsContainer.Type.nearby).size() != 0) {

            // Example: with 20 cached stations, offset 20 and count 20, 20 < 40, so the next page
            // is requested and appended to the cache.
            if (getDataContainerBeta().getStations(StationObjectsContainer.Type.nearby).size() < offset + count) {
                list = SoundTrackerDAO.getInstance().getNearbyStations(getMyGeo(), offset, count, wrJson, ON_AIR);
                ArrayList<Station> newStations = getDataContainerBeta().getStations(StationObjectsContainer.Type.nearby);
                // Stations already cached before this page are kept aside so the FRIEND case can
                // drop owners shown earlier.
                precStations.addAll(newStations);
                newStations.addAll((Collection<? extends Station>) list);
                getDataContainerBeta().setNearbyStations(newStations, mLatitude, mLongitude);
                // Paging stops only when the DAO reports success and the page came back empty, so
                // a failed request does not end the list.
                if (SoundTrackerDAO.successCheck && list.size() == 0) {
                    this.setIsListFinished(true);
                }
            } else {
                list = getDataContainerBeta().getStations(StationObjectsContainer.Type.nearby);
                // Integer division rounds down to the last full page: 40 cached with a count of 20
                // gives 20 * (2 - 1) = 20, while 30 cached gives 20 * (1 - 1) = 0.
                int restoredOffset = getCount() * ((list.size() / getCount()) - 1);
                this.setOffset(restoredOffset);
            }
        } else {
            // A fresh search or a forced refresh turns paging back on and starts again from the
            // reset offset.
            this.setIsPagingEnabled(true);
            this.setIsListFinished(false);
            this.resetOffset();

            list = SoundTrackerDAO.getInstance().getNearbyStations(getMyGeo(), getOffset(), count, wrJson, ON_AIR);
            getDataContainerBeta().setNearbyStations((ArrayList) list, mLatitude, mLongitude);
        }

        switch (currentDataType) {
            case STATION:
                // In the append case list holds only the new page, while in the cached case it
                // holds every cached station.
                mBufferedItemList = (ArrayList<ListItem>) list;
                break;
            case FRIEND:
                // Owners of the new page minus owners already listed from earlier pages; removeAll
                // matches entries with equals.
                ArrayList<ListItem> precStatNoDupl = getUniqueOwners(getOwners(precStations));
                ArrayList<ListItem> actStatNoDupl = getUniqueOwners(getOwners((ArrayList<ListItem>) list));
                actStatNoDupl.removeAll(precStatNoDupl);
                mBufferedItemList = actStatNoDupl;
                break;
            case UNSPECIFIED:
                mBufferedItemList = new ArrayList<ListItem>();
            default:
                break;
        }


        getDataContainerBeta().getStations(StationObjectsContainer.Type.nearby);

        return mBufferedItemList;
    }


    /**
     * After the base reload, the list view is refilled from the items buffered by the last
     * getObjects call.
     */
    @Override
    protected void reloadData() {
        super.reloadData();
        refreshList(mBufferedItemList);
    }

    /**
     * After the base class updates the list, the markers are rebuilt; if the map is still
     * unavailable, drawing is skipped and only the list changes.
     */
    @Override
    public void onLoadFinished(Loader<List<ListItem>> arg0, List<ListItem> arg1) {
        super.onLoadFinished(arg0, arg1);
        try {
            // Try to obtain the map from the SupportMapFragment.
            if (mapView == null) {
                mapView = ((SupportMapFragment) getChildFragmentManager().findFragmentByTag(TAG)).getMap();
                if (mapView == null) {
                    // map not ready, skip drawing
                    return;
                }
            }
            try {
                clearAllMapMarkers();
            } catch (Exception ex) {
                // Catch exception on markers
                ex.printStackTrace();
            }
            // Entries are cleared only after their markers have been taken off the map, so no
            // marker is left without an entry.
            this.markers.clear();

            // Markers come from every cached nearby station, not only the page just loaded, so the
            // map shows all pages fetched so far.
            for (ListItem listItem : getDataContainerBeta().getStations(StationObjectsContainer.Type.nearby)) {
                Station station = (Station) listItem;
                String url = station.getImageUrlQuality("s");
                Marker marker = mapView.addMarker(new MarkerOptions()
                        .position(new LatLng(station.getX(), station.getY()))
                        .title(station.getName()));
                markers.put(marker, station);

                // Each marker starts with the default pin; the task replaces it with the station's
                // small image once that loads.
                executeTask(new ImageLoaderTask(marker, (ImageView) getView()
                        .findViewById(R.id.image_buffer)), new String[]{url});
            }
            // With at least one marker, the camera is fitted to the box around all of them, using
            // the screen width and height and 100 pixels of padding.
            if (this.markers.size() > 0) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (Marker marker : markers.keySet()) {
                    builder.include(marker.getPosition());
                }
                LatLngBounds bounds = builder.build();
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, 100);
                mapView.animateCamera(cu);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;

        // Refresh is handled here only when a map with a camera position exists; the camera center
        // becomes the new search center, so panning then refreshing searches the visible area.
        if (item.getItemId() == R.id.menu_refresh && mapView != null && mapView.getCameraPosition() != null) {

            this.mLatitude = mapView.getCameraPosition().target.latitude;
            this.mLongitude = mapView.getCameraPosition().target.longitude;

            refreshLocation();

            retVal = true;
        } else {
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // If the menu already contains a refresh item it is just made visible; otherwise the
        // refresh menu is inflated, so the item is never added twice.
        MenuItem refresh = menu.findItem(R.id.menu_refresh);
        if (refresh != null) {
            refresh.setVisible(true);
        } else {
            inflater.inflate(R.menu.menu_refresh, menu);
        }
    }

    /**
     * Marks the reload as coming from the action bar and clears the finished flag that the paged
     * getObjects sets on an empty page, then hands over to the base class init(true).
     */
    private void refreshLocation() {
        lastMotionEvent = BaseFragment.ActionEvent.ACTION_BAR;
        setIsListFinished(false);
        init(true);
    }

    /**
     * Loads a station image off the main thread and turns it into the icon of the given marker.
     */
    private class ImageLoaderTask extends AsyncTask<String, Void, Bitmap> {

        Marker marker;
        ImageView imageView;

        public ImageLoaderTask(Marker marker, ImageView imageView) {
            super();
            this.marker = marker;
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... args) {
            // Runs on a background thread; a null result means no icon change.
            return Station.requestImage(getApplicationContext(), args[0]);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            try {
                // The icon is set only while the fragment is visible and the marker exists;
                // otherwise the loaded bitmap is recycled at once.
                if (isVisible() && result != null && marker != null) {
                    try {

                        // Icons are scaled to a 42 dp square for this screen; if scaling throws,
                        // the unscaled bitmap is used instead.
                        int px = DisplayUtils.convertDpToPixel(getActivity(), 42.0f);

                        result = Bitmap.createScaledBitmap(result, px, px, false);
                    } catch (Exception ex1) {
                        ex1.printStackTrace();
                    }
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(result));
                } else if (result != null){
                    result.recycle();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }


    /**
     * Keeps the first item seen for each getItemId, so owner ids 7, 3, 7 give two items; the
     * result follows HashMap order, not input order.
     */
    private ArrayList<ListItem> getUniqueOwners(ArrayList<ListItem> listItems) {
        HashMap<Long, ListItem> friends = new HashMap<Long, ListItem>();
        for (ListItem listItem : listItems) {
            if (!friends.containsKey(listItem.getItemId())) {
                friends.put(listItem.getItemId(), listItem);
            }
        }
        ArrayList<ListItem> uniqueOwners = new ArrayList<ListItem>(friends.values());
        return uniqueOwners;
    }

    /**
     * Produces one Friend per station, keeping input order and duplicates, with owner id, online
     * state as the string "true" or "false", and live flag; name, image and city are copied only
     * when non-null, and a null station yields an empty Friend.
     */
    private ArrayList<ListItem> getOwners(ArrayList<ListItem> listItems) {
        ArrayList<ListItem> nearbyFriends = new ArrayList<ListItem>();

        for (ListItem listItem : listItems) {
            Station station = (Station) listItem;
            Friend friend = new Friend();
            if (station != null) {
                friend.setId(station.getOwnerId());
                friend.setOnline("false");
                if (station.isOwnerOnline()) {
                    friend.setOnline("true");
                }
                friend.setLive(station.isLiveStation());
            }
            if (station != null && station.getOwnerName() != null) {
                friend.setName(station.getOwnerName());
            }
            if (station != null && station.getOwnerImage() != null) {
                friend.setOwnerImageURL(station.getOwnerImage());
            }
            if (station != null && station.getOwnerLocation() != null) {
                friend.setCity(station.getOwnerLocation());
            }

            nearbyFriends.add(friend);
        }
        return nearbyFriends;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.nearby;
    }

    @Override
    protected int getListLayoutId() {
        // Stations use the grid and every other type the list.
        return (currentDataType == DataType.STATION) ? R.id.grid : R.id.list;
    }

    @Override
    protected int getAbsListViewId() {
        return (currentDataType == DataType.STATION) ? R.id.grid : super
                .getAbsListViewId();
    }

    @Override
    protected ItemAdapter initItemAdapter(List<ListItem> objects) {
        ItemAdapter adapter;
        // Only the first element is checked, and an empty list also qualifies; the sort is done in
        // place on the given list.
        if (currentDataType == DataType.FRIEND && objects != null && (objects.size() == 0 || objects.get(0) instanceof Friend)) {
            // show live friends (on air) on top and the others below
            List<? extends ListItem> temp = objects;
            List<Friend> friends = (List<Friend>) temp;
            // Collections.sort is stable, so live owners move to the top while each group keeps
            // its earlier order.
            Collections.sort(friends,new LiveFriendsComparator());
            adapter = new NearbyFriendAdapter(this, (ArrayList) friends);
        } else {
            adapter = super.initItemAdapter(objects);
        }
        return adapter;
    }

    @Override
    protected void onItemClickListener(ListItem object, int position) {
        // Only STATION items start playback; taps on other types do nothing.
        switch (object.getType()) {

            case STATION:
                showPlayer((Station) object);
                break;

            default:
                break;
        }
    }

    /**
     * Builds the owner as a Friend from the station's owner fields and attaches it, then puts the
     * station, the comments target and the current user into UIFacade before opening the player.
     */
    private void showPlayer(Station object) {
        Station station = object;
        Friend f = new Friend();

        f.setName(station.getOwnerName());

        // The owner location goes into the address field here, while getOwners stores it as the
        // city.
        f.setAddress(station.getOwnerLocation());
        f.setId(station.getOwnerId());
        f.setOwnerImageURL(station.getOwnerImage());
        station.setOwner(f);
        UIFacade.setStation(station);

        UIFacade.setStationForComments(station);
        FUtil.playNearblyMusic();
        UIFacade.setFriend(getUser());
        Navigator.showPlayer(getActionBarActivity(), false);
    }

    @Override
    public void onTabReselected(ActionBar.Tab arg0, FragmentTransaction arg1) {

    }

    /**
     * Maps the tab position to a data type: 0 stations, 1 people, 2 map. Work is done only when
     * the type changes, and the items come from the cached nearby stations without a new fetch;
     * the map tab gets an empty list.
     */
    @Override
    public void onTabSelected(ActionBar.Tab arg0, FragmentTransaction arg1) {

        DataType newDataType = null;
        switch (arg0.getPosition()) {
            case 0:
                newDataType = DataType.STATION;
                break;
            case 1:
                newDataType = DataType.FRIEND;
                break;
            case 2:
                newDataType = DataType.UNSPECIFIED;
                break;
            default:
                break;
        }


        if (!currentDataType.equals(newDataType)) {
            currentDataType = newDataType;
            setPanelBackground();
            ArrayList<? extends ListItem> listItems = new ArrayList<ListItem>();


            switch (arg0.getPosition()) {
                case 0:
                    GAUtil.sendNearbyList(getActivity());
                    AdWordsUtil.sendNearbyList(getActivity());
                    listItems = getDataContainerBeta().getStations(StationObjectsContainer.Type.nearby);
                    break;
                case 1:
                    GAUtil.sendNearbyPeople(getActivity());
                    AdWordsUtil.sendNearbyPeople(getActivity());
                    listItems = getDataContainerBeta().getStations(StationObjectsContainer.Type.nearby);
                    // The people tab shows the distinct owners of the cached stations.
                    listItems = getUniqueOwners(getOwners((ArrayList<ListItem>) listItems));
                    break;
                case 2:
                    GAUtil.sendNearbyMap(getActivity());
                    AdWordsUtil.sendNearbyMap(getActivity());
                    listItems = new ArrayList<ListItem>();
                    break;
                default:
                    break;
            }
            // The progress view is turned off while cached data is shown so switching tabs shows
            // no spinner, then turned back on.
            showProgressView = false;
            initListViewData((List) listItems);
            showProgressView = true; //restore showProgressView
        }
    }


    /**
     * Picks which adapter view is visible and binds the matching grid or list through
     * getAbsListViewId before the base class fills it; unlike setPanelBackground, hidden views use
     * GONE.
     */
    @Override
    protected void initListViewData(List<ListItem> arg1) {
        if (currentDataType == DataType.FRIEND) {
            getRoot().findViewById(R.id.list).setVisibility(View.VISIBLE);
            getRoot().findViewById(R.id.grid).setVisibility(View.GONE);
        } else if (currentDataType == DataType.STATION) {
            getRoot().findViewById(R.id.grid).setVisibility(View.VISIBLE);
            getRoot().findViewById(R.id.list).setVisibility(View.GONE);
        } else {
            getRoot().findViewById(R.id.grid).setVisibility(View.GONE);
            getRoot().findViewById(R.id.list).setVisibility(View.GONE);
        }
        setAbsListView((AbsListView) getRoot().findViewById(getAbsListViewId()));
        super.initListViewData(arg1);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab arg0, FragmentTransaction arg1) {

    }

    /**
     * Orders live friends before the others and treats two with the same live flag as equal; for
     * example, [A not live, B live] sorts to [B, A].
     */
    public class LiveFriendsComparator implements Comparator<Friend> {
        @Override
        public int compare(Friend f1, Friend f2) {
            boolean b1 = f1.isLive();
            boolean b2 = f2.isLive();
            return b1 == b2 ? 0 : b1 ? -1 : 1;
        }
    }

}
