package fm.soundtracker.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.SessionState;

import fm.soundtracker.AppTestBase;
import fm.soundtracker.R;
import fm.soundtracker.SoundTrackerApplication;
import fm.soundtracker.SoundTrackerLoginActivity;
import fm.soundtracker.SoundTrackerRootActivity;
import fm.soundtracker.data.AppSettings;
import fm.soundtracker.data.Friend;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.util.AuthUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Start-up and account jobs: the first-run tutorial, e-mail sign-in, sign-up and the Facebook and
 * Twitter sign-ins, driven from the screens a user sees.
 */
public class LoginJobsTest extends AppTestBase {

	private Application mApp;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		// Background work runs on its own thread, and the click waits for it: its answer is
		// posted to the main looper when the click returns.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				Thread worker = new Thread(command);
				worker.start();
				try {
					worker.join();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		});
		UIFacade.setUser(null);
		((SoundTrackerApplication) mApp).setUser(null);
	}

	/** Skipping the tutorial on a first launch stores it as seen and opens the login. */
	@Test
	public void skippingTheTutorialOpensTheLogin() {
		SoundTrackerRootActivity root = launch();
		Fragment tutorial = root.getSupportFragmentManager().findFragmentByTag(TutorialFragment.TAG);
		tutorial.getView().findViewById(R.id.skip).performClick();
		idle();

		assertTrue(mApp.getSharedPreferences(AppSettings.PREFS_NAME, 0).getBoolean(AppSettings.TUTORIAL, false));
		assertTrue(root.isFinishing());
		assertEquals("fm.soundtracker.intent.LOGIN", shadowOf(root).getNextStartedActivity().getAction());
	}

	/** A signed-in user who pages to the end of the tutorial comes back to the home screen and its news. */
	@Test
	public void finishingTheTutorialSignedInOpensTheNews() {
		sServer.addAccount("cy@example.com", "secret3", "Cy", "Oh");
		AppSettings settings = new AppSettings(mApp);
		settings.setSoundTrackerLogin("cy@example.com");
		settings.setSoundTrackerPassword("secret3");
		settings.setLoggedIn(true);
		SoundTrackerRootActivity root = launch();
		ViewPager pager = (ViewPager) root.findViewById(R.id.view_pager);
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		idle();

		assertTrue(mApp.getSharedPreferences(AppSettings.PREFS_NAME, 0).getBoolean(AppSettings.TUTORIAL, false));
		assertTrue(root.isFinishing());
		Intent home = shadowOf(root).getNextStartedActivity();
		assertTrue(home.getBooleanExtra("skipLogin", false));
		SoundTrackerRootActivity next = Robolectric.buildActivity(SoundTrackerRootActivity.class, home).setup().get();
		idle();
		assertTrue(next.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof NewsFragment);
	}

	/** Turning the device on the tutorial rebuilds it with its pages. */
	@Test
	public void turningTheTutorialKeepsItsPages() {
		Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
		ActivityController<SoundTrackerRootActivity> controller = Robolectric
				.buildActivity(SoundTrackerRootActivity.class, launch).setup().visible();
		idle();
		controller.recreate();
		idle();
		assertNotNull(controller.get().findViewById(R.id.skip));
	}

	/** The launch sends a signed-out user to the login; e-mail and password sign in and open the news. */
	@Test
	public void signInWithEmailAndPassword() {
		long id = sServer.addAccount("ann@example.com", "secret1", "Ann", "Lee");
		SoundTrackerLoginActivity login = openLogin();

		click(login, R.id.login_soundtracker_without_google);
		setText(login, R.id.email, "ann@example.com");
		setText(login, R.id.password, "secret1");
		click(login, R.id.login_soundtracker);

		assertSignedIn(login, id);
		assertEquals("Ann", UIFacade.getUser().getFirstName());
	}

	/** Sign-up checks e-mail and password, then names and a camera photo; the new account signs in with it. */
	@Test
	public void signUpWithPhoto() {
		SoundTrackerLoginActivity login = openLogin();
		click(login, R.id.login_soundtracker_without_google);
		click(login, R.id.sign_up_soundtracker);

		setText(login, R.id.email, "bob@example.com");
		setText(login, R.id.password, "short");
		click(login, R.id.login_soundtracker);
		assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SoundtrackerUserDataFragment);
		setText(login, R.id.password, "secret2");
		click(login, R.id.login_soundtracker);

		setText(login, R.id.first_name, "Bob");
		setText(login, R.id.last_name, "Ray");
		click(login, R.id.user_image);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(SoundTrackerSignUpFragment.TAKE_PHOTO_ID);
		Intent camera = shadowOf(login).getNextStartedActivityForResult().intent;
		Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
		shadowOf(login).receiveResult(camera, Activity.RESULT_OK, photo);
		click(login, R.id.done);

		Friend user = ((SoundTrackerApplication) mApp).getUser_2();
		assertSignedIn(login, user.getId());
		assertEquals("Bob", user.getFirstName());
		assertTrue(user.getOwnerImageURL(), user.getOwnerImageURL().endsWith("/1/n.jpeg"));
	}

	/**
	 * Facebook sign-in opens Facebook's login screen for the read permissions. Facebook itself
	 * is outside reach here: leaving its screen without a login leaves the user signed out.
	 */
	@Test
	public void facebookSignInStopsAtFacebook() {
		SoundTrackerLoginActivity login = openLogin();
		click(login, R.id.login_facebook_without_google);

		ShadowActivity.IntentForResult facebook = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), facebook.intent.getComponent().getClassName());
		assertEquals(SessionState.OPENING, Session.getActiveSession().getState());
		shadowOf(login).receiveResult(facebook.intent, Activity.RESULT_CANCELED, null);
		idle();

		assertEquals(SessionState.CLOSED_LOGIN_FAILED, Session.getActiveSession().getState());
		assertFalse(new AppSettings(mApp).isLoggedIn());
		assertFalse(login.isFinishing());
	}

	/**
	 * Facebook's answer for the user signs in at the server behind a progress dialog; the listener
	 * hears each result on the main thread, and an answer without an e-mail is an error.
	 */
	@Test
	public void facebookAnswerReportsOnTheMainThread() {
		SoundTrackerLoginActivity login = openLogin();
		final List<String> heard = new ArrayList<String>();
		AuthUtils auth = new AuthUtils(login);
		auth.connectToFacebook(new AuthUtils.OnLoginListener() {
			@Override
			public void onLoginSuccess(Friend user) {
				heard.add(user.getFbUid() + (Looper.myLooper() == Looper.getMainLooper()));
			}

			@Override
			public void onLoginError() {
				heard.add("error" + (Looper.myLooper() == Looper.getMainLooper()));
			}
		});
		auth.new FacebookTask(login, true).execute("{\"first_name\":\"Dee\",\"last_name\":\"Lee\",\"email\":\"dee@example.com\",\"id\":\"100200\"}");
		idle();
		auth.new FacebookTask(login, true).execute("{\"first_name\":\"Dee\",\"last_name\":\"Lee\",\"id\":\"100200\"}");
		idle();

		assertEquals(Arrays.asList("100200true", "errortrue"), heard);
	}

	/**
	 * Twitter sign-in shows the Twitter dialog; with api.twitter.com out of reach the request
	 * token fails, the dialog closes and the user stays signed out on the login screen.
	 */
	@Test
	public void twitterSignInFailsWithoutTwitter() {
		SoundTrackerLoginActivity login = openLogin();
		click(login, R.id.login_twitter_without_google);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mApp.getString(R.string.btn_sign_in_with_twitter), shadowOf(dialog).getTitle().toString());
		assertFalse(dialog.isShowing());
		assertNull(login.getSupportFragmentManager().findFragmentByTag(AuthUtils.TWITTER_DIALOG_TAG));
		assertFalse(new AppSettings(mApp).isLoggedIn());
		assertNull(UIFacade.getUser());
		assertFalse(login.isFinishing());
	}

	private SoundTrackerRootActivity launch() {
		Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
		SoundTrackerRootActivity root = Robolectric.buildActivity(SoundTrackerRootActivity.class, launch).setup().get();
		idle();
		return root;
	}

	/** Launches the app with the tutorial seen and no account, and follows it to the login. */
	private SoundTrackerLoginActivity openLogin() {
		mApp.getSharedPreferences(AppSettings.PREFS_NAME, 0).edit().putBoolean(AppSettings.TUTORIAL, true).commit();
		SoundTrackerRootActivity root = launch();
		assertTrue(root.isFinishing());
		Intent intent = shadowOf(root).getNextStartedActivity();
		assertEquals(SoundTrackerLoginActivity.class.getName(), intent.getComponent().getClassName());
		SoundTrackerLoginActivity login = Robolectric.buildActivity(SoundTrackerLoginActivity.class, intent).setup().get();
		idle();
		return login;
	}

	private static void click(AppCompatActivity activity, int id) {
		View view = activity.findViewById(id);
		assertTrue(view.isShown());
		view.performClick();
		idle();
		activity.getSupportFragmentManager().executePendingTransactions();
		idle();
	}

	private static void setText(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private void assertSignedIn(Activity activity, long id) {
		assertEquals(id, UIFacade.getUser().getId());
		assertTrue(new AppSettings(mApp).isLoggedIn());
		assertTrue(activity.isFinishing());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SoundTrackerRootActivity.class.getName(), next.getComponent().getClassName());
	}
}
