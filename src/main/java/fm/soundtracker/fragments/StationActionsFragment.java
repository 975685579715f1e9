/*
 * Shows a feed of station, song-tag and friend events as a list with two row layouts, and handles
 * taps on those rows. getObjects loads the feed through SoundTrackerDAO, groupFeed merges events
 * that compare equal, and the result is copied into the mNews array, which NewsAdapter and every
 * click listener index by the row position stored in each view's tag. Station rows can start,
 * pause or resume a station through the music service, like or unlike it, and open its comments.
 * Song-tag rows play a preview clip in a local MediaPlayer that takes audio focus. When the clip
 * ends, focus is given back and the service is restarted if it had been playing. The static
 * IS_LAND and mPlayingClipPosition values are read by the row builders to decide what each row
 * shows.
 */
package fm.soundtracker.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;

import fm.soundtracker.AppReleaseSettings;
import fm.soundtracker.AppReleaseSettings.Store;
import fm.soundtracker.R;
import fm.soundtracker.data.Friend;
import fm.soundtracker.data.LightweightNews;
import fm.soundtracker.data.News;
import fm.soundtracker.data.News.Type;
import fm.soundtracker.data.Station;
import fm.soundtracker.data.Tag;
import fm.soundtracker.interfaces.Observer;
import fm.soundtracker.interfaces.PlayerAction.PlayerActionType;
import fm.soundtracker.services.SoundTrackerMusicService;
import fm.soundtracker.tasks.DeleteStationTagTask;
import fm.soundtracker.tasks.LocationTask;
import fm.soundtracker.tasks.StationTagTask;
import fm.soundtracker.ui.CustomToast;
import fm.soundtracker.ui.ExtThumbnailItem;
import fm.soundtracker.ui.ImageViewForFeed;
import fm.soundtracker.ui.SquareImageView;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.util.AdWordsUtil;
import fm.soundtracker.util.FUtil;
import fm.soundtracker.util.FmStringUtil;
import fm.soundtracker.util.GAUtil;
import fm.soundtracker.util.ImageStubUtil;
import fm.soundtracker.util.Navigator;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import greendroid.widget.ItemAdapter;
import greendroid.widget.item.Item;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

@TargetApi(8)
@Deprecated
public final class StationActionsFragment extends AbsListFragment<LightweightNews>
		implements OnAudioFocusChangeListener, Observer<LightweightNews> {
	public static final String TAG = "feed_stations";

	/**
	 * Set in onCreateView from the current orientation; the row builders only show or hide the
	 * extra landscape subtitles and the song-row time when this is true.
	 */
	private static boolean IS_LAND = false;
	/**
	 * View type for rows that are not station events (song tags, new friends); must stay below
	 * TYPE_MAX_COUNT because the ListView uses it as an index into its recycle bins.
	 */
	private static final int TYPE_SONG_ITEM = 1;
	private static final int TYPE_STATION_ITEM = 0;
	private MediaPlayer mPlayer;
	/**
	 * Row index whose preview clip is playing, or -1 for none; static, so every instance of this
	 * fragment shares it.
	 */
	private static int mPlayingClipPosition = -1;
	/**
	 * Snapshot of the grouped feed that the adapter and listeners index by position; it is
	 * replaced only in getObjects.
	 */
	private LightweightNews[] mNews = {};
	private NewsAdapter mAdapter;
	/**
	 * True when the music service was not paused as a clip became ready, so clipEnded knows to
	 * restart it.
	 */
	private boolean resumePlayer;
	/**
	 * The play button of the station most recently started from the feed; its icon is reset to
	 * btn_play when another station is started.
	 */
	private View mActiveNewsItem = null;
	private ArrayList<LightweightNews> list;
	/**
	 * Parent of the tapped play button, kept so FeedItemUpdateTask can hide that row's progress
	 * bar when it finishes.
	 */
	private View mLoadingView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Sends the feed-station screen event to three analytics helpers each time the fragment
		// becomes visible.
		FUtil.feed();
		GAUtil.sendFeedStation(getActionBarActivity());
		AdWordsUtil.sendFeedStation(getActivity());
	}

	/**
	 * Merges events that indexOf finds equal into one LightweightNews through initFeedEvent. The
	 * input is walked in reverse and the result is reversed back, so each group sits where its
	 * last input element was. Example: input [A1, B, A2] with A1 equal to A2 is walked as A2, B,
	 * A1; A1 folds into A2's entry, giving [A2grp, B], which is returned as [B, A2grp]. The
	 * caller's list is reversed in place.
	 */
	public ArrayList<LightweightNews> groupFeed(ArrayList<News> list) {
		ArrayList<LightweightNews> groupedList = new ArrayList<LightweightNews>(list.size());
		Collections.reverse(list);
		Context context = null;
		// With no attached activity this chain throws a NullPointerException, and the method
		// returns an empty list instead of grouping.
		try {
			context = getActionBarActivity().getApplication().getApplicationContext();
		} catch (NullPointerException e) {
			groupedList = new ArrayList<LightweightNews>();
			return groupedList;
		}
		for (News current : list) {
			LightweightNews lightweightNews = new LightweightNews(current, context);
			int currentIndex = groupedList.indexOf(lightweightNews);
			if (currentIndex != -1)
				groupedList.get(currentIndex).initFeedEvent(current, context);
			else
				groupedList.add(lightweightNews);
		}
		Collections.reverse(groupedList);
		return groupedList;
	}

	@Override
	protected void init(View v) {
	}

	@Override
	protected void initActionBar(ActionBar actionBar) {
		super.initActionBar(actionBar);
		getActionBarActivity().getSupportActionBar().setTitle(R.string.news);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The shared list header is hidden for this feed.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		view.findViewById(R.id.list_header).setVisibility(View.GONE);
		// Records the orientation once per view creation, so rows built later pick the layout mode
		// that was current at that time.
		if (getActionBarActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			IS_LAND = true;
		} else {
			IS_LAND = false;
		}
		// Builds other than the GOOGLE store start a LocationTask whenever the view is created.
		if (AppReleaseSettings.STORE != Store.GOOGLE) {
			new LocationTask(getApplicationContext(), true).execute();
		}
		return view;
	}

    @Override
    public void onLoadFinished(Loader<List<LightweightNews>> loader, List<LightweightNews> objects) {
        super.onLoadFinished(loader, objects);

        // After each load, scrolls back to the first row if there is one.
        if (getListView().getCount() > 0)
            getListView().setSelection(0);
    }

	/**
	 * True only when the music service exists and has both a station and a current song.
	 */
	private boolean isPlayerReady() {
		SoundTrackerMusicService ms = UIFacade.getMusicService();
		return ms != null && ms.getStation() != null && ms.getCurrentSong() != null;
	}

	@Override
	protected Item getListItem(LightweightNews obj) {
		// Builds the generic list item with a random cover stub as the fallback image and the
		// creation time as elapsed hours.
		return new ExtThumbnailItem(obj.getTitle(), obj.getSubTitle(), ImageStubUtil.getRndCoverStubResId(),
				obj.getMainImage(), FmStringUtil.getElapsedTimeInHours(obj.getCreatedTs(), getResources()));
	}

	/**
	 * Reloads when forced, when nothing is cached yet, or when the cache holds at most one item.
	 * With a signed-in user, the reload also needs an empty feed container, a forced refresh or no
	 * list. Without a user, it always reloads. Whatever list results is copied into mNews, so the
	 * adapter sees the same order.
	 */
	@Override
	public ArrayList<LightweightNews> getObjects(boolean forceRefresh) {
		if (forceRefresh || (list == null || (list!=null && list.size() <= 1))) {
			if (getUser() != null && (getUser() != null || forceRefresh)) {
				if (getDataContainerBeta().getFeed().size() == 0 || forceRefresh || list == null) {
					ArrayList<News> news = loadFeed();
					list = groupFeed(news);
				}
			} else {
				ArrayList<News> news = loadFeed();
				list = groupFeed(news);
			}
		}
		mNews = list.toArray(new LightweightNews[list.size()]);
		return list;
	}

    @Override
    protected ArrayList<LightweightNews> getObjects(boolean forceRefresh, int offset, int count) {
        // The paged variant returns null.
        return null;
    }

	private ArrayList<News> loadFeed() {
		// The DAO is told whether a user is signed in, so anonymous users get a feed as well.
		return SoundTrackerDAO.getInstance().getFeed(getUser() != null);
	}

	@Override
	public void update(List<LightweightNews> data) {
	}

	private final boolean isSongOrFriendEvent(Type type) {
		// Song tags and new friends are the event types shown with the song row layout.
		return type.equals(Type.createSongTag) || type.equals(Type.newFriend);
	}

	private final boolean isStationEvent(Type type) {
		// These four event types get the station row layout; NewsAdapter uses this test to fill
		// its view-type set.
		return type.equals(Type.createStation) || type.equals(Type.createStationTag) || type.equals(Type.createStationComment) || type.equals(Type.nowPlaying);
	}

    @Override
    protected int getListLayoutId() {
        return R.layout.list;
    }

    @Override
    protected void onItemClickListener(LightweightNews object, int position) {

    }

    @Override
    protected ItemAdapter initItemAdapter(List<LightweightNews> objects) {
        // The adapter reads mNews in its constructor, so getObjects must have filled mNews before
        // this runs or every row is typed as a song row.
        mAdapter = new NewsAdapter(getApplicationContext());
        return mAdapter;
    }

    @Override
	public void onDetach() {
		super.onDetach();
		Log.d("FeedFragment", " OnDetouch");
	}

	/**
	 * Acts as a toggle. With no player, it creates one for the tag's clip URL and prepares it
	 * asynchronously; playback starts in onPrepared. With a player, it stops and releases it and
	 * clears mPlayingClipPosition instead of starting a new clip. Both paths redraw the list so
	 * the overlay for the playing row is updated.
	 */
	private void startNewClip(Tag tag) {
		try {
			if (mPlayer == null) {
				mPlayer = new MediaPlayer();
				mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mPlayer.setDataSource(getApplicationContext(), Uri.parse(tag.getClipUrl()));
				init(mPlayer);
			} else {
				if (mPlayer.isPlaying()) {
					mPlayer.stop();
				}
				mPlayingClipPosition = -1;
				mPlayer.release();
				mPlayer = null;
			}
			mAdapter.notifyDataSetChanged();
		} catch (IOException e) {
			Log.e(TAG, "Clip data source could not be set", e);
			mPlayingClipPosition = -1;
			mAdapter.notifyDataSetChanged();
		}
	}

    @Override
	public void onResume() {
		super.onResume();
		getActionBarActivity().invalidateOptionsMenu();
	}

	/**
	 * Wires the listeners before prepareAsync, because preparing can finish on its own and the
	 * prepared callback is what starts playback.
	 */
	private void init(MediaPlayer player) {
		player.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer player) {
				SoundTrackerMusicService ms = UIFacade.getMusicService();
				// Records whether the music service was playing before the clip claims focus, so
				// it can be resumed afterwards.
				if (ms != null && !ms.isPaused())
					resumePlayer = true;
				// The clip starts only if audio focus is granted; otherwise there is nothing to
				// resume later, so the flag is cleared.
				int result = getAudioFocus();
				if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
					player.start();
				else
					resumePlayer = false;
			}
		});
		player.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				clipEnded();
			}
		});
		player.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer player, int what, int extra) {
				// Returning false makes MediaPlayer call the completion listener, so an error also
				// goes through clipEnded.
				return false;
			}
		});
		player.prepareAsync();
	}

	private int getAudioFocus() {
		AudioManager am = (AudioManager) getActionBarActivity().getSystemService(Context.AUDIO_SERVICE);
		// This fragment is the focus listener, so later focus losses arrive in onAudioFocusChange.
		return am.requestAudioFocus(StationActionsFragment.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		if (mPlayer != null) {
			// Both temporary and permanent focus loss stop the clip and run the same cleanup as a
			// normal end.
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
					|| focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				mPlayer.stop();
				clipEnded();
			}
		}
	}

	/**
	 * Clears the playing row and redraws, gives up audio focus, then restarts the music service
	 * once if it was playing when the clip began.
	 */
	private void clipEnded() {
		mPlayingClipPosition = -1;
		mAdapter.notifyDataSetChanged();
		AudioManager am = (AudioManager) getActionBarActivity().getSystemService(Context.AUDIO_SERVICE);
		am.abandonAudioFocus(StationActionsFragment.this);
		if (resumePlayer) {
			UIFacade.getMusicService().startCurrentPlayer();
			resumePlayer = false;
		}
	}

	private final class NewsAdapter extends ItemAdapter {

		/**
		 * View types are computed once here from mNews: each station-event position goes into
		 * mItemTypeSet. The field initializers run before this body, so the set already exists.
		 */
		public NewsAdapter(Context context) {
			super(context);
			int index = 0;
			for (LightweightNews news : mNews) {
				Type type = news.getType();
				if (isStationEvent(type))
					mItemTypeSet.add(index);
				index++;
			}
		}

		protected boolean isCurrentStation(LightweightNews news) {
			// Compares the station ids of the row and of the station currently held by UIFacade;
			// any missing station gives false.
			return UIFacade.getStation() != null && news != null && news.getStation() != null
					&& UIFacade.getStation().getStationId() == news.getStation().getStationId();

		}

		@Override
		public int getCount() {
			return mNews.length;
		}

		@Override
		public Object getItem(int position) {
			return mNews[position];
		}

		/**
		 * Positions of station-event rows; any position not in the set gets the song layout.
		 */
		private TreeSet mItemTypeSet = new TreeSet();
		/**
		 * Matches the two view type constants 0 and 1.
		 */
		private final static int TYPE_MAX_COUNT = 2;

		@Override
		public int getItemViewType(int position) {
			return mItemTypeSet.contains(position) ? TYPE_STATION_ITEM : TYPE_SONG_ITEM;
		}

		@Override
		public int getViewTypeCount() {
			return TYPE_MAX_COUNT;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		private final class ItemBuilder {

			/**
			 * Inflates the layout for the given type and binds its child views into the holder,
			 * which is then stored as the view's tag for reuse.
			 */
			public View initItem(int itemType, View convertView, ViewHolder holder) {
				switch (itemType) {
				case TYPE_STATION_ITEM:
					convertView = getActionBarActivity().getLayoutInflater().inflate(R.layout.news_station_item,
							null);
					initStationItem(convertView, holder);
					break;
				case TYPE_SONG_ITEM:
					convertView = getActionBarActivity().getLayoutInflater().inflate(R.layout.news_song_item, null);
					initSongItem(convertView, holder);
					break;
				}
				convertView.setTag(holder);
				return convertView;
			}

			private final ViewHolder initStationItem(View convertView, ViewHolder holder) {
				// Station rows fill the album, like, comment and status-icon fields; song rows
				// never set these fields, so only station code may touch them.
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.location = (TextView) convertView.findViewById(R.id.location);
				holder.leftView = (ImageViewForFeed) convertView.findViewById(R.id.left_view);
				holder.eventView = (SquareImageView) convertView.findViewById(R.id.station_big_image);
				holder.overRightView = (ImageViewForFeed) convertView.findViewById(R.id.over_right_view);
				holder.playAlbumBtn = (ImageButton) convertView.findViewById(R.id.play_album);
				holder.albumSubtitle = (TextView) convertView.findViewById(R.id.album_subtitle);
				holder.commentAlbumBtn = (ImageViewForFeed) convertView.findViewById(R.id.ic_large_comment);
				holder.likeAlbumBtn = (ImageViewForFeed) convertView.findViewById(R.id.ic_large_like);
				holder.playIcon = (ImageViewForFeed) convertView.findViewById(R.id.play_icon);
				holder.likeIcon = (ImageViewForFeed) convertView.findViewById(R.id.love_icon);
				holder.commentIcon = (ImageViewForFeed) convertView.findViewById(R.id.comment_icon);
				holder.comment = (TextView) convertView.findViewById(R.id.comment);
				holder.playedSubtitle = (TextView) convertView.findViewById(R.id.subtitle_for_played);
				holder.createdStationIcon = (ImageViewForFeed) convertView.findViewById(R.id.created_station);
				holder.secondSubtitle = (TextView) convertView.findViewById(R.id.second_subtitle);
				return holder;
			}

			private final ViewHolder initSongItem(View convertView, ViewHolder holder) {
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.location = (TextView) convertView.findViewById(R.id.location);
				holder.leftView = (ImageViewForFeed) convertView.findViewById(R.id.left_view);
				// In song rows eventView is the right-hand image, which also receives the
				// right-side click listener.
				holder.eventView = (ImageView) convertView.findViewById(R.id.right_view);
				holder.overRightView = (ImageViewForFeed) convertView.findViewById(R.id.over_right_view);
				return holder;
			}

			/**
			 * Fills a recycled station row. Images load through AQuery, with a stub shown while
			 * loading is deferred. Every clickable child is tagged with the position so the shared
			 * listeners can find the matching mNews entry.
			 */
			private final View buildStationItem(View convertView, ViewGroup parent, int position, ViewHolder holder) {
				AQuery aq = getAquery().recycle(convertView);
				LightweightNews news = mNews[position];
				SoftReference<Bitmap> placeholder = new SoftReference<Bitmap>(aq.getCachedImage(ImageStubUtil
						.getRndUserStubResId()));
				// When shouldDelay asks to defer loading for this position, the cached user stub
				// is shown instead of fetching the URL.
				if (aq.shouldDelay(position, convertView, parent, news.getMainImage()))
					aq.id(holder.leftView).image(placeholder.get());
				else
					aq.id(holder.leftView).image(news.getMainImage(), true, true, 0, 0, null, 0);
				if (news.getInfoImage() != null) {
					if (aq.shouldDelay(position, convertView, parent, news.getInfoImage()))
						aq.id(holder.eventView).image(placeholder.get());
					else {
						aq.id(holder.eventView).image(news.getInfoImage());
						if (mPlayingClipPosition == position) {
						}
					}
				}
				// Events owned by the signed-in user show the "you" string instead of the owner's
				// title.
				if (news.getOwner() != null && getUser() != null
						&& news.getOwner().getId() == getUser().getId()) {
					holder.title.setText(R.string.you);
				} else {
					holder.title.setText(news.getTitle());
				}
				holder.albumSubtitle.setText(news.getSubTitle());
				holder.time.setText(news.elapsedTimeInHours);
				if (news.isComment) {
					holder.comment.setVisibility(View.VISIBLE);
					holder.comment.setText(news.getComment().getComment());
				} else {
					holder.comment.setVisibility(View.GONE);
				}

				// Sets the status icons and the landscape-only subtitles; the comment's portrait
				// visibility comes from the step just above.
				changeIconVisibility(news, holder);
				// location
				if (news.isLocation) {
					holder.location.setVisibility(View.VISIBLE);
					holder.location.setText(news.getLocation());
				} else {
					holder.location.setVisibility(View.INVISIBLE);
				}
				// like
				if (news.isLiked) {
					// When the liked event belongs to the current user by name, the station is
					// marked tagged, so the next like tap unlikes it.
					Friend user = getUser();
					if (user != null)
						if (user.getName().equals(news.getOwner().getName())) {
							aq.id(R.id.ic_large_like).image(R.drawable.ic_heart);
							news.getStation().setTagged(true); // if station was
															// yet liked
						}
				} else {
					aq.id(R.id.ic_large_like).image(R.drawable.ic_heart_empty);
				}
				holder.leftView.setTag(position);
				holder.albumSubtitle.setTag(position);
				holder.location.setTag(position);
				holder.commentAlbumBtn.setTag(position);
				holder.playAlbumBtn.setTag(position);
				// Every recycled row first gets the plain play image; only the row of the current
				// station is then switched to play or pause.
				aq.id(R.id.play_album).image(R.drawable.btn_play);
				if (isCurrentStation(news)) {
					initPlayAlbumImage(convertView);
				}
				if (holder.createdStationIcon != null)
					holder.createdStationIcon.setTag(position);
				if (holder.comment != null)
					holder.comment.setTag(position);
				// The like button's image is set again from isLiked alone, so its final state
				// follows the news flag.
				if (news.isLiked)
					holder.likeAlbumBtn.setImageResource(R.drawable.ic_heart);
				else
					holder.likeAlbumBtn.setImageResource(R.drawable.ic_heart_empty);
				holder.likeAlbumBtn.setTag(position);
				holder.leftView.setOnClickListener(mLeftListener);
				holder.location.setOnClickListener(mLocationListener);
				holder.playAlbumBtn.setOnClickListener(mAlbumListener);
				holder.commentAlbumBtn.setOnClickListener(mAlbumListener);
				holder.likeAlbumBtn.setOnClickListener(mAlbumListener);
				return convertView;
			}

			private final void changeIconVisibility(LightweightNews news, ViewHolder holder) {
				// The created, played, liked and comment icons each show only when the matching
				// news flag is set. The second and played subtitles are touched only in landscape,
				// where the layout has them.
				if (news.isCreatedStation) {
					holder.createdStationIcon.setVisibility(View.VISIBLE);
					if (IS_LAND) {
						holder.secondSubtitle.setText(news.getSubTitle());
						holder.secondSubtitle.setVisibility(View.VISIBLE);
					}
				} else {
					holder.createdStationIcon.setVisibility(View.GONE);
					if (IS_LAND) {
						holder.secondSubtitle.setVisibility(View.GONE);
					}
				}

				if (news.isPlayed) {
					holder.playIcon.setVisibility(View.VISIBLE);
					if (IS_LAND) {
						holder.playedSubtitle.setText(news.getSubTitle());
						holder.playedSubtitle.setVisibility(View.VISIBLE);
					}

				} else {
					holder.playIcon.setVisibility(View.GONE);
					if (IS_LAND) {
						holder.playedSubtitle.setVisibility(View.GONE);
					}
				}

				if (news.isLiked) {
					holder.likeIcon.setVisibility(View.VISIBLE);
				} else {
					holder.likeIcon.setVisibility(View.GONE);
				}

				if (news.isComment) {
					holder.commentIcon.setVisibility(View.VISIBLE);
					holder.comment.setText(news.getComment().getComment());
					holder.comment.setVisibility(View.VISIBLE);
				} else {
					holder.commentIcon.setVisibility(View.GONE);
					if (IS_LAND) {
						holder.comment.setVisibility(View.GONE);

					}
				}
			}

			/**
			 * Fills a recycled song or friend row: images as in station rows, an overlay over the
			 * right image for the row whose clip is playing, a type icon after the title, and
			 * click listeners tagged with the position.
			 */
			private final View buildSongItem(View convertView, ViewGroup parent, int position, ViewHolder holder) {
				AQuery aq = getAquery().recycle(convertView);
				LightweightNews news = mNews[position];
				SoftReference<Bitmap> placeholder = new SoftReference<Bitmap>(aq.getCachedImage(ImageStubUtil
						.getRndUserStubResId()));
				if (aq.shouldDelay(position, convertView, parent, news.getMainImage()))
					aq.id(holder.leftView).image(placeholder.get());
				else
					aq.id(holder.leftView).image(news.getMainImage(), true, true, 0, 0, null, 0);
				if (news.getInfoImage() != null) {
					if (aq.shouldDelay(position, convertView, parent, news.getInfoImage()))
						aq.id(holder.eventView).image(placeholder.get());
					else {
						aq.id(holder.eventView).image(news.getInfoImage());
						// The overlay is visible only on the row whose clip is marked as playing;
						// startNewClip and clipEnded reset the mark and redraw.
						if (mPlayingClipPosition == position) {
							holder.overRightView.setVisibility(View.VISIBLE);
						} else {
							holder.overRightView.setVisibility(View.GONE);
						}
					}
				}
				if (news.getOwner() != null && getUser() != null
						&& news.getOwner().getId() == getUser().getId()) {
					holder.title.setText(R.string.you);
				} else {
					holder.title.setText(news.getTitle());
				}
				holder.subtitle.setText(news.getSubTitle());
				holder.time.setText(news.elapsedTimeInHours);
				// A resource id of 0 removes any icon after the title, so only song tags (star)
				// and new friends (follow) show one.
				int resId = 0;
				switch (news.getType()) {
				case createSongTag:
					resId = R.drawable.feed_star;
					break;
				case newFriend:
					resId = R.drawable.feed_follow;
					break;
				default:
					break;
				}
				holder.location.setText(news.getCity());
				// location
				if (news.isLocation) {
					holder.location.setVisibility(View.VISIBLE);
				} else {
					holder.location.setVisibility(View.INVISIBLE);
				}
				// The time is shown only in landscape.
				if (IS_LAND) {
					holder.time.setVisibility(View.VISIBLE);
				} else {
					holder.time.setVisibility(View.GONE);
				}
				holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
				holder.title.setTag(position);
				holder.leftView.setTag(position);
				holder.eventView.setTag(position);
				holder.location.setTag(position);
				holder.leftView.setOnClickListener(mLeftListener);
				holder.eventView.setOnClickListener(mRightListener);
				holder.location.setOnClickListener(mLocationListener);
				return convertView;
			}

			public final View buildItem(int type, View convertView, ViewGroup parent, int position,
					ViewHolder holder) {
				switch (type) {
				case TYPE_STATION_ITEM:
					convertView = buildStationItem(convertView, parent, position, holder);
					break;
				case TYPE_SONG_ITEM:
					convertView = buildSongItem(convertView, parent, position, holder);
				}
				return convertView;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			final int itemType = getItemViewType(position);
			if (convertView != null)
				holder = (ViewHolder) convertView.getTag();
			else {
				holder = new ViewHolder();
				convertView = mItemBuilder.initItem(itemType, convertView, holder);
				convertView.setTag(holder);
			}
			return mItemBuilder.buildItem(itemType, convertView, parent, position, holder);
		}

		/**
		 * Set start position to pause or play button after recycling list view
		 * item.
		 * 
		 * @param view
		 *            - {@link View} where user will see pause/play button.
		 */
		private void initPlayAlbumImage(View view) {
			// Shows the play image while the service is paused and the pause image while it plays;
			// with no service the image is left as it is.
			AQuery aq = getAquery().recycle(view);
			SoundTrackerMusicService service = getService();
			if (service != null) {
				if (service.isPaused())
					aq.id(R.id.play_album).image(R.drawable.feed_play);
				else
					aq.id(R.id.play_album).image(R.drawable.feed_pause_station);
			}
		}

		private NewsAdapter.ItemBuilder mItemBuilder = new NewsAdapter.ItemBuilder();

		private OnClickListener mAlbumListener = new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Every tap plays the button animation, then acts on the view id.
				Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_anim);
				view.startAnimation(animation);
				switch (view.getId()) {
				case R.id.play_album:
					if (view != null) {
						int position = (Integer) view.getTag();
						LightweightNews news = mNews[position];
						SoundTrackerMusicService musicService = SoundTrackerMusicService.getInstance();
						// Tapping the current station toggles play and pause when the station is
						// active, and updates the button to match.
						if (isCurrentStation(news)) {
							if (isStationActive()) {
								if (musicService.isPaused()) {
									musicService.startCurrentPlayer();
									SoundTrackerMusicService.action(PlayerActionType.PLAY);
								} else {
									musicService.pauseCurrentPlayer();
									SoundTrackerMusicService.action(PlayerActionType.PAUSE);
								}
								initPlayAlbumImage(view);
							}
						} else {
							// Tapping another station resets the previous row's button and loads
							// the station's "a" quality image into a detached view with memory and
							// file caching on. It shows the row's progress bar, which
							// FeedItemUpdateTask hides when it ends, and copies the event's owner
							// details onto the station before handing it to UIFacade.
							GAUtil.stationStart(getApplicationContext(), news);
							FUtil.playFeedMusic();
							if (mActiveNewsItem != null)
								((ImageButton) mActiveNewsItem).setImageResource(R.drawable.btn_play);
							ImageViewForFeed imageView = new ImageViewForFeed(getApplicationContext());
							AQuery aQuery = new AQuery(imageView);
							aQuery.id(imageView).image(news.getStation().getImageUrlQuality("a"), true, true);
							getAquery().id(view).image(R.drawable.feed_play_background);
							mLoadingView = (View) view.getParent();
							mLoadingView.findViewById(R.id.loading_station_progress_bar).setVisibility(View.VISIBLE);
							Station s = news.getStation();
							executeTask(new FeedItemUpdateTask(), s);
							mActiveNewsItem = view;
							try {
								if (news.getCity() != null)
									s.setOwnerLocation(news.getCity());
								s.setOwnerImage(news.getMainImage());
								s.setX(news.getX());
								s.setY(news.getY());
								s.setOwnerName(news.getTitle());
							} catch (Exception e) {
								e.printStackTrace();
							}
							UIFacade.setStation(s);
						}
					}
					break;
				case R.id.ic_large_like:
					// Liking and commenting need a signed-in user; anonymous taps open the sign-in
					// dialog.
					if (getUser() == null) {
						prepareAndShowSignInDialog();
					} else {
						int position = (Integer) view.getTag();
						Station station = mNews[position].getStation();
						actionTagStation(station, (ImageViewForFeed) view, position);
					}
					break;
				case R.id.ic_large_comment:
					if (getUser() == null) {
						prepareAndShowSignInDialog();
					} else {
						int position = (Integer) view.getTag();
						UIFacade.setStationForComments(mNews[position].getStation());
						Navigator.showComments(getActionBarActivity());
					}
					break;
				}
			}
		};

		private OnClickListener mRightListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_anim);
                view.startAnimation(animation);
				int position = (Integer) view.getTag();
				LightweightNews n = mNews[position];
				// Station events open the player with the owner details copied onto the station. A
				// song tag plays or stops the preview of its first tag. A new-friend event opens
				// that friend, and a station comment opens the comments.
				switch (n.getType()) {
				case createStation:
				case nowPlaying:
				case createStationTag:
					Station s = n.getStation();
					s.setOwnerLocation(n.getCity());
					s.setOwnerImage(n.getMainImage());
					s.setX(n.getX());
					s.setY(n.getY());
					s.setOwnerName(n.getTitle());
					UIFacade.setStation(s);
					Navigator.showPlayer(getActionBarActivity(), null);
					break;
				case createSongTag:
					// The position is marked before startNewClip, because the redraw inside it
					// uses the mark to show the overlay.
					mPlayingClipPosition = position;
					startNewClip(n.getTags().get(0));
					break;
				case newFriend:
					Navigator.showFriendInfo(getActionBarActivity(), n.getFriend());
					break;
				case createStationComment:
					UIFacade.setStationForComments(n.getStation());
					Navigator.showComments(getActionBarActivity());
					break;
				}
			}
		};

		private OnClickListener mLeftListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int position = (Integer) view.getTag();
				LightweightNews n = mNews[position];
				// The left image always opens the event owner's profile.
				Navigator.showFriendInfo(getActionBarActivity(), n.getOwner());
			}
		};

		private OnClickListener mLocationListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int position = (Integer) view.getTag();
				LightweightNews n = mNews[position];
				// Opens the nearby view at the event's coordinates.
				Navigator.showNearby(getActionBarActivity(), n.getX(), n.getY(), n.getLocation());
			}
		};
	}

	/**
	 * Holds the child views of one row; station and song layouts fill different subsets, so unused
	 * fields stay null.
	 */
	private static final class ViewHolder {
		public TextView title;
		public TextView subtitle;
		public TextView time, location;
		public ImageViewForFeed leftView;
		public ImageView eventView;
		public ImageViewForFeed overRightView;
		/* For station find views */
		public ImageButton playAlbumBtn;
		public TextView albumSubtitle;
		public ImageViewForFeed likeAlbumBtn, commentAlbumBtn, playIcon, likeIcon,
				commentIcon, createdStationIcon;
		public TextView comment, playedSubtitle, secondSubtitle;
	}

	/**
	 * Loads the station image, waits 2000 ms, then checks every 2000 ms, up to 10 times, whether
	 * the music service has a current song. The wait is about 22 s at most: 2000 + 10 × 2000 ms.
	 * It ends early once a song is set or the service is gone. Afterwards the row's loading state
	 * is cleared on the UI thread.
	 */
	private class FeedItemUpdateTask extends AsyncTask<Station, Void, Void> {

		private final int amountOfAttempt = 10;
		private final int iterationTimeMs = 2000;

		@Override
		protected Void doInBackground(Station... params) {
			int counter = 0;
			Station currentStation = params[0];
			Station.loadStationImage(getApplicationContext(), currentStation);
			try {
				Thread.sleep(iterationTimeMs);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// if track was set up - no need to wait
			while (counter < amountOfAttempt && UIFacade.getMusicService() != null
					&& UIFacade.getMusicService().getCurrentSong() == null) {
				counter++;
				try {
					Thread.sleep(iterationTimeMs);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mLoadingView != null) {
				// Hides the progress bar and resets the play image on the row that started the
				// load.
				mLoadingView.findViewById(R.id.loading_station_progress_bar).setVisibility(View.INVISIBLE);
				((ImageButton) mLoadingView.findViewById(R.id.play_album)).setImageResource(R.drawable.btn_play);
			}
			// Refreshes the options menu only while an activity is attached.
			if (getActionBarActivity() != null)
				getActionBarActivity().invalidateOptionsMenu();
		}
	}

	/**
	 * tagStationView runs first because it reads the old isTagged value to pick the icon and
	 * toast. The delete or create tag task, the news flag and the station flag are then flipped
	 * together.
	 */
	private final void actionTagStation(final Station station, final ImageViewForFeed imageView, final int position) {
		tagStationView(station, imageView);
		if (station.isTagged()) {
			executeTask(new DeleteStationTagTask(), station.getStationId());
			mNews[position].isLiked = false;
			station.setTagged(false);
		} else {
			executeTask(new StationTagTask(), station.getStationId());
			GAUtil.likeStation(getActionBarActivity(), station);
			FUtil.trackEvent("Stations", "Like Station");
			mNews[position].isLiked = true;
			station.setTagged(true);
		}
	}

	private final void tagStationView(Station station, ImageViewForFeed imageView) {
		// A tagged station shows the empty heart and the unlike message; an untagged one shows the
		// full heart and the like message.
		if (station.isTagged()) {
			imageView.setImageResource(R.drawable.ic_heart_empty);
			CustomToast.show(getApplicationContext(), getApplicationContext().getString(R.string.unlike_station));
		} else {
			imageView.setImageResource(R.drawable.ic_heart);
			CustomToast.show(getActionBarActivity(), getActionBarActivity().getString(R.string.you_like));
		}
	}
}
