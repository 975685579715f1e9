/*
 * Exercises app-wide features from the home screen of a returning, signed-in user: push
 * registration and notifications, settings and About, playback errors, leaving while music plays,
 * ad banners and location. signedIn gives each test a fresh account, stored credentials and a
 * finished tutorial. It also clears the user that UIFacade and the application hold, so openHome
 * can wait for the sign-in of this test's own email. Screens are opened through open so that
 * closeScreens can take each one through pause, stop and destroy afterwards. Much of the app works
 * in background tasks, so tests poll with idle and short sleeps, up to a bound, before asserting.
 */
package fm.soundtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gcm.GCMRegistrar;
import com.mopub.mobileads.MoPubView;

import fm.soundtracker.data.AppSettings;
import fm.soundtracker.data.Station;
import fm.soundtracker.notifications.NotificationsCommonUtilities;
import fm.soundtracker.proximity.PinUtils;
import fm.soundtracker.services.SoundTrackerMusicService;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Push, settings, about, sharing my location, ads, leaving while music
 * plays and playback errors, driven from the home screen of
 * a signed-in user.
 */
public class SystemJobsTest extends AppTestBase {

	/**
	 * Increased by mEmail's initializer each time an instance is made. JUnit makes one instance
	 * per test, so the count is one per test.
	 */
	private static int sAccounts = 0;

	/** An account of its own for each test: the server outlives the tests of the class. */
	private final String mEmail = "ann" + (++sAccounts) + "@example.com";

	private Application mApp;
	/**
	 * Every controller opened through open, in opening order. A test that closes a screen itself
	 * removes it here first, so closeScreens does not destroy it twice.
	 */
	private final List<ActivityController<?>> mOpened = new ArrayList<ActivityController<?>>();

	@Before
	public void signedIn() {
		mApp = RuntimeEnvironment.getApplication();
		sServer.addAccount(mEmail, "secret", "Ann", "Lee");
		// A returning user: the tutorial is done and the account is stored from the last sign-in.
		mApp.getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean(AppSettings.TUTORIAL, true).commit();
		AppSettings settings = new AppSettings(mApp);
		settings.setSoundTrackerLogin(mEmail);
		settings.setSoundTrackerPassword("secret");
		settings.setLoggedIn(true);
		// Both the facade's user and the application's user are cleared, so openHome cannot
		// mistake a user left by an earlier test for this one.
		UIFacade.setUser(null);
		((SoundTrackerApplication) mApp).setUser(null);
	}

	/** Closes the screens, so their fragments stop listening to the music service. */
	@After
	public void closeScreens() throws Exception {
		for (ActivityController<?> screen : mOpened) {
			// Steps follow the activity lifecycle order. Destroying the screens stops their
			// fragments from hearing the music service in later tests.
			screen.pause().stop().destroy();
		}
		// A played song starts a Wi-Fi scan; PinUtils keeps that app's WifiManager for good.
		Field wifi = PinUtils.class.getDeclaredField("wifiManager");
		wifi.setAccessible(true);
		// Nulls the static field, so a later test's application supplies its own WifiManager.
		wifi.set(null, null);
	}

	private <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
		// setup runs the activity through creation and resume, and visible attaches its window so
		// its views can be clicked.
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup().visible();
		mOpened.add(screen);
		return screen.get();
	}

	/** Opens the home screen; it signs in again with the stored account. */
	private SoundTrackerRootActivity openHome() throws Exception {
		SoundTrackerRootActivity root = open(SoundTrackerRootActivity.class, null);
		// Tasks of earlier tests may still set their user: wait for this one's.
		for (int i = 0; i < 200 && (UIFacade.getUser() == null || !mEmail.equals(UIFacade.getUser().getEmail())); i++) {
			idle();
			Thread.sleep(50);
		}
		assertEquals(mEmail, UIFacade.getUser().getEmail());
		return root;
	}

	/**
	 * Drains the application's queue of started services and returns the first intent whose
	 * component matches the type. Intents skipped on the way are consumed, and null means the
	 * queue ran empty.
	 */
	private Intent nextStartedService(Class<?> type) {
		Intent intent;
		while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
			if (type.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		return null;
	}

	@Test
	public void pushRegistersWithTheServerAndOpensItsTarget() throws Exception {
		openHome();
		// The new account's id becomes the uid extra of the push below.
		long bobId = sServer.addAccount("bob@example.com", "pwd", "Bob", "Ray");

		// Play services are missing here, so the menu skips startGCM; this is its register call.
		GCMRegistrar.register(mApp, NotificationsCommonUtilities.SENDER_ID);
		// handleIntent runs the registration intent on the test thread, so the server registration
		// has finished before the check.
		Robolectric.buildIntentService(GCMIntentService.class, nextStartedService(GCMIntentService.class))
				.create().handleIntent();
		assertTrue(GCMRegistrar.isRegisteredOnServer(mApp));

		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.putExtra("t", "FN");
		push.putExtra("uid", String.valueOf(bobId));
		push.putExtra("un", "Bob");
		// The app's receiver is expected to start GCMIntentService again for this push. idle
		// delivers the broadcast, and the service built next handles the queued intent.
		mApp.sendBroadcast(push);
		idle();
		Robolectric.buildIntentService(GCMIntentService.class, nextStartedService(GCMIntentService.class))
				.create().handleIntent();

		NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted under the ordinal of type FN, the same type the push's "t"
		// extra carried.
		Notification notification = shadowOf(manager).getNotification(
				NotificationsCommonUtilities.NotificationType.FN.ordinal());
		assertEquals("Bob is now following you", shadowOf(notification).getContentText().toString());

		Intent target = shadowOf(notification.contentIntent).getSavedIntent();
		// Resolving the saved intent of the notification's PendingIntent proves the manifest
		// routes it to the home screen. The screen is then opened with that exact intent.
		ResolveInfo opens = mApp.getPackageManager().resolveActivity(target, 0);
		assertEquals(SoundTrackerRootActivity.class.getName(), opens.activityInfo.name);
		SoundTrackerRootActivity root = open(SoundTrackerRootActivity.class, target);
		idle();
		// The friend screen is found by its tag string, which must match the tag the root activity
		// adds it under.
		assertNotNull(root.getSupportFragmentManager().findFragmentByTag("FriendInfoGridFragmentNew"));
	}

	@Test
	public void settingsFromTheMenuStoreTheChoiceAndOpenAbout() throws Exception {
		SoundTrackerRootActivity root = openHome();
		root.findViewById(R.id.sliding_menu_settings).performClick();
		// Advances the main looper's clock by 400 ms, so work the menu click posted for later also
		// runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		Intent open = shadowOf(root).getNextStartedActivity();
		assertEquals(SoundTrackerSettingsActivity.class.getName(), open.getComponent().getClassName());

		SoundTrackerSettingsActivity settings = open(SoundTrackerSettingsActivity.class, open);
		@SuppressWarnings("deprecation")
		PreferenceScreen screen = settings.getPreferenceScreen();
		CheckBoxPreference broadcast = (CheckBoxPreference) screen.findPreference(AppSettings.BROADCAST_STATIONS);
		// The option starts checked. The click helper toggles it, and the stored setting turns
		// false.
		assertTrue(broadcast.isChecked());
		click(settings.getListView(), screen, AppSettings.BROADCAST_STATIONS);
		assertFalse(new AppSettings(mApp).isBroadcastStationsEnabled());

		// About: the terms of use come from the raw text.
		click(settings.getListView(), screen, "about");
		Intent about = shadowOf(settings).getNextStartedActivity();
		assertEquals(SoundTrackerInfoActivity.class.getName(), about.getComponent().getClassName());
		SoundTrackerInfoActivity info = open(SoundTrackerInfoActivity.class, about);
		ListView items = (ListView) info.findViewById(R.id.list);
		// Row 3 of the About list is the one that shows the terms. The test depends on that order
		// and clicks the row view itself.
		items.getAdapter().getView(3, null, items).performClick();
		AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(terms).getMessage().toString().startsWith("Terms of use"));
	}

	@Test
	public void aStationWithoutSongsOpensTheErrorScreen() throws Exception {
		openHome();
		// Robolectric does not run services on its own, so the test builds the music service and
		// hands it the station directly.
		SoundTrackerMusicService service = Robolectric.buildService(SoundTrackerMusicService.class).create().get();
		// A station the server no longer has: no next song for it.
		Station gone = new Station();
		gone.setStationId(987654);
		service.setStation(gone);

		Intent error = null;
		// Polls for up to about 10 seconds. Each getNextStartedActivity call consumes one intent,
		// and intents for other screens are dropped until the error screen's intent appears.
		for (int i = 0; i < 200 && error == null; i++) {
			idle();
			Thread.sleep(50);
			error = shadowOf(mApp).getNextStartedActivity();
			if (error != null && !SoundTrackerErrorHandlerActivity.class.getName().equals(error.getComponent().getClassName())) {
				error = null;
			}
		}
		assertNotNull(error);
		SoundTrackerErrorHandlerActivity screen = open(SoundTrackerErrorHandlerActivity.class, error);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mApp.getString(R.string.song_not_available), shadowOf(dialog).getMessage().toString());
		// Confirming the dialog closes the error screen.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void backWhileMusicPlaysKeepsItOrStopsIt() throws Exception {
		// The device plays every stream it is given.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// Every data source reports a 180000 ms duration and no preparation delay, so
				// playback can start at once.
				return new ShadowMediaPlayer.MediaInfo(180000, 0);
			}
		});
		// A subscriber, so the station can be made without station credits.
		sServer.setPaid(mEmail, true);
		SoundTrackerRootActivity root = openHome();
		// The home screen's controller comes first in mOpened, because openHome opened it before
		// any other screen.
		ActivityController<?> home = mOpened.get(0);
		SoundTrackerMusicService service = Robolectric.buildService(SoundTrackerMusicService.class).create().get();
		// The station is created on the server from the test thread. Handing it to UIFacade starts
		// playback, which the loop then waits for, up to 600 × 50 ms = 30 seconds.
		Station rock = SoundTrackerDAO.getInstance(mApp).createStationV3V4("Rock", UIFacade.getUser(), 0, 0);
		UIFacade.setStation(rock);
		for (int i = 0; i < 600 && service.isPaused(); i++) {
			idle();
			Thread.sleep(50);
		}
		assertFalse(service.isPaused());

		// Yes: the music goes on, with its notification once the screen is gone.
		root.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mApp.getString(R.string.exit_message), shadowOf(exit).getMessage().toString());
		// The positive answer keeps the music playing.
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(root.isFinishing());
		// The controller is removed before destroying it here, so closeScreens does not destroy it
		// a second time. With no screen left, the service shows its foreground notification.
		mOpened.remove(home);
		home.pause().stop().destroy();
		assertFalse(service.isPaused());
		assertNotNull(shadowOf(service).getLastForegroundNotification());

		// No, on the next visit: the music stops.
		SoundTrackerRootActivity again = open(SoundTrackerRootActivity.class, null);
		again.onBackPressed();
		// The negative answer stops the music, so the service ends up paused.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(again.isFinishing());
		assertTrue(service.isPaused());
	}

	@Test
	public void freeUsersGetTheBannerSlotAndSubscribersNone() throws Exception {
		SoundTrackerRootActivity free = openHome();
		ViewGroup slot = (ViewGroup) free.findViewById(R.id.adPlaceholder);
		// A free account gets exactly one child in the ad slot, and it is a MoPubView.
		assertEquals(1, slot.getChildCount());
		assertTrue(slot.getChildAt(0) instanceof MoPubView);

		// The account subscribes; its next sign-in turns the ads off.
		sServer.setPaid(mEmail, true);
		UIFacade.setUser(null);
		((SoundTrackerApplication) mApp).setUser(null);
		openHome();
		// The ad setting turns off only after the new sign-in, so the test polls for up to about
		// 10 seconds. Only a home screen created after that change is checked, because the one
		// openHome just built was created earlier.
		for (int i = 0; i < 200 && new AppSettings(mApp).isAdsEnabled(); i++) {
			idle();
			Thread.sleep(50);
		}
		SoundTrackerRootActivity premium = open(SoundTrackerRootActivity.class, null);
		assertEquals(0, ((ViewGroup) premium.findViewById(R.id.adPlaceholder)).getChildCount());
	}

	/** A location fix of the provider, taken now. */
	private static Location fix(String provider, double latitude, double longitude) {
		// Each call makes a new Location, so a test can simulate several fixes in turn.
		Location fix = new Location(provider);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	@Test
	public void sharingMyLocationReportsEachFixUntilItIsTurnedOff() throws Exception {
		openHome();
		LocationManager locations = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
		Location rome = fix(LocationManager.NETWORK_PROVIDER, 41.89, 12.49);
		// The fix goes to the registered location listeners. The test then waits until the server
		// holds exactly these coordinates.
		shadowOf(locations).simulateLocation(rome);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				double[] at = sServer.locationOf(mEmail);
				return at != null && at[0] == 41.89 && at[1] == 12.49;
			}
		});

		// Settings: sharing off, and the next fix stays on the phone.
		SoundTrackerSettingsActivity settings = open(SoundTrackerSettingsActivity.class, null);
		@SuppressWarnings("deprecation")
		PreferenceScreen screen = settings.getPreferenceScreen();
		// Toggles location sharing from on to off.
		click(settings.getListView(), screen, AppSettings.SHARE_GEO);
		assertFalse(new AppSettings(mApp).isLocationSharingEnabled());
		Location paris = fix(LocationManager.NETWORK_PROVIDER, 48.85, 2.35);
		shadowOf(locations).simulateLocation(paris);
		idle();
		// The server still holds the first fix's latitude, so the second fix was not sent.
		assertEquals(41.89, sServer.locationOf(mEmail)[0], 0);
	}

	@Test
	public void theHomeScreenTakesThePhonesLocation() throws Exception {
		LocationManager locations = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
		Location milan = fix(LocationManager.GPS_PROVIDER, 45.46, 9.19);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).simulateLocation(milan);
		// The fix is simulated before the home screen opens. userLocation is zeroed so that the
		// loop below can notice when x changes.
		UIFacade.userLocation.x = 0;
		UIFacade.userLocation.y = 0;

		openHome();
		// Polls for up to about 5 seconds. x holds the latitude and y the longitude.
		for (int i = 0; i < 100 && UIFacade.userLocation.x == 0; i++) {
			idle();
			Thread.sleep(50);
		}
		assertEquals(45.46, UIFacade.userLocation.x, 0.0001);
		assertEquals(9.19, UIFacade.userLocation.y, 0.0001);
	}
}
