/*
 * Lists places near the user so one can be picked as a station location. getObjects passes a
 * location and 50 to FoursquareUtils.getPlaces, works out each result's distance from
 * UIFacade.userLocation, and keeps the list in mBufferedItemList. The inner adapter draws its
 * rows, count and items straight from that buffer, not from the Item list it was built with.
 * Tapping a row records an analytics event, stores the place in UIFacade, pops this fragment and
 * hands the place to the CreateStationMapFragment registered through setOnLocationChangeListener,
 * so that registration has to happen before any row is clicked.
 */
package fm.soundtracker.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.google.android.gms.maps.model.LatLng;

import fm.soundtracker.R;
import fm.soundtracker.analytics.google.CreateStationEventType;
import fm.soundtracker.data.Place;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.util.FUtil;
import fm.soundtracker.util.FoursquareUtils;
import fm.soundtracker.util.GAUtil;
import fm.soundtracker.util.ImageStubUtil;
import fm.soundtracker.util.LocationUtil;

import greendroid.widget.ItemAdapter;
import greendroid.widget.item.Item;
import greendroid.widget.item.SubtitleItem;

import java.util.ArrayList;
import java.util.List;

public class PlacesListFragment extends AbsListFragment<Place> {

    public static final String TAG = "location";

    /**
     * Set only by setOnLocationChangeListener; onItemClickListener calls onChange on it without a
     * check, so it must be set before a row is clicked.
     */
    private CreateStationMapFragment createStationMapFragment;

    LocationItemAdapter mAdapter;

    @Override
    protected void initActionBar(final ActionBar actionBar) {
        if (actionBar != null) {
            actionBar.show();

            actionBar.setTitle(getString(R.string.select_location));

        }
    }

    @Override
    protected void init(View v) {
        // The layout's progress bar stays hidden here, and setItemsCanFocus(false) keeps child
        // views from taking focus so a row click reaches the list.
        v.findViewById(R.id.progressBar1).setVisibility(View.GONE);
        ((ListView) v.findViewById(R.id.list)).setItemsCanFocus(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu may already hold items from another fragment: done is dropped, and an existing
        // refresh item is reused instead of inflating menu_refresh a second time.
        if (menu.findItem(R.id.done) != null) {
            menu.removeItem(R.id.done);
        }
        if (menu.findItem(R.id.refresh) != null) {
            menu.findItem(R.id.refresh).setVisible(true);
        } else {
            inflater.inflate(R.menu.menu_refresh, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    public void setOnLocationChangeListener(CreateStationMapFragment createStationMapFragment) {
        this.createStationMapFragment = createStationMapFragment;
    }


    @Override
    protected Item getListItem(final Place obj) {
        return new SubtitleItem(obj.getName(), obj.getAdress());
    }

    @Override
    protected ItemAdapter initItemAdapter(List<Place> objects) {
        ArrayList<Item> items = new ArrayList<Item>();
        if (objects != null) {
            for (Place p : objects) {
                Item i = getItem(p);
                items.add(i);
            }
        }
        // The Item list built here does not feed the rows, because getView, getCount and getItem
        // all read mBufferedItemList.
        return new LocationItemAdapter(getActionBarActivity(), items);
    }


    @Override
    protected ArrayList<Place> getObjects(boolean forceRefresh) {
        LatLng latLng = new LatLng(UIFacade.userLocation.x,UIFacade.userLocation.y);
        // Equal latitude and longitude, such as 0,0, are treated as no usable user location, and
        // the search falls back to LocationUtil.getLocation.
        if(latLng.latitude != latLng.longitude)
        mBufferedItemList = FoursquareUtils.getPlaces(latLng,50);
        else
            mBufferedItemList = FoursquareUtils.getPlaces(LocationUtil.getLocation(getApplicationContext()),50);



        // сразу же считаем для списка еще и дистанцию, выставить
        for(Place place : mBufferedItemList){
            // Distances are always measured from UIFacade.userLocation, even when the search used
            // the LocationUtil fallback.
            double lat1 = UIFacade.userLocation.x;
            double lon1 = UIFacade.userLocation.y;
            double lat2 = place.getLocation().getLatitude();
            double lon2 = place.getLocation().getLongitude();
            double kilometres = distance(lat1, lon1, lat2, lon2);
            // Formats to one decimal with locale grouping, so 1234.56 km becomes "1,234.6";
            // getView appends " km".
            place.setDistance(String.format("%1$,.1f", kilometres));
        }

        return mBufferedItemList;
    }

    @Override
    protected ArrayList<Place> getObjects(boolean forceRefresh, int offset, int limit) {
        return null;
    }

    /**
     * Great-circle distance in kilometres by the haversine formula. Example: from (0,0) to (0,1),
     * δLong is 0.017453 rad, a is about 7.615e-5, c is about 0.017453 rad, and d is 6370.99 ×
     * 0.017453, which is about 111.19 km.
     */
    private double distance(double lat1, double lon1, double lat2, double lon2) {
        double R = 6370.99; // Радиус земли в км
        double δLat = Math.toRadians(lat2 - lat1);
        double δLong = Math.toRadians(lon2 - lon1);
        double a = Math.sin(δLat / 2) * Math.sin(δLat / 2) +
                Math.sin(δLong / 2) * Math.sin(δLong / 2) * Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));
        // The atan2 form gives the central angle and stays accurate when a is close to 0 or 1.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double d = R * c;
        return d;
    }

    @Override
    protected int getListLayoutId() {
        return R.layout.create_station_location;
    }

    @Override
    protected void onItemClickListener(Place object, int position) {
        GAUtil.createStationEvents(
                getApplicationContext(),
                CreateStationEventType.SELECT_LOCATION,
                getUser());

        // The place is saved in UIFacade before the back stack is popped, and the pop runs
        // synchronously, so this list is gone before the map fragment receives the place.
        FUtil.selectLocation();
        UIFacade.setPlace(object);
        getFragmentManager().popBackStackImmediate();
        createStationMapFragment.onChange(object);

    }

    private class LocationItemAdapter extends ItemAdapter {

        public LocationItemAdapter(Context context) {
            super(context);
        }

        public LocationItemAdapter(ActionBarActivity actionBarActivity, ArrayList<Item> items) {
            super(actionBarActivity, items);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getActionBarActivity().getLayoutInflater().inflate(R.layout.create_station_location_item, parent, false);
            }
            // recycle rebinds the shared AQuery to this row's view, so the id lookups below find
            // this row's widgets.
            AQuery aq = getAquery().recycle(convertView);
            // Positions index mBufferedItemList directly, which matches because getCount returns
            // that list's size.
            final Place location = mBufferedItemList.get(position);

            aq.id(R.id.title).text(location.getName());
            aq.id(R.id.subtitle).text(location.getAdress());
            aq.id(R.id.extra).text(location.getDistance() + " km");

            String tbUrl = "";
            int defaultRes = ImageStubUtil.getRndCoverStubResId();
            Bitmap default_img = aq.getCachedImage(defaultRes);
            // While shouldDelay reports true, a cached stub cover is shown. Otherwise the category
            // icon loads from getCategoryUrl with memory and file caching and is tinted in the
            // action bar colour.
            if (aq.shouldDelay(position, convertView, parent, tbUrl)) {
                aq.id(R.id.async_image).image(default_img);
            }else {
                aq.id(R.id.async_image).image(location.getCategoryUrl(),true, true, 0, 0, null, 0).getImageView().setColorFilter(getResources().getColor(R.color.actionbar));
            }

            return convertView;
        }

        /**
         * One view type for all rows lets any recycled convertView be reused for any position.
         */
        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public int getCount() {
            return mBufferedItemList.size();
        }

        @Override
        public Object getItem(int position) {
            return mBufferedItemList.get(position);
        }
    }

}
