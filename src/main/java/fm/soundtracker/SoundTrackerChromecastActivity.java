/*
 * Hands the app's music playback to a Cast receiver through a shared VideoCastManager. onCreate
 * fetches the manager and builds a callback consumer. onResume registers that consumer and raises
 * the manager's UI counter, and onPause undoes both, so the consumer is attached only between
 * resume and pause. Static fields hold the manager, the last created activity, the progress bar,
 * the last built media and two pending-click flags, so the music service and UI can call playSong,
 * onPlayClicked, onPauseClicked and isPaused without an activity reference. Receiver status
 * updates drive the progress bar and, when a track finishes, report completion to the music
 * service.
 */
package fm.soundtracker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.media.MediaRouter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ActionViewTarget;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.images.WebImage;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.cast.callbacks.IVideoCastConsumer;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import fm.soundtracker.data.AppSettings;
import fm.soundtracker.data.Song;
import fm.soundtracker.services.SoundTrackerMusicService;
import fm.soundtracker.ui.UIFacade;

public class SoundTrackerChromecastActivity extends
		SoundTrackerLocationActivity {

	private static final String TAG = "SoundTrackerChromecastActivity";

	/**
	 * The most recently created instance, replaced on every onCreate; updateButtonStates posts its
	 * UI work through it.
	 */
	private static Activity context;

	private MenuItem mediaRouteMenuItem;
	/**
	 * Checked in the device-detected callback so that work runs only on API 11 and above.
	 */
	boolean mIsHoneyCombOrAbove = Build.VERSION.SDK_INT >= 11;

	/**
	 * Static so the static helpers can reach the manager; it is fetched again in both onCreate and
	 * onResume.
	 */
	private static VideoCastManager mCastManager;

	private IVideoCastConsumer mCastConsumer;
	private AppSettings appSettings;
	/**
	 * The MediaInfo built by the last playSong call.
	 */
	private static MediaInfo mSelectedMedia;

	/**
	 * Set by the play and pause click handlers and cleared when a song is loaded. While either flag
	 * is set, isPaused answers from the flags instead of the receiver's reported state.
	 */
	private static boolean waitingForPlay = false;
	private static boolean waitingForPause = false;

	/**
	 * Static so updateButtonStates can reach it from static callers; null until the first onStart,
	 * and updateButtonStates skips its work while it is null.
	 */
	private static ProgressBar progressBar;;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// -- Chromecast
		VideoCastManager.checkGooglePlayServices(this);
		// Assigned before the consumer exists, so later callbacks have an activity to post UI work
		// to.
		context = this;
		mCastManager = SoundTrackerApplication.getCastManager(this);
		appSettings = new AppSettings(this);

		mCastConsumer = new VideoCastConsumerImpl() {

			@Override
			public void onFailed(int resourceId, int statusCode) {
			}

			@Override
			public void onConnectionSuspended(int cause) {
				Log.d(TAG, "onConnectionSuspended() was called with cause: "
						+ cause);
			}

			@Override
			public void onConnectivityRecovered() {
				Log.d(TAG, "onConnectivityRecovered");
			}

			@Override
			public void onCastDeviceDetected(final MediaRouter.RouteInfo info) {
				Log.d(TAG, "onCastDeviceDetected");
				// When a device appears and the cast intro has not been shown yet, the visibility
				// of the cast icon is checked one second later; the check only logs.
				if (mIsHoneyCombOrAbove) {

					if (appSettings != null && !appSettings.isChromecastFtuShown()) {
						Log.d(TAG, "Route is visible: " + info);

						// A Handler created without arguments posts to the looper of the thread
						// running this callback.
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								if (mediaRouteMenuItem.isVisible()) {
									Log.d(TAG, "Cast Icon is visible: "
											+ info.getName());
								}
							}
						}, 1000);

					}
				}
			}

			@Override
			public void onRemoteMediaPlayerStatusUpdated() {
				super.onRemoteMediaPlayerStatusUpdated();

				Log.d(TAG, "onRemoteMediaPlayerStatusUpdated");

				// Every status update refreshes the spinner. An IDLE state with reason FINISHED
				// means the receiver played to the end, so onCompletion(null) is passed to the
				// running music service, if there is one.
				if (mCastManager != null) {
					updateButtonStates(mCastManager.getPlaybackStatus());
					Log.d(TAG,"getPlaybackStatus " + mCastManager.getPlaybackStatus());
					Log.d(TAG,"getIdleReason " + mCastManager.getIdleReason());
					if (mCastManager.getPlaybackStatus() == MediaStatus.PLAYER_STATE_IDLE && mCastManager.getIdleReason() == MediaStatus.IDLE_REASON_FINISHED) {
						if(SoundTrackerMusicService.getInstance() != null)
							SoundTrackerMusicService.getInstance().onCompletion(null);
					}
				}
			}

			@Override
			public void onApplicationConnected(
					ApplicationMetadata appMetadata, String sessionId,
					boolean wasLaunched) {
				super.onApplicationConnected(appMetadata, sessionId, wasLaunched);

				// Playback moves to the receiver only for a freshly launched session while the
				// local service has a current song that is not paused. In that case the local
				// player is paused and the same song is loaded remotely at its current position. A
				// reconnected session leaves playback alone.
				boolean playSong = wasLaunched && UIFacade.getMusicService()!=null && UIFacade.getMusicService().getCurrentSong()!=null
						&&!UIFacade.getMusicService().isPaused();
				if(playSong) {

					UIFacade.getMusicService().pauseCurrentPlayer();
					SoundTrackerChromecastActivity.playSong(UIFacade.getMusicService().getCurrentSong(), UIFacade.getMusicService(), UIFacade.getMusicService().getCurrentSongPlayBackPosition());
				}

			}
		};

		mCastManager.reconnectSessionIfPossible(this, false);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Looked up again on every start so the static reference points at this activity's view.
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
	}


	/**
	 * Points a ShowcaseView at the media route button and records the intro as shown only once it
	 * has fully hidden. Any exception from building it is printed and ignored.
	 */
	@SuppressLint("InlinedApi")
	private void showFtu() {
		try {
			new ShowcaseView.Builder(SoundTrackerChromecastActivity.this)
					.setTarget(
							new ActionViewTarget(
									SoundTrackerChromecastActivity.this,
									ActionViewTarget.Type.MEDIA_ROUTE_BUTTON))
					.setContentTitle(R.string.touch_to_cast).setStyle(R.style.CustomShowcaseTheme)
                    .setShowcaseEventListener(new OnShowcaseEventListener() {
						@Override
						public void onShowcaseViewShow(ShowcaseView showcaseView) {

						}

						@Override
						public void onShowcaseViewHide(ShowcaseView showcaseView) {

						}

						@Override
						public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
							if (appSettings != null)
								appSettings.setChromecastFtuShown();
						}
					}).build();
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// -- Chromecast menu
		getMenuInflater().inflate(R.menu.menu_media_router, menu);
		// Kept so the delayed check in onCastDeviceDetected can query the icon; it stays null
		// until the menu is created.
		mediaRouteMenuItem = mCastManager.addMediaRouterButton(menu,
				R.id.media_route_menu_item);

		return true;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Volume keys go to the cast manager first, with a 0.05 step; anything it does not consume
		// falls through to normal dispatch.
		return (mCastManager.onDispatchVolumeKeyEvent(event, 0.05) || super
				.dispatchKeyEvent(event));
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume() was called");
		// The manager is fetched again before the consumer is registered, and the registration and
		// counter increment are skipped when none is returned.
		mCastManager = SoundTrackerApplication.getCastManager(this);
		if (null != mCastManager) {
			mCastManager.addVideoCastConsumer(mCastConsumer);
			mCastManager.incrementUiCounter();
		}

		super.onResume();
	}

	@Override
	protected void onPause() {
		// Reverses what onResume did: the counter goes down and the consumer is removed.
		mCastManager.decrementUiCounter();
		mCastManager.removeVideoCastConsumer(mCastConsumer);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy is called");
		if (mCastManager != null) {
			mCastManager.clearContext(this);
		}
		super.onDestroy();
	}

	// -- Chromecast

	public static String getSelectedDeviceName(){
		// Returns null when no manager has been set.
		String deviceName = null;
		if (null != mCastManager)
			deviceName = mCastManager.getDeviceName();

		return deviceName;
	}

	public static boolean isSessionActive(){
		boolean sIsActive = false;
		// A session that is still connecting counts as active.
		if (null != mCastManager)
			sIsActive = (mCastManager.isConnecting() || mCastManager
					.isConnected());

		return sIsActive;
	}


	public static boolean isPaused() {
		// With no click pending, BUFFERING counts as paused along with PAUSED. While a click is
		// pending the flags answer at once: right after onPauseClicked this returns true and right
		// after onPlayClicked it returns false, whatever the receiver last reported.
		if(!waitingForPause && !waitingForPlay)
			return mCastManager!=null && 
				(mCastManager.getPlaybackStatus() == MediaStatus.PLAYER_STATE_PAUSED || mCastManager.getPlaybackStatus() == MediaStatus.PLAYER_STATE_BUFFERING);
		else {
			if (waitingForPause)
				return true;
			else
				return false;
		}
	}
	public static void teardown() {
		if (mCastManager != null) {
			mCastManager.disconnectDevice(true, true, false);
		}
	}


	public static void onPauseClicked() {

		// The flags are set before the remote call so isPaused already reports the new state. The
		// spinner stays up until a status update replaces it, and any exception from pause is only
		// printed.
		waitingForPlay = false;
		waitingForPause = true;
		updateButtonStates(MediaStatus.PLAYER_STATE_BUFFERING);
		try {
			mCastManager.pause();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void onPlayClicked() {
		// Mirror of onPauseClicked: isPaused answers false until playSong clears the flag.
		waitingForPlay = true;
		waitingForPause = false;
		updateButtonStates(MediaStatus.PLAYER_STATE_BUFFERING);
		try {
			mCastManager.play();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only BUFFERING shows the spinner; PAUSED, PLAYING and IDLE hide it, and any other value
	 * leaves it as it is. The work is posted through runOnUiThread of the last created activity
	 * and does nothing if none exists yet.
	 */
	private static void updateButtonStates(final int mPlaybackState) {
		try{
			if (context != null) {
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (progressBar != null)
							switch (mPlaybackState) {

								case MediaStatus.PLAYER_STATE_BUFFERING:
									progressBar
											.setVisibility(View.VISIBLE);
									break;
								case MediaStatus.PLAYER_STATE_PAUSED:
									progressBar.setVisibility(View.INVISIBLE);
									break;
								case MediaStatus.PLAYER_STATE_PLAYING:
									progressBar.setVisibility(View.INVISIBLE);
									break;
								case MediaStatus.PLAYER_STATE_IDLE:
									progressBar.setVisibility(View.INVISIBLE);
									break;
							}
					}
				});
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	public static void playSong(Song currentSong, SoundTrackerMusicService soundTrackerMusicService) {
		// Starts the song from position 0.
		playSong(currentSong,soundTrackerMusicService,0);
	}
	public static void playSong(Song currentSong, SoundTrackerMusicService soundTrackerMusicService, int position) {
		try {

			// Clearing both flags makes isPaused follow the receiver again. The spinner shows
			// until the next status update, and loadMedia starts playback at once at the given
			// position.
			waitingForPlay = false;
			waitingForPause = false;
			updateButtonStates(MediaStatus.PLAYER_STATE_BUFFERING);
			mSelectedMedia = getMediaInfoFromSong(currentSong);
			mCastManager.loadMedia(mSelectedMedia, true, position);
		} catch (TransientNetworkDisconnectionException e) {
			e.printStackTrace();
		} catch (NoConnectionException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The song URL becomes the content id, streamed as buffered audio/mp3. The artist fills both
	 * the artist and album-artist keys, and the image comes from the song's "n" quality URL.
	 */
	public static MediaInfo getMediaInfoFromSong(Song song) {

		MediaMetadata mediaMetadata = new MediaMetadata(
				MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
		mediaMetadata.addImage(new WebImage(Uri.parse(song
				.getImageUrlQuality("n"))));
		mediaMetadata
				.putString(MediaMetadata.KEY_ALBUM_ARTIST, song.getArtist());
		mediaMetadata.putString(MediaMetadata.KEY_ALBUM_TITLE,
				song.getAlbum());
		mediaMetadata.putString(MediaMetadata.KEY_ARTIST, song.getArtist());
		mediaMetadata.putString(MediaMetadata.KEY_TITLE, song.getTitle());

		MediaInfo mediaInfo = new MediaInfo.Builder(song.getUrl())
				.setContentType("audio/mp3")
				.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
				.setMetadata(mediaMetadata).build();

		return mediaInfo;
	}


}
