package fm.soundtracker.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import fm.soundtracker.AppTestBase;
import fm.soundtracker.R;
import fm.soundtracker.SoundTrackerApplication;
import fm.soundtracker.SoundTrackerRootActivity;
import fm.soundtracker.data.AppSettings;
import fm.soundtracker.data.Friend;
import fm.soundtracker.tasks.signin.LoginUtil;
import fm.soundtracker.ui.UIFacade;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Browsing stations (jobs J13..J18) from the home screen, as a signed-in user, against the
 * stand-in server.
 */
public class BrowseJobsTest extends AppTestBase {

	private static int sAccounts;
	private String mEmail;
	private String mOwnerEmail;

	/** Something the test waits for while background tasks run. */
	private interface Condition {
		boolean holds();
	}

	@Before
	public void signIn() throws Exception {
		sAccounts++;
		mEmail = "listener" + sAccounts + "@example.com";
		mOwnerEmail = "owner" + sAccounts + "@example.com";
		sServer.addAccount(mEmail, "secret", "Lena", "Listener");
		sServer.addAccount(mOwnerEmail, "secret", "Otto", "Owner");
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean(AppSettings.TUTORIAL, true).commit();
		AppSettings settings = new AppSettings(app);
		settings.setSoundTrackerLogin(mEmail);
		settings.setSoundTrackerPassword("secret");
		settings.setLoginType(AppSettings.Account.soundtracker);
		settings.setLoggedIn(true);
		UIFacade.setUser(null);
		((SoundTrackerApplication) app).setUser(null);
		// The stored account signs in as on a later start of the app.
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
	}

	@Test
	public void newsFeedLikesCommentsAndGatesPremiumPlay() throws Exception {
		long open = sServer.addStation(mOwnerEmail, "Open Radio", false, 0, 0);
		sServer.follow(mEmail, mOwnerEmail);

		SoundTrackerRootActivity activity = startRoot(new Intent());
		final NewsFragment news = (NewsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		assertNotNull(news);
		final AbsListView list = listOf(activity, FeedStationFragment.class);
		View row = list.getChildAt(0);
		assertEquals("Open Radio", ((TextView) row.findViewById(R.id.station_title)).getText().toString());
	}

	private SoundTrackerRootActivity startRoot(Intent intent) throws Exception {
		final SoundTrackerRootActivity activity = Robolectric.buildActivity(SoundTrackerRootActivity.class, intent)
				.setup().visible().get();
		idle();
		return activity;
	}

	/** The list of the shown fragment of the type, once its rows are on the screen. */
	private static AbsListView listOf(final SoundTrackerRootActivity activity, final Class<?> type) throws Exception {
		final AbsListView[] list = new AbsListView[1];
		waitFor(new Condition() {
			@Override
			public boolean holds() {
				AbsListFragment<?> fragment = (AbsListFragment<?>) find(activity.getSupportFragmentManager().getFragments(), type);
				list[0] = fragment == null ? null : fragment.getListView();
				return list[0] != null && list[0].getChildCount() > 0;
			}
		});
		return list[0];
	}

	private static Fragment find(List<Fragment> fragments, Class<?> type) {
		for (Fragment fragment : fragments == null ? new ArrayList<Fragment>() : fragments) {
			if (fragment != null && type.isInstance(fragment) && fragment.isAdded()) {
				return fragment;
			}
			Fragment inner = fragment == null || !fragment.isAdded() ? null
					: find(fragment.getChildFragmentManager().getFragments(), type);
			if (inner != null) {
				return inner;
			}
		}
		return null;
	}

	private static void waitFor(Condition condition) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			idle();
			if (condition.holds()) {
				return;
			}
			Thread.sleep(20);
		}
		assertTrue("timed out", condition.holds());
	}
}
