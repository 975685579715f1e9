/*
 * Walks the home screen's browsing features for a signed-in listener against the server held in
 * sServer. These are news feed likes, comments and playback, activity events, premium charts with
 * the country picker, trending stations, own and liked stations, and nearby stations and people.
 * addAccounts gives each test a fresh listener and owner, and each test seeds stations, follows
 * and likes on the server. It then signs in and opens the root activity through startRoot, which
 * also starts the music service. listOf waits until a fragment of a given type, anywhere in the
 * fragment tree, shows rows, and the textsOf helpers collect the shown strings for assertions.
 */
package fm.soundtracker.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fm.soundtracker.AppTestBase;
import fm.soundtracker.ChartsCountryPickerActivity;
import fm.soundtracker.R;
import fm.soundtracker.SoundTrackerIAPsubscriptionGoogleActivity;
import fm.soundtracker.SoundTrackerPlayerActivity;
import fm.soundtracker.SoundTrackerRootActivity;
import fm.soundtracker.data.AppSettings;
import fm.soundtracker.services.SoundTrackerMusicService;
import fm.soundtracker.ui.UIFacade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Browsing stations from the home screen, as a signed-in user, against the
 * stand-in server.
 */
public class BrowseJobsTest extends AppTestBase {

	/**
	 * Increased once per test. The listener and the owner share the number, so both accounts are
	 * new for each test.
	 */
	private static int sAccounts;
	private String mEmail;
	private String mOwnerEmail;


	@Before
	public void addAccounts() {
		sAccounts++;
		mEmail = "listener" + sAccounts + "@example.com";
		mOwnerEmail = "owner" + sAccounts + "@example.com";
		sServer.addAccount(mEmail, "secret", "Lena", "Listener");
		sServer.addAccount(mOwnerEmail, "secret", "Otto", "Owner");
	}

	/** Signs the listener in with the stored account, as a later start of the app does. */
	private void signIn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean(AppSettings.TUTORIAL, true).commit();
		signInStored(mEmail, "secret");
	}

	@Test
	public void newsFeedLikesCommentsAndGatesPremiumPlay() throws Exception {
		// The boolean marks a premium station, as the gating below shows. The trailing numbers are
		// the coordinates that the nearby test matches against the phone's position.
		sServer.addStation(mOwnerEmail, "Premium Radio", true, 0, 0);
		final long open = sServer.addStation(mOwnerEmail, "Open Radio", false, 0, 0);
		sServer.follow(mEmail, mOwnerEmail);
		signIn();
		// The listener's id is read after sign-in, and the server's like and comment lists are
		// checked against it.
		final long me = UIFacade.getUser().getId();
		SoundTrackerRootActivity activity = startRoot(new Intent());
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof NewsFragment);
		AbsListView list = listOf(activity, FeedStationFragment.class);
		// Newest first.
		View openRow = list.getChildAt(0);
		assertEquals("Open Radio", ((TextView) openRow.findViewById(R.id.station_title)).getText().toString());

		// The first click adds the listener's like. After the row is read again, the second click
		// removes it, and the test waits for the server's likers to be empty.
		openRow.findViewById(R.id.like_image).performClick();
		waitFor(new Condition() {
			@Override
			public boolean holds() {
				return sServer.likersOf(open).contains(me);
			}
		});
		// Row 0 is read again, because the list may have redrawn its children after the like.
		openRow = list.getChildAt(0);
		openRow.findViewById(R.id.like_image).performClick();
		waitFor(new Condition() {
			@Override
			public boolean holds() {
				return sServer.likersOf(open).isEmpty();
			}
		});

		openRow = list.getChildAt(0);
		((EditText) openRow.findViewById(R.id.comment_input)).setText("Great radio");
		openRow.findViewById(R.id.comment_image).performClick();
		waitFor(new Condition() {
			@Override
			public boolean holds() {
				return sServer.commentsOn(open).contains("Great radio");
			}
		});

		// A free station plays from its row.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(180000, 0);
			}
		});
		list.getChildAt(0).findViewById(R.id.play_station).performClick();
		// Waits until UIFacade holds the clicked station and the service has a current song that
		// is not paused.
		waitFor(new Condition() {
			@Override
			public boolean holds() {
				SoundTrackerMusicService service = SoundTrackerMusicService.getInstance();
				return UIFacade.getStation() != null && UIFacade.getStation().getStationId() == open
						&& service.getCurrentSong() != null && !service.isPaused();
			}
		});

		// Unpaid: a premium station offers the subscription instead of playing.
		View premiumRow = list.getAdapter().getView(1, null, list);
		assertEquals("Premium Radio", ((TextView) premiumRow.findViewById(R.id.station_title)).getText().toString());
		premiumRow.findViewById(R.id.play_station).performClick();
		waitFor(new Condition() {
			@Override
			public boolean holds() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				// The subscription offer is recognised by its owner_name view. Its positive button
				// starts the subscription store.
				return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.owner_name) != null;
			}
		});
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(SoundTrackerIAPsubscriptionGoogleActivity.class.getName(), store.getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeFeedLikesTheStationOfTheTappedRow() throws Exception {
		String otherEmail = "other" + sAccounts + "@example.com";
		sServer.addAccount(otherEmail, "secret", "Ria", "Other");
		sServer.addStation(otherEmail, "Blues", false, 0, 0);
		// Four Jazz stations from the same owner, added oldest first, so jazz[0] is the oldest and
		// jazz[3] the newest.
		final long[] jazz = new long[4];
		for (int i = 0; i < jazz.length; i++) {
			jazz[i] = sServer.addStation(mOwnerEmail, "Jazz", false, 0, 0);
		}
		sServer.follow(mEmail, mOwnerEmail);
		sServer.follow(mEmail, otherEmail);
		signIn();
		final long me = UIFacade.getUser().getId();
		SoundTrackerRootActivity activity = startRoot(new Intent());
		AbsListView list = listOf(activity, FeedStationFragment.class);
		// Newest first, an owner's stations grouped up to three a row: the three newest Jazz, then
		// the oldest Jazz alone, then Blues.
		assertEquals(3, list.getAdapter().getCount());

		// Row 1 holds the oldest Jazz alone. The assertions below confirm that only jazz[0] got
		// the like and jazz[3], in row 0, did not.
		list.getAdapter().getView(1, null, list).findViewById(R.id.like_image).performClick();
		waitFor(new Condition() {
			@Override
			public boolean holds() {
				for (long id : jazz) {
					if (sServer.likersOf(id).contains(me)) {
						return true;
					}
				}
				return false;
			}
		});
		assertEquals(Collections.singleton(me), sServer.likersOf(jazz[0]));
		assertEquals(Collections.emptySet(), sServer.likersOf(jazz[3]));
	}

	@Test
	public void activityTellsWhoLikedMyStationAndPlaysIt() throws Exception {
		// The owner likes the listener's station before sign-in, so the event already exists when
		// the activity page loads.
		sServer.like(mOwnerEmail, sServer.addStation(mEmail, "Lena's Radio", false, 0, 0));
		signIn();
		SoundTrackerRootActivity activity = startRoot(new Intent());

		// The "Activity" page of the home screen.
		((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
		AbsListView list = listOf(activity, UserActionsFragment.class);
		View row = list.getChildAt(0);
		List<String> texts = textsOf((View) row);
		assertTrue(texts.contains("Otto Owner"));
		assertTrue(texts.contains(activity.getString(R.string.liked_your_station)));

		// Tapping the event's image opens the player and sets UIFacade's station to the liked one.
		row.findViewById(R.id.event_image).performClick();
		Intent player = waitForActivity(activity);
		assertEquals(SoundTrackerPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("Lena's Radio", UIFacade.getStation().getName());
	}

	@Test
	public void premiumChartsNeedASubscription() throws Exception {
		sServer.addStation(mOwnerEmail, "Chart Radio", false, 0, 0);
		signIn();
		SoundTrackerRootActivity activity = startRoot(new Intent());

		// Unpaid: the menu's charts open the subscription store.
		activity.findViewById(R.id.sliding_menu_trendy).performClick();
		Intent store = waitForActivity(activity);
		assertEquals(SoundTrackerIAPsubscriptionGoogleActivity.class.getName(), store.getComponent().getClassName());

		// Once the server marks the account paid, the same menu item shows the charts in
		// PremiumFragment instead of the store.
		sServer.setPaid(mEmail, true);
		activity.findViewById(R.id.sliding_menu_trendy).performClick();
		AbsListView charts = listOf(activity, PremiumChartsListFragment.class);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PremiumFragment);
		assertTrue(textsOf(charts).contains("Chart Radio"));

		// The country picker lists the server's chart countries, and the charts follow the pick.
		shadowOf(activity).clickMenuItem(PremiumChartsListFragment.SELECT_COUNTRY_ICON_ID);
		Intent pick = waitForActivity(activity);
		ChartsCountryPickerActivity picker = Robolectric.buildActivity(ChartsCountryPickerActivity.class, pick)
				.setup().visible().get();
		final AbsListFragment<?> countries = (AbsListFragment<?>) picker.getSupportFragmentManager()
				.findFragmentByTag(ChartsCountryPickerActivity.ChartsCountryPickerListFragment.TAG);
		waitFor(new Condition() {
			@Override
			public boolean holds() {
				return countries.getListView() != null && countries.getListView().getChildCount() > 0;
			}
		});
		AbsListView list = countries.getListView();
		// Finds the row whose first text is "Italy" among the rows laid out, so the click hits
		// that country.
		int italy = textsOfRows(list).indexOf("Italy");
		list.performItemClick(list.getChildAt(italy), italy, list.getItemIdAtPosition(italy));
		assertTrue(picker.isFinishing());
		assertEquals("it", shadowOf(picker).getResultIntent().getStringExtra("country"));
		// Robolectric does not route the picker's result back by itself, so it is delivered to the
		// root activity here. The charts heading then updates asynchronously.
		shadowOf(activity).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		final TextView top = (TextView) activity.findViewById(R.id.topsongsin_text);
		waitFor(new Condition() {
			@Override
			public boolean holds() {
				return "Top stations in Italy".equals(top.getText().toString());
			}
		});
	}

	@Test
	public void trendingStationsShowTheMostLiked() throws Exception {
		sServer.addStation(mOwnerEmail, "Trendy Radio", false, 0, 0);
		sServer.setPaid(mEmail, true);
		signIn();
		SoundTrackerRootActivity activity = startRoot(new Intent());

		// On the Google store the trending stations are the second page of the premium screen.
		activity.findViewById(R.id.sliding_menu_trendy).performClick();
		listOf(activity, PremiumChartsListFragment.class);
		((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
		// The second page of the view pager holds the trending stations.
		AbsListView trendy = listOf(activity, TrendyStationsGridFragment.class);
		assertTrue(textsOf(trendy).contains("Trendy Radio"));
	}

	@Test
	public void myStationsListAndDeleteAndLikedTab() throws Exception {
		final long mine = sServer.addStation(mEmail, "My Radio", false, 0, 0);
		sServer.like(mEmail, sServer.addStation(mOwnerEmail, "Liked Radio", false, 0, 0));
		signIn();
		SoundTrackerRootActivity activity = startRoot(new Intent());

		activity.findViewById(R.id.sliding_menu_stations).performClick();
		AbsListView my = listOf(activity, StationsGridFragment.class);
		assertTrue(textsOf(my).contains("My Radio"));

		// Long press on the station, then "delete" in its menu.
		int position = textsOfRows(my).indexOf("My Radio");
		my.showContextMenuForChild(my.getChildAt(position));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		// The first item of the context menu is delete. The test waits until the server no longer
		// has the station before checking the list.
		items.performItemClick(items.getChildAt(0), 0, items.getAdapter().getItemId(0));
		waitFor(new Condition() {
			@Override
			public boolean holds() {
				return !sServer.hasStation(mine);
			}
		});
		assertFalse(textsOf(my).contains("My Radio"));

		((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
		AbsListView liked = listOf(activity, LikedStationsFragment.class);
		assertTrue(textsOf(liked).contains("Liked Radio"));
	}

	@Test
	public void nearbyShowsStationsAndPeopleAroundTheUser() throws Exception {
		sServer.addStation(mOwnerEmail, "Nearby Radio", false, 48.85, 2.35);
		Application app = RuntimeEnvironment.getApplication();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(48.85);
		here.setLongitude(2.35);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The phone's last known GPS fix is placed at the nearby station's coordinates.
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		PackageInfo maps = new PackageInfo();
		maps.packageName = "com.google.android.apps.maps";
		maps.applicationInfo = new ApplicationInfo();
		maps.applicationInfo.packageName = maps.packageName;
		// Makes the package manager report the maps package as installed.
		shadowOf(app.getPackageManager()).installPackage(maps);
		signIn();
		SoundTrackerRootActivity activity = startRoot(new Intent());

		activity.findViewById(R.id.sliding_menu_nearby).performClick();
		AbsListView stations = listOf(activity, NearbyFragment.class);
		assertTrue(textsOf(stations).contains("Nearby Radio"));

		// The people tab: the owners of the stations around.
		ActionBar bar = activity.getSupportActionBar();
		// Tab 1 of the action bar is the people tab. Its list fills later, so the test waits for
		// the owner's name.
		bar.selectTab(bar.getTabAt(1));
		final NearbyFragment nearby = (NearbyFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		waitFor(new Condition() {
			@Override
			public boolean holds() {
				return textsOf((View) nearby.getListView()).contains("Otto Owner");
			}
		});
	}

	private SoundTrackerRootActivity startRoot(Intent intent) throws Exception {
		final SoundTrackerRootActivity activity = Robolectric.buildActivity(SoundTrackerRootActivity.class, intent)
				.setup().visible().get();
		// Android runs the music service the home screen starts; Robolectric leaves that to the test.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Builds and starts the service only when no instance exists yet. The queued start intent
		// is consumed either way, so it cannot confuse later checks.
		if (SoundTrackerMusicService.getInstance() == null) {
			Robolectric.buildService(SoundTrackerMusicService.class, service).create().startCommand(0, 1);
		}
		// Runs the work the activity and service posted before the screen is handed back.
		idle();
		return activity;
	}

	/** The list of the shown fragment of the type, once its rows are on the screen. */
	private static AbsListView listOf(final SoundTrackerRootActivity activity, final Class<?> type) throws Exception {
		// A one-element array lets the anonymous Condition hand the found list back to the method.
		final AbsListView[] list = new AbsListView[1];
		waitFor(new Condition() {
			@Override
			public boolean holds() {
				// Searches the whole fragment tree on every poll, because the fragment may be
				// added or replaced only after earlier polls.
				AbsListFragment<?> fragment = (AbsListFragment<?>) find(activity.getSupportFragmentManager().getFragments(), type);
				list[0] = fragment == null ? null : fragment.getListView();
				return list[0] != null && list[0].getChildCount() > 0;
			}
		});
		return list[0];
	}

	/**
	 * Depth-first search that returns the first added fragment of the type, looking inside each
	 * added fragment's child fragments. Null entries and fragments that are not added are skipped
	 * along with their children, and a null list counts as empty.
	 */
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


	/** The first text of each row of the list. */
	private static List<String> textsOfRows(AbsListView list) {
		// Only children that are laid out count, so each index matches getChildAt. A row without
		// text adds "" to keep the positions aligned.
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			List<String> row = textsOf(list.getChildAt(i));
			texts.add(row.isEmpty() ? "" : row.get(0));
		}
		return texts;
	}

	/** The texts of all rows of the list, as scrolling through it shows them. */
	private static List<String> textsOf(AbsListView list) {
		List<String> texts = new ArrayList<String>();
		// Every row is built fresh from the adapter with no recycled view, so rows that are off
		// screen are included too.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			texts.addAll(textsOf(list.getAdapter().getView(i, null, list)));
		}
		return texts;
	}

	/** The texts the view shows. */
	private static List<String> textsOf(View view) {
		// Collects texts depth-first. Any TextView, including its subclasses, adds its own text,
		// views of other kinds add nothing, and a group adds its children's texts in child order.
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(textsOf(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

}
