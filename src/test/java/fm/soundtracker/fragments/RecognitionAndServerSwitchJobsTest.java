package fm.soundtracker.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elrario.sdk.DiscoveryService;
import com.elrario.sdk.ElrarioSDK;
import com.elrario.sdk.WakeReceiver;

import fm.soundtracker.AppTestBase;
import fm.soundtracker.R;
import fm.soundtracker.SoundTrackerApplication;
import fm.soundtracker.SoundTrackerDiscoveryResultActivity;
import fm.soundtracker.SoundTrackerLoginActivity;
import fm.soundtracker.SoundTrackerRootActivity;
import fm.soundtracker.data.AppSettings;
import fm.soundtracker.elrario.ElrarioData;
import fm.soundtracker.services.SoundTrackerMusicService;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.webservices.connectivity.SoundTrackerConnection;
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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Recognising music and background auto-discovery as far as the recognition SDK goes
 * here, and the developer server switch on the sign-in screen.
 */
public class RecognitionAndServerSwitchJobsTest extends AppTestBase {

	private static int sAccounts = 0;

	/** An account of its own for each test: the server outlives the tests of the class. */
	private final String mEmail = "cy" + (++sAccounts) + "@example.com";

	private Application mApp;
	private final List<ActivityController<?>> mOpened = new ArrayList<ActivityController<?>>();

	@Before
	public void returningUser() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		// The SDK is made with the first screen of an app; drop the one an earlier test's app made.
		Field sdk = ElrarioSDK.class.getDeclaredField("sInstance");
		sdk.setAccessible(true);
		sdk.set(null, null);
		// The DAO and its connection as this test's application starts them.
		SoundTrackerDAO.getInstance(mApp);
		sServer.addAccount(mEmail, "secret", "Cy", "Dee");
		mApp.getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean(AppSettings.TUTORIAL, true).commit();
		UIFacade.setUser(null);
		((SoundTrackerApplication) mApp).setUser(null);
	}

	@After
	public void closeScreens() {
		for (ActivityController<?> screen : mOpened) {
			screen.pause().stop().destroy();
		}
	}

	private <T extends Activity> T open(Class<T> type) {
		ActivityController<T> screen = Robolectric.buildActivity(type).setup().visible();
		mOpened.add(screen);
		return screen.get();
	}

	/** Tasks of earlier tests may still set their user: waits for this test's. */
	private void waitForUser() throws InterruptedException {
		for (int i = 0; i < 200 && (UIFacade.getUser() == null || !mEmail.equals(UIFacade.getUser().getEmail())); i++) {
			idle();
			Thread.sleep(50);
		}
		assertEquals(mEmail, UIFacade.getUser().getEmail());
	}

	@Test
	public void fourTapsOnTheLogoSwitchToStageWhileServerUrlStillWins() throws Exception {
		SoundTrackerLoginActivity login = open(SoundTrackerLoginActivity.class);
		// Play services are missing here: the chooser shows its buttons without Google+.
		login.findViewById(R.id.login_soundtracker_without_google).performClick();
		idle();

		View logo = login.findViewById(R.id.server_switcher);
		for (int i = 0; i < 3; i++) {
			logo.performClick();
		}
		assertTrue(new AppSettings(mApp).isProduction());
		logo.performClick();
		assertEquals("Stage", ShadowToast.getTextOfLatestToast());
		assertFalse(new AppSettings(mApp).isProduction());

		// The server_url setting still names the server: signing in reaches the stand-in.
		assertTrue(SoundTrackerConnection.getGcmRegDeviceUrl().startsWith(sServer.getBaseUrl()));
		((EditText) login.findViewById(R.id.email)).setText(mEmail);
		((EditText) login.findViewById(R.id.password)).setText("secret");
		login.findViewById(R.id.login_soundtracker).performClick();
		waitForUser();
	}

	/** A returning user's home screen, then Recognize from the menu. */
	private SoundTrackerRootActivity openRecognize() throws Exception {
		AppSettings settings = new AppSettings(mApp);
		settings.setSoundTrackerLogin(mEmail);
		settings.setSoundTrackerPassword("secret");
		settings.setLoggedIn(true);
		SoundTrackerRootActivity root = open(SoundTrackerRootActivity.class);
		// The service the root starts; a session pauses its music when it begins.
		Robolectric.buildService(SoundTrackerMusicService.class).create();
		waitForUser();

		root.findViewById(R.id.sliding_menu_recognize).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		return root;
	}

	@Test
	public void recognisingEndsThroughTheFailurePathWhereTheSdkStringsAreHidden() throws Exception {
		SoundTrackerRootActivity root = openRecognize();
		TextView title = (TextView) root.findViewById(R.id.text_title);
		assertEquals(mApp.getString(R.string.start_listening), title.getText().toString());

		root.findViewById(R.id.discovery_music_logo).performClick();
		assertEquals("", title.getText().toString());
		// The SDK's session thread stops at its empty string tables, reports onFailure and ends.
		for (int i = 0; i < 200 && sessionRunning(); i++) {
			Thread.sleep(50);
		}
		assertFalse(sessionRunning());
		idle();
		assertNull(shadowOf(root).getNextStartedActivity());
		assertTrue(new AppSettings(mApp).getDiscoveredHistory().isEmpty());
		assertEquals(mApp.getString(R.string.song_not_found_title), title.getText().toString());

		// A second tap listens again.
		root.findViewById(R.id.discovery_music_logo).performClick();
		assertEquals("", title.getText().toString());
	}

	@Test
	public void turningTheResultScreenKeepsTheTrackDiscoveredOnce() throws Exception {
		final long me = signInStored(mEmail, "secret").getId();
		ElrarioData track = new ElrarioData();
		track.setName("Blue Train");
		track.setArtist("John Coltrane");
		track.setAlbum("Blue Train");
		track.setArtworkUrl(sServer.getBaseUrl() + "img/blue-train.png");
		Intent intent = new Intent(mApp, SoundTrackerDiscoveryResultActivity.class);
		intent.putExtra("ElrarioData", track);
		intent.putExtra("AddNewSong", true);
		final ActivityController<SoundTrackerDiscoveryResultActivity> screen = Robolectric
				.buildActivity(SoundTrackerDiscoveryResultActivity.class, intent).setup().visible();
		mOpened.add(screen);
		Callable<Boolean> showsTheTrack = new Callable<Boolean>() {
			public Boolean call() {
				TextView title = (TextView) screen.get().findViewById(R.id.info_song_title);
				return title != null && "Blue Train".equals(title.getText().toString());
			}
		};
		// The screen shows the track once the server has it.
		waitUntil(showsTheTrack);
		assertEquals(1, SoundTrackerDAO.getInstance().getDiscoveredTracks(me, 0, 50).size());

		screen.recreate();
		waitUntil(showsTheTrack);
		assertEquals(1, SoundTrackerDAO.getInstance().getDiscoveredTracks(me, 0, 50).size());
	}

	private static boolean sessionRunning() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if ("ElrarioSession".equals(thread.getName())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void autodiscoverySwitchSchedulesTheSdkWakeUps() throws Exception {
		SoundTrackerRootActivity root = openRecognize();
		View toggle = root.findViewById(R.id.autodiscovery);
		toggle.performClick();
		assertFalse(new AppSettings(mApp).isAutodiscoveryEnabled());
		toggle.performClick();
		assertTrue(new AppSettings(mApp).isAutodiscoveryEnabled());

		// The SDK wakes up every 15 minutes. Its wakeful start of the session service stops at
		// its empty string table and goes to the failure path: no session service starts.
		AlarmManager alarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.getIntervalMs());
		assertEquals(WakeReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		alarm.operation.send();
		idle();
		Intent started;
		while ((started = shadowOf(mApp).getNextStartedService()) != null) {
			assertFalse(DiscoveryService.class.getName().equals(started.getComponent().getClassName()));
		}
	}
}
