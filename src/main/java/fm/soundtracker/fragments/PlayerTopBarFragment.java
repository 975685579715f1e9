/*
 * Shows the current station song at the top of the player: artist and title, album art, elapsed
 * and remaining time on a display-only seek bar, and a next-song cover that can be dragged aside
 * to skip. The music service pushes song events through a song listener that is registered in
 * onCreateView and removed in onDestroyView. Those callbacks post view updates to the UI thread
 * and restart a shared timer. The timer runs UpdateTimeTask once a second, which polls the service
 * for duration and position and repaints the time views, while an inner controller handles the
 * comments, lyrics and share buttons.
 */
package fm.soundtracker.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ActionBar;
import android.support.v4.view.Menu;
import android.support.v4.view.MenuItem;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import fm.soundtracker.R;
import fm.soundtracker.SoundTrackerLyricsActivity;
import fm.soundtracker.data.Friend;
import fm.soundtracker.data.Song;
import fm.soundtracker.services.SoundTrackerMusicService;
import fm.soundtracker.social.ShareTool;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.ui.event.SoundTrackerSongListener;
import fm.soundtracker.util.FmStringUtil;

import greendroid.widget.AsyncImageView;

import java.util.Timer;
import java.util.TimerTask;

public class PlayerTopBarFragment extends BaseFragment {

	/**
	 * Menu group and item ids added in onCreateOptionsMenu and matched in onOptionsItemSelected;
	 * the group id and the owner item id share the value 6, which Android menus allow because
	 * group ids and item ids are separate.
	 */
	public static final int OPTIONS_ICON_GROUP_ID = 6;
	public static final int OWNER_ICON_ID = 6;
	public static final int NEARBY_STATIONS_ICON_ID = 7;

	private PlayerActionsController playerActionsController;

	private TextView mStartTime;
	private TextView mEndTime;
	private SeekBar mSongSeekBar;

	private AsyncImageView mCurrentAlbum;
	private AsyncImageView mNextAlbum;
	private TextView mSongDetail;
	private TextView mNextSongDetail;

	private SoundTrackerMusicService mService;
	private Friend mOwner;
	/**
	 * Width of the current album cover taken from its layout params in onCreateView; the drag
	 * handler uses it as the base for the right margin.
	 */
	private int mOffsetY;

	/**
	 * Latest duration and position in milliseconds, as toTime treats them, written on the timer
	 * thread and read by the runnable that UpdateTimeTask posts to the UI thread.
	 */
	private int mLenght;
	private int mPlaybackPosition;

	/**
	 * Stops the per-second time updates while the fragment is stopped; onResume schedules a fresh
	 * timer.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
		}
	}

	/**
	 * Asks the service to skip; on success the next-song cover and caption are hidden until a
	 * later cover load shows them again, and on refusal a toast explains the hourly limit. Without
	 * a service it returns false and shows nothing.
	 */
	private boolean skipCurrentSong() {
		boolean result = false;

		if (mService != null) {
			result = mService.skipCurrentSong();

			if (result) {
				mNextAlbum.setVisibility(View.INVISIBLE);
				mNextSongDetail.setVisibility(View.INVISIBLE);
			} else {
				Toast.makeText(
						getActivity(),
						"Sorry, but you can only skip six songs per hour for a particular station.",
						Toast.LENGTH_SHORT).show();
			}

		}

		return result;
	}

	/**
	 * Right margin of the dragged view at ACTION_DOWN, restored on ACTION_UP so the view snaps
	 * back to where it started.
	 */
	private int mDefY = 0;

	/**
	 * Drag handler for the next-song cover: moving the finger left grows the view's right margin
	 * so it slides left, and releasing far enough triggers a skip.
	 */
	View.OnTouchListener mDrag = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			RelativeLayout.LayoutParams par = (RelativeLayout.LayoutParams) v
					.getLayoutParams();
			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
				mDefY = par.rightMargin;
				break;

			case MotionEvent.ACTION_MOVE:
				// The margin follows the finger, e.g. mOffsetY 200, width 100 and raw X 120 give
				// 200 - 120 + 50 = 130; only values above the starting margin are applied, so the
				// view never moves right of its rest position.
				int y = mOffsetY - ((int) event.getRawX())
						+ (int) (v.getWidth() * 0.5f);
				if (y > mDefY) {
					par.rightMargin = y;
					v.setLayoutParams(par);
				}
				break;

			case MotionEvent.ACTION_UP:
				// dragged past half its width: skip to the next song
				if (par.rightMargin > mDefY + (int) (v.getWidth() * 0.5f)) {
					boolean skipped = skipCurrentSong();
					if (skipped) {
						v.setVisibility(View.INVISIBLE);
						mNextSongDetail.setVisibility(View.INVISIBLE);
					}
				}

				// The margin is reset whether or not the skip went through, so a refused skip
				// leaves the cover in its original place.
				par.rightMargin = mDefY;
				v.setLayoutParams(par);
				break;
			default:
				break;
			}
			// Consuming every event keeps the MOVE and UP events of the gesture coming to this
			// view.
			return true;
		}
	};

	/**
	 * Keeps the next cover undraggable while its image loads, then slides it in and enables
	 * dragging whether the load succeeds or fails.
	 */
	private AsyncImageView.OnImageViewLoadListener mImageViewLoadListener = new AsyncImageView.OnImageViewLoadListener() {

		@Override
		public void onLoadingStarted(AsyncImageView imageView) {
			imageView.setOnTouchListener(null);
		}

		@Override
		public void onLoadingFailed(AsyncImageView imageView, Throwable error) {
			initNextSongViews(imageView);
		}

		@Override
		public void onLoadingEnded(AsyncImageView imageView, Bitmap bitmap) {
			initNextSongViews(imageView);
		}

	};

	/**
	 * Slides the cover in with its drag handler and shows the next-song caption beside it.
	 */
	private void initNextSongViews(View v) {
		showViewWithRightSlideAnomation(v);
		mNextSongDetail.setVisibility(View.VISIBLE);
	}

	private void showViewWithRightSlideAnomation(View v) {
		v.startAnimation(getRightSlideAnimation());
		v.setOnTouchListener(mDrag);
		v.setVisibility(View.VISIBLE);
	}

	/**
	 * Loading the animation resource needs the activity, so a detached fragment gets an empty
	 * anonymous Animation instead of null.
	 */
	private Animation getRightSlideAnimation() {
		Animation res;
		if (getActivity() != null) {
			res = AnimationUtils.loadAnimation(getActivity(),
					R.anim.slide_in_right);
		} else {
			res = new Animation() {
			}; // don't like it, but nothing to do
		}
		return res;
	}

	/**
	 * Apply arial bold font to specified textView
	 */
	private void applyFont(TextView textView) {
		Typeface typeface = FmStringUtil.getTypafaceArialBold(getActivity());
		textView.setTypeface(typeface);
	}

	/**
	 * Takes the service and owner directly and also publishes the owner through UIFacade, where
	 * the no-argument constructor reads it back.
	 */
	public PlayerTopBarFragment(SoundTrackerMusicService service, Friend owner) {
		super();

		mService = service;
		mOwner = owner;

		UIFacade.setFriend(owner);
	}

	/**
	 * Reads the service and owner from UIFacade instead of taking them as arguments.
	 */
	public PlayerTopBarFragment() {
		super();
		mService = UIFacade.getMusicService();
		mOwner = UIFacade.getFriend();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no current song yet, a loading dialog is shown; if, when it is dismissed, there is
		// no service or the song is still not prepared, the fragment pops itself off the back
		// stack.
		if (mService != null && mService.getCurrentSong() == null) {
			showProgressDialog(null, getString(R.string.loading_song),
					new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							if (mService == null) {
								getFragmentManager().popBackStackImmediate();
							} else if (!mService.isCurrentSongPrepared()) {
								getFragmentManager().popBackStackImmediate();
							}
						}
					});
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.player_top_fragment, container,
				false);

		mStartTime = (TextView) v.findViewById(R.id.time_from_start);
		mEndTime = (TextView) v.findViewById(R.id.time_to_stop);

		mSongSeekBar = (SeekBar) v.findViewById(R.id.song_seekbar);
		// The seek bar only displays progress: clicks are disabled and the touch listener consumes
		// every event, so the user cannot seek.
		mSongSeekBar.setClickable(false);
		mSongSeekBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return true;
			}
		});

		mCurrentAlbum = (AsyncImageView) v.findViewById(R.id.album_current_id);
		mNextAlbum = (AsyncImageView) v.findViewById(R.id.nextAlbumCover_id);
		mNextAlbum.setOnImageViewLoadListener(mImageViewLoadListener);

		mNextSongDetail = (TextView) v.findViewById(R.id.nextSongDetail_id);

		mSongDetail = (TextView) v.findViewById(R.id.song_detail_id);

		// Read while inflating, before layout, so this is the width declared in the layout params
		// rather than a measured one.
		mOffsetY = mCurrentAlbum.getLayoutParams().width;
		// The controller's constructor also assigns mService, with the same value passed here.
		playerActionsController = new PlayerActionsController(mService, v);
		applyFont(mSongDetail);
		applyFont(mNextSongDetail);

		// Paired with the removal in onDestroyView.
		SoundTrackerMusicService.addSongListener(mSongListener);
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		SoundTrackerMusicService.removeSongListener(mSongListener);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The owner item is added only when an owner is known; the nearby-stations item is always
		// added and the inherited refresh item is removed.
		if (mOwner != null) {
			menu.add(OPTIONS_ICON_GROUP_ID, OWNER_ICON_ID, 0, "Owner")
					.setIcon(R.drawable.ic_action_profile)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		menu.add(OPTIONS_ICON_GROUP_ID, NEARBY_STATIONS_ICON_ID, 0,
				"Nearby stations")
				.setIcon(R.drawable.ic_action_nearby_stations)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		menu.removeItem(R.id.menu_refresh);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both handled ids still fall through to the superclass call; the nearby-stations case
		// passes the current station's X and Y.
		switch (item.getItemId()) {
		case OWNER_ICON_ID:
			mActivity.showFriendInfo(true, mOwner);
			break;
		case NEARBY_STATIONS_ICON_ID:
			mActivity.showNearbyStations(true,
					UIFacade.getStation().getX(), UIFacade.getStation()
							.getY());
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void initActionBar(ActionBar actionBar) {
		super.initActionBar(actionBar);
		actionBar.setTitle(UIFacade.getStation().getName());
	}

	@Override
	public void onResume() {
		super.onResume();

		// Each resume refreshes the songs and reapplies the current station, then replaces any
		// running timer with one that first fires after 100 ms and then every 1000 ms.
		if (UIFacade.getMusicService() != null) {
			UIFacade.getMusicService().songsRefresh();
			UIFacade.getMusicService().setStation(UIFacade.getStation());
		}

		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
		}

		mTimer = new Timer();
		mTimer.schedule(new UpdateTimeTask(), 100, 1000);

		// A cover that has already loaded gets its drag handler and visibility back here without
		// waiting for another load callback.
		if (mNextAlbum.isLoaded()) {
			mNextAlbum.setOnTouchListener(mDrag);
			mNextAlbum.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Wires the comments, lyrics and share buttons to this listener; each click plays the button
	 * animation before acting.
	 */
	private class PlayerActionsController implements View.OnClickListener {

		public PlayerActionsController(SoundTrackerMusicService service,
				View v) {
			v.findViewById(R.id.btn_comments).setOnClickListener(this);
			v.findViewById(R.id.btn_lyrics).setOnClickListener(this);
			v.findViewById(R.id.btn_share).setOnClickListener(this);

			PlayerTopBarFragment.this.mService = service;
		}

		@Override
		public void onClick(View v) {
			Animation animation = AnimationUtils.loadAnimation(getActivity(),
					R.anim.btn_anim);
			v.startAnimation(animation);
			switch (v.getId()) {
			case R.id.btn_comments:
				UIFacade.setStationForComments(UIFacade.getStation());
				mActivity.showComments(true);
				break;
			case R.id.btn_lyrics:
				// The artist and title come from the fields set in currentSongChanged and are null
				// until that callback has run.
				Intent i = new Intent(mService,
						SoundTrackerLyricsActivity.class);
				i.putExtra("artist", mCurrentArtist);
				i.putExtra("song", mCurrentSongName);
				startActivity(i);
				break;
			case R.id.btn_share:
				ShareTool
						.share(getActivity(), mService.getCurrentSong());
				break;
			}
		}

	}

	/**
	 * Runs on the Timer's background thread: it reads the service there and posts the view changes
	 * to the UI thread.
	 */
	class UpdateTimeTask extends TimerTask {

		/**
		 * Formats milliseconds as minutes:seconds with seconds zero-padded, e.g. 125000 ms is 125
		 * s, which gives 2 min and 5 s, so "2:05"; minutes are not folded into hours.
		 */
		private String toTime(int ms) {
			StringBuffer result = new StringBuffer();
			int second = ms / 1000;
			int mins = second / 60;
			result.append(mins).append(":");
			second = second % 60;

			if (second < 10) {
				result.append("0");
			}
			result.append(second);

			return result.toString();
		}

		public void run() {
			if (mService != null) {
				mLenght = mService.getCurrentSongDuration();
				mPlaybackPosition = mService.getCurrentSongPlayBackPosition();
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						mStartTime.setText(toTime(mPlaybackPosition));
						mStartTime.invalidate();
						// Remaining time is duration minus position with a leading minus sign,
						// e.g. 180000 and 65000 give "-1:55".
						mEndTime.setText("-"
								+ toTime(mLenght - mPlaybackPosition));
						mEndTime.invalidate();
						// Max and progress use the same millisecond values, so the bar fills in
						// proportion to elapsed time.
						mSongSeekBar.setMax(mLenght);
						mSongSeekBar.setProgress(mPlaybackPosition);
					}
				});
			}

		}
	}

	/**
	 * Static, so one timer is shared across instances; onResume and songStarted each cancel and
	 * purge the previous timer before scheduling a new one.
	 */
	private static Timer mTimer;

	/**
	 * Current artist and title, set on the UI thread by currentSongChanged and read by the lyrics
	 * button.
	 */
	private String mCurrentArtist;
	private String mCurrentSongName;
	private SoundTrackerSongListener mSongListener = new SoundTrackerSongListener() {

		@Override
		public void updateSongArtwork(Song song) {
			Log.i("Player", "Song Upd art");
		}

		@Override
		public void stationStarted() {
			Log.i("Player", "Station start");
		}

		// Restarts the time updates for the new song with the same 100 ms delay and 1000 ms period
		// as onResume.
		@Override
		public void songStarted(Song song) {

			if (song != null) {
				Log.i("Duration", song.getDuration());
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
			Log.i("Player", "Song Loading");
		}

		// Stops the updates, so the time views keep their last values until another song starts or
		// the fragment resumes.
		@Override
		public void songFinished(Song song) {
			if (mTimer != null) {
				mTimer.cancel();
				mTimer.purge();
			}
		}

		@Override
		public void songChanged(Song song) {
			Log.i("Player", "Song Changed");
		}

		@Override
		public void prepareNextSong(Song song) {
			Log.i("Player", "Prepare next");
		}

		// Posts the update to the UI thread and skips it when detached; setting the URL starts the
		// cover load whose listener slides the cover in. Exceptions raised inside, such as from a
		// null song, are logged instead of thrown.
		@Override
		public void nextSongChanged(final Song song) {
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						try {
							mNextAlbum.setUrl(song.getImageUrl());
							mNextSongDetail.setText(getString(R.string.next_up)
									+ "\n" + song.getArtist());
						} catch (Exception e) {
							Log.e("Player", "Next song update failed", e);
						}
					}
				});
			}
		}

		@Override
		public void currentSongChanged(final Song song) {
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						try {
							mCurrentArtist = song.getArtist();
							mCurrentSongName = song.getTitle();
							mCurrentAlbum.setUrl(song.getImageUrl());
							mSongDetail.setText(mCurrentArtist + " - " + mCurrentSongName);
						} catch (Exception e) {
							Log.e("Player", "Current song update failed", e);
						}

					}
				});
			}
			// Closes the loading dialog outside the UI-thread post, whether or not the fragment is
			// attached.
			dismissProgressDialog();
		}
	};

}
