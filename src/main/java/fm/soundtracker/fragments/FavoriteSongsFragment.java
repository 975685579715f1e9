package fm.soundtracker.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.elrario.sdk.ElrarioSDK;

import fm.soundtracker.R;
import fm.soundtracker.data.AppSettings;
import fm.soundtracker.data.DataContainerBeta;
import fm.soundtracker.data.Song;
import fm.soundtracker.data.Tag;
import fm.soundtracker.immutables.PlaybackType;
import fm.soundtracker.tasks.SongTask;
import fm.soundtracker.ui.CustomToast;
import fm.soundtracker.ui.ExtThumbnailItem;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.util.ImageStubUtil;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import greendroid.widget.ItemAdapter;
import greendroid.widget.item.Item;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the user's favorite tags and plays their preview clips through a single MediaPlayer that
 * is created on first use and reused for every row; it listens for audio focus so the clip stops
 * when another app takes the audio output.
 */
public class FavoriteSongsFragment extends AbsListFragment<Tag> implements AudioManager.OnAudioFocusChangeListener {
	public static final String TAG = "favorites";
	protected static final int COUNT = 20;
	protected static final boolean IS_PAGING_ENABLED = true;
	// Used to identify the playing clip
	private int mPlayingClipPosition = -1;
	// Used to identify state of the playback
	private PlaybackType playbackType = PlaybackType.NONE;
	// Used to load Favorites
	protected SongsAdapter mAdapter;
	/**
	 * Backs the adapter, since getCount and getItem read it, so every change to it must be
	 * followed by notifyDataSetChanged on the UI thread.
	 */
	protected ArrayList<Tag> mTags = new ArrayList<Tag>();
	protected ImageView oldIcon = null;
	/** Application properties **/
	protected boolean isAutodiscoveryEnabled;
	/** Store the graphical "No stations" view **/
	View placeHolder;
	/** Check if mediaPlayer is initialized **/
	private MediaPlayer mediaPlayer = null;
	/** Notify for the mediaplayer availability **/
	private boolean isAvailable = false;

	/**
	 * Store the views for easy access to views
	 **/
	protected static class ViewHolder {
		public ImageView songControl;
		public TextView title;
		public TextView subtitle;
		public TextView time;
		public ImageView buy;
		public ImageView leftView;
		public TextView tagLocation;
		public RelativeLayout leftViewLayout;

	}

	private DataContainerBeta dataContainerBeta;
	protected AppSettings appSettings;

	@Override
	protected void initActionBar(ActionBar actionBar) {
		super.initActionBar(actionBar);
		if (actionBar != null){
			actionBar.setTitle(R.string.favorites);
		}		
	}

	@Override
	protected void init(View v) {
	}

	protected Item getListItem(Tag obj) {
		return new ExtThumbnailItem(obj.getName(), obj.getArtist(), ImageStubUtil.getRndCoverStubResId(),obj.getArtworkUrl(),null);
	}

	/**
	 * Ask the server the tag, might be returned from cache
	 */
	protected ArrayList<Tag> getObjects(boolean forceRefresh) {
		// Fetches up to 150 tags from offset 0 only when forced or when the shared cache is empty;
		// otherwise it serves the cached list and makes no network call.
		if (forceRefresh || getDataContainerBeta().getFavorites().size() == 0) {
			mTags = SoundTrackerDAO.getInstance().getTags(getUser(), 0, 150);
			getDataContainerBeta().setFavorites(mTags);
		} else {
			mTags = getDataContainerBeta().getFavorites();
		}
		return mTags;
	}

	@Override
	protected ArrayList<Tag> getObjects(boolean forceRefresh, int offset, int count) {
		// A forced reload or an empty cache restarts paging: the flags, offset and mTags are
		// reset, and the first page replaces the shared favorites.
		final boolean isReset = forceRefresh || getDataContainerBeta().getFavorites().size() == 0;
		if (isReset) {
			setIsPagingEnabled(IS_PAGING_ENABLED);
			setIsListFinished(false);
			resetOffset();
			mBufferedItemList = SoundTrackerDAO.getInstance().getTags(getUser(), getOffset(), count);
			getDataContainerBeta().setFavorites(mBufferedItemList);
			// An empty first page swaps the whole layout for the "no likes" view.
			if (mBufferedItemList.isEmpty())
				initNoLikesView();
		} else {
			// Later pages are appended to the shared favorites, so the cache grows with each page
			// that is loaded.
			mBufferedItemList = SoundTrackerDAO.getInstance().getTags(getUser(), offset, count);
			ArrayList<Tag> newFavorites = getDataContainerBeta().getFavorites();
			newFavorites.addAll(mBufferedItemList);
			getDataContainerBeta().setFavorites(newFavorites);
			// Paging stops only when the request reported success and returned no items, so an
			// empty page without successCheck leaves paging open for another try.
			if (SoundTrackerDAO.successCheck == true && mBufferedItemList.size() == 0)
				setIsListFinished(true);
		}
		// Both branches end here; after a reset mTags is cleared first, so it then holds exactly
		// the first page.
		showPage(mBufferedItemList, isReset);
		return mBufferedItemList;
	}

	/**
	 * mTags backs the adapter, so a loaded page is added to it on the UI thread; a reset clears
	 * it first.
	 */
	protected void showPage(final ArrayList<Tag> page, final boolean isReset) {
		if (getActivity() != null)
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isReset)
						mTags.clear();
					mTags.addAll(page);
					if (mAdapter != null)
						mAdapter.notifyDataSetChanged();
				}
			});
	}

	protected void afterReloadData() {
		mAdapter.notifyDataSetChanged();

	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Discovery is switched off while this screen is visible, and onPause restores it from the
		// saved setting.
		ElrarioSDK.getInstance().disableDiscovery(getActionBarActivity());
	}

	@Override
	protected int getListLayoutId() {
		return R.layout.favorites;
	}

	@Override
	protected void onItemClickListener(Tag object, int position) {
	}

	protected ItemAdapter initItemAdapter(List<Tag> objects) {
		mAdapter = new SongsAdapter(getApplicationContext());

		return mAdapter;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		if (mediaPlayer != null) {
			// Both transient and permanent focus loss pause the clip; nothing resumes it when focus
			// comes back.
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
					|| focusChange == AudioManager.AUDIOFOCUS_LOSS)
				pauseClip();
		}
	}

	private void pauseClip() {
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			playbackType = PlaybackType.PAUSED;
			if (oldIcon != null)
				oldIcon.setImageResource(R.drawable.play_song);
		}
	}

	protected class SongsAdapter extends ItemAdapter {
		/** Store the song's views **/
		protected ViewHolder holder;
		protected View.OnClickListener mActionHolder;

		public SongsAdapter(Context context) {
			super(context);
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public int getCount() {
			return mTags.size();
		}

		@Override
		public Object getItem(int position) {
			return mTags.get(position);
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Rows are recycled with the ViewHolder pattern, and the shared click listener is
			// rebuilt on each new inflation; every instance behaves the same.
			if (convertView == null) {
				convertView = getActionBarActivity().getLayoutInflater().inflate(R.layout.favorites_view, null);
				// Creates a ViewHolder and stores references to the child
				// views for speed up performances
				// using the ViewHolder pattern corresponding views in the
				// convertView.
				holder = new ViewHolder();
				holder.title = ((TextView) convertView.findViewById(R.id.title));
				holder.subtitle = ((TextView) convertView.findViewById(R.id.subtitle));
				holder.tagLocation = ((TextView) convertView.findViewById(R.id.tag_location));
				holder.leftViewLayout = ((RelativeLayout) convertView.findViewById(R.id.left_view_layout));
				holder.leftView = (ImageView) convertView.findViewById(R.id.left_view);
				holder.songControl = (ImageView) convertView.findViewById(R.id.over_left_view);
				holder.buy = (ImageView) convertView.findViewById(R.id.buy);
				// Initialize Action Holder
				mActionHolder = createActionHolder();
				// set the viewHolder with the convert view
				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the song
				// fields.
				holder = (ViewHolder) convertView.getTag();
			}

			@SuppressWarnings("deprecation")
			AQuery aq = getAquery().recycle(convertView);

			Tag tag = mTags.get(position);

			Bitmap placeholder = aq.getCachedImage(ImageStubUtil.getRndUserStubResId());
			
			// While the list is scrolling fast the placeholder stub is shown and the network
			// artwork load is skipped.
			if(aq.shouldDelay(position, convertView, parent, tag.getArtworkUrl()))
				 aq.id(holder.leftView).image(placeholder);
			 else
				aq.id(holder.leftView).image(tag.getArtworkUrl(),true,true, 0,0,null,0);
			
			// Initialize the Play / Pause buttons
			if ((mPlayingClipPosition == position) && (playbackType == PlaybackType.START || playbackType == PlaybackType.PREPARED)) {
				// Only the row at mPlayingClipPosition in START or PREPARED shows pause, and every
				// other row is reset to play, because rows are recycled.
				holder.songControl.setImageResource(R.drawable.pause_song);
			} else
			// Set the play default button
			{
				holder.songControl.setImageResource(R.drawable.play_song);
			}

			holder.title.setText(tag.getName());
			holder.subtitle.setText(tag.getArtist());
			
			// Assign the item action
			holder.leftViewLayout.setTag(position);
			holder.leftViewLayout.setOnClickListener(mActionHolder);
			holder.songControl.setTag(position);

			// Initialize the buttons with the convenient click listener
			// Save the item position into the tags
			holder.buy.setTag(position);
			holder.buy.setOnClickListener(mActionHolder);

			// Set Location of the song
			if (mTags.get(position).getCity() != null) {
				holder.tagLocation.setVisibility(View.VISIBLE);
				holder.tagLocation.setText(mTags.get(position).getCity());
			} else {
				holder.tagLocation.setVisibility(View.GONE);
			}
			
			return convertView;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dataContainerBeta = getDataContainerBeta();
		// Init Paging
		setIsPagingEnabled(IS_PAGING_ENABLED);
		setCount(COUNT);
		// Load AppSettings
		appSettings = new AppSettings(getActionBarActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		ElrarioSDK.getInstance().disableDiscovery(getActionBarActivity());
		if (mAdapter != null) 
			mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen drops the player and resets the playing position, so no row shows
		// pause when the list is redrawn.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
			mPlayingClipPosition = -1;
			playbackType = PlaybackType.COMPLETED;
			AudioManager am = (AudioManager) getActionBarActivity().getSystemService(Context.AUDIO_SERVICE);
			am.abandonAudioFocus(this);
		}
		// Syncs the SDK with the saved setting, calling enable or disable only when the two
		// differ.
		isAutodiscoveryEnabled = appSettings.isAutodiscoveryEnabled();
		boolean autodiscoveryIsEnabled = ElrarioSDK.getInstance().isDiscoveryEnabled(getActionBarActivity());
		if (isAutodiscoveryEnabled && !autodiscoveryIsEnabled) {
			ElrarioSDK.getInstance().enableDiscovery();
		} else if (!isAutodiscoveryEnabled && autodiscoveryIsEnabled) {
			ElrarioSDK.getInstance().disableDiscovery(getActionBarActivity());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		view.findViewById(R.id.list_header).setVisibility(View.GONE);
		// The root view is kept so that initNoLikesView can replace its children.
		placeHolder = view;
		return view;
	}

	public View.OnClickListener createActionHolder() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Relies on getView having put the row position in the tag of every view that uses
				// this listener.
				int position = (Integer) v.getTag();
				switch (v.getId()) {
				case R.id.left_view_layout:
					try {
						startNewClip(v, mTags.get(position), position);
					} catch (IOException e) {
						e.printStackTrace();
						mPlayingClipPosition = -1;
						playbackType = PlaybackType.NONE;
						CustomToast.show(getActionBarActivity(), getString(R.string.song_not_available));
					}
					break;
				case R.id.buy:
					CustomToast.show(getActionBarActivity(), "Coming soon");
					break;
				}
			}
		};
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The delete menu is offered only for the list view itself.
		if (v instanceof AbsListView) {
			menu.setHeaderTitle(getString(R.string.delete));
			MenuInflater inflater = getActionBarActivity().getMenuInflater();
			inflater.inflate(R.menu.station_context_menu, menu);
		}
	}

	/**
	 * Start a new clip
	 * 
	 * @param v
	 * @param tag
	 * @param position
	 * @throws IOException
	 */
	private void startNewClip(View v, Tag tag, final int position) throws IOException {

		// If the player is not initialized, initialize the player and start
		// the playback
		if (mediaPlayer == null) {
			// Three cases follow. With no player, one is created and prepared. For a different
			// row, the current clip is stopped, the player is reset and the new one is prepared.
			// For the same row, playback toggles between pause and resume.
			isAvailable = false;
			mPlayingClipPosition = position;
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDataSource(getApplicationContext(), Uri.parse(tag.getClipUrl()));
			// Set status
			playbackType = PlaybackType.START;
			// showProgress for the current song
			showProgressView();
			// The row stays unclickable until onPrepared, so repeated taps cannot start a second
			// prepare.
			v.setClickable(false);
			init(mediaPlayer, v, this);
		} else {
			// If a clip is already available, stop the playback if needed
			if (position != mPlayingClipPosition) {
				// Used to verify if there were no errors
				isAvailable = false;
				// Do if another song is paying
				mPlayingClipPosition = position;
				if (mediaPlayer.isPlaying())
					mediaPlayer.stop();
				// reset is required before setDataSource can be called again on a player that
				// already had a source.
				mediaPlayer.reset();
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setDataSource(getApplicationContext(), Uri.parse(tag.getClipUrl()));
				// Set status
				playbackType = PlaybackType.START;
				// showProgress for the current song
				showProgressView();
				v.setClickable(false);
				init(mediaPlayer, v, this);
				// Initalize the old icon object to update the UI when the
				// clip
				// pressed play ends
				if (oldIcon != null)
					oldIcon.setImageResource(R.drawable.play_song);
			} else {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
					((ImageView) v.findViewById(R.id.over_left_view)).setImageResource(R.drawable.play_song);
					playbackType = PlaybackType.PAUSED;
				} else {
					mediaPlayer.start();
					((ImageView) v.findViewById(R.id.over_left_view)).setImageResource(R.drawable.pause_song);
					playbackType = PlaybackType.PREPARED;
				}
			}
		}
	}

	/**
	 * This is used for playing the clips
	 * 
	 * @param player
	 * @param v
	 *            is the item were the button was pressed
	 * @param fragment
	 *            instance for changing the image on the play button
	 */
	private void init(MediaPlayer player, final View v, final FavoriteSongsFragment fragment) {
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer player) {
				// Remove the progress the play button
				v.setClickable(true);
				fragment.hideProgressView();
				// Marks that preparation succeeded, and onCompletion uses this to tell a finished
				// clip from one that never loaded.
				isAvailable = true;
				// check if another source is playing. If yes, pause it
				if (UIFacade.getMusicService() != null && !UIFacade.getMusicService().isPaused())
					UIFacade.getMusicService().pauseCurrentPlayer();
				// Get audio Focus
				int result = getAudioFocus();
				// Playback starts only when focus is granted and no error has set the state to
				// NONE. Any music service playback was paused just before.
				if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED && !playbackType.equals(PlaybackType.NONE)) {
					player.start();
					// This icon is remembered so it can be reset to play when another row starts.
					oldIcon = (ImageView) v.findViewById(R.id.over_left_view);
					((ImageView) v.findViewById(R.id.over_left_view)).setImageResource(R.drawable.pause_song);
					playbackType = PlaybackType.PREPARED;
				} else {
					player.stop();
					player.reset();
					mPlayingClipPosition = -1;
					playbackType = PlaybackType.COMPLETED;
				}
			}
		});

		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer player) {
				try {
					// Reaching completion without onPrepared means the clip never loaded, so the
					// "not available" message is shown.
					if (isAvailable == false) {
						CustomToast.show(getActionBarActivity(), getString(R.string.song_not_available));
						fragment.hideProgressView();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Stop the media player
				mPlayingClipPosition = -1;
				mediaPlayer.stop();
				mediaPlayer.reset();
				((ImageView) v.findViewById(R.id.over_left_view)).setImageResource(R.drawable.play_song);
				// Focus is abandoned and the state set to COMPLETED only while an activity is
				// attached.
				if (getActionBarActivity() != null) {
					// If needed, abandon the audio focus
					AudioManager am = (AudioManager) fragment.getActionBarActivity().getSystemService(Context.AUDIO_SERVICE);
					am.abandonAudioFocus(fragment);
					playbackType = PlaybackType.COMPLETED;
				}
			}
		});

		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			public boolean onError(MediaPlayer mp, int what, int extra) {
				playbackType = PlaybackType.NONE;
				// Returning false makes MediaPlayer call the completion listener, which handles
				// cleanup and the "not available" message.
				return false;
			}

		});

		// start streaming

		player.prepareAsync();
	}
	
	private void initNoLikesView() {
		// View changes are posted to the UI thread. All children of the root are replaced with the
		// no-likes layout.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					LinearLayout layout = (LinearLayout) placeHolder;
					View child = getActivity().getLayoutInflater().inflate(R.layout.no_likes, null);
					layout.removeAllViews();
					layout.addView(child);
					((TextView) layout.findViewById(R.id.like_first_station_label)).setText(getString(R.string.favorite_first));
					((TextView) layout.findViewById(R.id.like_first_station_label_2)).setText(getString(R.string.favorite_first_label));
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int id = item.getItemId();
		// The tag of the row shown at that position.
		final Tag tag = mTags.get(info.position);
		switch (id) {

		case R.id.station_delete:
			if (getActionBarActivity() != null)
				executeTask(new DeleteSongTagFromFavoritesTask(this, tag, info.position));
			break;

		default:
			break;

		}
		return true;
	}

	/**
	 * Removes the item from the list by position and from the data container by tag. The song
	 * playing in the music service is unstarred if it belongs to this tag.
	 */
	public void removeTagFromFavorites(Tag tag, int position) {
		mTags.remove(position);
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				mAdapter.notifyDataSetChanged();
			}
		});
		dataContainerBeta.removeSong(tag);
		// Unstar the current song if it is the removed tag.
		if (UIFacade.getMusicService() != null) {
			Song song = UIFacade.getMusicService().getCurrentSong();
			if (song != null) {
				if (song.getTagId() == tag.getId()) {
					song.setIsStarred(false);
				}
			}
		}
	}

	public void tagError() {
		if (getActivity() == null)
			return;
		String message = getActivity().getString(R.string.error);
		CustomToast.show(getActivity(), message);
	}

	private class DeleteSongTagFromFavoritesTask extends SongTask {
		Tag tag;
		int position;
		FavoriteSongsFragment fragment;

		public DeleteSongTagFromFavoritesTask(FavoriteSongsFragment f, Tag t, int p) {
			super(f.getActionBarActivity(), true);
			tag = t;
			position = p;
			fragment = f;
		}

		@Override
		protected Long doInBackground(Long... params) {
			SoundTrackerDAO dao = SoundTrackerDAO.getInstance();
			// Maps the boolean result to 0 on success and -1 on failure for onPostExecute.
			return dao.deleteTag(tag.getId()) ? 0l : -1l;
		}

		/* after deleting the tag we update the list or report the error */
		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
			if (result == -1l) {
				fragment.tagError();
			} else {
				// Remove tag at index position
				fragment.removeTagFromFavorites(tag, position);
			}
		}

		@Override
		protected String getText() {
			return fragment.getString(R.string.loading);
		}
	}

	/**
	 * Requests the audio focus for music playback. Returns 0 when no
	 * activity is attached.
	 */
	@TargetApi(8)
	private int getAudioFocus() {
		// 0 is the value of AUDIOFOCUS_REQUEST_FAILED, so with no activity onPrepared stops the
		// player instead of starting it.
		int result = 0;
		AudioManager am;
		try {
			am = (AudioManager) getActionBarActivity().getSystemService(Context.AUDIO_SERVICE);
		} catch (NullPointerException e) {
			return result;
		}
		result = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

		return result;
	}

	@Override
	protected void removeItem(int position) {
		mTags.remove(position);
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				mAdapter.notifyDataSetChanged();
			}
		});
	}

}
