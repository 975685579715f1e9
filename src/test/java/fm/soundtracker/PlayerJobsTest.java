/*
 * Plays a station in the player screen under Robolectric, against the test server. Each setup
 * signs a new paid account in through the DAO and gives it a station. It then opens the root
 * screen and builds the music service from the start intent the root recorded. play() hands the
 * station to UIFacade, opens the player and polls until the service holds a current and a next
 * song. Tests click player controls, then poll the DAO or the service until the server or the
 * queue reflects the change. Every screen from open() is kept in mOpened and torn down with the
 * service after each test.
 */
package fm.soundtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import fm.soundtracker.data.Comment;
import fm.soundtracker.data.Friend;
import fm.soundtracker.data.Song;
import fm.soundtracker.data.Station;
import fm.soundtracker.data.Tag;
import fm.soundtracker.fragments.FavoriteSongsFragment;
import fm.soundtracker.services.SoundTrackerMusicService;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Listening jobs: a signed-in user plays a station of their own in the player, against
 * the stand-in server. The stand-in's stream URLs play as ten-second clips in Robolectric's
 * MediaPlayer.
 */
public class PlayerJobsTest extends AppTestBase {

	/**
	 * Counts accounts across the class, because the server lives for the whole class; each test
	 * then gets a fresh address (listener1@, listener2@ and so on) and an account with no stations
	 * from earlier tests.
	 */
	private static int sAccounts;
	private Application mApp;
	private SoundTrackerDAO mDao;
	private Friend mUser;
	private Station mStation;
	private SoundTrackerMusicService mService;
	private ServiceController<SoundTrackerMusicService> mServiceController;
	/**
	 * Each controller from open(), in opening order; index 0 is the root screen from setup, which
	 * the favorites test reaches back to.
	 */
	private final List<ActivityController<?>> mOpened = new ArrayList<ActivityController<?>>();

	@Before
	public void signInWithAStation() throws Exception {
		// Every source the MediaPlayer shadow opens gets a 10000 ms duration and a preparation
		// delay of 0; changeStationWhileASongLoads swaps this provider for a blocking one.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(10000, 0);
			}
		});
		mApp = RuntimeEnvironment.getApplication();
		String email = "listener" + (++sAccounts) + "@example.com";
		sServer.addAccount(email, "secret", "Lee", "Listener");
		sServer.setPaid(email, true);
		mDao = SoundTrackerDAO.getInstance(mApp);
		Friend user = new Friend();
		user.setEmail(email);
		user.setPassword("secret");
		// The login must succeed before getUserInfo is asked for the account's details, so setup
		// stops here if it fails.
		assertTrue(mDao.loginUser(user));
		mUser = mDao.getUserInfo(user);
		((SoundTrackerApplication) mApp).setUser(mUser);
		UIFacade.setUser(mUser);
		assertNotNull(mDao.createStationV3V4("Rock", mUser, 0, 0));
		// the station as the user's station list gives it
		mStation = mDao.getStations(mUser.getId()).get(0);
		// the app's start: the root screen comes up and starts the music service
		open(SoundTrackerRootActivity.class, null);
		// Robolectric records a started service but does not run it, so the service is built from
		// the root's start intent and given create and a start command with start id 1.
		Intent start = shadowOf(mApp).getNextStartedService();
		mServiceController = Robolectric.buildService(SoundTrackerMusicService.class, start).create().startCommand(0, 1);
		mService = mServiceController.get();
	}

	/** Closes the screens and stops the music service, so nothing plays on into the next test. */
	@After
	public void closeScreens() {
		for (ActivityController<?> screen : mOpened) {
			// Each screen goes through pause, stop and destroy in lifecycle order.
			screen.pause().stop().destroy();
		}
		if (mServiceController != null) {
			// The player is reset before the service is destroyed, so no song keeps playing on its
			// own into the next test.
			mService.resetPlayer();
			mServiceController.destroy();
		}
	}

	private <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
		// setup() runs create, start, postCreate, resume and visible; idle() then runs what those
		// steps posted.
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup().visible();
		mOpened.add(screen);
		idle();
		return screen.get();
	}

	/** A tap on one's station in a list: the station goes to the music service and the player opens. */
	private SoundTrackerPlayerActivity play() throws Exception {
		// The station from the list is given mUser as owner before UIFacade holds it.
		mStation.setOwner(mUser);
		UIFacade.setStation(mStation);
		UIFacade.setStationForComments(mStation);
		Intent intent = new Intent(mApp, SoundTrackerPlayerActivity.class);
		intent.putExtra("update", true);
		intent.putExtra("login", true);
		SoundTrackerPlayerActivity activity = open(SoundTrackerPlayerActivity.class, intent);
		waitUntilTwoSongsQueued();
		return activity;
	}

	/** Waits until the service holds a current and a next song. */
	private void waitUntilTwoSongsQueued() throws Exception {
		// This one-argument call goes to the base class's waitUntil with its 30 s limit; the
		// two-argument overload below is a separate method.
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return mService.getCurrentSong() != null && mService.getNextSong() != null;
			}
		});
	}

	/** Runs the main looper while background tasks and the server work, until the condition holds. */
	private static void waitUntil(Callable<Boolean> condition, int seconds) throws Exception {
		// Each pass sleeps 25 ms, so a limit of 40 seconds gives 1600 passes. After success,
		// idle() runs once more so callbacks posted by the finished work happen before the test
		// asserts.
		for (int i = 0; i < seconds * 40; i++) {
			idle();
			if (condition.call()) {
				idle();
				return;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("timed out");
	}

	private boolean liked() {
		// Liked is decided by station id in the server's liked list, not by object identity.
		for (Station station : mDao.getLikedStations()) {
			if (station.getStationId() == mStation.getStationId()) {
				return true;
			}
		}
		return false;
	}

	/** Stars the playing song from the player and waits until the server has it. */
	private Song starPlaying(SoundTrackerPlayerActivity player) throws Exception {
		// The song is taken before the click, so the wait checks the song that was starred even if
		// the player moves on meanwhile.
		final Song song = mService.getCurrentSong();
		player.findViewById(R.id.favorite_layout).performClick();
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return starred(song.getId());
			}
		});
		return song;
	}

	private boolean starred(long songId) {
		// A song counts as starred when one of the user's tags on the server carries its id.
		for (Tag tag : mDao.getTags(mUser)) {
			if (tag.getSongid() == songId) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void playAStationShowsTheSongFromTheServer() throws Exception {
		SoundTrackerPlayerActivity activity = play();

		Song song = mService.getCurrentSong();
		assertEquals(mStation.getStationId(), song.getStationId());
		assertFalse(mService.isPaused());
		TextView title = (TextView) activity.findViewById(R.id.title_song_name);
		assertEquals(song.getTitle(), title.getText().toString());
	}

	@Test
	public void playPauseAndSkipInThePlayer() throws Exception {
		SoundTrackerPlayerActivity activity = play();

		// These asserts follow the click with no wait, so the pause and resume must take effect
		// within the click itself.
		activity.findViewById(R.id.play_btn).performClick();
		assertTrue(mService.isPaused());
		activity.findViewById(R.id.play_btn).performClick();
		assertFalse(mService.isPaused());

		// The queued next song is taken before the skip, since the skip makes it the current song.
		Song next = mService.getNextSong();
		activity.findViewById(R.id.skip_btn).performClick();
		idle();
		assertEquals(next.getId(), mService.getCurrentSong().getId());
		assertFalse(mService.isPaused());
	}

	/** The service's create-player command may come before any song is queued; a station then plays as usual. */
	@Test
	public void createPlayerCommandWithNothingQueued() throws Exception {
		// The command reaches the service before play() queues anything; start id 2 follows the 1
		// used in setup.
		mServiceController.withIntent(new Intent(SoundTrackerMusicService.CREATE_PALYER)).startCommand(0, 2);
		play();
		assertEquals(mStation.getStationId(), mService.getCurrentSong().getStationId());
	}

	/** Another station chosen while a song of the old one still loads: the new station's songs play, not the old one's. */
	@Test
	public void changeStationWhileASongLoads() throws Exception {
		SoundTrackerPlayerActivity activity = play();
		final AtomicBoolean loading = new AtomicBoolean();
		final CountDownLatch changed = new CountDownLatch(1);
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// the next stream opened takes until the station has changed, as a slow network would
				if (loading.compareAndSet(false, true)) {
					// await is retried until the latch reaches zero, so an interrupt cannot
					// release the stream early.
					while (changed.getCount() > 0) {
						try {
							changed.await();
						} catch (InterruptedException e) {
							// a stream being opened does not stop for an interrupt
						}
					}
				}
				return new ShadowMediaPlayer.MediaInfo(10000, 0);
			}
		});
		// The skip opens the next stream, which stays inside the provider until the latch is
		// released.
		activity.findViewById(R.id.skip_btn).performClick();
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return loading.get();
			}
		});
		// The new station is created and handed to UIFacade while the old station's stream is
		// still blocked; countDown then lets that stream finish.
		final Station other = mDao.createStationV3V4("Jazz", mUser, 0, 0);
		UIFacade.setStation(other);
		changed.countDown();
		waitUntilTwoSongsQueued();
		// Both queued songs must come from the new station, which shows the late stream of the old
		// station was not kept.
		assertEquals(other.getStationId(), mService.getCurrentSong().getStationId());
		assertEquals(other.getStationId(), mService.getNextSong().getStationId());
	}

	@Test
	public void restartStationLoadsItsSongsAgain() throws Exception {
		play();
		// Restarting the station refills the queue, and it keeps the same station.
		mService.restartStation();
		waitUntilTwoSongsQueued();
		assertEquals(mStation.getStationId(), mService.getStation().getStationId());
		assertEquals(mStation.getStationId(), mService.getCurrentSong().getStationId());
	}

	@Test
	public void likeAndUnlikeThePlayingStation() throws Exception {
		SoundTrackerPlayerActivity activity = play();

		// The same button toggles the like, so the second click is expected to remove it again.
		activity.findViewById(R.id.like_btn).performClick();
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return liked();
			}
		});
		activity.findViewById(R.id.like_btn).performClick();
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !liked();
			}
		});
	}

	@Test
	public void starAndUnstarThePlayingSong() throws Exception {
		SoundTrackerPlayerActivity activity = play();
		final long songId = mService.getCurrentSong().getId();

		activity.findViewById(R.id.favorite_layout).performClick();
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Both the server's tags and the service's copy of the song must show the star.
				return starred(songId) && mService.getCurrentSong().getIsStarred();
			}
		});
		activity.findViewById(R.id.favorite_layout).performClick();
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !starred(songId) && !mService.getCurrentSong().getIsStarred();
			}
		});
	}

	@Test
	public void removeTheArtistFromMyStationSkipsAndKeepsTheArtistOut() throws Exception {
		SoundTrackerPlayerActivity activity = play();
		final Song song = mService.getCurrentSong();

		// The confirming dialog names the artist of the playing song in its message.
		shadowOf(activity).clickMenuItem(R.id.menu_station_remove_artist);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(song.getArtist(), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// This compares object references: a skip puts a different Song object in the
				// service.
				return mService.getCurrentSong() != song;
			}
		});
		assertEquals(activity.getString(R.string.done), ShadowToast.getTextOfLatestToast());
		// Four more songs drawn from the server for this station must each have a different artist
		// id from the removed one.
		for (int i = 0; i < 4; i++) {
			assertTrue(song.getArtistId() != mDao.getNextSong(mStation, false).getArtistId());
		}
	}

	@Test
	public void aboutTheArtistAndStartAStationFromThem() throws Exception {
		SoundTrackerPlayerActivity player = play();
		Song song = mService.getCurrentSong();

		player.findViewById(R.id.about_artist_layout).performClick();
		Intent intent = shadowOf(player).getNextStartedActivity();
		assertEquals(SoundTrackerArtistFromMusicInfoActivity.class.getName(), intent.getComponent().getClassName());
		final SoundTrackerArtistFromMusicInfoActivity artist = open(SoundTrackerArtistFromMusicInfoActivity.class, intent);
		final TextView name = (TextView) artist.findViewById(R.id.artist_name);
		// The artist's name fills in asynchronously, so the test polls until it is non-empty.
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return name.getText().length() > 0;
			}
		});
		assertEquals(song.getArtist(), name.getText().toString());

		artist.findViewById(R.id.btn_artist_add_station).performClick();
		// Confirming the dialog creates the station and starts the player; the wait uses peek so
		// the intent stays in place for the assert below.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(artist).peekNextStartedActivity() != null;
			}
		});
		assertEquals(SoundTrackerPlayerActivity.class.getName(),
				shadowOf(artist).getNextStartedActivity().getComponent().getClassName());
		// The service now plays a station other than the user's first one, and that station
		// carries the artist's name.
		Station station = mService.getStation();
		assertTrue(mStation.getStationId() != station.getStationId());
		assertEquals(song.getArtist(), station.getName());
	}

	/** The other start of the artist lookup: the landscape player's station panel looks the artist up in the outside APIs. */
	@Test
	@Config(qualifiers = "land")
	public void artistPageFromTheStationPanel() throws Exception {
		SoundTrackerPlayerActivity player = play();
		final String artistName = mService.getCurrentSong().getArtist();

		player.findViewById(R.id.artist_station_layout).performClick();
		final Intent[] started = new Intent[1];
		final SoundTrackerPlayerActivity from = player;
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// getNextStartedActivity removes the intent it returns, so it is kept in the array
				// for use after the wait.
				started[0] = shadowOf(from).getNextStartedActivity();
				return started[0] != null;
			}
		});
		assertEquals(SoundTrackerArtistActivity.class.getName(), started[0].getComponent().getClassName());
		SoundTrackerArtistActivity artist = open(SoundTrackerArtistActivity.class, started[0]);
		assertEquals(artistName, ((TextView) artist.findViewById(R.id.artist_name)).getText().toString());
	}

	@Test
	public void stationInfoPageShowsTheStationAndTakesAComment() throws Exception {
		final SoundTrackerPlayerActivity activity = play();

		// Navigation item 1 is the station info page, whose owner name fills in only after a load.
		activity.getSupportActionBar().setSelectedNavigationItem(1);
		idle();
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				TextView owner = (TextView) activity.findViewById(R.id.owner_name);
				return owner != null && owner.getText().length() > 0;
			}
		});
		assertEquals(mStation.getName(), ((TextView) activity.findViewById(R.id.station_title)).getText().toString());
		assertEquals(mUser.getName(), ((TextView) activity.findViewById(R.id.owner_name)).getText().toString());

		((EditText) activity.findViewById(R.id.editText_send_message)).setText("Great station");
		activity.findViewById(R.id.comment_image).performClick();
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Reads the station's comments from the server, with arguments 0 and 10, until one
				// carries the sent text.
				for (Comment comment : mDao.getComments("station", String.valueOf(mStation.getStationId()), 0, 10)) {
					if ("Great station".equals(comment.getComment())) {
						return true;
					}
				}
				return false;
			}
		});
	}

	@Test
	public void songHistoryListsEachSongPlayedThirtySeconds() throws Exception {
		SoundTrackerPlayerActivity player = play();
		final Song first = mService.getCurrentSong();
		// a song is reported and joins the history after it has played for 30 seconds
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return UIFacade.getHistory().size() == 1;
			}
		}, 40);
		// so is the next one
		player.findViewById(R.id.skip_btn).performClick();
		idle();
		final Song second = mService.getCurrentSong();
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return UIFacade.getHistory().size() == 2;
			}
		}, 40);

		shadowOf(player).clickMenuItem(R.id.menu_station_song_history);
		Intent intent = shadowOf(player).getNextStartedActivity();
		assertEquals(SoundTrackerSongHistoryActivity.class.getName(), intent.getComponent().getClassName());
		final SoundTrackerSongHistoryActivity history = open(SoundTrackerSongHistoryActivity.class, intent);
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				View screen = history.getWindow().getDecorView();
				return showsText(screen, first.getTitle()) && showsText(screen, second.getTitle());
			}
		});
	}

	@Test
	public void deleteInFavoritesRemovesThatSong() throws Exception {
		SoundTrackerPlayerActivity player = play();
		final Song first = starPlaying(player);
		player.findViewById(R.id.skip_btn).performClick();
		idle();
		final Song second = starPlaying(player);

		// Favorites from the menu; a long press on the second song, then Delete.
		SoundTrackerRootActivity root = (SoundTrackerRootActivity) mOpened.get(0).get();
		root.findViewById(R.id.sliding_menu_favorites).performClick();
		// Menu taps act only after 300 ms on the looper's clock, so the clock is moved on before
		// the fragment is looked up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		final FavoriteSongsFragment favorites = (FavoriteSongsFragment) root.getSupportFragmentManager()
				.findFragmentByTag("favorites");
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return favorites.getListView() != null && favorites.getListView().getChildCount() == 2;
			}
		});
		AbsListView list = favorites.getListView();
		// The row order of the two starred songs is not fixed, so the row showing the second
		// song's title is chosen.
		int row = showsText(list.getChildAt(0), second.getTitle()) ? 0 : 1;
		list.showContextMenuForChild(list.getChildAt(row));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// The first item of the context menu is Delete.
		shadowOf(menu).clickOnItem(0);
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !starred(second.getId());
			}
		});
		assertTrue(starred(first.getId()));
		// Only the first song's row remains in the adapter and on screen.
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(showsText(list.getChildAt(0), first.getTitle()));
	}

	private static boolean showsText(View view, String text) {
		// A match needs the exact text on a TextView that is shown; groups are searched
		// depth-first and the first match returns.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (showsText(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
