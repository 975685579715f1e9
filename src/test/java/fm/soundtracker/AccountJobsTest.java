package fm.soundtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fm.soundtracker.data.AppSettings;
import fm.soundtracker.data.Friend;
import fm.soundtracker.data.News;
import fm.soundtracker.fragments.LoginChooserFragment;
import fm.soundtracker.fragments.PlusClientFragment;
import fm.soundtracker.fragments.SlidingMenuFragment;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Account jobs: Google+ sign-in, forgotten password, re-login and sign-out.
 */
public class AccountJobsTest extends AppTestBase {

	private SoundTrackerApplication mApp;

	@Before
	public void loggedOut() {
		mApp = signedOut();
		// a fresh DAO, as the application makes at its start
		SoundTrackerDAO.getInstance(mApp);
	}

	/** A login kept from an earlier run of the app, with no user in memory yet. */
	private AppSettings storedLogin(String email, String password) {
		AppSettings settings = new AppSettings(mApp);
		settings.setLoggedIn(true);
		settings.setLoginType(AppSettings.Account.soundtracker);
		settings.setSoundTrackerLogin(email);
		settings.setSoundTrackerPassword(password);
		return settings;
	}

	@Test
	public void googlePlusSignInEndsInTheFailedSignInWithoutPlayServices() {
		SoundTrackerLoginActivity login = Robolectric.buildActivity(SoundTrackerLoginActivity.class).setup().get();
		idle();
		LoginChooserFragment chooser = (LoginChooserFragment) login.getSupportFragmentManager()
				.findFragmentByTag(LoginChooserFragment.TAG);
		// Play services are missing here, so the chooser offers the buttons without Google+.
		assertEquals(View.GONE, chooser.getView().findViewById(R.id.login_buttons).getVisibility());
		assertEquals(View.VISIBLE, chooser.getView().findViewById(R.id.login_buttons_without_google).getVisibility());

		// The Google+ button (shown only with Play services) starts the registration screen for a result.
		chooser.signInGooglePlus();
		Intent started = shadowOf(login).getNextStartedActivity();
		assertEquals(SoundTrackerGooglePlusRegistrationActivity.class.getName(), started.getComponent().getClassName());

		// The PlusClient stand-in has no sign-in service: connect() fails with SERVICE_MISSING and no
		// resolution, so the fragment reports onSignInFailed and no user comes back.
		SoundTrackerGooglePlusRegistrationActivity plus = Robolectric
				.buildActivity(SoundTrackerGooglePlusRegistrationActivity.class, started).setup().get();
		idle();
		PlusClientFragment fragment = (PlusClientFragment) plus.getSupportFragmentManager()
				.findFragmentByTag(PlusClientFragment.TAG);
		assertNotNull(fragment);
		assertFalse(fragment.isAuthenticated());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(plus).getResultCode());
		assertNull(shadowOf(plus).getResultIntent());

		// Leaving the screen hands RESULT_CANCELED back: the login screen stays, nobody is signed in.
		plus.finish();
		shadowOf(login).receiveResult(started, Activity.RESULT_CANCELED, null);
		idle();
		assertFalse(login.isFinishing());
		assertNull(mApp.getUser_2());
	}

	@Test
	public void forgotPasswordSendsTheRequestForAKnownAddress() {
		sServer.addAccount("forgot@example.com", "secret", "Fay", "Gotten");
		SoundTrackerLoginActivity login = Robolectric.buildActivity(SoundTrackerLoginActivity.class).setup().get();
		idle();
		login.findViewById(R.id.login_soundtracker_without_google).performClick();
		idle();
		login.findViewById(R.id.forgot_password).performClick();
		Intent started = shadowOf(login).getNextStartedActivity();
		assertEquals(SoundTrackerForgotPasswordActivity.class.getName(), started.getComponent().getClassName());

		final SoundTrackerForgotPasswordActivity forgot = Robolectric
				.buildActivity(SoundTrackerForgotPasswordActivity.class, started).setup().get();
		// An address the server does not know: the alert tells of the problem and the screen stays.
		((EditText) forgot.findViewById(R.id.email)).setText("nobody@example.com");
		forgot.findViewById(R.id.btn_fg_reset).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
				return alert != null && forgot.getString(R.string.fg_problem_sending)
						.equals(String.valueOf(shadowOf(alert).getMessage()));
			}
		});
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(forgot.isFinishing());
		alert.dismiss();

		((EditText) forgot.findViewById(R.id.email)).setText("forgot@example.com");
		forgot.findViewById(R.id.btn_fg_reset).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return forgot.isFinishing();
			}
		});
	}

	@Test
	public void reloginLogsTheStoredAccountInAgain() throws Exception {
		sServer.addAccount("again@example.com", "secret", "Reggie", "Login");
		sServer.addAccount("dj@example.com", "secret", "Dee", "Jay");
		sServer.addStation("dj@example.com", "Dee's", false, 0, 0);
		sServer.follow("again@example.com", "dj@example.com");
		sServer.addAccount("stranger@example.com", "secret", "Stan", "Ger");
		sServer.addStation("stranger@example.com", "Stan's", false, 0, 0);
		AppSettings settings = storedLogin("again@example.com", "secret");

		// A cold start from the launcher with a stored login and no user in memory logs in again.
		Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
		final SoundTrackerRootActivity root;
		// The server answers slowly, as over a phone's network: the screen lays out meanwhile.
		synchronized (sServer) {
			root = Robolectric.buildActivity(SoundTrackerRootActivity.class, launch).setup().visible().get();
			for (int i = 0; i < 25; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				Thread.sleep(20);
			}
		}
		final SlidingMenuFragment menu = (SlidingMenuFragment) root.getSupportFragmentManager()
				.findFragmentByTag(SlidingMenuFragment.TAG);
		waitFor(new Condition() {
			public boolean holds() {
				return "Reggie Login".equals(((TextView) menu.getView().findViewById(R.id.user_name)).getText().toString());
			}
		});
		assertEquals("again@example.com", mApp.getUser_2().getEmail());
		assertEquals(View.VISIBLE, menu.getView().findViewById(R.id.sliding_menu_user_info).getVisibility());

		// The news loads after the re-login: the feed of whom the user follows, not a guest's, and
		// the server still knows the app's session.
		waitFor(new Condition() {
			public boolean holds() {
				return !SoundTrackerApplication.getDataContainerBeta().getFeed().isEmpty();
			}
		});
		assertNotNull(root.getSupportFragmentManager().findFragmentByTag("NewsFragment"));
		for (News news : SoundTrackerApplication.getDataContainerBeta().getFeed()) {
			assertEquals("Dee's", news.getStation().getName());
		}
		Friend user = SoundTrackerDAO.getInstance().getUserInfo(new Friend());
		assertNotNull(user);
		assertEquals("again@example.com", user.getEmail());
		assertFalse(settings.isReloginNeeded());
	}

	@Test
	public void reloginThatEndsWhileTheAppIsAwayOpensTheNewsOnReturn() throws Exception {
		sServer.addAccount("away@example.com", "secret", "Al", "Way");
		storedLogin("away@example.com", "secret");

		// Home while the slow server still holds the re-login, which then ends in the background.
		ActivityController<SoundTrackerRootActivity> controller;
		synchronized (sServer) {
			controller = Robolectric.buildActivity(SoundTrackerRootActivity.class).setup();
			controller.pause().stop().saveInstanceState(new Bundle());
		}
		waitFor(new Condition() {
			public boolean holds() {
				return mApp.getUser_2() != null;
			}
		});
		idle();

		// Back in the app: the news, and the menu names the user.
		SoundTrackerRootActivity root = controller.restart().resume().get();
		idle();
		assertNotNull(root.getSupportFragmentManager().findFragmentByTag("NewsFragment"));
		SlidingMenuFragment menu = (SlidingMenuFragment) root.getSupportFragmentManager()
				.findFragmentByTag(SlidingMenuFragment.TAG);
		assertEquals("Al Way", ((TextView) menu.getView().findViewById(R.id.user_name)).getText().toString());
	}

	@Test
	public void reloginWithARejectedPasswordOpensTheLogin() {
		sServer.addAccount("changed@example.com", "new password", "Pat", "Changed");
		storedLogin("changed@example.com", "old password");

		final SoundTrackerRootActivity root = Robolectric.buildActivity(SoundTrackerRootActivity.class).setup().get();
		final Intent[] login = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Intent next;
				while ((next = shadowOf(root).getNextStartedActivity()) != null) {
					if (SoundTrackerLoginActivity.class.getName().equals(next.getComponent().getClassName())) {
						login[0] = next;
					}
				}
				return login[0] != null;
			}
		});
		assertNull(mApp.getUser_2());
		// the root goes, so Back from the login leaves the app
		assertTrue(root.isFinishing());
	}

	@Test
	public void logoutSignsOutAndStartsTheAppAfresh() throws Exception {
		sServer.addAccount("bye@example.com", "secret", "Bea", "Gone");
		signInStored("bye@example.com", "secret");

		final SoundTrackerSettingsActivity activity = Robolectric.buildActivity(SoundTrackerSettingsActivity.class)
				.setup().visible().get();
		// the last row of the list, as the list shows it when scrolled to the end
		ListView list = activity.getListView();
		View row = list.getAdapter().getView(list.getCount() - 1, null, list);
		row.findViewById(R.id.logout_button).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});

		assertNull(mApp.getUser_2());
		assertFalse(new AppSettings(mApp).isLoggedIn());
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals(SoundTrackerRootActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
	}

	/** Runs the main looper until the background tasks have brought the condition about. */
	private static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (!condition.call()) {
				assertTrue("timed out", System.currentTimeMillis() < end);
				Thread.sleep(20);
				ShadowLooper.idleMainLooper();
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
