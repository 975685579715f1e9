/*
 * Follows a user from sign-in through the side menu to the friends search, then taps the plus
 * button on a suggested account and checks through SoundTrackerDAO that the follow was stored.
 * Sign-in happens at the DAO. OnLoginSuccessTask then runs, and its end is detected by polling for
 * the application user. rowWith and has search the list's current child views depth-first for a
 * TextView with exactly the given text.
 */
package fm.soundtracker.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import fm.soundtracker.AppTestBase;
import fm.soundtracker.R;
import fm.soundtracker.SoundTrackerApplication;
import fm.soundtracker.SoundTrackerFriendsSearchActivity;
import fm.soundtracker.SoundTrackerRootActivity;
import fm.soundtracker.data.Friend;
import fm.soundtracker.tasks.signin.LoginUtil;
import fm.soundtracker.tasks.signin.OnLoginSuccessTask;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * A user who follows nobody opens Friends, gets the suggestions and follows one with the plus
 * button.
 */
public class FriendsSearchJobsTest extends AppTestBase {


	/** The row of the list that shows the text, or null. */
	private static View rowWith(ListView list, String text) {
		// Checks only children that currently exist, so the list must be measured and laid out
		// before the call.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (has(list.getChildAt(i), text)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * A TextView, including subclasses such as Button, is compared by exact text. A ViewGroup is
	 * searched child by child. Any other view never matches.
	 */
	private static boolean has(View view, String text) {
		if (view instanceof TextView) {
			return text.equals(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (has(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void suggestedFriendIsFollowedWithThePlusButton() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		// Keeps Pia's account id for the final isFollowing poll.
		final long pia = sServer.addAccount("pia@example.com", "secret", "Pia", "Suggested");
		sServer.addAccount("quinn@example.com", "secret", "Quinn", "New");
		final SoundTrackerDAO dao = SoundTrackerDAO.getInstance(app);
		Friend user = LoginUtil.createUser(app, "quinn@example.com", "secret");
		assertTrue(dao.loginUser(user));
		((SoundTrackerApplication) app).setUser(null);
		// The application user was cleared just before this, so the task must set it again. Both
		// callbacks are empty, and completion is seen through getUser_2 turning non-null.
		new OnLoginSuccessTask(app, new LoginUtil.LoginListener() {
			public void onLoginError() {
			}

			public void onLoginSuccess(Friend user) {
			}
		}).execute(user);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ((SoundTrackerApplication) app).getUser_2() != null;
			}
		});

		SoundTrackerRootActivity root = Robolectric.buildActivity(SoundTrackerRootActivity.class).setup().visible().get();
		idle();
		root.findViewById(R.id.sliding_menu_friends).performClick();
		// the menu navigates once it has closed
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// The friends screen is started for a result, so its intent comes from the for-result
		// queue.
		Intent search = shadowOf(root).getNextStartedActivityForResult().intent;
		assertEquals(SoundTrackerFriendsSearchActivity.class.getName(), search.getComponent().getClassName());

		// Replays the captured intent into a real activity, so the screen gets the same extras.
		final Activity activity = Robolectric.buildActivity(SoundTrackerFriendsSearchActivity.class, search)
				.setup().visible().get();
		final ListView list = (ListView) activity.findViewById(R.id.list);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Measures and lays out the list at 480×1600 on every poll, so rows for newly
				// arrived data exist as children for rowWith to find.
				list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
				list.layout(0, 0, 480, 1600);
				return rowWith(list, "Pia Suggested") != null;
			}
		});
		rowWith(list, "Pia Suggested").findViewById(R.id.gd_plus).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Polls until the DAO reports the follow for Pia's id as 1.
				return dao.isFollowing(pia) == 1;
			}
		});
	}
}
