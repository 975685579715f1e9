/*
 * Drives the root activity's sliding menu under Robolectric, first as a guest who skips sign-in
 * and then as a signed-in account. Each test builds real activities, runs pending main-looper work
 * with idle() between taps, and reads the intents queued on the shadow activity to see where
 * navigation went. The @Before step calls signedOut() before every test. Menu taps navigate only
 * after the menu has closed, so the tests move the looper clock forward instead of idling once.
 */
package fm.soundtracker.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import fm.soundtracker.AppTestBase;
import fm.soundtracker.R;
import fm.soundtracker.SoundTrackerApplication;
import fm.soundtracker.SoundTrackerFriendsSearchActivity;
import fm.soundtracker.SoundTrackerLoginActivity;
import fm.soundtracker.SoundTrackerRootActivity;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The sliding menu: guest use and navigation with its badges.
 */
public class SlidingMenuJobsTest extends AppTestBase {

	private SoundTrackerApplication mApp;

	@Before
	public void loggedOut() {
		mApp = signedOut();
	}

	@Test
	public void guestIsAskedToSignInForALoggedInOnlyItem() {
		// The login screen is built with no intent, and idle() lets its startup work finish before
		// the skip button is tapped.
		SoundTrackerLoginActivity login = Robolectric.buildActivity(SoundTrackerLoginActivity.class).setup().get();
		idle();
		login.findViewById(R.id.skip_button).performClick();
		// Skipping queues the root activity with skipLogin set to true and finishes the login
		// screen.
		Intent started = shadowOf(login).getNextStartedActivity();
		assertTrue(started.getBooleanExtra("skipLogin", false));
		assertTrue(login.isFinishing());

		// The root is built from that same queued intent, so the guest flag reaches it exactly as
		// it was sent.
		SoundTrackerRootActivity root = Robolectric.buildActivity(SoundTrackerRootActivity.class, started).setup().get();
		idle();
		assertTrue(!root.isFinishing());
		// The menu is found through the fragment tag. For a guest, the sign-in row shows and the
		// user info block is gone.
		View menu = root.getSupportFragmentManager().findFragmentByTag(SlidingMenuFragment.TAG).getView();
		assertEquals(View.VISIBLE, menu.findViewById(R.id.sliding_menu_login).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.sliding_menu_user_info).getVisibility());

		// Favorites is only for signed-in users, so a guest's tap opens a SignInDialogFragment
		// under the tag "dialog" instead of navigating.
		menu.findViewById(R.id.sliding_menu_favorites).performClick();
		idle();
		DialogFragment dialog = (DialogFragment) root.getSupportFragmentManager().findFragmentByTag("dialog");
		assertTrue(dialog instanceof SignInDialogFragment);
		((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent next = shadowOf(root).getNextStartedActivity();
		// The root may queue other activities first, so intents are drained until the login one
		// comes up. If none was started, next ends as null and assertNotNull fails.
		while (next != null && !SoundTrackerLoginActivity.class.getName().equals(next.getComponent().getClassName())) {
			next = shadowOf(root).getNextStartedActivity();
		}
		assertNotNull(next);
		assertEquals("fm.soundtracker.intent.LOGIN", next.getAction());
	}

	@Test
	public void menuItemsOpenTheirScreensAndShowTheBadges() throws Exception {
		// Two accounts exist so that the signed-in user has someone to be suggested. The DAO's
		// count taken here is the text the badge must reach.
		sServer.addAccount("menu@example.com", "secret", "Menu", "User");
		sServer.addAccount("other@example.com", "secret", "Other", "User");
		signInStored("menu@example.com", "secret");
		int suggested = SoundTrackerDAO.getInstance().getSuggestedFriendsCount();
		assertTrue(suggested > 0);

		SoundTrackerRootActivity root = Robolectric.buildActivity(SoundTrackerRootActivity.class).setup().get();
		View menu = root.getSupportFragmentManager().findFragmentByTag(SlidingMenuFragment.TAG).getView();
		TextView badge = (TextView) menu.findViewById(R.id.suggested_friend_size);
		// The badge fills in asynchronously, so it is polled for up to 15 seconds with a 20 ms
		// sleep and an idle each round. For example, with suggested at 1, the loop ends when the
		// badge reads "1".
		long end = System.currentTimeMillis() + 15000;
		while (!String.valueOf(suggested).equals(badge.getText().toString())) {
			assertTrue("no suggested friends badge", System.currentTimeMillis() < end);
			Thread.sleep(20);
			idle();
		}
		assertEquals("Menu User", ((TextView) menu.findViewById(R.id.user_name)).getText().toString());
		// A new account has bought no stations, so the count reads "0".
		assertEquals("0", ((TextView) menu.findViewById(R.id.purchased_stations_count)).getText().toString());

		// A tap closes the menu and navigates a moment later.
		menu.findViewById(R.id.sliding_menu_favorites).performClick();
		// idleFor moves the main looper clock 300 ms ahead, so the navigation posted after the
		// menu closes gets to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(root.getSupportFragmentManager().findFragmentByTag("favorites") instanceof FavoriteSongsFragment);

		// Friends: a user who follows nobody lands on the friend search.
		menu.findViewById(R.id.sliding_menu_friends).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		Intent next = shadowOf(root).getNextStartedActivity();
		// This drains queued intents until the friend search appears, for the same reason as in
		// the guest test.
		while (next != null && !SoundTrackerFriendsSearchActivity.class.getName().equals(next.getComponent().getClassName())) {
			next = shadowOf(root).getNextStartedActivity();
		}
		assertNotNull(next);
	}
}
