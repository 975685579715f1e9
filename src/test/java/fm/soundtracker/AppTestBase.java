package fm.soundtracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import static org.junit.Assert.assertTrue;

import fm.soundtracker.data.AppSettings;
import fm.soundtracker.data.Friend;
import fm.soundtracker.tasks.signin.LoginUtil;
import fm.soundtracker.ui.UIFacade;

import fm.soundtracker.server.StandInServer;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;

import java.time.Duration;
import java.util.concurrent.Callable;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Base of the tests that drive the app against the stand-in server: one server a test class, and
 * the app pointed at it through the server_url setting before it starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestBase.LocalServerApplication.class)
public abstract class AppTestBase {

	protected static StandInServer sServer;
	private static String sServerUrl;

	/**
	 * The app with its server_url setting set before onCreate, as on a phone pointed at this machine. The
	 * last test's DAO and session go first, before the app's start tasks make this app's.
	 */
	public static class LocalServerApplication extends SoundTrackerApplication {
		@Override
		public void onCreate() {
			SoundTrackerDAO.destroy();
			PreferenceManager.getDefaultSharedPreferences(this).edit().putString("server_url", sServerUrl).commit();
			super.onCreate();
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		sServer = new StandInServer();
		sServer.start(0);
		sServerUrl = sServer.getBaseUrl();
	}

	@AfterClass
	public static void stopServer() {
		sServer.stop();
	}

	/** Runs what the main looper has queued. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Something a test waits for while background tasks run. */
	protected interface Condition {
		boolean holds();
	}

	/** Runs the main looper, its clock going on (menu taps act after 300 ms), until the condition holds. */
	protected static void waitFor(Condition condition) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.holds()) {
				return;
			}
			Thread.sleep(20);
		}
		assertTrue("timed out", condition.holds());
	}

	/** The activity the screen starts next. */
	protected static Intent waitForActivity(final Activity activity) throws InterruptedException {
		final Intent[] started = new Intent[1];
		waitFor(new Condition() {
			@Override
			public boolean holds() {
				started[0] = shadowOf(activity).getNextStartedActivity();
				return started[0] != null;
			}
		});
		return started[0];
	}

	/** Signs the account in with its stored login, as a later start of the app does. */
	protected static Friend signInStored(String email, String password) throws InterruptedException {
		SoundTrackerApplication app = (SoundTrackerApplication) RuntimeEnvironment.getApplication();
		AppSettings settings = new AppSettings(app);
		settings.setSoundTrackerLogin(email);
		settings.setSoundTrackerPassword(password);
		settings.setLoginType(AppSettings.Account.soundtracker);
		settings.setLoggedIn(true);
		UIFacade.setUser(null);
		app.setUser(null);
		final Friend[] user = new Friend[1];
		LoginUtil.startRelogin(app, new LoginUtil.LoginListener() {
			@Override
			public void onLoginSuccess(Friend friend) {
				user[0] = friend;
			}

			@Override
			public void onLoginError() {
			}
		});
		waitFor(new Condition() {
			@Override
			public boolean holds() {
				return user[0] != null;
			}
		});
		return user[0];
	}

	/** Runs the main looper until done holds, at most 30 s; background work goes on meanwhile. */
	protected static void waitUntil(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			idle();
			Thread.sleep(20);
		}
		idle();
	}

	/** No user signed in, and the tutorial already seen, as on a later start of a signed-out app. */
	protected static SoundTrackerApplication signedOut() {
		SoundTrackerApplication app = (SoundTrackerApplication) RuntimeEnvironment.getApplication();
		app.setUser(null);
		UIFacade.setUser(null);
		app.getSharedPreferences(AppSettings.PREFS_NAME, 0).edit().putBoolean(AppSettings.TUTORIAL, true).commit();
		return app;
	}

	/** Clicks the preference of the key in the screen's list, as a tap on its row does. */
	protected static void click(ListView list, PreferenceScreen screen, String key) {
		for (int i = 0; i < list.getCount(); i++) {
			if (screen.getRootAdapter().getItem(i) == screen.findPreference(key)) {
				list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}
}
