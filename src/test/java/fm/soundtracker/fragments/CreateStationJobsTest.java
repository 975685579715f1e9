/*
 * Drives the three station-creation screens in Robolectric against the base class's test server.
 * Each test registers a fresh account, signs in through login, clicks through one screen and then
 * checks which activity starts next and the station name held by UIFacade. Whether the account is
 * marked paid decides what follows an artist pick: the map fragment with its create button, or the
 * store screen. pickArtist holds the search steps that the two artist tests share. The listening
 * test polls for a named background thread to end, then checks the screen's failure state.
 */
package fm.soundtracker.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import fm.soundtracker.AppTestBase;
import fm.soundtracker.SoundTrackerCreateStationArtistActivity;
import fm.soundtracker.SoundTrackerCreateStationDiscoveryActivity;
import fm.soundtracker.SoundTrackerCreateStationGenreActivity;
import fm.soundtracker.SoundTrackerIAPdefaultActivity;
import fm.soundtracker.SoundTrackerPlayerActivity;
import fm.soundtracker.R;
import fm.soundtracker.services.SoundTrackerMusicService;
import fm.soundtracker.ui.UIFacade;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Creating a station from artists, from a genre and by listening. */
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
		// Set before signing in. artistPickWithoutCreditsOpensStore leaves the flag unset and gets
		// the store instead of the map.
		sServer.setPaid(mEmail, true);
		login();
		SoundTrackerCreateStationArtistActivity activity = pickArtist("lantern");
		CreateStationMapFragment map = (CreateStationMapFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("create_station_map");
		assertNotNull(map);
		// The create button belongs to the map fragment's view, which exists only on the paid
		// path.
		map.getView().findViewById(R.id.create_station).performClick();
		Intent player = waitForActivity(activity);
		assertEquals(SoundTrackerPlayerActivity.class.getName(), player.getComponent().getClassName());
		// The station takes its name from the first artist that the server returns for the query
		// "lantern".
		assertEquals("The Copper Lanterns", UIFacade.getStation().getName());
	}

	@Test
	public void artistPickWithoutCreditsOpensStore() throws Exception {
		login();
		SoundTrackerCreateStationArtistActivity activity = pickArtist("lantern");
		Intent store = waitForActivity(activity);
		assertEquals(SoundTrackerIAPdefaultActivity.class.getName(), store.getComponent().getClassName());
		// Without credits the map fragment is never added under its tag, so the lookup is null.
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("create_station_map"));
	}

	@Test
	public void createsStationFromGenre() throws Exception {
		sServer.setPaid(mEmail, true);
		login();
		Activity activity = Robolectric.buildActivity(SoundTrackerCreateStationGenreActivity.class).setup().visible().get();
		SearchGenreFragment genres = (SearchGenreFragment) ((SoundTrackerCreateStationGenreActivity) activity)
				.getSupportFragmentManager().findFragmentByTag(SearchGenreFragment.TAG);
		final AbsListView grid = (AbsListView) genres.getView().findViewById(R.id.grid);
		// Waits until the grid holds at least three genres, so that position 2 exists before it is
		// clicked.
		waitFor(new Condition() {
			public boolean holds() {
				return grid.getAdapter() != null && grid.getAdapter().getCount() > 2;
			}
		});
		// Position 2 and id 2 pick the third genre, which the server data names "Jazz".
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		Intent player = waitForActivity(activity);
		assertEquals(SoundTrackerPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("Jazz", UIFacade.getStation().getName());
	}

	@Test
	public void recognitionEndsInTheFailurePath() throws Exception {
		// The SDK's session stops where its hidden string tables are empty, reports a failure and
		// ends: no result screen opens (so no station to create), and a second tap listens again.
		login();
		Activity activity = Robolectric.buildActivity(SoundTrackerCreateStationDiscoveryActivity.class).setup().visible().get();
		DiscoveryMusicFragment discovery = (DiscoveryMusicFragment) ((SoundTrackerCreateStationDiscoveryActivity) activity)
				.getSupportFragmentManager().findFragmentByTag(DiscoveryMusicFragment.TAG);
		View logo = discovery.getView().findViewById(R.id.discovery_music_logo);
		TextView title = (TextView) discovery.getView().findViewById(R.id.text_title);
		logo.performClick();
		// The title hides as soon as listening starts.
		assertEquals(View.INVISIBLE, title.getVisibility());
		waitFor(new Condition() {
			public boolean holds() {
				// Scans every live thread on each poll. The condition holds once no thread named
				// "ElrarioSession" remains.
				for (Thread thread : Thread.getAllStackTraces().keySet()) {
					if ("ElrarioSession".equals(thread.getName())) {
						return false;
					}
				}
				return true;
			}
		});
		// Runs what the ended session posted to the main looper, so the title and started-activity
		// checks see its outcome.
		idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(View.VISIBLE, title.getVisibility());
		assertEquals(activity.getString(R.string.song_not_found_title), title.getText().toString());
		// Hiding the title again shows that a second tap starts a new listen after the failure.
		logo.performClick();
		assertEquals(View.INVISIBLE, title.getVisibility());
	}

	/** Opens the artist search, types the query and picks the first artist found. */
	private static SoundTrackerCreateStationArtistActivity pickArtist(String query) throws Exception {
		SoundTrackerCreateStationArtistActivity activity = Robolectric.buildActivity(
				SoundTrackerCreateStationArtistActivity.class).setup().visible().get();
		// Lets posted main-looper work run before the fragment and its searchItem are read.
		idle();
		SearchArtistFragment search = (SearchArtistFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(SearchArtistFragment.TAG);
		((SearchView) MenuItemCompat.getActionView(search.searchItem)).setQuery(query, false);
		final AbsListView list = (AbsListView) search.getView().findViewById(R.id.grid);
		// Results load asynchronously after setQuery, so this waits until the adapter has at least
		// one artist.
		waitFor(new Condition() {
			public boolean holds() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		});
		// Picks the first visible row, at position 0 with id 0.
		list.performItemClick(list.getChildAt(0), 0, 0);
		idle();
		return activity;
	}

	private void login() throws Exception {
		Robolectric.buildService(SoundTrackerMusicService.class).create();
		signInStored(mEmail, "secret1");
	}



}
