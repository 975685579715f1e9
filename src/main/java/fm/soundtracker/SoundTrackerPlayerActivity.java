/*
 * Shows a two-page pager, player at position 0 and station comments at 1, and keeps it in step
 * with two action-bar tabs: selecting a tab moves the pager, and swiping the pager selects the
 * tab. onCreate takes the station from the intent into UIFacade before it builds the tabs and the
 * pager. The Facebook helper must be created in onCreate before the other lifecycle callbacks
 * forward to it. For the station owner, the menu can remove the current song's artist, album or
 * song; a confirmation dialog starts RemoveFromStationTask, which calls the DAO and skips the song
 * on success.
 */
package fm.soundtracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;

import fm.soundtracker.data.Song;
import fm.soundtracker.data.Station;
import fm.soundtracker.fragments.BaseFragment;
import fm.soundtracker.fragments.PlayerFragment;
import fm.soundtracker.fragments.SlidingMenuFragment;
import fm.soundtracker.fragments.StationCommentsFragment;
import fm.soundtracker.fragments.StationPanelFragment;
import fm.soundtracker.social.ShareTool;
import fm.soundtracker.ui.CustomToast;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.ui.event.ProgressAsyncTask;
import fm.soundtracker.util.AdWordsUtil;
import fm.soundtracker.util.FUtil;
import fm.soundtracker.util.GAUtil;
import fm.soundtracker.util.Navigator;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

/**
 * Player activity with a player page and a station comments page.
 */
public final class SoundTrackerPlayerActivity extends SoundtrackerLowLevelActivity implements ActionBar.TabListener {

	public static final String OWNER = "owner";
	/**
	 * Action codes travel as the first Long argument of RemoveFromStationTask and are mapped back
	 * to DAO calls in doInBackground.
	 */
	private static final int ACTION_REMOVE_ALBUM = 0;
	private static final int ACTION_REMOVE_ARTIST = 1;
	private static final int ACTION_REMOVE_SONG = 2;

	/**
	 * Created in initFacebookUiHalper from onCreate. onResume, onPause, onSaveInstanceState and
	 * onActivityResult call it without a null check; only onDestroy checks.
	 */
	public UiLifecycleHelper uiHelper;
	protected Session.StatusCallback statusCallback = getStatusCallback();

	private Session.StatusCallback getStatusCallback() {
		return new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
			}
		};
	}

	StationPanelFragment mStationPanelFragment;
	/**
	 * Created in initViewPager, then replaced by the adapter's instantiateItem when the pager
	 * reattaches restored fragments.
	 */
	PlayerFragment mPlayerPage;
	StationCommentsFragment mCommentsPage;
	PlayerFragmentAdapter mPlayerFragmentAdapter;
	ViewPager mViewPager;
	ActionBar actionBar;

	@Override
	protected void onStart() {
		super.onStart();
		// send play screen event to analytics
		GAUtil.sendPlayer(getApplicationContext());
		AdWordsUtil.sendPlayer(getApplicationContext());
		FUtil.player();
	}

	@Override
	public UiLifecycleHelper getFacebookUiHelper() {
		return uiHelper;
	}

	public SoundTrackerPlayerActivity() {
		mMode = Mode.OPTIMISED;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d("SoundTrackerPlayerActivity", "onNewIntent");
		super.onNewIntent(intent);
		// A reused instance receives a new intent, so it refreshes the comments and the cover. The
		// "login" extra tells the menu that sign-in succeeded.
		if (mCommentsPage != null)
			mCommentsPage.init(true);
		if (mPlayerPage != null)
			mPlayerPage.updateCover();
		if (intent.getBooleanExtra("login", false)) {
			notifySignInSucces();
			Log.d("Login", "update login");
		}
	}

	private void notifySignInSucces() {
		// When no fragment has the tag "main_menu", nothing happens.
		SlidingMenuFragment menu = (SlidingMenuFragment) getSupportFragmentManager().findFragmentByTag("main_menu");
		if (menu != null)
			menu.loginSuccess();
	}

	private void initViewPager() {
		// A non-null adapter marks the pager as already built, so the body runs once per activity
		// instance.
		if (mPlayerFragmentAdapter == null) {
			mCommentsPage = new StationCommentsFragment();
			mPlayerPage = new PlayerFragment();
			mViewPager = (ViewPager) findViewById(R.id.view_pager);
			mPlayerFragmentAdapter = new PlayerFragmentAdapter(getSupportFragmentManager());
			// With two pages, a limit of 1 keeps the other page alive while one is shown.
			mViewPager.setOffscreenPageLimit(1);
			// The adapter is the page listener, so swipes reach onPageSelected, which updates the
			// action-bar tab.
			mViewPager.setOnPageChangeListener(mPlayerFragmentAdapter);
			mViewPager.setAdapter(mPlayerFragmentAdapter);
			try {
				// The "showComments" extra opens position 1 and scrolls the comments to the
				// bottom.
				boolean showComments = getIntent().getBooleanExtra("showComments", false);
				if (mViewPager != null && showComments) {
					mViewPager.setCurrentItem(1);
					mCommentsPage.setScrollCommentsToBottom();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	final class PlayerFragmentAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
		/**
		 * mCount starts at 2 from this array, and the array also supplies the page titles.
		 */
		protected final String[] CONTENT = new String[] { "This", "Is" };
		public int mCount = CONTENT.length;
		public int mCurrentPage = 0;

		public PlayerFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public BaseFragment getItem(int position) {
			// Returns the pre-created fragments rather than new ones; any position other than 0 or
			// 1 gets null.
			BaseFragment page = null;
			switch (position) {
			case 0:
				page = mPlayerPage;
				break;
			case 1:
				page = mCommentsPage;
				break;
			default:
				break;
			}
			return page;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The pager may return a restored fragment instead of calling getItem, so the fields
			// follow the fragment that is actually attached.
			Object page = super.instantiateItem(container, position);
			if (position == 0 && page instanceof PlayerFragment)
				mPlayerPage = (PlayerFragment) page;
			else if (position == 1 && page instanceof StationCommentsFragment)
				mCommentsPage = (StationCommentsFragment) page;
			return page;
		}

		@Override
		public int getCount() {
			return mCount;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo wraps the position onto the titles: with mCount 2, position 3 gives "Is".
			return CONTENT[position % mCount];
		}

		public void setCount(int count) {
			mCount = count;
			notifyDataSetChanged();
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager treat every page as removed after
			// notifyDataSetChanged, such as from setCount, and instantiate each page again.
			return POSITION_NONE;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int pos) {
			// Tab and pager update each other: this call selects the tab, and onTabSelected then
			// sets the pager to the page it already shows.
			actionBar.setSelectedNavigationItem(pos);
			// In landscape, the panel fades in on the player page and fades out on the comments
			// page.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				switch (pos) {
				case 0: {
					// show other options
					mAquary.id(R.id.panel_for_player).animate(android.R.anim.fade_in).visible();
				}
					break;
				case 1: {
					// hide other options
					mAquary.id(R.id.panel_for_player).animate(android.R.anim.fade_out).invisible();
				}
					break;
				}
			}
			// changeVisibilityForCurrentMenu reads this value.
			mCurrentPage = pos;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
		// The intent is checked on every resume, so a "login" extra notifies the menu each time.
		if (getIntent() != null && getIntent().getBooleanExtra("login", false)) {
			notifySignInSucces();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// In portrait, the station panel is removed before super saves the state, so it is not
		// part of the saved fragments. The commit has to come first because fragment transactions
		// committed after the state is saved throw.
		if (mStationPanelFragment != null
				&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
				&& getSupportFragmentManager().findFragmentByTag("station_panel") != null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.remove(mStationPanelFragment).commit();
			mStationPanelFragment = null;
		}
		super.onSaveInstanceState(savedInstanceState);
		uiHelper.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (uiHelper != null)
			uiHelper.onDestroy();
		if (actionBar != null) {
			// Clears the tabs and the tab navigation mode this activity set on the action bar.
			actionBar.removeAllTabs();
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Force this activity to load the station passed in the intent
			Log.d("SoundTrackerPlayerActivity", "SoundTrackerPlayerActivity onCreate 1");
			// Storing the station first means later steps, such as setStationForComments and the
			// menu checks, see it. On an exception the error is only printed, and UIFacade keeps
			// whatever station it held.
			Station station = (Station) getIntent().getSerializableExtra("station");
			UIFacade.setStation(station);
			Log.d("SoundTrackerPlayerActivity", "SoundTrackerPlayerActivity onCreate 2");
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.gc();
		initFacebookUiHalper(savedInstanceState);
		setContentView(R.layout.player_view);
		actionBar = getSupportActionBar();
		// Tabs are built before the pager, because the pager's page listener uses actionBar.
		initActionBar(actionBar);
		UIFacade.setStationForComments(UIFacade.getStation());
		initViewPager();
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// This only acts when the adapter's current page is 0.
			changeVisibilityForCurrentMenu(true);
			showNextUpCopy();
		}
	}

	@Override
	protected void initActionBar(ActionBar ab) {
		super.initActionBar(ab);
		ab.setTitle(R.string.player);
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// Removing existing tabs stops a repeated call from adding duplicates. The tab order
		// matches pager positions 0 and 1, which onTabSelected relies on.
		ab.removeAllTabs();
		ab.addTab(ab.newTab().setText(R.string.player).setTabListener(this));
		ab.addTab(ab.newTab().setText(R.string.info).setTabListener(this));
	}

	private void initFacebookUiHalper(Bundle savedInstanceState) {
		uiHelper = new UiLifecycleHelper(this, statusCallback);
		uiHelper.onCreate(savedInstanceState);
	}

	private void changeVisibilityForCurrentMenu(boolean shown) {
		// Only page 0 is handled; on page 1 the panel's visibility is left unchanged.
		switch (mPlayerFragmentAdapter.mCurrentPage) {
		case 0: {
			if (shown)
				mAquary.id(R.id.panel_for_player).animate(android.R.anim.fade_in).visible();
			else
				mAquary.id(R.id.panel_for_player).animate(android.R.anim.fade_out).invisible();
		}
			break;
		}
	}

	public void hideInfoLayout() {
		View v = mViewPager.findViewById(R.id.station_info_layout);
		mAquary.id(v).animate(android.R.anim.fade_out).invisible();
	}

	public void hideNextUpCopy() {
		mAquary.id(R.id.next_up_layout).animate(android.R.anim.fade_out).invisible();
	}

	public void showNextUpCopy() {
		mAquary.id(R.id.next_up_layout).animate(android.R.anim.fade_in).visible();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_player, menu);
		// Share is visible only when a station is set. The remove items are added only when the
		// signed-in user's id equals the station's owner id.
		menu.findItem(R.id.menu_share).setVisible(UIFacade.getStation() != null);
		getMenuInflater().inflate(R.menu.menu_station_song_history, menu);
		if (getUser_2() != null && UIFacade.getStation() != null
				&& UIFacade.getStation().getOwnerId() == getUser_2().getId())
			getMenuInflater().inflate(R.menu.menu_station_remove_items, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Method gets called when any of options menu item is pressed
	 * 
	 * @param menuItem
	 *            represents selected item
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// song stays null without a music service, and each remove action then does nothing.
		Song song = null;
		if (UIFacade.getMusicService() != null)
			song = UIFacade.getMusicService().getCurrentSong();

		switch (menuItem.getItemId()) {
		case R.id.menu_share:
			// Sharing needs a service that has both a station and a current song.
			if (UIFacade.getMusicService() != null && UIFacade.getMusicService().getStation() != null
					&& UIFacade.getMusicService().getCurrentSong() != null)
				ShareTool.sendShare(SoundTrackerPlayerActivity.this);
			break;
		case R.id.menu_station_song_history:
			try {
				// A signed-out user gets the player page's sign-in dialog instead of the history.
				if (getUser_2() != null)
					Navigator.showSongHistory(SoundTrackerPlayerActivity.this);
				else
					mPlayerPage.prepareAndShowSignInDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.menu_station_remove_artist: {
			if (song != null) {
				long stationId = song.getStationId();
				long artistId = song.getArtistId();
				String title = getString(R.string.remove_artist);
				// Every remove action takes its ids from the current song. The dialog message
				// names the item: the artist; album and artist; or title and artist.
				String message = song.getArtist();
				showRemoveFromStationDialog(title, message, ACTION_REMOVE_ARTIST, stationId, artistId);
			}
		}
			break;
		case R.id.menu_station_remove_album: {
			if (song != null) {
				long stationId = song.getStationId();
				long albumId = song.getAlbumId();
				String title = getString(R.string.remove_album);
				String message = song.getAlbum() + " - " + song.getArtist();
				showRemoveFromStationDialog(title, message, ACTION_REMOVE_ALBUM, stationId, albumId);
			}
		}
			break;
		case R.id.menu_station_remove_song: {
			if (song != null) {
				long stationId = song.getStationId();
				long songId = song.getId();
				String title = getString(R.string.remove_song);
				String message = song.getTitle() + " - " + song.getArtist();
				showRemoveFromStationDialog(title, message, ACTION_REMOVE_SONG, stationId, songId);
			}
		}
			break;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d("KeyDown", "keykode " + keyCode);
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards results to the Facebook helper; both dialog callbacks do nothing.
		uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
			@Override
			public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
			}

			@Override
			public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
			}
		});
	}

	private void hideKeyboard(View v) {
		try {
			InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			keyboard.hideSoftInputFromWindow(v.getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Reselecting a tab only hides the keyboard.
		View v = getCurrentFocus();
		if (v != null) {
			hideKeyboard(v);
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		View v = getCurrentFocus();
		if (v != null) {
			hideKeyboard(v);
		}
		if (mViewPager != null) {
			// The tab's position indexes the pager directly: tab 1 shows comments.
			mViewPager.setCurrentItem(tab.getPosition());
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void finish() {
		super.finish();
		// The transition override comes after super.finish.
		overridePendingTransition(R.anim.animation_activity_enter_left, R.anim.animation_activity_exit_right);
	}

	private void showRemoveFromStationDialog(String title, String message, final int actionType, final long stationId,
			final long itemId) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setMessage(message);
			// The null listener makes "No" just dismiss the dialog.
			builder.setNegativeButton(R.string.no, null);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					// The arguments go in the order action, station, item, with actionType widened
					// to long to fit the Long varargs.
					new RemoveFromStationTask(SoundTrackerPlayerActivity.this).execute((long) actionType, stationId,
							itemId);
				}
			});
			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class RemoveFromStationTask extends ProgressAsyncTask<Long, Void, Boolean> {

		public RemoveFromStationTask(Activity context) {
			super(context, true);
		}

		@Override
		protected Boolean doInBackground(Long... args) {
			Boolean result = false;
			// For example, removing song 42 from station 7 arrives as (2, 7, 42) and calls
			// removeSongFromStation(7, 42).
			int actionType = (int) (long) args[0];
			long stationId = args[1];
			long itemId = args[2];
			// A zero id skips the DAO call. That case, and an unknown action, returns false.
			if (stationId != 0 && itemId != 0) {
				switch (actionType) {
				case ACTION_REMOVE_ALBUM:
					result = SoundTrackerDAO.getInstance().removeAlbumFromStation(stationId, itemId);
					break;
				case ACTION_REMOVE_ARTIST:
					result = SoundTrackerDAO.getInstance().removeArtistFromStation(stationId, itemId);
					break;
				case ACTION_REMOVE_SONG:
					result = SoundTrackerDAO.getInstance().removeSongFromStation(stationId, itemId);
					break;
				}
			}
			return result;
		}

		@Override
		protected String getText() {
			return getString(R.string.loading);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The "done" toast needs both a true result and a music service; every other case
			// shows the error toast.
			if (result && UIFacade.getMusicService() != null) {
				// skip the currently playing song after the removal
				UIFacade.getMusicService().skipCurrentSong();
				CustomToast.show(SoundTrackerPlayerActivity.this, getString(R.string.done));
			} else
				CustomToast.show(SoundTrackerPlayerActivity.this, getString(R.string.error));
		}
	}
}
