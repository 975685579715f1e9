/*
 * Runs the compact player bar at the bottom of the screen. It inflates the bar's layout and keeps
 * weak references to the play, skip, cover, star and like views. One click listener routes taps on
 * them to toggling playback, skipping, opening the full player, or tagging the current song or
 * station. While attached, the fragment registers itself and a song listener with
 * SoundTrackerMusicService and SongTagTask, so service callbacks refresh the play icon, the star
 * and the skip button; onDetach removes the registrations and clears the button references. After
 * a song starts or a skip, the skip button is enabled or dimmed depending on whether the service
 * reports a next song.
 */
package fm.soundtracker.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.androidquery.AQuery;

import fm.soundtracker.R;
import fm.soundtracker.data.Friend;
import fm.soundtracker.data.Song;
import fm.soundtracker.data.Station;
import fm.soundtracker.interfaces.PlayerAction;
import fm.soundtracker.listeners.SongActionListener;
import fm.soundtracker.services.SoundTrackerMusicService;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.ui.event.SoundTrackerSongListener;
import fm.soundtracker.util.ImageStubUtil;
import fm.soundtracker.util.Navigator;

import java.lang.ref.WeakReference;

public class PlayerBottomBarFragment extends PlayerActionFragment implements PlayerAction,
        SongActionListener {
    public static final String TAG = "bottom_player_bar";

    /**
     * Filled by initControls from the inflated layout and set to null in onDetach;
     * initPlayButtonImage and onResume treat a null mPlay as "controls not found yet" and call
     * initControls again.
     */
    private WeakReference<ImageButton> mStar, mLike, mSkip, mPlay;
    private WeakReference<ImageView> mCover;

    private boolean mStationLiked;
    /**
     * Created in the constructor and again in onAttach, so onDetach removes exactly the instance
     * that the latest onAttach registered.
     */
    private SoundTrackerSongListener mSongListener;
    
    
    /**
     * Built in onCreateView and handed to the service so it can enable or disable the skip button
     * on this bar.
     */
    SoundTrackerMusicService.SkipUpdateListener skipUpdateListener = null;


    /**
     * Chooses the drawables for the tagged and untagged heart and star states; these fields are
     * inherited from PlayerActionFragment.
     */
    public PlayerBottomBarFragment() {
        mResIdHeartOpen = R.drawable.ic_heart;
        mResIdHeartClosed = R.drawable.ic_heart_empty;
        mResIdStarOpen = R.drawable.star;
        mResIdStarClosed = R.drawable.ic_star_empty;
        mSongListener = createSongListener();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A fresh listener per attach keeps the add in onAttach and the remove in onDetach paired
        // on the same reference.
        mSongListener = createSongListener();
        SongTagTask.addListener(this);
        SoundTrackerMusicService.addPlayerActionListener(this);
        SoundTrackerMusicService.addSongListener(mSongListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        SongTagTask.removeListener(this);
        SoundTrackerMusicService.removeSongListener(mSongListener);
        SoundTrackerMusicService.removePlayerActionListener(this);
        // After this, any later use of the controls has to go through initControls again before
        // the buttons can be reached.
        mLike = mStar = mSkip = mPlay = null;
    }

    /**
     * Needs a bound service with a current station. AQuery loads the URL with memory and file
     * caching and a target width of 0, which means the image is not downsampled.
     */
    private void initStationImage() {
        getAquery().id(R.id.img_station).image(
                getService().getStation().getImageUrl(), true, true, 0, R.id.img_station);
    }

    /**
     * Assumes initControls has already run and the like button is still reachable.
     */
    public void showLike() {
        mLike.get().setVisibility(View.VISIBLE);
    }

    public void hideLike() {
        mLike.get().setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.component_player_bar, container, false);
        // Points the fragment's AQuery at the new root, so later id() lookups search this view
        // tree.
        getAquery().recycle(v);
        initControls(v);
        skipUpdateListener = new SoundTrackerMusicService.SkipUpdateListener() {
			
			@Override
			@SuppressLint("NewApi")
			public void enableSkip() {
				
				// The button is looked up through the activity rather than mSkip, and both the
				// activity and the view are checked because the service can call this while the
				// fragment is detached.
				if ( (getActivity()!=null)  &&  ( getActivity().findViewById(R.id.btn_skip)!=null ) ) {
					Log.d(getClass().getSimpleName(), "------ENABLING SKIP");
					Log.d(getClass().getSimpleName(), "------MYACTIVITYIS" + getActivity()+"MYVIEW IS "+getActivity().findViewById(R.id.btn_skip));
					getActivity().findViewById(R.id.btn_skip).setEnabled(true);
					
					// View.setAlpha(float) exists only from API 11; older devices use
					// ImageView.setAlpha(int) on a 0 to 255 scale.
					if (Build.VERSION.SDK_INT>=11)
				        getActivity().findViewById(R.id.btn_skip).setAlpha(1.0f);
				    else
				        ((ImageButton)getActivity().findViewById(R.id.btn_skip)).setAlpha(255);
				}
				
			}

			@Override
			public void disableSkip() {
				// Disabling goes through the fragment's AQuery. The button becomes disabled
				// and transparent.
				getAquery().id(R.id.btn_skip).enabled(false).transparent(true);
			}
		};
		// If the service isn't bound yet, no skip listener is registered for this view.
		SoundTrackerMusicService service = getService();
		if (service!=null)
			service.setBottomPlayerSkipUpdateListener(skipUpdateListener);
		return v;
    }

    /**
     * Any exception is printed and swallowed. For example, if getView() is null, the first
     * findViewById throws, every field keeps its old value, and mPlay stays null.
     */
    private void initControls(View v) {
        try {
            mPlay = new WeakReference<ImageButton>((ImageButton) v.findViewById(R.id.btn_play));
            mSkip = new WeakReference<ImageButton>((ImageButton) v.findViewById(R.id.btn_skip));
            mCover = new WeakReference<ImageView>((ImageView) v.findViewById(R.id.img_station));
            mStar = new WeakReference<ImageButton>((ImageButton) v.findViewById(R.id.btn_star));
            mLike = new WeakReference<ImageButton>((ImageButton) v.findViewById(R.id.btn_like));

            mPlay.get().setOnClickListener(onPlayerBarClickListener);
            mSkip.get().setOnClickListener(onPlayerBarClickListener);
            mCover.get().setOnClickListener(onPlayerBarClickListener);
            mStar.get().setOnClickListener(onPlayerBarClickListener);
            mLike.get().setOnClickListener(onPlayerBarClickListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Does nothing unless UIFacade has a station and the like button can still be reached.
     */
    private void tagCurrentStation() {
        ImageButton imageButton = mLike.get();
        Station station = UIFacade.getStation();
        if (station != null && imageButton != null) {
        	actionTagStation(station, mLike.get());
        }
    }

    /**
     * The star button is passed on even if its reference has been cleared; only a missing service
     * or current song stops the call.
     */
    private void tagCurrentSong() {
        ImageButton imageButton = mStar.get();
        if (UIFacade.getMusicService() != null) {
            Song song = UIFacade.getMusicService().getCurrentSong();
            if (song != null) {
            	actionTagSong(song, imageButton);
            }
        }
    }

    /**
     * Toggles playback only while a station is active: a paused player is started and PLAY is
     * sent, otherwise it is paused and PAUSE is sent. The icon is then redrawn from the service's
     * new paused state.
     */
    private void initPlayButton() {
        SoundTrackerMusicService service = getService();
        if (isStationActive()) {
            if (service.isPaused()) {
                service.startCurrentPlayer();
                SoundTrackerMusicService.action(PlayerActionType.PLAY);
            } else {
                service.pauseCurrentPlayer();
                SoundTrackerMusicService.action(PlayerActionType.PAUSE);
            }
            initPlayButtonImage();
        }
    }

    /**
     * Only currentSongChanged, stationStarted and songStarted do any work; the other callbacks are
     * left empty.
     */
    private SoundTrackerSongListener createSongListener() {
        return new SoundTrackerSongListener() {

            @Override
            public void songLoading(Song song) {
            }

            @Override
            public void updateSongArtwork(Song song) {
            }

            @Override
            public void songFinished(Song song) {

            }

            @Override
            public void songChanged(Song song) {
            }

            @Override
            public void prepareNextSong(Song song) {
            }

            @Override
            public void nextSongChanged(Song song) {
            }

            @Override
            public void currentSongChanged(Song song) {

                // Service callbacks may arrive off the main thread, so view updates are posted to
                // the UI thread.
                Runnable someUIUpdateAction = new Runnable() {
                    public void run() {
                        initStar();
                        initPlayButtonImage();
                        
                    }
                };
                // When the fragment has no activity, getActionBarActivity() yields null; the
                // NullPointerException is caught, and the update is dropped.
                try {
                    getActionBarActivity().runOnUiThread(someUIUpdateAction);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void stationStarted(Station station) {
                // Sets the heart from the new station's tag state, then makes the bar visible.
                tagView(Friend.Tag.STATION, station.isTagged(), mLike.get(), false);
                show();
            }

            @SuppressLint("NewApi")
			@Override
            public void songStarted(Song song) {
            	// The same next-song check as in skipCurrentSong: with no next song the button is
            	// disabled and dimmed to 0.4 (45 on older APIs); otherwise it is enabled at full
            	// opacity.
            	if ((getActivity()!=null)  &&  ( getActivity().findViewById(R.id.btn_skip)!=null ) ) {
            		if (getService().getNextSong() == null) {
            			
    					Log.d(getClass().getSimpleName(), "------MYACTIVITYIS" + getActivity()+"MYVIEW IS "+getActivity().findViewById(R.id.btn_skip));
    					getActivity().findViewById(R.id.btn_skip).setEnabled(false);
    					if (Build.VERSION.SDK_INT>=11)
    				        getActivity().findViewById(R.id.btn_skip).setAlpha((float)0.4);
    				    else
    				        ((ImageButton)getActivity().findViewById(R.id.btn_skip)).setAlpha(45);
    				} else {
    					getActivity().findViewById(R.id.btn_skip).setEnabled(true);
    					if (Build.VERSION.SDK_INT>=11)
    				        getActivity().findViewById(R.id.btn_skip).setAlpha(1.0f);
    				    else
    				        ((ImageButton)getActivity().findViewById(R.id.btn_skip)).setAlpha(255);
    				}
            	}
                Runnable initPlay = new Runnable() {
                    public void run() {
                        initPlayButtonImage();
                    }
                };
                try {
                    getActionBarActivity().runOnUiThread(initPlay);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        };

    }

    /**
     * Acts only for a signed-in user with controls found. The star is made visible even when no
     * current song exists to set its state from.
     */
    private void initStar() {
        if (getUser() != null && mStar != null) {
            if (UIFacade.getMusicService() != null
                    && UIFacade.getMusicService().getCurrentSong() != null) {
                tagView(Friend.Tag.SONG, UIFacade.getMusicService().getCurrentSong().getIsStarred(),
                        mStar.get(), false);
            }
            mStar.get().setVisibility(View.VISIBLE);
        }
    }

    /**
     * The work runs on the UI thread and is skipped when the fragment has no view yet. It needs
     * the service to have a station.
     */
    public void show() {
        Runnable someUIUpdateAction = new Runnable() {
            public void run() {
                if (getView() != null) {
                    getView().setVisibility(View.VISIBLE);
                    AQuery aq = getAquery();
                    // warm up the image cache with the stub images
                    aq.getCachedImage(ImageStubUtil.getRndCoverStubResId());
                    aq.getCachedImage(ImageStubUtil.getRndUserStubResId());

                    // mCover is the img_station view, so this call and initStationImage both load
                    // the station image into it.
                    aq.id(mCover.get()).image(getService().getStation().getImageUrl(), true, true);

                    initStationImage();
                    Friend owner = getService().getStation().getOwner();
                    if (owner == null) {
                        getUser();
                    }

                }
            }
        };
        try {
            getActionBarActivity().runOnUiThread(someUIUpdateAction);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries to rebuild the controls once if they are missing. It shows the pause icon while
     * playing and the play icon while paused.
     */
    private void initPlayButtonImage() {
        SoundTrackerMusicService service = getService();
        if (service != null) {
            if (mPlay == null) {
                initControls(getView());
                if (mPlay == null) {
                    return;
                }
            }

            if (!service.isPaused()) {
                mPlay.get().setImageResource(R.drawable.pause_station_slide_player);
            } else {
                mPlay.get().setImageResource(R.drawable.play_station_slide_player);
            }
        }
    }

    /**
     * Resyncs everything the bar shows, since state may have changed while the fragment was
     * paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mPlay == null) {
            initControls(getView());
        }
        // Star and like are hidden only when there is no user and both references exist. A
        // signed-out user with mStar still null falls into the else branch instead.
        if (getUser() == null && mStar != null && mLike != null) {
            mStar.get().setVisibility(View.GONE);
            mLike.get().setVisibility(View.GONE);
        } else {
            if (UIFacade.getStation() != null) {
                tagView(Friend.Tag.STATION, UIFacade.getStation().isTagged(), mLike.get(), false);
                if (UIFacade.getMusicService() != null
                        && UIFacade.getMusicService().getCurrentSong() != null) {

                    tagView(Friend.Tag.SONG, UIFacade.getMusicService().getCurrentSong()
                            .getIsStarred(), mStar.get(), false);
                }
            }
        }

        // With no active station, the whole bar is hidden, not just its buttons.
        if (isStationActive()) {
            getAquery().id(mCover.get()).image(getService().getStation().getImageUrl());
            initStationImage();
        } else {
            getView().setVisibility(View.GONE);
        }
        initPlayButtonImage();
    }

    /**
     * Only makes the star visible; the service check inside has no effect.
     */
    public void stationActiveControls() {
        if (mStar.get() != null) {
            mStar.get().setVisibility(View.VISIBLE);
            if (UIFacade.getMusicService() != null) {
            }
        }

    }

    /**
     * Every tap plays the button animation, but any action runs only while a station is active.
     */
    private View.OnClickListener onPlayerBarClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.btn_anim);
            v.startAnimation(animation);
            SoundTrackerMusicService service = getService();

            if (isStationActive()) {
                switch (v.getId()) {
                    // Opens the full player when no fragment is tagged "player" or when that
                    // fragment exists but isn't visible.
                    case R.id.img_station: {

                        Fragment fragment = getActionBarActivity().getSupportFragmentManager()
                                .findFragmentByTag("player");
                        if (fragment == null) {
                            Navigator.showPlayer(getActionBarActivity(), null);
                        } else {
                            if (!fragment.isVisible()) {
                                Navigator.showPlayer(getActionBarActivity(), null);
                            }
                        }

                        break;
                    }
                    // Signed-out users get the sign-in dialog instead of starring.
                    case R.id.btn_star: {
                        	if (getUser()!=null)
                            tagCurrentSong();
                            else
                            	prepareAndShowSignInDialog();
                        break;
                    }
                    case R.id.btn_skip: {
                                skipCurrentSong(service);
                        break;
                    }

                    case R.id.btn_like: {
                        if (getUser() == null)
                            prepareAndShowSignInDialog();
                        else
                            tagCurrentStation();
                        break;
                    }

                    case R.id.btn_play: {
                        initPlayButton();
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }

        }
    };

    /**
     * Returns the service's skip result, or false without a service. Example: a signed-out user
     * with 0 counted skips whose skip is refused (false) sees the sign-in dialog; with 1 counted
     * skip, no dialog appears.
     */
    @SuppressLint("NewApi")
	private boolean skipCurrentSong(SoundTrackerMusicService service) {
        boolean res = false;
        if (service != null) {

            res = service.skipCurrentSong();
            if ((!res) && (service.getSkippedSongsCount() < 1) && (getUser() == null)) {
                prepareAndShowSignInDialog();
            }
            // After the skip, the button state is set from whether a next song exists, in the same
            // way as in songStarted.
            if ( (getActivity()!=null)  &&  ( getActivity().findViewById(R.id.btn_skip)!=null ) ) {
	            if (getService().getNextSong() == null) {
	    			   
    					Log.d(getClass().getSimpleName(), "------DISABLING SKIP");
    					Log.d(getClass().getSimpleName(), "------MYACTIVITYIS" + getActivity()+"MYVIEW IS "+getActivity().findViewById(R.id.btn_skip));
    					getActivity().findViewById(R.id.btn_skip).setEnabled(false);
    					if (Build.VERSION.SDK_INT>=11)
    				        getActivity().findViewById(R.id.btn_skip).setAlpha((float)0.4);
    				    else
    				        ((ImageButton)getActivity().findViewById(R.id.btn_skip)).setAlpha(45);
    			   
    		    }else {
    		    	getActivity().findViewById(R.id.btn_skip).setEnabled(true);
    				if (Build.VERSION.SDK_INT>=11)
    			        getActivity().findViewById(R.id.btn_skip).setAlpha(1.0f);
    			    else
    			        ((ImageButton)getActivity().findViewById(R.id.btn_skip)).setAlpha(255);
    		    	
    		    }
            }
        }
        return res;
    }

    /**
     * SongTagTask callback: sets the filled star when the song is tagged and the empty star
     * otherwise. The song argument is not used.
     */
    @Override
    public void songTag(boolean isTag, Song song) {
        // Re-targets AQuery at the current root view before looking up the star button.
        AQuery aq = getAquery().recycle(getView());
        if (isTag) {
            aq.id(R.id.btn_star).image(R.drawable.ic_star);
        } else {
            aq.id(R.id.btn_star).image(R.drawable.ic_star_empty);
        }
    }

    /**
     * Keeps the play button icon in step with player actions: PLAY shows the pause icon and PAUSE
     * shows the play icon. It assumes the controls have been found.
     */
    @Override
    public void action(PlayerActionType type) {
        switch (type) {
            case PLAY: {
                mPlay.get().setImageResource(R.drawable.pause_station_slide_player);
                break;
            }
            case PAUSE: {
                mPlay.get().setImageResource(R.drawable.play_station_slide_player);
                break;
            }
            default:
                break;
        }
    }

}
