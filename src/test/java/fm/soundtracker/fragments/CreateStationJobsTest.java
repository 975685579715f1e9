package fm.soundtracker.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.widget.AbsListView;

import fm.soundtracker.AppTestBase;
import fm.soundtracker.SoundTrackerApplication;
import fm.soundtracker.SoundTrackerCreateStationArtistActivity;
import fm.soundtracker.SoundTrackerCreateStationGenreActivity;
import fm.soundtracker.SoundTrackerPlayerActivity;
import fm.soundtracker.R;
import fm.soundtracker.data.AppSettings;
import fm.soundtracker.data.Friend;
import fm.soundtracker.services.SoundTrackerMusicService;
import fm.soundtracker.tasks.signin.LoginUtil;
import fm.soundtracker.ui.UIFacade;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** J19..J21: creating a station from artists, from a genre and by listening. */
public class CreateStationJobsTest extends AppTestBase {

	private static int sAccounts;
	private String mEmail;

	@Before
	public void signIn() throws Exception {
		mEmail = "creator" + (++sAccounts) + "@example.org";
		sServer.addAccount(mEmail, "secret1", "Cora", "Tor");
	}

	@Test
	public void createsStationFromArtists() throws Exception {
		sServer.setPaid(mEmail, true);
		login();
		Activity activity = Robolectric.buildActivity(SoundTrackerCreateStationArtistActivity.class).setup().visible().get();
		idle();
		SearchArtistFragment search = (SearchArtistFragment) ((SoundTrackerCreateStationArtistActivity) activity)
				.getSupportFragmentManager().findFragmentByTag(SearchArtistFragment.TAG);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(search.searchItem);
		searchView.setQuery("lantern", false);
		final AbsListView list = (AbsListView) search.getView().findViewById(R.id.grid);
		waitFor(new Condition() {
			public boolean holds() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		});
		list.performItemClick(list.getChildAt(0), 0, 0);
		idle();
		CreateStationMapFragment map = (CreateStationMapFragment) ((SoundTrackerCreateStationArtistActivity) activity)
				.getSupportFragmentManager().findFragmentByTag("create_station_map");
		assertNotNull(map);
		map.getView().findViewById(R.id.create_station).performClick();
		Intent player = waitForActivity(activity);
		assertEquals(SoundTrackerPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("The Copper Lanterns", UIFacade.getStation().getName());
	}

	@Test
	public void createsStationFromGenre() throws Exception {
		sServer.setPaid(mEmail, true);
		login();
		Activity activity = Robolectric.buildActivity(SoundTrackerCreateStationGenreActivity.class).setup().visible().get();
		SearchGenreFragment genres = (SearchGenreFragment) ((SoundTrackerCreateStationGenreActivity) activity)
				.getSupportFragmentManager().findFragmentByTag(SearchGenreFragment.TAG);
		final AbsListView grid = (AbsListView) genres.getView().findViewById(R.id.grid);
		waitFor(new Condition() {
			public boolean holds() {
				return grid.getAdapter() != null && grid.getAdapter().getCount() > 2;
			}
		});
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		Intent player = waitForActivity(activity);
		assertEquals(SoundTrackerPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("Jazz", UIFacade.getStation().getName());
	}

	private void login() throws Exception {
		Robolectric.buildService(SoundTrackerMusicService.class).create();
		AppSettings settings = new AppSettings(RuntimeEnvironment.getApplication());
		settings.setLoginType(AppSettings.Account.soundtracker);
		settings.setSoundTrackerLogin(mEmail);
		settings.setSoundTrackerPassword("secret1");
		settings.setLoggedIn(true);
		final Friend[] user = new Friend[1];
		LoginUtil.startRelogin(RuntimeEnvironment.getApplication(), new LoginUtil.LoginListener() {
			public void onLoginError() {
			}

			public void onLoginSuccess(Friend u) {
				user[0] = u;
			}
		});
		waitFor(new Condition() {
			public boolean holds() {
				return user[0] != null;
			}
		});
	}

	private static Intent waitForActivity(final Activity activity) throws Exception {
		final Intent[] started = new Intent[1];
		waitFor(new Condition() {
			public boolean holds() {
				started[0] = shadowOf(activity).getNextStartedActivity();
				return started[0] != null;
			}
		});
		return started[0];
	}

	interface Condition {
		boolean holds();
	}

	/** Runs the main looper until the condition holds; background tasks go on meanwhile. */
	static void waitFor(Condition condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			idle();
			if (condition.holds()) {
				return;
			}
			Thread.sleep(50);
		}
		assertTrue("timed out", condition.holds());
	}
}
