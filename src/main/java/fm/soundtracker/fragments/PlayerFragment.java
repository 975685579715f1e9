/*
 * Drives a station's now-playing screen: play, pause and skip controls, current and next song
 * details, a cover with a mirrored copy, a blurred background and a song progress bar. onAttach
 * registers the fragment and a song listener with the music service and SongTask, and onDetach
 * removes them. Service callbacks may arrive off the UI thread, so they store song data in fields
 * and post view work through runOnUiThread. A static Timer runs UpdateTimeTask once a second to
 * copy duration and position into the progress bar. It is replaced on each song start and resume,
 * and cancelled when a song finishes and on stop.
 */
package fm.soundtracker.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

import fm.soundtracker.R;
import fm.soundtracker.SoundTrackerApplication;
import fm.soundtracker.SoundTrackerChromecastActivity;
import fm.soundtracker.data.Friend;
import fm.soundtracker.data.SkinAdCampaign;
import fm.soundtracker.data.Song;
import fm.soundtracker.data.Station;
import fm.soundtracker.flipanimation.AnimationFactory;
import fm.soundtracker.interfaces.PlayerAction;
import fm.soundtracker.listeners.SongActionListener;
import fm.soundtracker.services.SoundTrackerMusicService;
import fm.soundtracker.tasks.SongTask;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.ui.event.SoundTrackerSongListener;
import fm.soundtracker.util.ImageBlurUtils;
import fm.soundtracker.util.ImageStubUtil;
import fm.soundtracker.util.Navigator;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import java.util.Timer;
import java.util.TimerTask;

/**
 * PlayerAction is implemented by action(), which swaps the play icon, and SongActionListener by
 * songTag(), which swaps the star icon.
 */
public class PlayerFragment extends MobubSkinAbsFragment implements PlayerAction, SongActionListener {

	public static final String TAG = "player_page_fragment";

	private ImageButton mStar;
	ImageButton mPlay;

	ImageButton mSkip;

	ImageButton mLike;

	ViewAnimator mViewAnimator;

	/**
	 * Written by currentSongChanged and read later by UI-thread runnables and
	 * updateCurrentStationDetails; onDetach nulls them.
	 */
	String mCurrentArtist, mCurrentSongName,
	mCurrentSongImageUrl, mCurrentSongArtistImageUrl
	, mCurrentSongBigImageUrl;

	public static final int OPTIONS_ICON_GROUP_ID = 8;

	public static final int SHARE_STATIONS_ICON_ID = 8;

	/**
	 * OWNER_ICON_ID and NEARBY_STATIONS_ICON_ID are compared with menu item ids in
	 * onOptionsItemSelected.
	 */
	public static final int OWNER_ICON_ID = 6;

	public static final int NEARBY_STATIONS_ICON_ID = 7;

	ProgressBar mSongSeekBar;

	/**
	 * Static, so one timer is shared by all instances; every restart cancels and purges the
	 * previous timer before creating a new one.
	 */
	static Timer mTimer;
	TextView mArtistName;

	TextView mNextSongDetail;
	TextView mSongName;
	ProgressDialog mProgressDialog;

	/**
	 * Written on the timer thread in UpdateTimeTask.run and read on the UI thread when the
	 * progress bar is updated.
	 */
	int mLenght;
	int mPlaybackPosition;

	/**
	 * Set once during field initialization and created again in onAttach, so the instance
	 * registered there is the one onDetach removes.
	 */
	SoundTrackerSongListener mSongListener = createSongListener();

	final View.OnClickListener mActionController = createActionListener();

	SoundTrackerMusicService mService;

	/**
	 * The service is captured once, at construction; if it is null then, UpdateTimeTask and the
	 * loading dialog see null. The drawable ids go into fields inherited from the superclass.
	 */
	public PlayerFragment() {
		mService = UIFacade.getMusicService();

		mResIdHeartOpen = R.drawable.like_station;
		mResIdHeartClosed = R.drawable.unlike_station;
		mResIdStarOpen = R.drawable.ic_star;
		mResIdStarClosed = R.drawable.ic_star_empty;
	}

	private final View.OnClickListener createActionListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// animation
				Animation an = AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.btn_anim);
				// Reset and clear first so that a repeated tap restarts the press animation
				// instead of being ignored.
				an.reset();
				v.clearAnimation();
				v.startAnimation(an);

				SoundTrackerMusicService ms = getService();
				// Play and skip are handled only while a station is active, and they return early.
				// If no station is active, these ids fall through to the user check, so a
				// signed-out user tapping them gets the sign-in dialog.
				if (isStationActive()) {
					switch (v.getId()) {
					case R.id.play_btn:
						initPlayButton();
						return;
					case R.id.skip_btn:
						skipCurrentSong(ms);
						return;
					}
				}
				// The remaining controls need a signed-in user; otherwise the sign-in dialog is
				// shown instead.
				if(getUser() != null){
					switch (v.getId()) {
					case R.id.about_artist_layout:
						if(getUser() == null){
							prepareAndShowSignInDialog();
							break;
						}
						Navigator.showArtistFromGetMusicInfo(getActionBarActivity(), UIFacade.getMusicService().getCurrentSong().getArtistId());
						break;
					case R.id.favorite_layout:
						if(getUser() == null){
							prepareAndShowSignInDialog();
							break;
						}
						tagCurrentSong();
						break;
					case R.id.share_station_layout:
						if(getUser() == null){
							prepareAndShowSignInDialog();
						}
						break;
					case R.id.like_btn:
						actionTagStation(UIFacade.getStation(), (ImageButton) v);
						break;
					case R.id.station_info_btn_right:
						// On API 19 and above, a software layer is used for the flip and is set
						// back to none in the delayed runnable.
						if(Build.VERSION.SDK_INT >= 19){
							mViewAnimator.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
						}
						AnimationFactory.FlipDirection dir  = AnimationFactory.FlipDirection.RIGHT_LEFT;
						AnimationFactory.flipTransition(mViewAnimator, dir);
						// The right and left info buttons take turns: the tapped one is hidden at
						// once, and the other is shown 1000 ms later, after the flip.
						mAquery.id(R.id.station_info_btn_right).gone();
						Handler handler1 = new Handler();
						Runnable next2 = new Runnable() {
							@Override
							public void run() {
								try{
									// onDetach may null mAquery before this delayed runnable runs,
									// so it is rebuilt from the current view; the catch absorbs
									// failures if the view is already gone.
									if(mAquery == null){
										mAquery = new AQuery(getView());
									}
									mAquery.id(R.id.station_info_btn_left).visible();
									if(Build.VERSION.SDK_INT >= 19){
										mViewAnimator.setLayerType(View.LAYER_TYPE_NONE, null);
									}
								}catch(Exception e){
									e.printStackTrace();
								}
							}
						};
						handler1.postDelayed(next2, 1000);
						break;
					case R.id.station_info_btn_left:
						if(Build.VERSION.SDK_INT >= 19){
							mViewAnimator.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
						}
						dir  = AnimationFactory.FlipDirection.RIGHT_LEFT;
						AnimationFactory.flipTransition(mViewAnimator, dir);
						mAquery.id(R.id.station_info_btn_left).gone();
						Handler handler2 = new Handler();
						Runnable next1 = new Runnable() {
							@Override
							public void run() {
								try{
									if(mAquery == null){
										mAquery = new AQuery(getView());
									}
									mAquery.id(R.id.station_info_btn_right).visible();
									if(Build.VERSION.SDK_INT >= 19){
										mViewAnimator.setLayerType(View.LAYER_TYPE_NONE, null);
									}
								}catch(Exception e){
									e.printStackTrace();
								}
							}
						};
						handler2.postDelayed(next1, 1000);
						break;
					}
				}else{
					prepareAndShowSignInDialog();
				}
			}
		};
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		mSongListener = createSongListener();
		SoundTrackerMusicService.addPlayerActionListener(this);
		SoundTrackerMusicService.addSongListener(mSongListener);
		SongTask.addListener(this);
	}

	@Override
	public void onDetach() {
		// Unregisters from the service and SongTask, dismisses any loading dialog, clears the
		// friend in UIFacade and drops view references.
		super.onDetach();
		SoundTrackerMusicService.removePlayerActionListener(this);
		SoundTrackerMusicService.removeSongListener(mSongListener);

		mSongListener = null;
		mAquery = null;
		mStar = null;
		mLike = null;
		mSkip = null;
		mPlay = null;
		mSongListener = null;

		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		UIFacade.setFriend(null);
		SongTask.removeListener(this);

		mAquery = null;
		mArtistName = null;
		mNextSongDetail = null;
		mSongName = null;
		mViewAnimator = null;
		mCurrentSongArtistImageUrl = null;
		mCurrentSongBigImageUrl = null;
		mCurrentSongImageUrl = null;
		mCurrentSongName = null;
		mCurrentArtist = null;
	}

	/**
	 * The icon shows the action a tap would take: play while paused, pause while playing. The
	 * NullPointerException catch covers mPlay being null after detach.
	 */
	private void initPlayButtonImage() {
		SoundTrackerMusicService ms = getService();
		if (ms != null) {
			try {
				if (ms.isPaused()) {
					mPlay.setImageResource(R.drawable.play_station);
				} else {
					mPlay.setImageResource(R.drawable.pause_station);
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void initActionBar(ActionBar supportActionBar) {
		super.initActionBar(supportActionBar);
		try {
			supportActionBar.setTitle(UIFacade.getMusicService()
					.getCurrentSong().getArtist());
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	private SoundTrackerSongListener createSongListener() {
		return new SoundTrackerSongListener() {

			@Override
			public void updateSongArtwork(Song song) {
			}

			@Override
			public void stationStarted(Station station) {
				// Sets the like button from the new station's tag state, without animation.
				initLikeStationImage(false, station.isTagged());
			}

			@Override
			public void songStarted(Song song) {
				Runnable initPlay = new Runnable() {
					@Override
					public void run() {
						initPlayButtonImage();
					}
				};
				try {
					getActionBarActivity().runOnUiThread(initPlay);
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				if(song != null){
					Log.d("Duration", song.getDuration());
				}
				if (mTimer != null) {
					mTimer.cancel();
					mTimer.purge();
				}
				mTimer = new Timer();
				mTimer.schedule(new UpdateTimeTask(), 100, 1000);
			}

			@Override
			public void songLoading(Song song) {
			}

			@Override
			public void songFinished(Song song) {
				// Only stops progress updates; the next songStarted or onResume creates a new
				// timer.
				try {
					if (mTimer != null) {
						mTimer.cancel();
						mTimer.purge();
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void songChanged(Song song) {

			}

			@Override
			public void prepareNextSong(Song song) {
			}

			@Override
			public void nextSongChanged(final Song song) {
				// Image loading for the next song can run out of memory; the error is caught so
				// the callback does not crash the service thread.
				try {
					updateNextSongUi(song);
				} catch (OutOfMemoryError err) {
					err.printStackTrace();
					System.gc();
				}
			}

			@Override
			public void currentSongChanged(final Song song) {
				Log.d("Service", "Song started");
				Runnable init = new Runnable() {
					@Override
					public void run() {
						initPlayButtonImage();
						if (song != null) {
							if (getActionBarActivity() != null) {
								if(getActionBarActivity().getSupportActionBar() != null){
									getActionBarActivity().getSupportActionBar().setTitle(song.getArtist());
								}
							}
						}
					}
				};
				getActionBarActivity().runOnUiThread(init);

				// The fields are set on the calling thread before the second runnable is posted,
				// so that runnable reads this song's values.
				if (song != null) {
					mCurrentArtist = song.getArtist();
					mCurrentSongName = song.getTitle();
					mCurrentSongImageUrl = song.getImageUrl();
					mCurrentSongArtistImageUrl = song.getArtistImagerUrl();
					mCurrentSongBigImageUrl = song.getImageUrlQuality(SoundTrackerApplication.DEFAULT_BIG_IMAGE_FORMAT);

					getActionBarActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							getAquery().recycle(getView()).id(R.id.station_cover)
									.image(mCurrentSongBigImageUrl, true, true, 0, 0, null, 0);
							// Both views load the same big cover, but the copy's callback replaces
							// its bitmap with a mirrored one.
							getAquery().recycle(getView()).id(R.id.station_cover_copy)
									.image(mCurrentSongBigImageUrl, true, true, 0, 0, new BitmapAjaxCallback(){
								@Override
								public void callback(String url, ImageView iv, Bitmap bm,
										AjaxStatus status) {
									if(bm != null){
										try{
											// mirrored copy of the cover
											Matrix matrixMirror = new Matrix();
											// A scale of (-1, 1) flips horizontally; createBitmap
											// with this matrix returns a new bitmap of the same
											// width and height, e.g. 300x300 in and 300x300 out,
											// mirrored.
											matrixMirror.preScale(-1.0f, 1.0f);
											iv.setImageBitmap(Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
													bm.getHeight(), matrixMirror, false));
										}catch(Exception e){
											e.printStackTrace();
										}catch(OutOfMemoryError e){
											e.printStackTrace();
											System.gc();
										}
									}
								}
							});
							tagView(Friend.Tag.SONG, song.getIsStarred(), mStar, false);
							updateCurrentStationDetails();
						}
					});

					// Closes the loading dialog opened in onCreate once a non-null current song
					// arrives.
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
				}
			}
		};
	}

	/**
	 * Toggles playback and posts PLAY or PAUSE through the static action call, then redraws the
	 * icon from the service's isPaused state.
	 */
	private void initPlayButton() {
		SoundTrackerMusicService ms = getService();
		if (isStationActive()) {
			if (ms.isPaused()) {
				ms.startCurrentPlayer();
				SoundTrackerMusicService
				.action(PlayerAction.PlayerActionType.PLAY);
			} else {
				ms.pauseCurrentPlayer();
				SoundTrackerMusicService
				.action(PlayerAction.PlayerActionType.PAUSE);
			}
			initPlayButtonImage();
		}
	}

	/**
	 * Chooses like_station or unlike_station from isTagged; useAnim only adds the press animation
	 * before the image change.
	 */
	private void initLikeStationImage(boolean useAnim, boolean isTagged) {
		AQuery aq = getAquery().id(R.id.like_btn);
		if (isTagged) {
			if (useAnim) {
				aq.animate(R.anim.btn_anim).image(R.drawable.like_station);
			} else {
				aq.image(R.drawable.like_station);
			}
		} else {
			if (useAnim) {
				aq.animate(R.anim.btn_anim).image(R.drawable.unlike_station);
			} else {
				aq.image(R.drawable.unlike_station);
			}
		}

	}

	public void setOwner(Friend owner) {
		UIFacade.setFriend(owner);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Without a station, the service is started with a START_SERVICE action and the activity
		// finishes. Otherwise the background is blurred and, if the service exists but has no
		// current song yet, a cancellable loading dialog is shown.
		if(getActionBarActivity().getSupportActionBar() != null){
			getActionBarActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		if (UIFacade.getStation() == null) {
			Intent i = new Intent(getActionBarActivity(),
					SoundTrackerMusicService.class);
			i.setAction("fm.soundtracker.intent.START_SERVICE");
			getActionBarActivity().startService(i);
			getActionBarActivity().finish();
		} else {
			executeTask(new BlurBackgroundTask(Station.currentCover));

			if (mService != null && mService.getCurrentSong() == null) {
				mProgressDialog = ProgressDialog.show(getActionBarActivity(),
						null, getString(R.string.loading_song));
				mProgressDialog.setCancelable(true);
				mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling leaves the screen by popping the back stack when there is no
						// service or the current song is not prepared yet; otherwise the screen
						// stays.
						if(mService == null){
							getFragmentManager().popBackStackImmediate();
						}else if(!mService.isCurrentSongPrepared()){
							getFragmentManager().popBackStackImmediate();
						}
					}
				});
			}
		}
	}

	/**
	 * Builds the blurred background off the UI thread. On a new station it reloads the cover
	 * first. It copies the bitmap to mutable RGB_565, blurs it with radius 5 and tints it with the
	 * purple overlay using SRC_ATOP.
	 */
	private final class BlurBackgroundTask extends AsyncTask<Void, Void, Drawable>{

		private Bitmap src;
		private final int blurRadius = 5;

		public BlurBackgroundTask(Bitmap btm){
			src = btm;

		}

		@Override
		protected Drawable doInBackground(Void... params) {
			Drawable blurredBackground = null;
			Log.d(BlurBackgroundTask.class.getSimpleName(),  "BlurBackgroundTask doInBackground 1");
			if(SoundTrackerMusicService.isNewStation){
				Station.loadStationImage(getApplicationContext(), UIFacade.getStation());
				src = Station.currentCover;
			}

			if(src == null){
				return null;

			}else{
				Log.d(BlurBackgroundTask.class.getSimpleName(),  "BlurBackgroundTask doInBackground 2");
				try{
					src = src.copy(Bitmap.Config.RGB_565, true);
					src = ImageBlurUtils.blurfast2(src, blurRadius);
					Log.d(BlurBackgroundTask.class.getSimpleName(),  "BlurBackgroundTask doInBackground 3");
					blurredBackground = new BitmapDrawable(getActionBarActivity().getResources(), src);
					blurredBackground.setColorFilter(getResources().getColor(R.color.background_purple_overlay), PorterDuff.Mode.SRC_ATOP);
					Log.d(BlurBackgroundTask.class.getSimpleName(),  "BlurBackgroundTask doInBackground 4");
				}catch(OutOfMemoryError e){
					e.printStackTrace();
					BitmapAjaxCallback.clearCache();
				}catch(IllegalStateException e){
					e.printStackTrace();
				}catch(RuntimeException e){
					e.printStackTrace();

				}
			}

			return blurredBackground;
		}

		@Override
		protected void onPostExecute(Drawable blurredDrawable) {
			try{
				applyBackground(blurredDrawable);
			}catch(NullPointerException e){
				e.printStackTrace();
			}
			// Cleared even if blurring failed, so the next run reuses Station.currentCover instead
			// of reloading it.
			SoundTrackerMusicService.isNewStation = false;
		}
	}

	@SuppressLint("NewApi")
	private void applyBackground(Drawable blurredDrawable) throws NullPointerException{
		try {

			if(blurredDrawable == null){
				blurredDrawable = getActionBarActivity().getResources().getDrawable(R.drawable.styled_background);
			}
			View mainView = getActionBarActivity().findViewById(R.id.player);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
				mainView.setBackground(blurredDrawable);
			}else{
				mainView.setBackgroundDrawable(blurredDrawable);
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			BitmapAjaxCallback.clearCache();
			System.gc();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.player, container, false);

		mPlay = (ImageButton) v.findViewById(R.id.play_btn);
		mSkip = (ImageButton) v.findViewById(R.id.skip_btn);
		mLike = (ImageButton) v.findViewById(R.id.like_btn);
		mStar = (ImageButton) v.findViewById(R.id.favorite_icon);

		mPlay.setOnClickListener(mActionController);
		mSkip.setOnClickListener(mActionController);
		mLike.setOnClickListener(mActionController);

		// Looked up in the activity, not in this fragment's view, so it is null when the activity
		// layout lacks it; UpdateTimeTask checks for that.
		mSongSeekBar = (ProgressBar) getActionBarActivity().findViewById(R.id.song_seekbar);

		// Rebinds the shared AQuery to the newly inflated view so later id lookups target it.
		mAquery = getAquery().recycle(v);
		mNextSongDetail = mAquery.id(R.id.next_song_name).getTextView();

		mArtistName = (TextView) v.findViewById(R.id.subtitle_station_name);
		mSongName = (TextView) v.findViewById(R.id.title_song_name);

		mViewAnimator = (ViewAnimator) v.findViewById(R.id.viewFlipper);

		mAquery.id(R.id.about_artist_layout).clicked(mActionController);
		mAquery.id(R.id.favorite_layout).clicked(mActionController);
		mAquery.id(R.id.station_info_btn_left).clicked(mActionController);
		mAquery.id(R.id.station_info_btn_right).clicked(mActionController);

		// The next-up panel is forced visible only on tablets in landscape.
		if((getActionBarActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) &&
								(SoundTrackerApplication.IS_TABLET)){
			mAquery.id(R.id.next_up_layout).visibility(View.VISIBLE);
		}



		return v;

	}

	@Override
	public void onResume() {
		super.onResume();
		if (!isStationActive()) {
			getView().setVisibility(View.GONE);
		}
		initPlayButtonImage();
		if (UIFacade.getStation() == null) {
			Navigator.showNews(getActionBarActivity());
		} else {


			initTags();

			try {
				initLikeStationImage(false, UIFacade.getStation().isTagged());
				setActionBarTitle(UIFacade.getMusicService().getCurrentSong()
						.getArtist());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (UIFacade.getMusicService() != null) {
				// Refreshes songs and hands the UIFacade station back to the service so both refer
				// to the same station.
				UIFacade.getMusicService().songsRefresh(true);
				UIFacade.getMusicService().setStation(UIFacade.getStation());
			}



			if (getService() != null) {
				Song nextSong = getService().getNextSong();
				mSongListener.nextSongChanged(nextSong);

				Song currentSong = getService().getCurrentSong();
				mSongListener.currentSongChanged(currentSong);
			}
			if (mTimer != null) {
				mTimer.cancel();
				mTimer.purge();
			}
			mTimer = new Timer();
			mTimer.schedule(new UpdateTimeTask(), 100, 1000);

			AQuery aq = getAquery().recycle(getView());

			Station s = UIFacade.getStation();
			// Falls back to the station held by the application object.
			if (s == null) {
				s = ((SoundTrackerApplication) getApplicationContext())
						.getStation();
			}

			if (getUser() != null) {
				aq.id(R.id.name).visible();
				aq.id(R.id.creator_icon).visible();
				// set owner name
				Friend f = s.getOwner();
				// A station without an owner shows the signed-in user as its creator.
				if (f == null) {
					f = getUser();
				}

				aq.id(R.id.name).text(f.getName());

				aq.id(R.id.creator_icon).image(f.getOwnerImageURL(), true,
						true);
			} else {
				aq.id(R.id.name).gone();
				aq.id(R.id.creator_icon).gone();
			}
		}

	}

	private void initTags() {
		tagView(Friend.Tag.STATION, UIFacade.getStation().isTagged(), mLike, false);

	}

	/**
	 * Returns the service's result. If the skip is refused while the skipped count is below 1 and
	 * no user is signed in, the sign-in dialog is shown; for example, count 0, refused, no user
	 * gives the dialog.
	 */
	private boolean skipCurrentSong(SoundTrackerMusicService ms) {
		boolean result = false;
		if (ms != null) {
			result = ms.skipCurrentSong();
			if(!result && ms.getSkippedSongsCount() < 1){
				if(getUser() == null){
					prepareAndShowSignInDialog();
				}
			}

		}

		return result;
	}

	@Override
	public void action(PlayerActionType paused) {
		switch (paused) {
		case PLAY:
			mPlay.setImageResource(R.drawable.pause_station);
			break;
		case PAUSE:
			mPlay.setImageResource(R.drawable.play_station);
			break;
		}

	}

	/**
	 * Acts only when a station is active and playing; unlike initPlayButton, no PlayerAction is
	 * posted.
	 */
	public void pausePlayer() {
		SoundTrackerMusicService ms = getService();
		if (isStationActive() && !ms.isPaused()) {
			ms.pauseCurrentPlayer();
			initPlayButtonImage();
		}
	}

	/**
	 * Acts only when a station is active and paused; the icon is then redrawn from the service
	 * state.
	 */
	public void playPlayer() {
		SoundTrackerMusicService ms = getService();
		if (isStationActive() && ms.isPaused()) {
			ms.startCurrentPlayer();
			initPlayButtonImage();
		}
	}

	public void playNext() {
		SoundTrackerMusicService ms = getService();
		if (isStationActive()) {
			skipCurrentSong(ms);
		}
	}

	/**
	 * Runs the blur again on the current cover, e.g. after the station cover changes.
	 */
	public void updateCover() {
		executeTask(new BlurBackgroundTask(
			Station.currentCover
		));
	}

	private void tagCurrentSong() {
		if (UIFacade.getMusicService() != null) {
			Song song = UIFacade.getMusicService().getCurrentSong();
			if (song != null) {
				actionTagSong(song, mStar);
			}
		}
	}

	private void tagCurrentStation() {
		if (UIFacade.getMusicService() != null) {
			Station s = UIFacade.getMusicService().getStation();
			if (s != null) {
				actionTagStation(s, mLike);
			}
		}
	}

	/**
	 * One random stub id is picked per call, so both next-song image views show the same
	 * placeholder while loading or on failure.
	 */
	private void updateNextSongUi(final Song song) {
		if (song != null) {
			final int resId = ImageStubUtil.getRndCoverStubResId();
			getActionBarActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AQuery aq = getAquery().recycle(getView());
					aq.id(R.id.next_song_image).image(
					song.getImageUrl(), true, true,
					0, resId);
					aq.id(R.id.next_song_image_copy).image(
							song.getImageUrl(), true, true,
							0, resId);
					aq.id(R.id.next_song_name).text(
							song.getArtist());
					aq.id(R.id.next_song_name_copy).text(
							song.getArtist());
				}
			});
		}
	}

	/**
	 * While a cast device name is non-empty, the subtitle shows it instead of the artist.
	 */
	private void updateCurrentStationDetails() {
		if(mAquery != null){
			mAquery.id(mSongName).text(mCurrentSongName);
			String castDevice = SoundTrackerChromecastActivity.getSelectedDeviceName();
			if(!TextUtils.isEmpty(castDevice)){
				mAquery.id(mArtistName).text("Casting to " + castDevice);
			}else{
				mAquery.id(mArtistName).text(mCurrentArtist);
			}

			mAquery.id(R.id.about_artist_lbl).text(mCurrentArtist);
			mAquery.id(R.id.about_artist).image(mCurrentSongArtistImageUrl, true, true, 0, 0, new BitmapAjaxCallback(){
				@Override
				public void callback(String url, ImageView iv, Bitmap bm,
						AjaxStatus status) {
					// An artist image that is missing, or 1 pixel or less in either dimension, is
					// treated as absent; a 1x1 result, for example, is replaced by loading the big
					// cover URL into the same view.
					if((bm != null) && (bm.getHeight() > 1) && (bm.getWidth() > 1)){
						iv.setImageBitmap(bm);
					}else{
						mCurrentSongArtistImageUrl = mCurrentSongBigImageUrl;
						mAquery.id(R.id.about_artist).image(mCurrentSongArtistImageUrl, true, true, 0, 0);
					}
				}

			});
		}
	}

	@Override
	public void songTag(boolean b, Song song) {
		AQuery aq = getAquery();
		if (b) {
			aq.id(R.id.favorite_icon).image(R.drawable.ic_star);
		} else {
			aq.id(R.id.favorite_icon).image(R.drawable.ic_star_empty);
		}

	}

	/**
	 * alreadyFound is per task, so each timer restart rechecks the next song. The skip button
	 * stays disabled and transparent until a next song exists, then is enabled once.
	 */
	class UpdateTimeTask extends TimerTask {

		AQuery aq = getAquery();
		volatile Boolean alreadyFound = false;

		public UpdateTimeTask() {
			if (mSongSeekBar != null) {
				mSongSeekBar.setClickable(false);
			}
		}

		@Override
		public void run() {
			// Values are read on the timer thread and applied on the UI thread; for example, max
			// 240 and progress 60 show the bar a quarter full.
			if (mService != null && mSongSeekBar != null) {
				mSongSeekBar.setClickable(false);
				mLenght = mService.getCurrentSongDuration();
				mPlaybackPosition = mService.getCurrentSongPlayBackPosition();

				Runnable update = new Runnable() {
					@Override
					public void run() {
						mSongSeekBar.setMax(mLenght);
						mSongSeekBar.setProgress(mPlaybackPosition);

						if (!alreadyFound) {
							if (mService.getNextSong() != null) {
								aq.id(R.id.skip_btn).clickable(true).transparent(
										false);
								alreadyFound = true;
							} else {
								aq.id(R.id.skip_btn).clickable(false)
								.transparent(true);
							}
						}
					}
				};
				try {
					getActionBarActivity().runOnUiThread(update);
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}

		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Hides the refresh item on this screen.
		menu.findItem(R.id.menu_refresh).setVisible(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case OWNER_ICON_ID:
			Navigator.showFriendInfo(getActionBarActivity(), getUser());
			break;
		case NEARBY_STATIONS_ICON_ID:
			// Opens nearby stations at the station's X and Y with its owner location; this needs a
			// non-null station in UIFacade.
			Navigator.showNearby(getActionBarActivity(),
					UIFacade.getStation().getX(), UIFacade.getStation().getY(),
					UIFacade.getStation().getOwnerLocation());
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void skinBannerLoaded() {
		enableBackgroundForSkin();
	}

	@Override
	public int getMopubSkinViewId() {
		return R.id.adSkinView;
	}

	/**
	 * Gives the title and subtitle a semitransparent background and the cover area a solid one;
	 * mAquery must be bound to a view first.
	 */
	public void enableBackgroundForSkin() {
		mAquery.id(R.id.title_song_name).backgroundColor(getResources().getColor(R.color.background_soundtracker_color_semitransparent));
		mAquery.id(R.id.subtitle_station_name).backgroundColor(getResources().getColor(R.color.background_soundtracker_color_semitransparent));
		mAquery.id(R.id.station_cover_bg).backgroundColor(getResources().getColor(R.color.background_soundtracker_color_solid));
	}

	private final class InizializeSkinAdCampaignTask extends AsyncTask<String, Void, SkinAdCampaign>{

		public InizializeSkinAdCampaignTask(){
		}

		@Override
		protected SkinAdCampaign doInBackground(String... params) {
			Log.d("InizializeSkinAdCampaign", "InizializeSkinAdCampaign doInBackground");
			String campaingTypeName = params[0];
			SkinAdCampaign campaign = getDataContainerBeta().getSkinAdCampaign(campaingTypeName);
			if(campaign == null){
				campaign = SoundTrackerDAO.getInstance(getApplicationContext()).getActiveSkinAdCamaign(campaingTypeName);
				getDataContainerBeta().putSkinAdCampaign(campaingTypeName, campaign);
			}

			return campaign;
		}

		@Override
		protected void onPostExecute(SkinAdCampaign campaign) {
			try{
				if(campaign != null){
					mAquery = new AQuery( getActionBarActivity() );
					// Picks the landscape or portrait background attribute from the current
					// orientation; the cover-art attribute is loaded into the ad cover view.
					String imageUrl = campaign.getAttribute(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "SKP_BG_L" : "SKP_BG_P" );
					String imageUrl2 = campaign.getAttribute("SKP_COVERART");
					mAquery.id(R.id.adSkinBackground).image(imageUrl, true , true, 0 , 0, null, 0);
					mAquery.id(R.id.station_cover_ad).image(imageUrl2, true , true, 0 , 0, null, 0);
					enableBackgroundForSkin();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
}
