/*
 * Screen for the last step of building a station: it shows the chosen artists, a name field, a
 * place picker, a small fixed map and Twitter, Facebook and Foursquare share boxes. The screen
 * reads and edits one shared CreateStationData draft from UIFacade. onCreate must fetch that draft
 * before onCreateView reads it. onActivityCreated places a map fragment under TAG, and onResume
 * looks it up. The create button or the done menu item runs NewStationTask, which creates the
 * station off the UI thread, shares it and records analytics. Its onPostExecute then opens the
 * player and pops this screen.
 */
package fm.soundtracker.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.facebook.Session;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import fm.soundtracker.FoursquareLogin;
import fm.soundtracker.R;
import fm.soundtracker.SoundTrackerApplication;
import fm.soundtracker.analytics.google.CreateStationEventType;
import fm.soundtracker.artist.Artist;
import fm.soundtracker.data.AppSettings;
import fm.soundtracker.data.CreateStationData;
import fm.soundtracker.data.Friend;
import fm.soundtracker.data.Place;
import fm.soundtracker.data.Station;
import fm.soundtracker.interfaces.StationObjectsContainer;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.ui.event.ProgressAsyncTask;
import fm.soundtracker.util.AdWordsUtil;
import fm.soundtracker.util.AuthUtils;
import fm.soundtracker.util.FUtil;
import fm.soundtracker.util.FacebookUtil;
import fm.soundtracker.util.GAUtil;
import fm.soundtracker.util.MixpanelUtil;
import fm.soundtracker.util.Navigator;
import fm.soundtracker.util.TwitterUtil;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

/**
 * Each registered button and artist overlay sends its clicks to onClick; the three share boxes and
 * the name field have their own anonymous listeners, which are set up in onCreateView.
 */
public class CreateStationMapFragment extends BaseFragment implements View.OnClickListener{

    /**
     * Used both as this screen's tag and as the tag of the child map fragment, which initMapView
     * and onDestroy find by this value.
     */
    public static final String TAG = "create_station_map";

    /**
     * Minimum artist-list sizes: a slot holds an artist only when the list has at least this many
     * entries. For example, slot 2 is filled when size is 2 or more.
     */
    private static int FIRST_ARTIST_SEL = 1;
    private static int SECOND_ARTIST_SEL = 2;
    private static int THIRD_ARTIST_SEL = 3;

    /**
     * Zero-based list indexes for the three slots, passed to alert and then to updateStationPanel.
     */
    private static int FIRST_SLOT = 0;
    private static int SECOND_SLOT = 1;
    private static int THIRD_SLOT = 2;

    /**
     * The shared draft from UIFacade. Because of setRetainInstance it survives configuration
     * changes. NewStationTask swaps UIFacade's draft for a new one, but this field keeps the old
     * object.
     */
    private CreateStationData mData;
    /**
     * AQuery bound to mRoot; it is rebuilt on each onCreateView, so every view lookup in this
     * class goes through the current layout.
     */
    private AQuery aq;
    private View mRoot;
    /**
     * Stays null until initMapView gets a map from the child fragment; a null value makes
     * setUpMapIfNeeded retry on the next resume.
     */
    protected GoogleMap mapView;
    /**
     * Request code for the Foursquare login activity, matched in onActivityResult.
     */
    public int FOURSQUARE_LOGIN_REQUEST = 2;


    /**
     * Lets a Facebook login success start the write-permission request only once after each check
     * of the box; it is reset to false whenever the box is checked.
     */
    private boolean permissionAlreadyAsked = false;

    /**
     * Keeps the base action bar setup and only replaces the title.
     */
    @Override
    protected void initActionBar(ActionBar actionBar){
        super.initActionBar(actionBar);
        if(actionBar != null){
            actionBar.setTitle(R.string.create_station);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance, and with it mData, survives configuration changes. Views are
        // still rebuilt in onCreateView.
        setRetainInstance(true);

        // Must run before onCreateView, which reads mData right away to prefill the name, the
        // slots and the checkboxes.
        mData = UIFacade.getCreateStationData();


    }

    /**
     * Reapplies state that may have changed while the screen was hidden: the place, the map and
     * the cover image.
     */
    @Override
    public void onResume() {
        super.onResume();

        // A place stored in UIFacade overrides the button label and the draft's place on every
        // resume.
        if (UIFacade.getPlace() != null) {
            aq.id(R.id.btn_select_location).getButton().setText("@ " + UIFacade.getPlace().getName());
            mData.setPlace(UIFacade.getPlace());
        }
        else
        {
            // Without a place, Foursquare sharing is blocked. Unchecking runs the Foursquare
            // listener's unchecked branch (attached in onCreateView), which also stores false in
            // mData.
            aq.id(R.id.checkbox_foursquare_publish).getCheckBox().setEnabled(false);
            aq.id(R.id.checkbox_foursquare_publish).getCheckBox().setChecked(false);
        } 

        // The map fragment committed in onActivityCreated is looked up here by TAG rather than
        // right after the commit.
        setUpMapIfNeeded();

        if (mapView != null) {

            // userLocation's x and y are used as latitude and longitude. A marker is added there
            // and the camera animates to it at zoom level 17.
            final LatLng position = new LatLng(UIFacade.userLocation.x, UIFacade.userLocation.y);
            Marker pos = mapView.addMarker(new MarkerOptions()
                    .position(position)
                    .title("Hello"));

            CameraUpdate cu = CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(pos.getPosition(), 17));
            mapView.animateCamera(cu);

        }

        // The cover shows the first artist's image. With an empty list, get(0) throws and the
        // catch leaves the cover unchanged.
        try {
            Artist art = mData.getCreateStationArtists().get(0);
            getAquery().recycle(getView()).id(R.id.station_cover).image(art.getImageUrl(), true, true, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each time the activity is (re)created, a new map fragment is placed in R.id.map.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // Clearing the reference forces the next onResume to look up the new map fragment instead
        // of keeping a map from the old one.
        mapView = null;

        try {
            // replace drops any map fragment already in the container, so only one stays under
            // TAG.
            SupportMapFragment mapFragment = SupportMapFragment.newInstance();
            getChildFragmentManager().beginTransaction().replace(R.id.map,mapFragment,TAG).commit();	
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Keeps the lookup to one successful attempt; once mapView is set, later resumes reuse it.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mapView == null) {
            initMapView();
        }
    }

    /**
     * Finds the child fragment by TAG and asks it for its GoogleMap.
     */
    private void initMapView() {
        try {
            // If no fragment has TAG, the cast and the call fail on null, and the catch only logs
            // it, leaving mapView null.
            mapView = ((SupportMapFragment) getChildFragmentManager().findFragmentByTag(TAG)).getMap();
            if(mapView!=null){
                getView().findViewById(R.id.map).setVisibility(View.VISIBLE);
                // Zoom controls and zoom and scroll gestures are turned off, so the map stays
                // where onResume centers it.
                mapView.getUiSettings().setZoomControlsEnabled(false);
                mapView.getUiSettings().setZoomGesturesEnabled(false);
                mapView.getUiSettings().setScrollGesturesEnabled(false);
            }
            else {
                // With no map available the container is hidden, and the lookup is retried on the
                // next resume.
                getView().findViewById(R.id.map).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the views from mData each time. Values are put into the name field and checkboxes
     * before their listeners are attached, so that setup does not fire the listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.create_station_map, container, false);

        aq = new AQuery(mRoot);

        aq.id(R.id.btn_select_location).clicked(this);

        // An existing name wins. Otherwise the first artist's name is used and written back. For
        // example, with artists [A, B] and no name, the field and mData both get "A".
        if (mData.getName() != null){
            aq.id(R.id.edit_text_station_name).getEditText().setText(mData.getName());
        } else if (mData.getCreateStationArtists().size() > 0){
            String stationName = mData.getCreateStationArtists().get(0).getName();
            aq.id(R.id.edit_text_station_name).getEditText().setText(stationName);
            mData.setName(stationName);
        }
        aq.id(R.id.create_station).clicked(this);
        // Attached after the prefill above, so each later edit, including setText calls in
        // updateStationPanel, copies the field into mData.
        aq.id(R.id.edit_text_station_name).getEditText().addTextChangedListener(new TextWatcher(){
            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                mData.setName(s.toString());
            }

        });

        // For each of the first n artists (up to three), the empty slot button is hidden and its
        // overlay shows the artist's image and name. For example, with two artists, slots 1 and 2
        // are filled and slot 3 stays a button.
        if(mData.getCreateStationArtists().size() >= 3){
            aq.id(R.id.btn_artist_3).getView().setFocusable(false);
            aq.id(R.id.btn_artist_3).visibility(View.GONE);
            aq.id(R.id.btn_artist_3_overlay).image(mData.getCreateStationArtists().get(2).getImageUrl(), true, true, 0, 0, null, 0, 1.0f);
            aq.id(R.id.btn_artist_3_overlay).visibility(View.VISIBLE);
            aq.id(R.id.artist_name_3).text(mData.getCreateStationArtists().get(2).getName());
        }


        if(mData.getCreateStationArtists().size() >= 2){
            aq.id(R.id.btn_artist_2).getView().setFocusable(false);
            aq.id(R.id.btn_artist_2).visibility(View.GONE);
            aq.id(R.id.btn_artist_2_overlay).image(mData.getCreateStationArtists().get(1).getImageUrl(), true, true, 0, 0, null, 0, 1.0f);
            aq.id(R.id.btn_artist_2_overlay).visibility(View.VISIBLE);
            aq.id(R.id.artist_name_2).text(mData.getCreateStationArtists().get(1).getName());
        }

        if(mData.getCreateStationArtists().size() >= 1){
            aq.id(R.id.btn_artist_1).visibility(View.GONE);
            aq.id(R.id.btn_artist_1_overlay).image(mData.getCreateStationArtists().get(0).getImageUrl(), true, true, 0, 0, null, 0, 1.0f);
            aq.id(R.id.btn_artist_1_overlay).visibility(View.VISIBLE);
            aq.id(R.id.btn_artist_1).getView().setFocusable(false);
            aq.id(R.id.artist_name_1).text(mData.getCreateStationArtists().get(0).getName());
        }

        // Both the empty-slot buttons and the filled overlays are registered, so onClick sees
        // every slot in either state.
        aq.id(R.id.btn_artist_1).clicked(this);
        aq.id(R.id.btn_artist_2).clicked(this);
        aq.id(R.id.btn_artist_3).clicked(this);

        aq.id(R.id.btn_artist_1_overlay).clicked(this);
        aq.id(R.id.btn_artist_2_overlay).clicked(this);
        aq.id(R.id.btn_artist_3_overlay).clicked(this);

        // The stored choice is applied before the listener exists, so restoring it starts no
        // login.
        aq.id(R.id.checkbox_tweet).getCheckBox().setChecked(mData.isShareViaTwitter());
        // A check sticks only with an authenticated Twitter handle. Otherwise the box goes back to
        // unchecked and a sign-in dialog opens, and its result sets the box.
        aq.id(R.id.checkbox_tweet).getCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, boolean isChecked) {
                if(isChecked){
                    if(UIFacade.getTwitterHandle()!=null && UIFacade.getTwitterHandle().authentificated()){
                        mData.setShareViaTwitter(isChecked);
                    } else {
                        // This programmatic uncheck runs this listener again through its else
                        // branch, which also stores false.
                        compoundButton.setChecked(false);
                        mData.setShareViaTwitter(false);

                        // Both callbacks post their work to the UI thread before touching the
                        // checkbox and mData.
                        AuthUtils.OnLoginListener listener = new AuthUtils.OnLoginListener(){
                            @Override
                            public void onLoginSuccess(final Friend user) {
                                getActionBarActivity().runOnUiThread(new Runnable(){
                                    @Override
                                    public void run() {
                                        mData.setShareViaTwitter(true);
                                        compoundButton.setChecked(true);
                                    }

                                });
                            }

                            @Override
                            public void onLoginError() {
                                getActionBarActivity().runOnUiThread(new Runnable(){
                                    @Override
                                    public void run() {
                                        mData.setShareViaTwitter(false);
                                        compoundButton.setChecked(false);
                                    }

                                });
                            }

                        };
                        AuthUtils loginUtil = new AuthUtils(getActionBarActivity());
                        loginUtil.signInTwitterDialog(listener);
                    }

                } else {
                    mData.setShareViaTwitter(isChecked);
                }
            }
        });


        // Like the tweet box, the stored value is set before the listener is attached.
        aq.id(R.id.checkbox_facebook_publish).getCheckBox().setChecked(mData.isShareViaFacebook());
        Log.d("Facebook,","MDATAPUBLISHFACEBOOK"+mData.isShareViaFacebook());

        // Checking is accepted only when the active session already holds the write permission.
        // Otherwise the box goes back to unchecked, a Facebook login starts, and on success the
        // write permission is requested.
        aq.id(R.id.checkbox_facebook_publish).getCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, boolean isChecked) {
                if(isChecked){

                    // Resetting here lets a new check ask for the permission again after an
                    // earlier attempt.
                    permissionAlreadyAsked=false;

                    // The permission list is turned into a string and searched for the permission
                    // name, and a null session takes the login branch.
                    if (Session.getActiveSession()!=null && Session.getActiveSession().getPermissions().toString().contains(AuthUtils.FACEBOOK_WRITE_PERMISSION))
                    {
                        Log.i("onCheckedChanged", "onCheckedChanged 4");
                        mData.setShareViaFacebook(true);
                        compoundButton.setChecked(true);
                        aq.id(R.id.checkbox_facebook_publish).getCheckBox().setChecked(true);
                    }
                    else
                    {
                        Log.d("Facebook session","NULL");

                        // The box stays unchecked until a later result confirms the permission in
                        // requestFacebookWriteAccess or onActivityResult.
                        compoundButton.setChecked(false);

                        mData.setShareViaFacebook(false);

                        AuthUtils loginUtil = new AuthUtils(getActionBarActivity());
                        loginUtil.connectToFacebook(new AuthUtils.OnLoginListener() {
                            @Override
                            public void onLoginSuccess(final Friend user) {
                                getActionBarActivity().runOnUiThread(new Runnable(){
                                    @Override
                                    public void run() {
                                        Log.i("onCheckedChanged", "onCheckedChanged 1");
                                        // Only the first success after a check starts the request,
                                        // so repeated success callbacks do not ask again.
                                        if (permissionAlreadyAsked==false) 
                                        {
                                            permissionAlreadyAsked=true;
                                            requestFacebookWriteAccess();
                                        }
                                    }

                                });
                            }

                            @Override
                            public void onLoginError() {
                                // A failed login keeps the box and the draft at false.
                                getActionBarActivity().runOnUiThread(new Runnable(){
                                    @Override
                                    public void run() {
                                        Log.i("onCheckedChanged", "onCheckedChanged 2");
                                        mData.setShareViaFacebook(false);
                                        compoundButton.setChecked(false);
                                    }

                                });
                            }

                        });
                    }

                }  
                else
                {
                    mData.setShareViaFacebook(isChecked);
                }
            }
        });

        // Like the other boxes, the stored value is set before the listener is attached.
        aq.id(R.id.checkbox_foursquare_publish).getCheckBox().setChecked(mData.isShareViaFourSquare());
        // With a stored Foursquare token, the check is saved at once. Without one, the login
        // activity starts, mData is left as it is, and onActivityResult decides the final state.
        aq.id(R.id.checkbox_foursquare_publish).getCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, boolean isChecked) {
                if(isChecked){
                    if(UIFacade.foursquareAccessToken==null){
                        // The box stays checked on screen while the login runs. For example, a
                        // cancelled login returns a result other than RESULT_OK, and
                        // onActivityResult then unchecks it and stores false.
                        startActivityForResult(new Intent(getActionBarActivity(),FoursquareLogin.class), FOURSQUARE_LOGIN_REQUEST);
                    }else{
                        mData.setShareViaFourSquare(isChecked);
                    }

                } else {
                    mData.setShareViaFourSquare(isChecked);
                }
            }
        });
        return mRoot;
    }

    /**
     * Removes the map fragment and the "location" places fragment added by showPlaces, each in its
     * own transaction.
     */
    @Override 
    public void onDestroy ()
    {
        super.onDestroy();
        Fragment fragment = getChildFragmentManager().findFragmentByTag(TAG);
        Fragment locationFragment = getChildFragmentManager().findFragmentByTag("location");
        if (fragment != null) {
            getChildFragmentManager().beginTransaction().remove(fragment).commit();
        }
        if (locationFragment != null) {
            getChildFragmentManager().beginTransaction().remove(locationFragment).commit();
        }
    }

    /**
     * The progress dialog is dismissed through a static call, so it does not outlive this screen
     * when a task is still running.
     */
    @Override
    public void onPause() {
        super.onPause();
        /**
         * In case we have to leave current view
         */
        ProgressAsyncTask.dismissDialog();
    }

    /**
     * If the permission is already there, the box is checked and saved directly. Otherwise a
     * publish-permission request starts, and onActivityResult's Facebook branch reads its result.
     * Only UnsupportedOperationException is caught here.
     */
    private void requestFacebookWriteAccess()
    {
        try {
            if (!Session.getActiveSession().getPermissions().toString().contains(AuthUtils.FACEBOOK_WRITE_PERMISSION))
            {
                AuthUtils.requestFacebookPublishPermissions(mActivity);
            }
            else
            {
                mData.setShareViaFacebook(true);
                aq.id(R.id.checkbox_facebook_publish).getCheckBox().setChecked(true);
            }
        }
        catch (UnsupportedOperationException uoe)
        {
            uoe.printStackTrace();
        }
    }

	/**
	 * Handles clicks on the artist slots, the location button and the create button.
	 */
	@Override
	public void onClick(View v) {
	    // Slot taps open the remove or edit dialog when the slot holds an artist. A tap on an
	    // empty slot records a tracking step and pops back to the previous screen.
	    switch (v.getId()) {
	    case R.id.btn_cancel:
	        // Replaces the draft held by UIFacade with a new empty one; mData here still points at
	        // the old object.
	        UIFacade.setCreateStationData(new CreateStationData());
	        break;
	    case R.id.btn_artist_1_overlay:
	    case R.id.btn_artist_1:
	        // For example, with one artist, a tap on slot 1 passes the size check and opens the
	        // dialog for index 0. Only this branch also logs a first-artist selection event when
	        // it pops back.
	        if(mData!=null && mData.getCreateStationArtists().size()>=FIRST_ARTIST_SEL){
	            alert(FIRST_SLOT);
	        } else{
	            GAUtil.createStationEvents(getApplicationContext(), CreateStationEventType.SELECT_FIRST_ARTIST, getUser());
	            	GAUtil.trackCreateStationSteps(getApplicationContext(), false);
	            	AdWordsUtil.trackCreateStationSteps(getApplicationContext(), false);
	            getFragmentManager().popBackStackImmediate();
	        }
	        break;
	    case R.id.btn_artist_2_overlay:
	    case R.id.btn_artist_2:
	        if(mData!=null && mData.getCreateStationArtists().size()>=SECOND_ARTIST_SEL){
	            alert(SECOND_SLOT);
	        } else{
	            	GAUtil.trackCreateStationSteps(getApplicationContext(), false);
	            	AdWordsUtil.trackCreateStationSteps(getApplicationContext(), false);
	            getFragmentManager().popBackStackImmediate();
	        }
	        break;
	    case R.id.btn_artist_3_overlay:
	    case R.id.btn_artist_3:
	        // Slot 3 uses equality, and slots 1 and 2 use at least. With two artists, 2 == 3
	        // fails, so a tap on slot 3 pops back.
	        if(mData!=null && mData.getCreateStationArtists().size()==THIRD_ARTIST_SEL){
	            alert(THIRD_SLOT);
	        } else{
	            	GAUtil.trackCreateStationSteps(getApplicationContext(), false);
	            	AdWordsUtil.trackCreateStationSteps(getApplicationContext(), false);
	            getFragmentManager().popBackStackImmediate();
	        }
	        break;
	    // Shows the places list; a chosen place comes back through onChange.
	    case R.id.btn_select_location:
	        showPlaces(true);
	        break;
	    case R.id.create_station:
	        // The name is checked from the field, not from mData, though the text watcher keeps
	        // them equal. An empty name shows a toast and starts no task.
	        String inputStationName = aq.id(R.id.edit_text_station_name).getEditText().getText().toString();
	        if(TextUtils.isEmpty(inputStationName)){
	            Toast.makeText(getApplicationContext(), R.string.enter_station_name, Toast.LENGTH_SHORT).show();
	        } else {
	            new NewStationTask(getActionBarActivity()).execute(mData);
	        }
	        break;

	    default:
	        break;
	    }
	}


	/**
	 * Registers this fragment as the list's listener and shows the list under the "location" tag,
	 * which onDestroy removes. The flag is passed on to showTopFragment unchanged.
	 */
	public void showPlaces(boolean b){
		PlacesListFragment fragment = new PlacesListFragment();
		fragment.setOnLocationChangeListener(this);
		showTopFragment(fragment, R.id.location_content, b, "location");

	}

	/**
	 * Handles the Foursquare login result and the Facebook authorize result; every request code is
	 * then passed to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == FOURSQUARE_LOGIN_REQUEST){
	        // Only RESULT_OK turns Foursquare sharing on; any other result stores false and
	        // unchecks the box.
	        boolean bResult = resultCode == Activity.RESULT_OK;
	        mData.setShareViaFourSquare(bResult);
	        aq.id(R.id.checkbox_foursquare_publish).getCheckBox().setChecked(bResult);
        }
		else if (requestCode==Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE) 
		{
            Log.i("onCheckedChanged", "onCheckedChanged 5");
			// The result must reach the session first so that its permissions are updated before
			// the check below.
			Session.getActiveSession().onActivityResult(mActivity, requestCode, resultCode, data);
        	// Facebook sharing is enabled only if the write permission is now in the session. When
        	// it is, AppSettings also records that write access was granted.
        	boolean bResult = Session.getActiveSession().getPermissions().toString().contains(AuthUtils.FACEBOOK_WRITE_PERMISSION);
        	mData.setShareViaFacebook(bResult);
        	aq.id(R.id.checkbox_facebook_publish).getCheckBox().setChecked(bResult);
	        if (bResult) 
	        	AppSettings.allowFacebookWritePermissions(mActivity.getApplicationContext());
        }

        super.onActivityResult(requestCode, resultCode, data); 
	}

	/**
	 * Removes the refresh item and shows the done item, inflating it only if the menu does not
	 * already have one.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    if(menu.findItem(R.id.menu_refresh)!=null){
	        menu.removeItem(R.id.menu_refresh);
	    }
	    if(menu.findItem(R.id.done)!=null){
	        menu.findItem(R.id.done).setVisible(true);
	    } else {
	        inflater.inflate(R.menu.done, menu);
	    }
	    super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * The done item runs the same name check and task as the create button. The event is still
	 * passed on to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    if (item.getItemId() == R.id.done) {
	        String inputStationName = aq.id(R.id.edit_text_station_name).getEditText().getText().toString();
	        if(TextUtils.isEmpty(inputStationName)){
	            Toast.makeText(getApplicationContext(), R.string.enter_station_name, Toast.LENGTH_SHORT).show();
	        } else {
	            new NewStationTask(getActionBarActivity()).execute(mData);
	        }
	    }
	    return super.onOptionsItemSelected(item);
	}

	/**
	 * Receives the place picked in the list (this fragment is set as its listener in showPlaces),
	 * then updates the button label and the draft.
	 */
	public void onChange(Place place) {
	    aq.id(R.id.btn_select_location).getButton().setText("@ " + place.getName());
	    mData.setPlace(place);
	}

	/**
	 * Creates the station with a progress dialog, builds the share text, posts to the chosen
	 * networks, resets the shared draft and sets analytics flags. onPostExecute then finishes on
	 * the UI thread.
	 */
	private class NewStationTask extends ProgressAsyncTask<CreateStationData, Void, Station>
	{
	    /**
	     * Share text built in doInBackground and used by the Facebook feed post in onPostExecute.
	     */
	    private String message = "";

	    private final Activity mTaskActivity;

	    public NewStationTask(Activity context) {
	        super(context, true);
	        mTaskActivity = context;
	    }

	    /**
	     * Takes the draft as its only argument. A null station makes this method return null, and
	     * onPostExecute then does nothing.
	     */
	    @Override
	    protected Station doInBackground(CreateStationData... stationData) {
	        Station station = null;
	        SoundTrackerDAO soundTrackerDao = SoundTrackerDAO.getInstance();
	        CreateStationData data = stationData[0];

	        // Runs before the create call, whatever the result.
	        FUtil.shareViaSoundtracker();

	        // Any exception from the create call is swallowed here, so a failure shows only as a
	        // null station.
	        try {
	            station = soundTrackerDao.createStationV3V4(stationData[0], getUser(), getApplicationContext());
	            station.setStationImageURL(data.getCreateStationArtists().get(0).getImageUrl());
	        } catch (Exception e) {

	        } finally {
	            // This return inside finally ends the task whenever creation failed. So the code
	            // below runs only with a non-null station, and its null check always passes.
	            if (station == null) return null;
	        }

	        if (station != null){

	            // For example, a station named "Rock" with a place "Cafe" gives " ♫ <created
	            // text>: Rock @ Cafe", followed on a new line by a short link. Without a place,
	            // the text stops after the name.
	            String message = " ♫ " + mTaskActivity.getString(R.string.created_station) + ": "+mData.getName();
	            if ((UIFacade.getPlace()) != null) {
	                message += " @ ";
	                message += UIFacade.getPlace().getName();
	                // The station id is placed into a fixed page address, which the DAO shortens
	                // before it is added to the message.
	                String url = String.format("http://www.radio-maker.example/app/station/%s", station.getStationId());
	                message +="\n" + soundTrackerDao.getShortUrl(url);

	                MixpanelUtil.SELECT_LOCATION=true;

	            }
	            else
	            {
	                MixpanelUtil.SELECT_LOCATION=false;
	            }
	            // Stored in the field because the local variable shadows it and onPostExecute
	            // needs the text.
	            this.message = message;

	            // The share choices come from the checkboxes, not from the flags in mData.
	            boolean shareViaTwitter = aq.id(R.id.checkbox_tweet).getCheckBox().isChecked();

	            if(shareViaTwitter)
	            {
	                TwitterUtil.tweetAsync(mTaskActivity, message, station.getStationId());
	                GAUtil.createStationEvents(mTaskActivity.getApplicationContext(), CreateStationEventType.PUBLISH_TO_TWITTER, getUser());
	                FUtil.sharePublishTwitter();
	                MixpanelUtil.PUBLISH_STATION_TWITTER= true;
	            }
	            else
	            {
	                MixpanelUtil.PUBLISH_STATION_TWITTER= false;
	            }


	            // The Facebook box here only records the action. The feed post itself happens in
	            // onPostExecute.
	            boolean shareViaFacebook = aq.id(R.id.checkbox_facebook_publish).getCheckBox().isChecked();

	            if(shareViaFacebook)
	            {
	                GAUtil.createStationEvents(mTaskActivity, CreateStationEventType.PUBLISH_TO_FACEBOOK, getUser());

	                FUtil.sharePublishFacebook();
	                FacebookUtil.actionCreateStation(station, true);
	                MixpanelUtil.PUBLISH_STATION_FACEBOOK= true;
	            }
	            else
	            {
	                MixpanelUtil.PUBLISH_STATION_FACEBOOK= false;
	            }

	            // The new draft lets the next station start empty. mData keeps the old draft,
	            // which onPostExecute still reads for the cover image.
	            UIFacade.setCreateStationData(new CreateStationData());
	            // The station is added to the application's container here and to the beta
	            // container in onPostExecute.
	            SoundTrackerApplication.getDataContainer().addStation(station, StationObjectsContainer.Type.my_stations);

	            Station.loadStationImage(mTaskActivity.getApplicationContext(), station);

	            // Shares the station under the current user's id with an empty third argument.
	            SoundTrackerDAO.getInstance().shareStation(String.valueOf(getUser().getId()), station, "");
	            // The save event is logged only if the fragment is still visible at this point.
	            if (isVisible())
	                GAUtil.createStationEvents(mTaskActivity, CreateStationEventType.SAVE_NEW_STATION, getUser());
	        }

	        // Sets one flag per filled slot. For example, two artists set first and second to true
	        // and third to false. These static flags are set before afterStationCreation runs in
	        // onPostExecute.
	        int sizeArtist = mData.getCreateStationArtists().size();
	        if (sizeArtist>0)
	        {
	            MixpanelUtil.SELECT_FIRST_ARTIST=true;
	        }
	        else
	        {
	            MixpanelUtil.SELECT_FIRST_ARTIST=false;
	        }

	        if (sizeArtist>1)
	        {
	            MixpanelUtil.SELECT_SECOND_ARTIST=true;
	        }
	        else
	        {
	            MixpanelUtil.SELECT_SECOND_ARTIST=false;
	        }

	        if (sizeArtist>2)
	        {
	            MixpanelUtil.SELECT_THIRD_ARTIST=true;
	        }
	        else
	        {
	            MixpanelUtil.SELECT_THIRD_ARTIST=false;
	        }

	        return station;
	    }



	    /**
	     * Text shown in the progress dialog while the task runs.
	     */
	    @Override
	    protected String getText() {
	        return getString(R.string.create_station);
	    }



	    /**
	     * Runs only when creation succeeded; a null station leaves the screen open with nothing
	     * else done.
	     */
	    @Override
	    protected void onPostExecute(final Station station) {
	        super.onPostExecute(station);

	        if (station != null)
	        {
	            getDataContainerBeta().addStation(station, StationObjectsContainer.Type.my_stations);

	            try{
	                // The feed post also needs the fragment to be visible. It uses the message
	                // built in doInBackground.
	                boolean shareViaFacebook = aq.id(R.id.checkbox_facebook_publish).getCheckBox().isChecked();
	                if(shareViaFacebook && isVisible())
	                {

	                    getActionBarActivity().runOnUiThread(new Runnable(){
	                        @Override
	                        public void run() {
	                            FacebookUtil.actionPublishFeed(message, null, station , true);
	                        }
	                    });
	                }

	                // Sets the station image again from the first artist of the old draft. Any
	                // exception in this block is only logged, and the steps below still run.
	                station.setStationImageURL(mData.getCreateStationArtists().get(0).getImageUrl());

	            }
	            catch (IllegalStateException ise)
	            {
	                ise.printStackTrace();
	            }
	            catch (Exception e){
	                e.printStackTrace();
	            }

	            // Tracking is finished and the station is made current before the player opens.
	            GAUtil.finishCreateStationSteps(getApplicationContext());
	            AdWordsUtil.finishCreateStationSteps(getApplicationContext());
	            GAUtil.stationStart(getApplicationContext(), station);
	            UIFacade.setStation(station);
	            UIFacade.setStationForComments(station);
	            MixpanelUtil.afterStationCreation(station.getStationId());
	            try {
	                // Open the player, then leave this screen (popping detaches it from its
	                // activity). Failures, such as popping after state was saved, are only logged.
	                Navigator.showPlayer(getActionBarActivity(), true);
	                getFragmentManager().popBackStackImmediate();

	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }
	    }
	}

	/**
	 * Offers remove, edit or cancel for the artist at index n. The title is the artist's name, or
	 * the app name if that name is null.
	 */
	private void alert(int n){
	    String removeArtist = getString(R.string.remove_artist);
	    String editArtist = getString(R.string.edit_artist);
	    String[] artistActions = {removeArtist, editArtist, getString(R.string.cancel)};
	    final int index = n;
	    
	    
	    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
	    alertDialog.setIcon(R.drawable.ic_launcher);
	    alertDialog.setTitle(mData.getCreateStationArtists().get(index).getName() == null ? getString(R.string.app_name) : mData.getCreateStationArtists().get(index).getName());
	    alertDialog.setItems(artistActions, new DialogInterface.OnClickListener() {

	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            // Item positions follow artistActions: 0 is remove, 1 is edit and 2 is cancel.
	            switch (which) {
	            // Remove deletes the artist, shifting later artists left, and redraws the slots
	            // from that index. Any error is only logged.
	            case 0:
	                try {
	                    mData.removeCreateStationArtist(index);
	                    updateStationPanel(index);
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	                break;
	            // Edit also deletes the artist and then pops back to the previous screen, without
	            // the try used by remove.
	            case 1:
	                mData.removeCreateStationArtist(index);
	                updateStationPanel(index);
	                getFragmentManager().popBackStackImmediate();
	                break;
	            case 2:
	                dialog.dismiss();
	                break;

	            default:
	                break;
	            }
	        }
	    });
	    alertDialog.show();
	}

	/**
	 * Redraws the slots after the artist at index was removed from the list, which moved later
	 * artists down by one. A list read past its end throws, and the catch stops the redraw at that
	 * point.
	 */
	public void updateStationPanel(int index){
	    switch (index) {

	    // For example, with [A, B, C] and A removed, the list is [B, C]. Slot 1 shows B, the cover
	    // and the name become B, slot 2 shows C and slot 3 becomes a button. With [A, B], slot 1
	    // shows B, and reading index 1 throws, so slot 2 stays cleared.
	    case 0:
	        aq.id(R.id.btn_artist_1).getView().setFocusable(true);
	        aq.id(R.id.btn_artist_1).visibility(View.VISIBLE);
	        aq.id(R.id.btn_artist_1_overlay).visibility(View.GONE);
	        aq.id(R.id.artist_name_1).text("");
	        
	        // Removing the last artist clears the name and pops back. Then get(0) throws, and the
	        // catch ends the redraw.
	        if (mData.getCreateStationArtists() != null && mData.getCreateStationArtists().isEmpty() ) {
	                // wipe out name and get back to select artist
	                mData.setName(null);
	                getFragmentManager().popBackStackImmediate(); 
	            }
	            
	        
	    try {
	        if (mData.getCreateStationArtists() != null && mData.getCreateStationArtists().get(0) != null) {
	            aq.id(R.id.btn_artist_1).visibility(View.GONE);
	            aq.id(R.id.btn_artist_1_overlay).image(mData.getCreateStationArtists().get(0).getImageUrl(), true, true, 0, 0, null, 0, 1.0f);
	            aq.id(R.id.btn_artist_1_overlay).visibility(View.VISIBLE);
	            aq.id(R.id.btn_artist_1).getView().setFocusable(false);
	            aq.id(R.id.artist_name_1).text(mData.getCreateStationArtists().get(0).getName());

	            aq.id(R.id.btn_artist_2).getView().setFocusable(true);
	            aq.id(R.id.btn_artist_2).visibility(View.VISIBLE);
	            aq.id(R.id.btn_artist_2_overlay).visibility(View.GONE);
	            aq.id(R.id.artist_name_2).text("");
	            aq.id(R.id.station_cover).image(mData.getCreateStationArtists().get(0).getImageUrl(),true,true,0,0,null,0,1.0f);
	            // Setting the field fires the text watcher, so mData's name also becomes the new
	            // first artist's name.
	            aq.id(R.id.edit_text_station_name).text(mData.getCreateStationArtists().get(0).getName());
	        }

	        if (mData.getCreateStationArtists() != null && mData.getCreateStationArtists().get(1) != null) {
	            aq.id(R.id.btn_artist_2).visibility(View.GONE);
	            aq.id(R.id.btn_artist_2_overlay).image(mData.getCreateStationArtists().get(1).getImageUrl(), true, true, 0, 0, null, 0, 1.0f);
	            aq.id(R.id.btn_artist_2_overlay).visibility(View.VISIBLE);
	            aq.id(R.id.btn_artist_2).getView().setFocusable(false);
	            aq.id(R.id.artist_name_2).text(mData.getCreateStationArtists().get(1).getName());
	        }

	        aq.id(R.id.btn_artist_3).getView().setFocusable(true);
	        aq.id(R.id.btn_artist_3).visibility(View.VISIBLE);
	        aq.id(R.id.btn_artist_3_overlay).visibility(View.GONE);
	        aq.id(R.id.artist_name_3).text("");
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    break;

	    // For example, [A, B, C] minus B becomes [A, C]: slot 2 shows C and slot 3 goes back to a
	    // button. [A, B] minus B becomes [A]: slot 2 stays cleared because reading index 1 throws.
	    case 1:
	        aq.id(R.id.btn_artist_2).getView().setFocusable(true);
	        aq.id(R.id.btn_artist_2).visibility(View.VISIBLE);
	        aq.id(R.id.btn_artist_2_overlay).visibility(View.GONE);
	        aq.id(R.id.artist_name_2).text("");

	        try {
	            if (mData.getCreateStationArtists() != null && mData.getCreateStationArtists().get(1) != null) {
	                aq.id(R.id.btn_artist_2).visibility(View.GONE);
	                aq.id(R.id.btn_artist_2_overlay).image(mData.getCreateStationArtists().get(1).getImageUrl(), true, true, 0, 0, null, 0, 1.0f);
	                aq.id(R.id.btn_artist_2_overlay).visibility(View.VISIBLE);
	                aq.id(R.id.btn_artist_2).getView().setFocusable(false);
	                aq.id(R.id.artist_name_2).text(mData.getCreateStationArtists().get(1).getName());

	                aq.id(R.id.btn_artist_3).getView().setFocusable(true);
	                aq.id(R.id.btn_artist_3).visibility(View.VISIBLE);
	                aq.id(R.id.btn_artist_3_overlay).visibility(View.GONE);
	                aq.id(R.id.artist_name_3).text("");

	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        break;

	    // Removing the third artist leaves nothing after it, so only slot 3 is cleared.
	    case 2:
	        aq.id(R.id.btn_artist_3).getView().setFocusable(true);
	        aq.id(R.id.btn_artist_3).visibility(View.VISIBLE);
	        aq.id(R.id.btn_artist_3_overlay).visibility(View.GONE);
	        aq.id(R.id.artist_name_3).text("");
	        break;
	    }
	}

	/**
	 * Going back from this screen drops the last artist when more than one is chosen. For example,
	 * [A, B, C] becomes [A, B], and a single artist stays.
	 */
	@Override
	public void onBackPressedCallback() {
	    super.onBackPressedCallback();
	    if(mData.getCreateStationArtists().size() > 1)
	        mData.getCreateStationArtists().remove(mData.getCreateStationArtists().size()-1);
	}
}
