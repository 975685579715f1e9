package fm.soundtracker;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import fm.soundtracker.server.StandInServer;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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

	/** The app with its server_url setting set before onCreate, as on a phone pointed at this machine. */
	public static class LocalServerApplication extends SoundTrackerApplication {
		@Override
		public void onCreate() {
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

	@Before
	public void dropSession() {
		SoundTrackerDAO.destroy();
	}

	/** Runs what the main looper has queued. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
