/*
 * Builds and drives the app's sliding navigation menu. Once the host activity exists, it binds one
 * click listener to every menu row and renders the menu for the current user: signed in shows the
 * profile header, opaque rows, counters and push registration; signed out shows the login row and
 * translucent rows. A click on a row that needs a user while none exists opens the sign-in dialog.
 * Any other click posts the row id to a handler with a 300 ms delay and toggles the menu; the
 * handler then calls chooseAction, which navigates and highlights the row. The highlighted row id
 * lives in a static field, and every render reapplies it.
 */
package fm.soundtracker.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.device.messaging.ADM;
import com.amazon.device.messaging.development.ADMManifest;
import com.androidquery.AQuery;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import fm.soundtracker.AppReleaseSettings;
import fm.soundtracker.R;
import fm.soundtracker.SoundTrackerApplication;
import fm.soundtracker.SoundTrackerRootActivity;
import fm.soundtracker.data.AppSettings;
import fm.soundtracker.data.CommentsList;
import fm.soundtracker.data.Friend;
import fm.soundtracker.data.News;
import fm.soundtracker.notifications.NotificationsCommonUtilities;
import fm.soundtracker.notifications.NotificationsServerUtilities;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.util.FriendsFinderUtil;
import fm.soundtracker.util.Navigator;
import fm.soundtracker.util.SubscriptionUtils;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import java.util.ArrayList;
import java.util.List;

/**
 * Every UI call goes through mAQuery, which is created in onActivityCreated, so the methods that
 * touch views expect that callback to have run.
 */
public final class SlidingMenuFragment extends BaseFragment {
    
    public static final String TAG = "main_menu";

    /**
     * Static, so the selection outlives any single fragment instance. setActiveMenuItem writes it
     * and initMainMenu reapplies it; it starts on the news row.
     */
    private static int activeMenuItemId = R.id.sliding_menu_news;

    /**
     * The no-argument Handler uses the looper of the thread that constructs the fragment. msg.what
     * carries the clicked view id, which chooseAction switches on.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            chooseAction(msg.what);
        }
    };
    
    private AQuery mAQuery;
    private Typeface typefaceDefault;
    private Typeface typefaceBold;

    private View.OnClickListener mListener;

    private static final int NAVIGATION_CONSTANT = 1523;
    /**
     * Rows that need a signed-in user; isLoggedInAction searches this array. News, login and user
     * info are absent, so they work while signed out.
     */
    private final int[] loggedInMenuActions = new int[] { R.id.sliding_menu_favorites,
            R.id.sliding_menu_friends, R.id.sliding_menu_inbox, R.id.sliding_menu_nearby,
            R.id.sliding_menu_add_station, R.id.sliding_menu_stations, 
            R.id.sliding_menu_settings, R.id.sliding_menu_trendy, R.id.sliding_menu_recognize};

    /**
     * Refreshes the purchased-stations badge before re-rendering the menu. A valid, up-to-date
     * subscription hides the badge; otherwise it shows the remaining station count. A user without
     * purchase info, or a call made before mAQuery exists, throws NullPointerException, which is
     * printed and skipped.
     */
    @Override
    public void onResume() {
        super.onResume();
        
        try {
            if (getUser() != null){
                // The count is built before the subscription check, so it is computed even when
                // the badge ends up hidden.
                String count=Integer.toString(getUser().getPurchasedStationsInfo().getRemainingStations());
                if(SubscriptionUtils.isPurchasedSubscriptionValidAndUpdated(getUser().getPurchasedSubscriptionInfo())){
                    mAQuery.id(R.id.purchased_stations_count).invisible();
                } else {
                    mAQuery.id(R.id.purchased_stations_count).getTextView().setText(count);
                }
            }            
        }  catch (NullPointerException e) {
            e.printStackTrace();
        }      
        // Passing false only changes the log line; the signed-in branch of initMainMenu starts the
        // counter tasks either way.
        initMainMenu(false);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        // On first creation mAQuery is still null because it is built later, in onActivityCreated.
        // On recreation, recycle points the existing AQuery at the new view tree.
        View v = inflater.inflate(R.layout.sliding_menu, container, false);
        if (mAQuery != null) {
            mAQuery.recycle(v);
        }
        return v;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views keep a reference to this listener even after onStop nulls the field.
        mListener = new ClickListener();

        // Built on the activity, so id lookups search the activity's whole window rather than only
        // this fragment's view.
        mAQuery = new AQuery(getActionBarActivity());
        // Light is the normal row style; bold marks the selected row and the user name.
        typefaceDefault = Typeface.create("sans-serif-light", Typeface.NORMAL);
        typefaceBold = Typeface.create("sans-serif", Typeface.BOLD);

        mAQuery.id(R.id.sliding_menu_favorites).clicked(mListener);
        
        mAQuery.id(R.id.sliding_menu_friends).clicked(mListener);
        mAQuery.id(R.id.sliding_menu_inbox).clicked(mListener);
        mAQuery.id(R.id.sliding_menu_nearby).clicked(mListener);
        mAQuery.id(R.id.sliding_menu_news).clicked(mListener);
        mAQuery.id(R.id.sliding_menu_stations).clicked(mListener);

        mAQuery.id(R.id.sliding_menu_login).clicked(mListener);
        mAQuery.id(R.id.sliding_menu_user_info).clicked(mListener);
        mAQuery.id(R.id.sliding_menu_add_station).clicked(mListener);
        
        mAQuery.id(R.id.sliding_menu_settings).clicked(mListener);
        mAQuery.id(R.id.sliding_menu_trendy).clicked(mListener);
        mAQuery.id(R.id.sliding_menu_recognize).clicked(mListener);
        
        
        mAQuery.id(R.id.user_name).typeface(typefaceBold);

        initMainMenu(true);

    }

    /**
     * Reads the user on the calling thread, then applies all view changes through runOnUiThread,
     * which runs at once when already on the UI thread.
     */
    private void initMainMenu(boolean refreshCounters) {
    	Log.d("initMainMenu", "-----initMainMenu counters:"+refreshCounters);
        final Friend user = getUser();

        getActionBarActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // A null user means signed out. getUser returns null both when no user exists and
                // when the lookup throws.
                if (user != null) {                	
                    mAQuery.id(R.id.sliding_menu_login).gone();
                    mAQuery.id(R.id.sliding_menu_user_info).visible();
                    mAQuery.id(R.id.user_name).text(
                            user.getFirstName() + " " + user.getLastName());
                    mAQuery.id(R.id.user_icon).image(user.getOwnerImageURL(), true, true);
                    // The location line shows only when a city is set. It reads "City" alone, or
                    // "City, Country" when a country is set as well.
                    if (!TextUtils.isEmpty(user.getCity())) {
                        mAQuery.id(R.id.user_location).visibility(View.VISIBLE);
                        mAQuery.id(R.id.user_location).text(user.getCity());
                        if (!TextUtils.isEmpty(user.getCountry())) {                                                   
                            mAQuery.id(R.id.user_location).text(user.getCity()+ ", "+ user.getCountry());
                        }
                    }
                    // Rows stay clickable in both branches and only their transparency differs.
                    // The sign-in gate lives in ClickListener, not in clickability.
                    mAQuery.id(R.id.sliding_menu_favorites).clickable(true).transparent(false);
                    mAQuery.id(R.id.sliding_menu_friends).clickable(true).transparent(false);
                    mAQuery.id(R.id.sliding_menu_inbox).clickable(true).transparent(false);
                    mAQuery.id(R.id.sliding_menu_nearby).clickable(true).transparent(false);
                    mAQuery.id(R.id.sliding_menu_add_station).clickable(true).transparent(false);
                    mAQuery.id(R.id.sliding_menu_trendy).clickable(true).transparent(false);
                    mAQuery.id(R.id.sliding_menu_stations).clickable(true).transparent(false);                   
                    mAQuery.id(R.id.sliding_menu_settings).clickable(true).transparent(false);
                    mAQuery.id(R.id.sliding_menu_recognize).clickable(true).transparent(false);
                    
                    // Hide like if showing it
                    final Fragment fragment = getActionBarActivity().getSupportFragmentManager()
                            .findFragmentById(R.id.sliding_player_bar);
                    // The fragment in the player bar container is cast to PlayerBottomBarFragment,
                    // so any other fragment type there would throw ClassCastException.
                    if (fragment != null) {
                        ((PlayerBottomBarFragment) fragment).hideLike();
                    }
                    showCounters();
                    
                    
                    // Google Play services takes priority; Amazon Device Messaging is tried only
                    // when Play services report anything other than SUCCESS.
                    if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS) {
                        startGCM();
                    } else if (NotificationsCommonUtilities.isAdmAvailable()) {
                        startADM();
                    }
                    
                } else {
                    mAQuery.id(R.id.sliding_menu_user_info).gone();
                    mAQuery.id(R.id.sliding_menu_login).visible();
                    mAQuery.id(R.id.sliding_menu_favorites).clickable(true).transparent(true);
                    mAQuery.id(R.id.sliding_menu_friends).clickable(true).transparent(true);
                    mAQuery.id(R.id.sliding_menu_inbox).clickable(true).transparent(true);
                    mAQuery.id(R.id.sliding_menu_nearby).clickable(true).transparent(true);
                    mAQuery.id(R.id.sliding_menu_trendy).clickable(true).transparent(true);
                    mAQuery.id(R.id.sliding_menu_add_station).clickable(true).transparent(true);
                    mAQuery.id(R.id.sliding_menu_stations).clickable(true).transparent(true);                   
                    mAQuery.id(R.id.sliding_menu_settings).clickable(true).transparent(true);
                    mAQuery.id(R.id.sliding_menu_recognize).clickable(true).transparent(true);
                    
                }
                
                // Re-highlights the stored row, because the visibility and transparency changes
                // above do not touch the selection styling.
                setActiveMenuItem(activeMenuItemId);
            }
        });
    }
    
    /**
     * Checks the ADM manifest entries and registers only when the device has no registration id
     * yet. Every failure is printed, so a device without ADM still gets a working menu.
     */
    private void startADM() {
		try {
			Log.d("startADM", "startADM called");
			ADMManifest.checkManifestAuthoredProperly(getApplicationContext());
			ADM adm = new ADM(getApplicationContext());
			if(adm.getRegistrationId() == null)
			{
				adm.startRegister();
				Log.d("startADM", "startADM startRegister");
			}
		} catch (Exception e) {
			e.printStackTrace();	
		}
    }

	/**
	 * An empty registration id means the device is not registered with GCM, so registration is
	 * requested. Otherwise the id is sent to the app server only if GCMRegistrar does not already
	 * mark it as registered there. All exceptions are printed, which includes checkDevice and
	 * checkManifest rejecting the device or manifest.
	 */
	private void startGCM() {

		try {
			// Make sure the device has the proper dependencies.
			GCMRegistrar.checkDevice(getApplicationContext());

			GCMRegistrar.checkManifest(getApplicationContext());

			final String regId = GCMRegistrar.getRegistrationId(getApplicationContext());
			
            Log.d("startGCM", "---regid= "+regId);

			if (regId.equals("")) {
				// Not registered yet, so register the application with GCM.
				Log.d("startGCM", "Regid for notifications is empty so try registration");
				GCMRegistrar.register(getApplicationContext(), "YOUR_GCM_SENDER_ID");

			} else {

				// Device is already registered on GCM, check server.
				Log.d("startGCM", "Regid for notifications is " + regId);
				if (!GCMRegistrar.isRegisteredOnServer(getApplicationContext())) {

					final Context context = getApplicationContext();
					// The server call runs off the UI thread. The task clears mRegisterTask when
					// it finishes, so onDestroy only cancels a task that is still running.
					mRegisterTask = new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... params) {
                            NotificationsServerUtilities.registerGCM(context, regId);
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							mRegisterTask = null;
						}

					};
					mRegisterTask.execute(null, null, null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holds the in-flight server registration task, or null when none is running.
	 */
	AsyncTask<Void, Void, Void> mRegisterTask;
	
	/**
	 * Cancels pending server registration and releases GCMRegistrar's resources. Failures from the
	 * latter are ignored.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mRegisterTask != null) {
			mRegisterTask.cancel(true);
		}
		try {
			GCMRegistrar.onDestroy(getApplicationContext());
		} catch (Exception e) {
		}
	}    

	/**
	 * Prefers the application's getUser_2, falls back to UIFacade.getUser, and returns null when
	 * neither exists or the activity lookup throws. Callers call it repeatedly, so every call
	 * re-reads the current user.
	 */
	@Override
	public Friend getUser() {
		Friend user = null;
		try {
			if (((SoundTrackerApplication)getActionBarActivity().getApplication()).getUser_2() != null) {
				user = ((SoundTrackerApplication)getActionBarActivity().getApplication()).getUser_2();
			} else if (UIFacade.getUser() != null) {
				user = UIFacade.getUser();
			} 			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return user;
	}    

    /**
     * Only the field is cleared; the listener already attached to the views keeps working.
     */
    @Override
    public void onStop() {
        super.onStop();
        mListener = null;
    }

    /**
     * Example: signed out and tapping favorites opens the sign-in dialog and reapplies the
     * translucent style. Signed out and tapping news posts the id and toggles the menu.
     */
    private class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            if (getUser() == null && isLoggedInAction(view.getId())) {
                prepareAndShowSignInDialog();
                mAQuery.id(view.getId()).clickable(true).transparent(true);
            } else {
                // The 300 ms delay makes navigation run after toggleMenu has been called, not
                // inside the click itself.
                handler.sendEmptyMessageDelayed(view.getId(), 300);
                // toggleMenu needs the host to be SoundTrackerRootActivity. Any other host prints
                // a ClassCastException, and the delayed message is still delivered.
                try {
                    ((SoundTrackerRootActivity) getActionBarActivity()).toggleMenu();
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Linear scan over the nine ids; returns false for any id not listed.
     */
    private final boolean isLoggedInAction(final int resId) {
        for (int i = 0; i < loggedInMenuActions.length; i++) {
            if (resId == loggedInMenuActions[i]) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * The user's own following count wins when positive; otherwise the shared data container's
     * count is used. Example: the user reports 0 and the container holds 3, so the result is 3.
     */
    private int getFollowingSize() {
        if (getUser() != null && getUser().getNumFollowing() > 0) {
            return getUser().getNumFollowing();
        }
        
        return SoundTrackerApplication.getDataContainer().getFollowingCount();
    }

    /**
     * Called from the handler with a view id. When AppSettings says a relogin is needed, every id
     * except login triggers relogin, and the highlight resets to news with no navigation. Any
     * exception, including a host that is not SoundTrackerRootActivity, is printed and the click
     * has no effect.
     */
    public void chooseAction(int id) {
        try {
            final SoundTrackerRootActivity activity = (SoundTrackerRootActivity) getActionBarActivity();

            final AppSettings appSettings = new AppSettings(activity);
            if (appSettings.isReloginNeeded() && id != R.id.sliding_menu_login) {
                activity.relogin();
                setActiveMenuItem(R.id.sliding_menu_news);
            } else {
                switch (id) {
                    case R.id.sliding_menu_login :
                        // A user already present takes the login row as a completed login and just
                        // re-renders the menu.
                        if (getUser() != null) {
                            loginSuccess();
                        } else {
                            Navigator.showLogin(activity);
                        }
                        break;
                    case R.id.sliding_menu_user_info :
                        Navigator.showFriendInfo(activity, this.getUser());
                        break;
                    case R.id.sliding_menu_add_station :
                        Navigator.showCreateStation(activity);
                        break;
                    case R.id.sliding_menu_news :
                        Navigator.showNews(activity);
                        break;
                    case R.id.sliding_menu_stations :
                        Navigator.showMyStations(activity);
                        break;
                    case R.id.sliding_menu_nearby :
                        // Nearby uses the coordinates stored in UIFacade.userLocation at the
                        // moment of the click.
                        Navigator.showNearby(activity, UIFacade.userLocation.x, UIFacade.userLocation.y);
                        break;
                    case R.id.sliding_menu_friends :
                        // Users who follow someone land on the friends root at index 0; others go
                        // to friend search.
                        if(getFollowingSize() > 0) {
                            Navigator.showFriendsRoot(activity, this.getUser(), 0);
                        } else {
                            Navigator.showFriendsSearch(activity);
                        }
                        break;
                    case R.id.sliding_menu_inbox :
                        Navigator.showInbox(activity);
                        break;

                    case R.id.sliding_menu_trendy :
                        
                        // The four listed stores open trendy stations directly; every other store
                        // opens the premium screen.
                        if (AppReleaseSettings.STORE == AppReleaseSettings.Store.NOOK 
                                || AppReleaseSettings.STORE == AppReleaseSettings.Store.BLACKBERRY 
                                || AppReleaseSettings.STORE == AppReleaseSettings.Store.NOKIA
                                || AppReleaseSettings.STORE == AppReleaseSettings.Store.ANDROID_ALTERNATIVE ) {
                            Navigator.showTrendyStations(activity);
                        } else {
                            Navigator.showPremium(activity, this.getUser(), null);
                        }
                        
                        break;
                    case R.id.sliding_menu_recognize :                        
                        Navigator.showRecognizeMusic(activity);                        
                        break;                    
                    case R.id.sliding_menu_favorites:
                        Navigator.showFavorites(activity);
                        break;
                        
                    case R.id.sliding_menu_settings :
                        Navigator.showSettings(activity);
                        break;
                    default :
                        break;
                }

                // Clears any subtitle left by the previous screen, whatever the id.
                if (activity.getSupportActionBar() != null) {
                    activity.getSupportActionBar().setSubtitle(null);
                }
                
                // Settings is never highlighted, and inbox is not highlighted on tablets. Example:
                // a tablet tapping inbox navigates, but the previous row stays selected.
                if (id != R.id.sliding_menu_settings && (!SoundTrackerApplication.IS_TABLET || id != R.id.sliding_menu_inbox)) {
                    setActiveMenuItem(id);
                }   
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }

    }

    /**
     * Stores the id, resets all nine styled rows to the light font, no icon tint and a transparent
     * background, then styles the matching row. The Integer parameter lets equals compare against
     * the int constants through autoboxing.
     */
    private void setActiveMenuItem(Integer id) {
    	try {
    		activeMenuItemId = id;
    		int textToFadeId = 0;
    		int imageToFadeId = 0;
    		int backgorundToFadeId = 0;

    		mAQuery.id(R.id.text_add_station).typeface(typefaceDefault);
    		mAQuery.id(R.id.text_trendy).typeface(typefaceDefault);
    		mAQuery.id(R.id.text_news).typeface(typefaceDefault);
    		mAQuery.id(R.id.text_my_stations).typeface(typefaceDefault);
    		mAQuery.id(R.id.text_nearby).typeface(typefaceDefault);
    		mAQuery.id(R.id.text_favorites).typeface(typefaceDefault);
    		
    		mAQuery.id(R.id.text_friends).typeface(typefaceDefault);
    		mAQuery.id(R.id.text_inbox).typeface(typefaceDefault);
    		mAQuery.id(R.id.text_recognize).typeface(typefaceDefault);

    		mAQuery.id(R.id.btn_add_station_image).getImageView().setColorFilter(null);
    		mAQuery.id(R.id.btn_trendy_image).getImageView().setColorFilter(null);

    		mAQuery.id(R.id.btn_news_image).getImageView().setColorFilter(null);
    		mAQuery.id(R.id.btn_stations_image).getImageView().setColorFilter(null);
    		mAQuery.id(R.id.btn_nearby_image).getImageView().setColorFilter(null);
    		mAQuery.id(R.id.btn_favorites_image).getImageView().setColorFilter(null);
    		
    		mAQuery.id(R.id.btn_friends_image).getImageView().setColorFilter(null);
    		mAQuery.id(R.id.btn_inbox_image).getImageView().setColorFilter(null);
    		mAQuery.id(R.id.btn_recognize_image).getImageView().setColorFilter(null);

    		mAQuery.id(R.id.bg_menu_add_station).background(R.color.transparent);
    		mAQuery.id(R.id.bg_menu_trendy).background(R.color.transparent);
    		mAQuery.id(R.id.bg_menu_news).background(R.color.transparent);
    		mAQuery.id(R.id.bg_menu_my_stations).background(R.color.transparent);
    		mAQuery.id(R.id.bg_menu_nearby).background(R.color.transparent);
    		mAQuery.id(R.id.bg_menu_favorites).background(R.color.transparent);
    		
    		mAQuery.id(R.id.bg_menu_friends).background(R.color.transparent);
    		mAQuery.id(R.id.bg_menu_inbox).background(R.color.transparent);
    		mAQuery.id(R.id.bg_menu_recognize).background(R.color.transparent);

    		// Each branch maps a menu id to its text, icon and background views. Login, user info
    		// and settings have no branch, so all three ids stay 0.
    		if (id.equals(R.id.sliding_menu_add_station)) {
    			textToFadeId = R.id.text_add_station;
    			imageToFadeId = R.id.btn_add_station_image;
    			backgorundToFadeId = R.id.bg_menu_add_station;
    		} else if (id.equals(R.id.sliding_menu_trendy)) {    			
    			textToFadeId = R.id.text_trendy;
    			imageToFadeId = R.id.btn_trendy_image;
    			backgorundToFadeId = R.id.bg_menu_trendy;
    		} else if (id.equals(R.id.sliding_menu_news)) {
    			textToFadeId = R.id.text_news;
    			imageToFadeId = R.id.btn_news_image;
    			backgorundToFadeId = R.id.bg_menu_news;
    		} else if (id.equals(R.id.sliding_menu_stations)) {
    			textToFadeId = R.id.text_my_stations;
    			imageToFadeId = R.id.btn_stations_image;
    			backgorundToFadeId = R.id.bg_menu_my_stations;
    		} else if (id.equals(R.id.sliding_menu_nearby)) {
    			textToFadeId = R.id.text_nearby;
    			imageToFadeId = R.id.btn_nearby_image;
    			backgorundToFadeId = R.id.bg_menu_nearby;
    		} else if (id.equals(R.id.sliding_menu_favorites)) {
    			textToFadeId = R.id.text_favorites;
    			imageToFadeId = R.id.btn_favorites_image;
    			backgorundToFadeId = R.id.bg_menu_favorites;
    		} else if (id.equals(R.id.sliding_menu_friends)) {
    			textToFadeId = R.id.text_friends;
    			imageToFadeId = R.id.btn_friends_image;
    			backgorundToFadeId = R.id.bg_menu_friends;
    		} else if (id.equals(R.id.sliding_menu_inbox)) {
    			textToFadeId = R.id.text_inbox;
    			imageToFadeId = R.id.btn_inbox_image;
    			backgorundToFadeId = R.id.bg_menu_inbox;
    		} else if (id.equals(R.id.sliding_menu_recognize)) {
    			textToFadeId = R.id.text_recognize;
    			imageToFadeId = R.id.btn_recognize_image;
    			backgorundToFadeId = R.id.bg_menu_recognize;
    		}

    		// Ids with no mapped row leave everything reset, so nothing appears selected, yet the
    		// static id still changes.
    		if (textToFadeId != 0 && imageToFadeId != 0 && backgorundToFadeId != 0) {
    			mAQuery.id(textToFadeId).typeface(typefaceBold);
    			// getResources needs an attached fragment. A detached call throws, and the outer
    			// catch prints it after the reset has already run.
    			mAQuery.id(imageToFadeId).getImageView().setColorFilter(getResources().getColor(R.color.feed_icon_highlight));
    			mAQuery.id(backgorundToFadeId).background(R.color.background_menu_selected);
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    /**
     * Returns the first non-null visible fragment in the order the manager lists them, or null
     * when none is visible.
     */
    public Fragment getVisibleFragment(final ActionBarActivity activity) {
        final FragmentManager fragmentManager = activity.getSupportFragmentManager();
        final List<Fragment> fragments = fragmentManager.getFragments();
        for (final Fragment fragment : fragments) {
            if (fragment != null && fragment.isVisible()) {
                return fragment;
            }
        }
        return null;
    }

    /**
     * Removes any fragment tagged "dialog" in the same transaction that shows the new sign-in
     * dialog. The back stack entry lets back dismiss it.
     */
    @Override
    public void prepareAndShowSignInDialog() {
        try {
            final FragmentTransaction ft = removeDialogFragment();
            ft.addToBackStack(null);

            // Create and show the dialog.
            final SignInDialogFragment newFragment = SignInDialogFragment.newInstance();
            newFragment.show(ft, "dialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an uncommitted transaction; the caller must commit it, which show does in
     * prepareAndShowSignInDialog.
     */
    private FragmentTransaction removeDialogFragment() {
        final FragmentTransaction ft = getFragmentManager().beginTransaction();
        final Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        return ft;
    }

    /**
     * Re-renders the menu for the now-present user, including counters and push registration.
     */
    public void loginSuccess() {
        initMainMenu(false);
    }
    
    /**
     * Starts the suggested-friends and purchased-stations counter tasks through executeTask.
     */
    private void showCounters(){
        Log.d("SlidingMenuFragment", "SlidingMenuFragment showCounters");
    	executeTask(new SuggestedFriendsCountTask());
    	executeTask(new PurchasedStationsCountTask());
	}
   
   /**
    * Reads the remaining station count off the UI thread and writes it to the badge on the UI
    * thread.
    */
   private class PurchasedStationsCountTask  extends AsyncTask<Void, Void, Boolean> {

       private int purchasedStationsCount = 0;
       
       @Override
       protected Boolean doInBackground(final Void... params) {           
           try {          	   	
        	   if (getUser() != null){
        		   purchasedStationsCount=getUser().getPurchasedStationsInfo().getRemainingStations();
            	}
       			Log.d("", "--counter purchasedStationsCount " + purchasedStationsCount);
       		} catch (NullPointerException e) {
                e.printStackTrace();
            }
           return true;
       }
       
       @Override
       protected void onPostExecute(final Boolean result) {           
           // Only positive counts are written, so a 0 leaves whatever text the badge already had.
           if (purchasedStationsCount > 0) {
               mAQuery.id(R.id.purchased_stations_count).getTextView().setText(Integer.toString(purchasedStationsCount));               
           }

       }
   }   

	/**
	 * A positive cached count in the beta data container is returned without further lookups.
	 * Otherwise the count is summed from five sources, cached, and returned.
	 */
	private class SuggestedFriendsCountTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(final Void... params) {
			Log.d("SlidingMenuFragment", "SlidingMenuFragment doInBackground");

			int ret = 0;
			try {
				if (getDataContainerBeta().getSuggestedFriendsCount() > 0) {
					return getDataContainerBeta().getSuggestedFriendsCount();
				}
				
			} catch (Exception e) {
			}  
			
			// Sums contacts (only when the "suggested_friends" key is true), Google+ (only when
			// the user has a Google+ uid), Twitter, Facebook and server suggestions. An exception
			// stops the remaining additions but keeps the partial sum. Example: contacts 2,
			// Twitter 1, server 4 gives 7.
			try {
				Log.d("SlidingMenuFragment", "getSuggestedFriendsCount 1 " + ret);
				if (getUser() != null) {
					if (getKeyValue("suggested_friends")) {
						ret += FriendsFinderUtil.getSuggestedFriendsFromContactsCount(getActionBarActivity());
					}					
				}

				if (getUser() != null && !TextUtils.isEmpty(getUser().getGooglePlusUid())) {
					ret += SoundTrackerDAO.getInstance(getActionBarActivity()).getGpFriendsCount(getUser());
				}
				
				if (getUser() != null) {
					ret += FriendsFinderUtil.getSuggestedTwitterFriendsCount(getActionBarActivity());
				}

				if (getUser() != null) {
					ret += FriendsFinderUtil.getSuggestedFaceBookFriendsCount(getActionBarActivity());				
				}

                if (getUser() != null) {
                    ret += SoundTrackerDAO.getInstance(getActionBarActivity()).getSuggestedFriendsCount();   
                }
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			Log.d("SlidingMenuFragment", "SlidingMenuFragment getSuggestedFriendsCount " + ret);

			try {
				// Caches the result, which includes 0. A cached 0 fails the positive check above,
				// so the next run recomputes.
				getDataContainerBeta().setSuggestedFriendsCount(ret);
			} catch (Exception e) {
				
			}
			
			return ret;
		}

		@Override
		protected void onPostExecute(final Integer result) {
			Log.d("SlidingMenuFragment", "SlidingMenuFragment onPostExecute " + result);
			try {
				// A positive result updates the badge and stores the count on the user as a
				// string. A null user throws NullPointerException there after the badge is set,
				// and it is printed.
				if (result > 0) {
					mAQuery.id(R.id.suggested_friend_size).getTextView().setText(Integer.toString(result));
					getUser().setSuggestedFriendsCount(Integer.toString(result));
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}   
    
    /**
     * Loads inbox comments, stores them as a CommentsList in the shared data container, and badges
     * the number of new comments.
     */
    private class UnreadCommentsCountTask extends AsyncTask<Void, Void, Boolean> {

        private int unreadCommentsSize = 0;
        
        @Override
        protected Boolean doInBackground(final Void... params) {           
            unreadCommentsSize = this.getUnreadCommentsCount();
            Log.d("", "--counter comments " + unreadCommentsSize);
            return true;
        }
        
        /**
         * Runs on the background thread. Besides returning the count, it replaces the container's
         * comments list.
         */
        protected int getUnreadCommentsCount() {
            final SoundTrackerDAO dao = SoundTrackerDAO.getInstance(getActionBarActivity());
            final CommentsList commentsList = new CommentsList(dao.getInboxComments(), getActionBarActivity());
            SoundTrackerApplication.getDataContainer().setCommentsList(commentsList);
            return commentsList.getNewCommentSize();
        }
        
        @Override
        protected void onPostExecute(final Boolean result) {           
            if (unreadCommentsSize > 0) {
                mAQuery.id(R.id.unread_comment_size).getTextView().setText(Integer.toString(unreadCommentsSize));               
            }

        }
    }    
    
    /**
     * Fetches the feed, asking for the signed-in variant when a user exists, counts items not yet
     * viewed, and badges a positive total.
     */
    private class UnreadNewsCounterTask extends AsyncTask<Void, Void, Boolean> {

        private int unreadNewsSize = 0;

        @Override
        protected Boolean doInBackground(final Void... params) {
            unreadNewsSize = this.getUnreadNewsSize();
            Log.d("", "--counter news " + unreadNewsSize);            
            return true;
        }

        protected int getUnreadNewsSize() {
            int unreadNewsSize = 0;
            try {
                ArrayList<News> newsList = SoundTrackerDAO.getInstance(
                        getActionBarActivity().getApplicationContext()).getFeed(getUser() != null);

                // A failure during fetch or iteration keeps the count reached so far; a failed
                // fetch gives 0.
                for (News news : newsList) {
                    if (!news.isViewed()) {
                        unreadNewsSize++;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return unreadNewsSize;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            if (unreadNewsSize > 0) {
                mAQuery.id(R.id.unread_news_size).getTextView().setText(Integer.toString(unreadNewsSize));
            }
        }
    }
}
