package fm.soundtracker.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.google.sample.castcompanionlibrary.cast.dialog.video.CustomMediaRouteChooserDialogFragment;

import fm.soundtracker.AppTestBase;
import fm.soundtracker.R;
import fm.soundtracker.SoundTrackerApplication;
import fm.soundtracker.SoundTrackerChromecastActivity;
import fm.soundtracker.SoundTrackerRootActivity;
import fm.soundtracker.data.Friend;
import fm.soundtracker.data.Song;
import fm.soundtracker.data.Station;
import fm.soundtracker.services.MusicIntentReceiver;
import fm.soundtracker.services.SoundTrackerMusicService;
import fm.soundtracker.tasks.signin.LoginUtil;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Playback driven from outside the app (media buttons, the notification and widget buttons
 * through UpdateService), sharing the playing song from the widget and the cast button with no
 * cast device about, while a station plays.
 */
public class PlayerControlJobsTest extends AppTestBase {

	private Application mApp;
	private SoundTrackerMusicService mService;

	@Before
	public void startPlaying() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		// nobody is signed in in the app (a station plays for a guest too)
		((SoundTrackerApplication) mApp).setUser(null);
		UIFacade.setUser(null);
		// The device's media engine: every stream prepares at once and lasts three minutes.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(180000, 0);
			}
		});
		String email = "owner" + System.nanoTime() + "@example.com";
		sServer.addAccount(email, "secret", "Olga", "Owner");
		sServer.setPaid(email, true);
		SoundTrackerDAO dao = SoundTrackerDAO.getInstance(mApp);
		Friend owner = LoginUtil.createUser(mApp, email, "secret");
		assertTrue(dao.loginUser(owner));
		Station station = dao.createStationV3V4("Jazz", dao.getUserInfo(owner), 0, 0);

		// The app has been opened (its activities start the Elrario SDK the players use).
		Robolectric.buildActivity(Activity.class).setup();
		mService = Robolectric.buildService(SoundTrackerMusicService.class).create().get();
		UIFacade.setStation(station);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !mService.isPaused() && mService.getNextSong() != null;
			}
		});
	}

	@After
	public void stopPlaying() {
		mService.resetPlayer();
		SoundTrackerMusicService.sService = null;
	}


	/** Runs the UpdateService command the app started last, as the system would. */
	private void runUpdateService(Intent command) {
		assertEquals(PlayerWidgetProvider.UpdateService.class.getName(), command.getComponent().getClassName());
		Robolectric.buildService(PlayerWidgetProvider.UpdateService.class, command).create().startCommand(0, 1);
		idle();
	}

	/** The UpdateService command started last (the player's own widget refreshes come before it). */
	private Intent lastStartedUpdateService() {
		Intent last = null;
		Intent started;
		while ((started = shadowOf(mApp).getNextStartedService()) != null) {
			if (PlayerWidgetProvider.UpdateService.class.getName().equals(started.getComponent().getClassName())) {
				last = started;
			}
		}
		assertTrue(last != null);
		return last;
	}

	@Test
	public void headsetButtonPausesAndNotificationNextSkips() throws Exception {
		// The service registered MusicIntentReceiver for the media buttons: the system sends to it.
		Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON);
		button.setComponent(new ComponentName(mApp, MusicIntentReceiver.class));
		button.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
		mApp.sendBroadcast(button);
		idle();
		runUpdateService(lastStartedUpdateService());
		assertTrue(mService.isPaused());

		// The notification's and widget's play and next buttons
		runUpdateService(shadowOf(PlayerWidgetProvider.getPlayPendingIntent(mApp)).getSavedIntent());
		assertFalse(mService.isPaused());
		final Song before = mService.getCurrentSong();
		runUpdateService(shadowOf(PlayerWidgetProvider.getNextPendingIntent(mApp)).getSavedIntent());
		assertNotSame(before, mService.getCurrentSong());
		assertFalse(mService.isPaused());
	}

	@Test
	public void widgetShareSendsTheSongWithAShortLink() throws Exception {
		// A mail app on the phone takes plain-text shares.
		ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addDataType("text/plain");
		shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(mail);
		shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(mail, filter);

		Intent share = new Intent(mApp, PlayerWidgetProvider.UpdateService.class);
		share.setAction(PlayerWidgetProvider.SHARE);
		runUpdateService(share);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(picker.isShowing());
		shadowOf(picker).clickOnItem(0);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(mApp).peekNextStartedActivity() != null;
			}
		});
		Intent sent = shadowOf(mApp).getNextStartedActivity();
		assertEquals(mail, sent.getComponent());
		String text = sent.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("'" + mService.getCurrentSong().getTitle() + "'"));
		assertTrue(text, text.contains(sServer.getBaseUrl() + "s/"));
	}

	@Test
	public void castButtonFindsNoDeviceSoTheSongPlaysOnThePhone() throws Exception {
		// The cast stand-in finds no receiver: Cast opens the chooser, no session starts.
		SoundTrackerRootActivity root = Robolectric.buildActivity(SoundTrackerRootActivity.class).setup().visible().get();
		idle();
		MenuItem cast = shadowOf(root).getOptionsMenu().findItem(R.id.media_route_menu_item);
		MenuItemCompat.getActionView(cast).performClick();
		idle();
		DialogFragment chooser = (DialogFragment) root.getSupportFragmentManager()
				.findFragmentByTag("MediaRouteChooserDialogFragment");
		assertTrue(chooser instanceof CustomMediaRouteChooserDialogFragment);
		assertTrue(chooser.getDialog().isShowing());
		chooser.dismiss();
		assertFalse(SoundTrackerChromecastActivity.isSessionActive());

		// Pause and play act on the phone's player.
		runUpdateService(shadowOf(PlayerWidgetProvider.getPausePendingIntent(mApp)).getSavedIntent());
		assertTrue(mService.isPaused());
		runUpdateService(shadowOf(PlayerWidgetProvider.getPlayPendingIntent(mApp)).getSavedIntent());
		assertFalse(mService.isPaused());
	}
}
