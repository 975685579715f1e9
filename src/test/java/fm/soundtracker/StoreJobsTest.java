/*
 * Drives the store screens of a newly signed-in account and checks that every purchase attempt
 * ends in an error message without granting anything. Before each test, signIn creates a new
 * account and signs in with the stored credentials. It also makes the app's bind request for the
 * billing service receive the binder of a Robolectric-built InAppBillingService. The tests then
 * follow three paths: choosing a genre with no credits, the one-month subscription button, and a
 * promo code entered in settings. Each path waits on the main looper until a dialog or toast
 * appears before asserting.
 */
package fm.soundtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.android.vending.billing.InAppBillingService;

import fm.soundtracker.data.AppSettings;
import fm.soundtracker.fragments.SearchGenreFragment;
import fm.soundtracker.services.SoundTrackerMusicService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The store for an unpaid account: Google Play billing (a stand-in here) sells nothing, and no promo
 * code matches on the server.
 */
public class StoreJobsTest extends AppTestBase {

	/**
	 * Shared by all tests of the class and increased once per test, so each test signs in to an
	 * account that no earlier test has touched.
	 */
	private static int sAccounts;
	private String mEmail;

	@Before
	public void signIn() throws Exception {
		// Pre-increment: the first test's account is numbered 1.
		mEmail = "buyer" + (++sAccounts) + "@example.org";
		sServer.addAccount(mEmail, "secret1", "Bo", "Yer");
		login();
		// Android binds the app to the Play Store's billing service; here the stand-in answers.
		Application app = RuntimeEnvironment.getApplication();
		// Maps the billing component to the binder returned by onBind. The app's bindService call
		// for that component then receives this service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, InAppBillingService.class),
				Robolectric.setupService(InAppBillingService.class).onBind(null));
	}

	@Test
	public void buyingStationCreditsFailsWithoutPurchase() throws Exception {
		// No credits: choosing a genre leads to the store instead of a new station.
		Activity genres = Robolectric.buildActivity(SoundTrackerCreateStationGenreActivity.class).setup().visible().get();
		SearchGenreFragment fragment = (SearchGenreFragment) ((SoundTrackerCreateStationGenreActivity) genres)
				.getSupportFragmentManager().findFragmentByTag(SearchGenreFragment.TAG);
		final AbsListView grid = (AbsListView) fragment.getView().findViewById(R.id.grid);
		waitFor(new Condition() {
			public boolean holds() {
				// The grid fills asynchronously, so the test waits for rows. Clicking earlier
				// would find no child at position 0.
				return grid.getAdapter() != null && grid.getAdapter().getCount() > 0;
			}
		});
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// The intent the genre screen started is then used to build the store activity, so the
		// store receives the same extras.
		Intent store = waitForActivity(genres);
		assertEquals(SoundTrackerIAPdefaultActivity.class.getName(), store.getComponent().getClassName());

		Activity activity = Robolectric.buildActivity(SoundTrackerIAPdefaultActivity.class, store).setup().get();
		// Runs the work the store's setup posted before the buy button is pressed.
		idle();
		activity.findViewById(R.id.buy_btn).performClick();
		idle();
		assertEquals(activity.getString(R.string.pf_server_error), latestDialogMessage());
		// The remaining station credits stay at 0, so the failed purchase credited nothing.
		assertEquals(0, ((SoundTrackerApplication) activity.getApplication()).getUser_2().getPurchasedStationsInfo()
				.getRemainingStations());
	}

	@Test
	public void subscribingFailsWithoutPurchase() throws Exception {
		Activity activity = Robolectric.buildActivity(SoundTrackerIAPsubscriptionGoogleActivity.class).setup().get();
		idle();
		activity.findViewById(R.id.buy_btn_onemonth).performClick();
		// The error dialog appears only after background work, so the test waits for it instead of
		// asserting right after the click.
		waitFor(new Condition() {
			public boolean holds() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		assertEquals(activity.getString(R.string.pf_server_error), latestDialogMessage());
		// Ads still enabled shows that the failed subscription changed no stored setting.
		assertTrue(new AppSettings(activity).isAdsEnabled());
	}

	@Test
	public void promoCodeFindsNoMatch() throws Exception {
		SoundTrackerSettingsActivity activity = Robolectric.buildActivity(SoundTrackerSettingsActivity.class).setup().get();
		ListView list = activity.getListView();
		int position = 0;
		// Walks the adapter until the preference keyed "promocode" is found. The loop has no
		// bound, so that preference must exist.
		while (!"promocode".equals(((Preference) list.getAdapter().getItem(position)).getKey())) {
			position++;
		}
		// performItemClick needs a row view, so one is built from the adapter for that position.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ViewGroup custom = (ViewGroup) dialog.findViewById(android.R.id.custom);
		// The code field is the first child of the first child of the dialog's custom frame, so
		// this nesting must match the dialog's layout.
		EditText code = (EditText) ((ViewGroup) custom.getChildAt(0)).getChildAt(0);
		code.setText("SPRING2014");
		// The positive button submits the code. The answer comes back later as a toast, which is
		// why the test waits for one.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(new Condition() {
			public boolean holds() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals(activity.getString(R.string.promocode_error), ShadowToast.getTextOfLatestToast());
	}

	private static String latestDialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Creates the music service first, so it exists when the stored sign-in runs.
	 */
	private void login() throws Exception {
		Robolectric.buildService(SoundTrackerMusicService.class).create();
		signInStored(mEmail, "secret1");
	}



}
