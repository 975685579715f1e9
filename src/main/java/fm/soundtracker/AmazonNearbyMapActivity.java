/*
 * Shows nearby radio stations on a map screen with a list panel. The activity hosts the map, while
 * the nested fragment loads stations around a latitude and longitude, caches them with that
 * position, and switches between a station grid, a list of owners (people) and a bare map view
 * through action bar tabs or panel buttons. When loading ends, the fragment hands the items back
 * to the activity, which drops one image pin per station on the map and may center on the
 * fragment's position. The fragment's mLatitude and mLongitude are shared state: the activity
 * writes them from the map center before asking the fragment to reload.
 */
package fm.soundtracker;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Loader;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.amazon.geo.maps.GeoPoint;
import com.amazon.geo.maps.MapActivity;
import com.amazon.geo.maps.MapController;
import com.amazon.geo.maps.MapView;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import fm.soundtracker.amazon_maps.AmazonMapsItemizedOverlays;
import fm.soundtracker.amazon_maps.AmazonOverlayItem;
import fm.soundtracker.data.DataContainerBeta;
import fm.soundtracker.data.Friend;
import fm.soundtracker.data.Geo;
import fm.soundtracker.data.Station;
import fm.soundtracker.fragments.AmazonAbsListFragment;
import fm.soundtracker.fragments.AmazonBaseFragment;
import fm.soundtracker.immutables.DataType;
import fm.soundtracker.interfaces.ListItem;
import fm.soundtracker.interfaces.StationObjectsContainer;
import fm.soundtracker.ui.AsyncImageItem;
import fm.soundtracker.ui.OnAirAsyncImageItem;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.util.AdWordsUtil;
import fm.soundtracker.util.AmazonNearbyFriendAdapter;
import fm.soundtracker.util.DisplayUtils;
import fm.soundtracker.util.FUtil;
import fm.soundtracker.util.GAUtil;
import fm.soundtracker.util.ImageStubUtil;
import fm.soundtracker.util.Navigator;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import greendroid.widget.ItemAdapter;
import greendroid.widget.item.Item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class AmazonNearbyMapActivity extends MapActivity {

	/**
	 * Looked up lazily on the first overlay refresh, so it stays null until a load has finished.
	 */
	private MapView mapView;
	private NearbyAmazonFragment nearbyAmazonFragment;
	
	/**
	 * Side length in pixels of each pin image, derived from 56 dp in onCreate.
	 */
	private int overlayItemsSize;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		initActionBar(getActionBar());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_map_view_amazon);
		overlayItemsSize=DisplayUtils.convertDpToPixel(this,56.0F);
		// After a recreation the fragment manager already holds the fragment under its tag, so
		// reusing it avoids stacking a second list fragment into the container.
		nearbyAmazonFragment=(NearbyAmazonFragment) getFragmentManager().findFragmentByTag(NearbyAmazonFragment.TAG);
		if (nearbyAmazonFragment == null) {
			nearbyAmazonFragment=new NearbyAmazonFragment();
			FragmentTransaction trans = getFragmentManager().beginTransaction();
			trans.add(R.id.container, nearbyAmazonFragment,
					NearbyAmazonFragment.TAG);
			trans.commit();
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.menu_refresh:
			// Refresh reloads around the visible map center rather than the user's position; E6
			// values are integer micro-degrees, so 45500000 becomes 45.5.
			if (mapView != null) {
				if (mapView.getMapCenter() != null) {
					nearbyAmazonFragment.mLatitude = mapView.getMapCenter().getLatitudeE6() / 1E6;
					nearbyAmazonFragment.mLongitude = mapView.getMapCenter().getLongitudeE6() / 1E6;
					nearbyAmazonFragment.refreshLocation();
				}
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	
	

	/**
	 * Called by the fragment when its loader finishes; the flag decides whether the map recenters
	 * on the fragment's position.
	 */
	public void onLoadFinished(List<ListItem> items, boolean zoomToUserPosition) {
		Log.d("AmazonNearbyMapActivity","AmazonNearbyMapActivity onLoadFinished");
		refreshOverlayItems(items, zoomToUserPosition);
	}

	/**
	 * Pins are added asynchronously: each station's image is fetched with AQuery and its pin
	 * appears only when that callback runs, so pins show up in no fixed order.
	 */
	private <T> void refreshOverlayItems(List<T> items, boolean zoomToUserPosition) {
		if (mapView==null ){
		mapView=(MapView) findViewById(R.id.mapview);
		}
		// Center and zoom the map.
		if (mapView!=null){
		Log.d("AmazonNearbyMapActivity","AmazonNearbyMapActivity refreshOverlayItems");
		final MapController mapController = mapView.getController();
		
		// An empty or null list keeps the existing pins instead of clearing them.
		if (items!=null && items.size()>0){
			Log.d("AmazonNearbyMapActivity","AmazonNearbyMapActivity refreshOverlayItems "+items.size());
		// Old overlays go before the new callbacks start, so a refresh replaces pins instead of
		// piling them up.
		mapView.getOverlays().clear();
		AQuery aq=new AQuery(this);
		for (T listItem : items) {
			// Only stations get pins; other items, such as owners, are skipped.
			if (!(listItem instanceof Station)) {
				continue;
			}
			final Station station=(Station) listItem;
			
			String url=station.getImageUrl();
	        aq.ajax(url, Bitmap.class, new AjaxCallback<Bitmap>() {
	           
	                @Override
	                public void callback(String url, Bitmap bmp, AjaxStatus status) {
	                	// A failed or empty image download falls back to the launcher icon, so a
	                	// station still gets a pin.
	                	if (bmp==null){
	                		bmp=BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
	                	}
	                	if (bmp!=null){
	                		Bitmap bmpScaled = Bitmap.createScaledBitmap(bmp, overlayItemsSize, overlayItemsSize, true);
	            		    // Create the Drawable that will serve as the point on the map.
	            		    final Drawable pushpinImage = new BitmapDrawable(getResources(), bmpScaled);
	            		    // Each station gets its own overlay holding a single item, rather than
	            		    // one shared overlay for all stations.
	            		    final AmazonMapsItemizedOverlays itemizedOverlays = new AmazonMapsItemizedOverlays(pushpinImage,AmazonNearbyMapActivity.this, mapController);
	            		    final AmazonOverlayItem overlayItem = new AmazonOverlayItem(station);
	            		    itemizedOverlays.addOverlay(overlayItem);
	            		    mapView.getOverlays().add(itemizedOverlays);
	                		
	                	
	            		    // Redraws after each added pin, because callbacks finish one by one
	            		    // after the loop is done.
	            		    mapView.invalidate();
	                	}
	    		       

	                }
	            });
		}
		}
		if (zoomToUserPosition){
			// Converts degrees back to micro-degrees for GeoPoint, e.g. 45.5 becomes 45500000,
			// then zooms to level 17.
			final GeoPoint point = new GeoPoint((int) (nearbyAmazonFragment.mLatitude * 1E6), (int) (nearbyAmazonFragment.mLongitude * 1E6));
			mapController.animateTo(point);
			mapController.setZoom(17);
		}
		}
	}

	private void initActionBar(ActionBar ab) {
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true); 
		setTitle(R.string.nearby);
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	public Friend getUser_2() {
		return UIFacade.getUser();
	}

	public DataContainerBeta getDataContainerBeta() {
		return SoundTrackerApplication.getDataContainerBeta();
	}
	
	
	
	/**
	 * Loads nearby stations and shows them as a grid, as a list of unique owners, or not at all
	 * (map mode), chosen by currentDataType.
	 */
	public static  class NearbyAmazonFragment extends AmazonAbsListFragment<ListItem>
			implements ActionBar.TabListener {
	
		public static final String TAG = "NearbyAmazonFragment";
		/**
		 * Page size handed to setCount in onCreate.
		 */
		private static final int COUNT = 20 ;
		private static final boolean IS_PAGING_ENABLED = true;
		private static String wrJson = "";
		private static boolean ON_AIR = true;
		ActionBar actionBar;
	
		/**
		 * x of the user location is used as latitude and y as longitude throughout this class.
		 */
		protected double mLatitude = UIFacade.userLocation.x;
		protected double mLongitude = UIFacade.userLocation.y;
	
		/**
		 * Built at field initialization, so every panel button set up in onCreateView shares one
		 * listener.
		 */
		protected View.OnClickListener clickListener = createClickListener();
	
		@Override
		protected void init(View root) {
		}
	
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// Forwards menu clicks to the activity, so refresh is handled in one place with access
			// to the map center.
			return getActivity().onOptionsItemSelected(item);
		}
	
		@Override
		protected Item getListItem(ListItem obj) {
			// Stations get the on-air item carrying their live flag; any other type gets a plain
			// image item. Both start with a random cover stub until the image loads.
			AsyncImageItem items;
			if (currentDataType == DataType.STATION) {
				Station st = (Station) obj;
				items = new OnAirAsyncImageItem(ImageStubUtil.getRndCoverStubResId(),
						obj.getImageUrl(), obj.getItemTitle(), st.isLiveStation());
			} else {
				items = new AsyncImageItem(ImageStubUtil.getRndCoverStubResId(),
						obj.getImageUrl(), obj.getItemTitle());
			}
			return items;
		}
	
		@Override
		protected ArrayList<ListItem> getObjects(boolean forceRefresh) {
			Log.d("AmazonNearbyMapActivity","AmazonNearbyMapActivity getObjects 1");
			ArrayList<? extends ListItem> stations = null;
			// The cache is reused only when no refresh is forced, the position counts as the same
			// place as the cached one, and the cache is not empty; otherwise up to 50 stations are
			// fetched from offset 0 and cached with the current coordinates.
			if (!forceRefresh
					&& getDataContainerBeta().isNearbyPlace(mLatitude, mLongitude)
					&& !getDataContainerBeta().getStations(StationObjectsContainer.Type.nearby).isEmpty()) {
				stations = getDataContainerBeta().getStations(StationObjectsContainer.Type.nearby);
			} else {
				stations = SoundTrackerDAO.getInstance().getNearbyStations(getMyGeo(), 0, 50, wrJson, ON_AIR);
					getDataContainerBeta().setNearbyStations(
						(ArrayList<Station>) stations, mLatitude, mLongitude);
			}
			// Both counters are computed from the full station list, whatever tab is active.
			initNearbyBar(R.id.stations_count, stations.size());
			initNearbyBar(R.id.friends_count,
					getUniqueOwners(getOwners((ArrayList<ListItem>) stations))
							.size());
			switch (currentDataType) {
			case STATION:
				mBufferedItemList = (ArrayList<ListItem>) stations;
				break;
			case FRIEND:
				mBufferedItemList = getUniqueOwners(getOwners((ArrayList<ListItem>) stations));
				break;
			// Map mode buffers no list items, so the panel stays empty while the map shows
			// through.
			case UNSPECIFIED: // map
				mBufferedItemList = new ArrayList<ListItem>();
				break;
			default:
				break;
			}
			return mBufferedItemList;
		}
	
		@Override
		protected ArrayList<ListItem> getObjects(boolean forceRefresh, int offset, int count) {
			Log.d("AmazonNearbyMapActivity","AmazonNearbyMapActivity getObjects 2");
			ArrayList<ListItem> precStations = new ArrayList<ListItem>();
			ArrayList<? extends ListItem> stations = null;
			// Paging variant: with a valid cache it fetches the next page only when the cache is
			// shorter than offset + count, e.g. 20 cached with offset 20 and count 20 gives 20 <
			// 40, so stations 20 to 39 are requested.
			if (!forceRefresh && getDataContainerBeta().isNearbyPlace(mLatitude, mLongitude) && !getDataContainerBeta().getStations(StationObjectsContainer.Type.nearby).isEmpty()) {
	
				if (getDataContainerBeta().getStations(StationObjectsContainer.Type.nearby).size() < offset
						+ count) {
					stations = SoundTrackerDAO.getInstance().getNearbyStations(getMyGeo(), offset,count, wrJson, ON_AIR);
					ArrayList<Station> newStations = getDataContainerBeta().getStations(StationObjectsContainer.Type.nearby);
	
					// precStations keeps the stations known before this page, so the people tab
					// can leave out owners already shown.
					precStations.addAll(newStations);
					newStations.addAll((ArrayList<Station>) stations);
					getDataContainerBeta().setNearbyStations(newStations, mLatitude, mLongitude);
					// An empty page from a successful call means the server has no more stations,
					// so paging stops.
					if(SoundTrackerDAO.successCheck && stations.size() == 0){
						setIsListFinished(true);
					}
				} else {
					stations = getDataContainerBeta().getStations(StationObjectsContainer.Type.nearby);
					// When the cache already covers the request, the offset is rewound to the
					// start of the last full page, e.g. 45 cached with a page size of 20 gives 20
					// * (2 - 1) = 20.
					int restoredOffset = getCount() * (stations.size() / getCount() - 1);
					setOffset( restoredOffset);
				}
	
			} else {
				// A forced refresh or a new place restarts paging from the first page and replaces
				// the cache.
				setIsPagingEnabled(true);
				setIsListFinished(false);
				resetOffset();
				stations = SoundTrackerDAO.getInstance().getNearbyStations(getMyGeo(), getOffset(), count, wrJson, ON_AIR);
				getDataContainerBeta().setNearbyStations(
						(ArrayList<Station>) stations, mLatitude, mLongitude);
			}
	
			switch (currentDataType) {
			case STATION:
				mBufferedItemList = (ArrayList<ListItem>) stations;
				break;
			case FRIEND:
				ArrayList<ListItem> precStatNoDupl = getUniqueOwners(getOwners(precStations));
				ArrayList<ListItem> actStatNoDupl = getUniqueOwners(getOwners((ArrayList<ListItem>) stations));
				// Owners already seen in earlier pages are removed by equals, so only new people
				// are appended to the list.
				actStatNoDupl.removeAll(precStatNoDupl);
				mBufferedItemList = actStatNoDupl;
				break;
			case UNSPECIFIED: // map
				mBufferedItemList = new ArrayList<ListItem>();
				break;
			default:
				break;
			}
			// Counters are refreshed from the whole cache after the update, not from just this
			// page.
			stations = getDataContainerBeta().getStations(StationObjectsContainer.Type.nearby);
			initNearbyBar(R.id.stations_count, stations.size());
			initNearbyBar(R.id.friends_count,
					getUniqueOwners(getOwners((ArrayList<ListItem>) stations))
							.size());
			return mBufferedItemList;
		}
		
		@Override
		protected void reloadData() {
			// Pushes the buffered list from the last getObjects into the view once the base reload
			// has run.
			super.reloadData();
			refreshList(mBufferedItemList);	
		}
	
		public void refreshLocation() {
			// A refresh always returns to the station type, and marking the event as ACTION_BAR
			// keeps the finished load from recentering the map.
			currentDataType = DataType.STATION;
			lastMotionEvent = AmazonBaseFragment.ActionEvent.ACTION_BAR;
			setIsListFinished(false);
			init(true);
		}

	
		private Geo getMyGeo() {
			// Builds a box 0.1 degrees around the current position, e.g. latitude 45.0 gives 44.9
			// to 45.1, for the nearby query.
			Geo geo = new Geo();
			double delta = 0.1;
			geo.setX1(mLatitude - delta);
			geo.setX2(mLatitude + delta);
			geo.setY1(mLongitude - delta);
			geo.setY2(mLongitude + delta);
			return geo;
		}
	
		/**
		 * Posts the text update to the UI thread so getObjects can call it from any thread; a
		 * NullPointerException from a detached activity or view is caught and printed.
		 */
		public void initNearbyBar(final int resId, final int value) {
			try {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AQuery aq = getAquery().recycle(getView());
						aq.id(resId).text(String.valueOf(value));
					}
				});
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	
		@Override
		protected int getLayoutId() {
			return R.layout.nearby_amazon;
		}
	
		@Override
		protected int getListLayoutId() {
			// Stations use the grid; people and map mode use the list.
			return currentDataType == DataType.STATION ? R.id.grid : R.id.list;
		}
	
		@Override
		protected int getAbsListViewId() {
			return currentDataType == DataType.STATION ? R.id.grid : super
					.getAbsListViewId();
		}
	
	
	
		@Override
		protected void onItemClickListener(final ListItem object, int position) {
			// Only station items react to a click; other types are ignored.
			switch (object.getType()) {
	
			case STATION:
				showPlayer((Station) object);
				break;
			default:
				break;
			}
		}
	
		@Override
		public void onCreate(Bundle savedInstanceState) {
	
			super.onCreate(savedInstanceState);
			setIsPagingEnabled(IS_PAGING_ENABLED);
			setCount(COUNT);
	
		}
	
		/**
		 * Builds an owner Friend from the station's owner fields and attaches it, then stores the
		 * station globally before navigating, so the player can read it when it opens.
		 */
		private void showPlayer(Station object) {
			Station station = object;
			Friend f = new Friend();
			f.setName(station.getOwnerName());
			f.setAddress(station.getOwnerLocation());
			f.setId(station.getOwnerId());
			f.setOwnerImageURL(station.getOwnerImage());
			station.setOwner(f);
			UIFacade.setStation(station);
			UIFacade.setStationForComments(station);
			FUtil.playNearblyMusic();
			UIFacade.setFriend(getUser());
			Navigator.showPlayer(getActivity(), false);
		}
	
		private View.OnClickListener createClickListener() {
			return new View.OnClickListener() {
	
				@Override
				public void onClick(View view) {
	
					DataType newDataType = null;
	
					// play_station buttons carry their Station in the view tag; the three panel
					// buttons pick a data type, mirroring the tabs.
					switch (view.getId()) {
					case R.id.play_station:
						showPlayer((Station) view.getTag());
						break;
					case R.id.nearby_stations_bg:
						newDataType = DataType.STATION;
						break;
					case R.id.nearby_people_bg:
						newDataType = DataType.FRIEND;
						break;
					case R.id.map_bg:
						newDataType = DataType.UNSPECIFIED;
						break;
					}
					// Clicking the panel that is already active does nothing, which avoids a
					// needless rebuild.
					if (newDataType != null && !currentDataType.equals(newDataType)) {
						currentDataType = newDataType;
						setPanelBackground();
						ArrayList<? extends ListItem> listItems = new ArrayList<ListItem>();
						switch (view.getId()) {
						case R.id.nearby_stations_bg:
							listItems = getDataContainerBeta().getStations(
									StationObjectsContainer.Type.nearby);
							break;
						case R.id.nearby_people_bg:
							// The people list comes from the cached stations' owners, with
							// duplicates removed, rather than from a separate request.
							listItems = getDataContainerBeta().getStations(
									StationObjectsContainer.Type.nearby);
							listItems = getUniqueOwners(getOwners((ArrayList<ListItem>) listItems));
							break;
						case R.id.map_bg:
							 listItems = new ArrayList<ListItem>();
							break;
						}
						initListViewData((List<ListItem>) listItems);
					}
				
				}
	
			};
		}
	
		@Override
		protected ItemAdapter initItemAdapter(List<ListItem> objects) {
			ItemAdapter adapter;
			// The friend adapter is used only when the list is empty or actually holds Friend
			// objects, so a station list still buffered after a tab switch falls back to the base
			// adapter. Sorting happens in place on the passed list.
			if (currentDataType == DataType.FRIEND && objects!=null && (objects.size()==0 || objects.get(0) instanceof Friend)){
				List<? extends ListItem> temp = objects;
				List<Friend> friends=(List<Friend>) temp;
				Collections.sort(friends, new LiveFriendsComparator());
				adapter =new AmazonNearbyFriendAdapter(this, (ArrayList<Friend>) friends);
			}else{
				adapter=super.initItemAdapter(objects);
			}
			
			return adapter;
		}
	
		/**
		 * Turns each station into a Friend for its owner: id, online flag as the string "true" or
		 * "false", live flag, and name, image and city when present. A null station still adds a
		 * Friend with none of these set.
		 */
		private ArrayList<ListItem> getOwners(ArrayList<ListItem> listItems) {
			ArrayList<ListItem> owners = new ArrayList<ListItem>();
			for (ListItem listItem : listItems) {
				Station station = (Station) listItem;
				Friend friend = new Friend();
				if (station != null) {
					friend.setId( station.getOwnerId());
					friend.setOnline("false");
					if (station.isOwnerOnline()) {
						friend.setOnline("true");
					}
					friend.setLive(station.isLiveStation());
				}
	
				if (station != null && station.getOwnerName() != null) {
					friend.setName( station.getOwnerName());
				}
	
				if (station != null && station.getOwnerImage() != null) {
					friend.setOwnerImageURL( station.getOwnerImage());
				}
	
				if (station != null && station.getOwnerLocation() != null) {
					friend.setCity(station.getOwnerLocation());
				}
	
				owners.add(friend);
			}
			return owners;
		}
	
	
		@Override
		protected void initListViewData(List<ListItem> objectList) {
			// Shows only the view that fits the type and hides both in map mode; the list view is
			// then switched to the visible one before the base class binds data.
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
	
			setAbsListView( (AbsListView) getRoot().findViewById(getAbsListViewId()));
			super.initListViewData(objectList);
		}
	
		/**
		 * Keeps the first item seen for each id, so two stations by one owner yield one person.
		 * The result follows HashMap value order, not input order.
		 */
		private ArrayList<ListItem> getUniqueOwners(ArrayList<ListItem> friends) {
			HashMap<Long, ListItem> map = new HashMap<Long, ListItem>();
			for (ListItem listItem : friends) {
				if (!map.containsKey(listItem.getItemId())) {
					map.put(listItem.getItemId(), listItem);
				}
			}
			return new ArrayList<ListItem>(map.values());
		}
	
		/**
		 * Highlights the panel for the current type; map mode also hides the curtain and list so
		 * the map underneath is visible.
		 */
		private void setPanelBackground() {
			getView().findViewById(R.id.curtain).setVisibility(View.VISIBLE);
			getListView().setVisibility(View.VISIBLE);
			if (currentDataType == DataType.STATION) {
				((ImageView) getView().findViewById(R.id.nearby_stations_bg))
						.setImageResource(R.drawable.selected_panel);
				((ImageView) getView().findViewById(R.id.nearby_people_bg))
						.setImageResource(R.drawable.stations_panel);
				((ImageView) getView().findViewById(R.id.map_bg))
				.setImageResource(R.drawable.map_btn_bg);
			} else if (currentDataType == DataType.FRIEND) {
				((ImageView) getView().findViewById(R.id.nearby_stations_bg))
						.setImageResource(R.drawable.stations_panel);
				((ImageView) getView().findViewById(R.id.nearby_people_bg))
						.setImageResource(R.drawable.selected_panel);
				((ImageView) getView().findViewById(R.id.map_bg))
					.setImageResource(R.drawable.map_btn_bg);
			} else {
				((ImageView) getView().findViewById(R.id.nearby_stations_bg))
						.setImageResource(R.drawable.stations_panel);
				((ImageView) getView().findViewById(R.id.nearby_people_bg))
						.setImageResource(R.drawable.stations_panel);
				((ImageView) getView().findViewById(R.id.map_bg))
						.setImageResource(R.drawable.selected_map_bg);
				getView().findViewById(R.id.curtain).setVisibility(View.INVISIBLE);
				getListView().setVisibility(View.INVISIBLE);
			}
		}
	
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View view = super.onCreateView(inflater, container, savedInstanceState);
	
			view.findViewById(R.id.nearby_people_bg).setOnClickListener(
					clickListener);
			view.findViewById(R.id.nearby_stations_bg).setOnClickListener(
					clickListener);
			view.findViewById(R.id.map_bg).setOnClickListener(
					clickListener);
	
			return view;
		}
	
	
		@Override
		public void onLoadFinished(Loader<List<ListItem>> loader, List<ListItem> items) {
			super.onLoadFinished(loader, items);
			((AmazonNearbyMapActivity) getActivity()).onLoadFinished(items,
					lastMotionEvent != AmazonBaseFragment.ActionEvent.ACTION_BAR );
		}
	    
		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			
			DataType newDataType = null;
	
			// Tab positions 0, 1 and 2 map to stations, people and map, matching the order in
			// which onResume adds them.
			switch (tab.getPosition()) {
		
			case 0:
				newDataType = DataType.STATION;
				break;
			case 1:
				newDataType = DataType.FRIEND;
				break;
			case 2:
				newDataType = DataType.UNSPECIFIED;
				break;
	
			}
			if (!currentDataType.equals(newDataType)) {
				currentDataType = newDataType;
				setPanelBackground();
				ArrayList<? extends ListItem> listItems = new ArrayList<ListItem>();
				switch (tab.getPosition()) {
				case 0:
					// Each tab switch sends its own event to both tracking helpers before loading
					// the tab's cached data.
					GAUtil.sendNearbyList(getActivity());
					AdWordsUtil.sendNearbyList(getActivity());
					listItems = getDataContainerBeta().getStations(
							StationObjectsContainer.Type.nearby);
					break;
				case 1:
					GAUtil.sendNearbyPeople(getActivity());
					AdWordsUtil.sendNearbyPeople(getActivity());
					listItems = getDataContainerBeta().getStations(
							StationObjectsContainer.Type.nearby);
					listItems = getUniqueOwners(getOwners((ArrayList<ListItem>) listItems));
					break;
				case 2:
					GAUtil.sendNearbyMap(getActivity());
					AdWordsUtil.sendNearbyMap(getActivity());
					 listItems = new ArrayList<ListItem>();
					break;
				}
				initListViewData((List<ListItem>) listItems);
			}
		}
		@Override
		public void onResume() {
			
			super.onResume();
			
	
			setPanelBackground();
			actionBar = getActivity().getActionBar();
			if (actionBar != null){
				
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
				// Tabs are rebuilt on every resume; removing them first keeps repeated resumes
				// from adding duplicates.
				actionBar.removeAllTabs();
	
				actionBar.addTab(actionBar
						.newTab()
						.setText(getApplicationContext().getString(R.string.stations))
						.setTabListener(this));
				actionBar.addTab(actionBar
						.newTab()
						.setText(getApplicationContext().getString(R.string.people))
						.setTabListener(this));
			
				
				// The map tab is left out for one store build, so only positions 0 and 1 exist
				// there.
				if (AppReleaseSettings.STORE != AppReleaseSettings.Store.NOOK) {
					actionBar
							.addTab(actionBar
									.newTab()
									.setText(getApplicationContext().getString(R.string.map))
									.setTabListener(this));
				}
				
				// Restores the saved tab, which also calls onTabSelected for it.
				actionBar.setSelectedNavigationItem(getDataContainerBeta().getNearbyTabState());
			}
			
		}
		
		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	
		}
	
		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	
		}
		
		@Override
		public void onStop() {
			super.onStop();
			// Takes tabs off the shared action bar so screens opened next do not inherit them.
			if (actionBar != null){
			actionBar.removeAllTabs();
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			}
		}
		/**
		 * Orders live friends before others; Collections.sort is stable, so the order within each
		 * group is kept.
		 */
		public class LiveFriendsComparator implements Comparator<Friend>
		{
			@Override
			public int compare(Friend f1, Friend f2) {
				boolean b1=f1.isLive();
				boolean b2=f2.isLive();
				return b1==b2?0:b1?-1:1;// live friends come first
			}
			
		}
	
	}
}
