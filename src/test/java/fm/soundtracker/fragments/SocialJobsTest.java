/*
 * Exercises the social screens end to end against the accounts and stations created on sServer.
 * Users sign in through the same login call and OnLoginSuccessTask that the login screen uses.
 * Screens open by calling Navigator and then building whichever activity that call queued on the
 * application's shadow. Loading happens off the main thread, so checks go through waitUntil with
 * Callables that either read row texts out of list adapters or query the DAO directly. mApp and
 * mDao are set before each test. signIn can be called again mid-test to switch the current user,
 * which lets the chat tests act as both sides.
 */
package fm.soundtracker.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceScreen;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fm.soundtracker.AppTestBase;
import fm.soundtracker.R;
import fm.soundtracker.SoundTrackerApplication;
import fm.soundtracker.SoundTrackerChatActivity;
import fm.soundtracker.SoundTrackerChatChooserActivity;
import fm.soundtracker.SoundTrackerCommentsActivity;
import fm.soundtracker.SoundTrackerFriendInfoActivity;
import fm.soundtracker.SoundTrackerPlayerActivity;
import fm.soundtracker.SoundTrackerProfileActivity;
import fm.soundtracker.SoundTrackerRootActivity;
import fm.soundtracker.SoundTrackerSettingsActivity;
import fm.soundtracker.SoundTrackerStationLikersActivity;
import fm.soundtracker.data.Comment;
import fm.soundtracker.data.Friend;
import fm.soundtracker.data.Station;
import fm.soundtracker.tasks.signin.LoginUtil;
import fm.soundtracker.tasks.signin.OnLoginSuccessTask;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.util.Navigator;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The social jobs against the stand-in server: a station's comment thread and likers,
 * a user profile, my following list, inbox and chat and editing my profile.
 */
public class SocialJobsTest extends AppTestBase {

	private Application mApp;
	private SoundTrackerDAO mDao;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		// This is the DAO singleton for this test's application; later calls from the screens
		// reach the same instance through getInstance().
		mDao = SoundTrackerDAO.getInstance(mApp);
	}

	/** Signs in the way the login screen does: the login call, then OnLoginSuccessTask. */
	private Friend signIn(String email) throws Exception {
		Friend user = LoginUtil.createUser(mApp, email, "secret");
		assertTrue(mDao.loginUser(user));
		final SoundTrackerApplication app = (SoundTrackerApplication) mApp;
		// The application's user is cleared first, so the wait below can only be satisfied by the
		// user that this OnLoginSuccessTask stores, not by one left over from an earlier sign-in.
		app.setUser(null);
		// Both listener callbacks are empty: the result is observed through getUser_2() instead.
		new OnLoginSuccessTask(mApp, new LoginUtil.LoginListener() {
			public void onLoginError() {
			}

			public void onLoginSuccess(Friend user) {
			}
		}).execute(user);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return app.getUser_2() != null;
			}
		});
		// Returns the user as the application holds it after the task, not the Friend built for
		// the login call.
		return app.getUser_2();
	}

	private Friend account(String first, String last) {
		String email = first.toLowerCase() + "@example.com";
		Friend friend = new Friend();
		friend.setId(sServer.addAccount(email, "secret", first, last));
		friend.setName(first + " " + last);
		friend.setEmail(email);
		return friend;
	}

	private Station stationOf(String first) throws Exception {
		// Each station gets an owner account named first plus "Owner". The owner is marked paid on
		// the server, then signed in, and the station is created as that user.
		Friend owner = account(first, "Owner");
		sServer.setPaid(owner.getEmail(), true);
		// After this the owner is still the signed-in user, which is why the tests sign in another
		// account before acting as a visitor.
		Station station = mDao.createStationV3V4("Rock", signIn(owner.getEmail()), 0, 0);
		assertTrue(station != null);
		return station;
	}


	/** The texts of every row of every list under the view. */
	private static List<String> rowTexts(View view) {
		List<String> texts = new ArrayList<String>();
		// For a ListView, the adapter builds a new view for every position, so rows that are off
		// screen are collected too. Other ViewGroups are searched recursively, and views outside
		// any list add nothing.
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			// A list with no adapter yet yields no rows instead of failing, so waitUntil keeps
			// polling.
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				collect(list.getAdapter().getView(i, null, list), texts);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(rowTexts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// Walks the row depth-first and keeps only non-empty texts, so blank labels never take a
		// place in the indexOf order checks.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	private static Callable<Boolean> shows(final View view, final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// The rows are read again on every call, so each waitUntil poll sees the latest
				// adapter contents.
				return rowTexts(view).contains(text);
			}
		};
	}

	/** Builds the activity the last Navigator call started. */
	private <T extends Activity> T open(Class<T> type) {
		// This takes the intent off the queue, so each queued activity can be opened only once.
		// Its extras reach the activity because it is built from that intent.
		Intent intent = shadowOf(mApp).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().visible().get();
	}

	/** Opens the friend's profile from the given screen and waits until its counts have loaded. */
	private SoundTrackerFriendInfoActivity openProfile(Activity from, Friend friend) throws Exception {
		Navigator.showFriendInfo(from, friend);
		SoundTrackerFriendInfoActivity profile = open(SoundTrackerFriendInfoActivity.class);
		final ViewPager pager = (ViewPager) profile.findViewById(R.id.view_pager);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The first page title begins with a count followed by a space. The accounts
				// opened here start with zero, so "0 " shows that loading has finished.
				return pager.getAdapter().getPageTitle(0).toString().startsWith("0 ");
			}
		});
		return profile;
	}

	private Activity anyScreen() {
		// A plain Activity is enough as the starting context for Navigator calls.
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void commentThreadShowsCommentsAndSendsANewOne() throws Exception {
		final Station station = stationOf("Cara");
		// Both comments are posted while the station's owner is still signed in, before the reader
		// account takes over.
		for (String text : new String[] { "first!", "great opener" }) {
			Comment earlier = new Comment();
			earlier.setComment(text);
			earlier.setType(Comment.Type.station.name());
			earlier.setObjectId(station.getStationId());
			assertTrue(mDao.addComment(earlier) != null);
		}
		signIn(account("Dan", "Reader").getEmail());

		Navigator.showComments(anyScreen(), station);
		SoundTrackerCommentsActivity activity = open(SoundTrackerCommentsActivity.class);
		View list = activity.findViewById(R.id.list);
		// Waiting for the later of the two comments means the whole thread has loaded.
		waitUntil(shows(list, "great opener"));

		EditText box = (EditText) activity.findViewById(R.id.editText_send_message);
		box.setText("me too");
		activity.findViewById(R.id.comment_image).performClick();
		// the thread reads in time order, the new comment at its end
		List<String> rows = rowTexts(list);
		// The rows are read straight after the tap, with no idling. If a text is missing, indexOf
		// returns -1, so a missing "me too" fails the second check.
		assertTrue(rows.toString(), rows.indexOf("first!") < rows.indexOf("great opener"));
		assertTrue(rows.toString(), rows.indexOf("great opener") < rows.indexOf("me too"));
		// The server gets the comment asynchronously. Once it holds three, index 2 must be the new
		// one, so the server keeps them in time order too.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return mDao.getComments("station", String.valueOf(station.getStationId()), 0, 100).size() == 3;
			}
		});
		assertEquals("me too", mDao.getComments("station", String.valueOf(station.getStationId()), 0, 100)
				.get(2).getComment());
		// The send also empties the input box.
		assertEquals("", box.getText().toString());
	}

	@Test
	public void likersListShowsWhoLikedTheStation() throws Exception {
		Station station = stationOf("Eve");
		signIn(account("Finn", "Liker").getEmail());
		// The station is tagged as Finn, who is now signed in, and that tag is the single like
		// counted below.
		assertTrue(mDao.addStationTag(station));

		// Nothing plays: the likers open from the station's comments page, by its likes count.
		assertNull(UIFacade.getStation());
		UIFacade.setStationForComments(station);
		Navigator.showPlayerComments(anyScreen(), false);
		SoundTrackerPlayerActivity player = open(SoundTrackerPlayerActivity.class);
		final TextView likes = (TextView) player.findViewById(R.id.likes_count);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "1".equals(likes.getText().toString());
			}
		});
		player.findViewById(R.id.liked_layout).performClick();
		SoundTrackerStationLikersActivity activity = open(SoundTrackerStationLikersActivity.class);
		// Tapping the likes opens the likers screen with the station's id as an extra.
		assertEquals(station.getStationId(), activity.getIntent().getLongExtra("stationId", 0));
		ListView list = (ListView) activity.findViewById(R.id.list);
		waitUntil(shows(list, "Finn Liker"));
		// Finn is the only liker, so the adapter has exactly one row.
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void profileShowsCountsAndFollowFollows() throws Exception {
		final Friend gil = account("Gil", "Singer");
		signIn(account("Hana", "Fan").getEmail());

		SoundTrackerFriendInfoActivity activity = openProfile(anyScreen(), gil);
		// The action bar title is the profile owner's name.
		assertEquals("Gil Singer", activity.getSupportActionBar().getTitle().toString());

		// A second profile opened from the first, then closed again.
		final Friend nia = account("Nia", "Drummer");
		SoundTrackerFriendInfoActivity second = openProfile(activity, nia);
		assertEquals("Nia Drummer", second.getSupportActionBar().getTitle().toString());
		// After the second profile finishes and idle() runs, the first profile is back in front.
		second.finish();
		idle();

		// Follow on the first profile follows its own person only.
		activity.findViewById(R.id.follow_action).performClick();
		// The wait ends on a follow of either person, so a follow that lands on the wrong profile
		// also stops the wait and is then caught by the two assertions.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return mDao.isFollowing(gil.getId()) == 1 || mDao.isFollowing(nia.getId()) == 1;
			}
		});
		assertEquals(1, mDao.isFollowing(gil.getId()));
		assertEquals(0, mDao.isFollowing(nia.getId()));
	}

	@Test
	public void friendsMenuListsWhoIFollow() throws Exception {
		Friend ivy = account("Ivy", "Lane");
		Friend jon = account("Jon", "Reed");
		signIn(jon.getEmail());
		// Jon follows Ivy through the DAO. Signing in again reloads the application's user now
		// that the follow exists.
		assertTrue(mDao.addFriend(ivy));
		signIn(jon.getEmail());

		SoundTrackerRootActivity root = Robolectric.buildActivity(SoundTrackerRootActivity.class).setup().visible().get();
		idle();
		// The menu row is found on the root's own view tree, so no fragment lookup is needed.
		root.findViewById(R.id.sliding_menu_friends).performClick();
		// the menu navigates once it has closed
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// Jon follows someone, so he gets his following list here rather than the friend search
		// shown to a user who follows nobody.
		waitUntil(shows(root.getWindow().getDecorView(), "Ivy Lane"));
	}

	@Test
	public void chatFromAProfileArrivesInTheOtherUsersInbox() throws Exception {
		Friend kim = account("Kim", "Writer");
		final Friend lou = account("Lou", "Reader");
		signIn(kim.getEmail());

		final SoundTrackerFriendInfoActivity profile = openProfile(anyScreen(), lou);
		// The chat activity is queued later, so its queue is peeked without taking the intent,
		// leaving it for open().
		profile.findViewById(R.id.chat_action).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(mApp).peekNextStartedActivity() != null;
			}
		});
		SoundTrackerChatActivity chat = open(SoundTrackerChatActivity.class);
		idle();
		for (String text : new String[] { "hello lou", "are you there" }) {
			((EditText) chat.findViewById(R.id.editText_send_message)).setText(text);
			chat.findViewById(R.id.comment_image).performClick();
			// The expected count is 1 after the first message and 2 after the second. Each wait
			// finds the chat through getUserExistInInbox for Lou and lets the server store a
			// message before the next one is sent.
			final int sent = "hello lou".equals(text) ? 1 : 2;
			waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return mDao.getComments("chat", String.valueOf(mDao.getUserExistInInbox(lou.getId())), 0, 10)
							.size() == sent;
				}
			});
		}

		// Switching to Lou shows the chat from the receiving side.
		signIn(lou.getEmail());
		SoundTrackerRootActivity root = Robolectric.buildActivity(SoundTrackerRootActivity.class).setup().visible().get();
		idle();
		root.findViewById(R.id.sliding_menu_inbox).performClick();
		// the menu navigates once it has closed
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		waitUntil(shows(root.getWindow().getDecorView(), "are you there"));

		// Lou opens the chat: the messages read in time order, and the reply goes below them.
		AbsListView inbox = ((InboxListFragment) root.getSupportFragmentManager().findFragmentByTag("inbox"))
				.getListView();
		// The first inbox row is clicked through the list's own item click path, the same as a
		// tap.
		inbox.performItemClick(inbox.getChildAt(0), 0, inbox.getItemIdAtPosition(0));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(mApp).peekNextStartedActivity() != null;
			}
		});
		SoundTrackerChatActivity reply = open(SoundTrackerChatActivity.class);
		View messages = reply.getWindow().getDecorView();
		waitUntil(shows(messages, "are you there"));
		((EditText) reply.findViewById(R.id.editText_send_message)).setText("hi kim");
		reply.findViewById(R.id.comment_image).performClick();
		// Rows are read right after sending, with no wait for the server.
		List<String> rows = rowTexts(messages);
		assertTrue(rows.toString(), rows.indexOf("hello lou") < rows.indexOf("are you there"));
		assertTrue(rows.toString(), rows.indexOf("are you there") < rows.indexOf("hi kim"));
	}

	@Test
	public void editProfileFromSettingsSavesTheNewNameAndMood() throws Exception {
		final Friend max = signIn(account("Max", "Old").getEmail());

		// Settings, then its profile entry.
		SoundTrackerSettingsActivity settings = Robolectric.buildActivity(SoundTrackerSettingsActivity.class)
				.setup().visible().get();
		@SuppressWarnings("deprecation")
		PreferenceScreen screen = settings.getPreferenceScreen();
		// The settings entry is chosen by its preference key through the click helper in
		// AppTestBase.
		click(settings.getListView(), screen, "edit_profile");
		SoundTrackerProfileActivity activity = open(SoundTrackerProfileActivity.class);
		idle();
		((EditText) activity.findViewById(R.id.first_name)).setText("Maxine");
		((EditText) activity.findViewById(R.id.mood)).setText("mellow");
		activity.findViewById(R.id.done).performClick();
		// The profile is saved asynchronously, so the test waits until the server returns the new
		// mood.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "mellow".equals(mDao.getProfile(max.getId()).getMood());
			}
		});
		// Both the DAO's user info and the application's user carry the new first name.
		assertEquals("Maxine", mDao.getUserInfo(new Friend()).getFirstName());
		assertEquals("Maxine", ((SoundTrackerApplication) mApp).getUser_2().getFirstName());
	}

	@Test
	public void profileStationListOutlivesARotation() throws Exception {
		Friend quin = account("Quin", "Bassist");
		signIn(account("Rae", "Fan").getEmail());
		Navigator.showFriendInfo(anyScreen(), quin);
		ActivityController<SoundTrackerFriendInfoActivity> profile = Robolectric.buildActivity(
				SoundTrackerFriendInfoActivity.class, shadowOf(mApp).getNextStartedActivity()).setup().visible();
		// The list icon in the grid fragment's options switches to the station list and adds "
		// Stations" to the title.
		profile.get().getSupportFragmentManager().findFragmentByTag(FriendInfoGridFragment.TAG)
				.onOptionsItemSelected(new RoboMenuItem(FriendInfoGridFragment.LIST_ICON_ID));
		idle();
		assertEquals("Quin Bassist Stations", profile.get().getSupportActionBar().getTitle().toString());
		// the system re-creates the station list from its no-argument constructor
		profile.recreate();
		idle();
		// After the re-creation the title is the bare name again.
		assertEquals("Quin Bassist", profile.get().getSupportActionBar().getTitle().toString());
	}

	@Test
	public void chatChooserRefreshShowsTheNewestChat() throws Exception {
		Friend sol = account("Sol", "Writer");
		Friend tia = account("Tia", "Reader");
		signIn(sol.getEmail());
		// Sol starts a chat with Tia, and the returned id lets Sol reply to the same chat later.
		long chatId = mDao.newChat(tia, "hello tia");
		signIn(tia.getEmail());
		Navigator.showChatChooser(anyScreen(), sol);
		SoundTrackerChatChooserActivity chooser = open(SoundTrackerChatChooserActivity.class);
		View list = chooser.findViewById(R.id.list);
		waitUntil(shows(list, "hello tia"));

		signIn(sol.getEmail());
		mDao.replyToChat(chatId, "are you there");
		signIn(tia.getEmail());
		// Tia's chooser stays open while Sol replies. The refresh item on the ChatChooser fragment
		// must reload the list so the reply appears without a new screen.
		chooser.getSupportFragmentManager().findFragmentByTag(ChatChooser.TAG)
				.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		waitUntil(shows(list, "are you there"));
	}
}
