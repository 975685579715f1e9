package fm.soundtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import com.google.android.gcm.GCMRegistrar;

import fm.soundtracker.data.AppSettings;
import fm.soundtracker.data.Station;
import fm.soundtracker.notifications.NotificationsCommonUtilities;
import fm.soundtracker.services.SoundTrackerMusicService;
import fm.soundtracker.ui.UIFacade;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Push (J47), settings (J48), about (J49) and playback errors (J56), driven from the home screen of
 * a signed-in user.
 */
public class SystemJobsTest extends AppTestBase {

	private static final String EMAIL = "ann@example.com";

	private Application mApp;
	private final List<ActivityController<?>> mOpened = new ArrayList<ActivityController<?>>();

	@Before
	public void signedIn() {
		mApp = RuntimeEnvironment.getApplication();
		sServer.addAccount(EMAIL, "secret", "Ann", "Lee");
		// A returning user: the tutorial is done and the account is stored from the last sign-in.
		mApp.getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean(AppSettings.TUTORIAL, true).commit();
		AppSettings settings = new AppSettings(mApp);
		settings.setSoundTrackerLogin(EMAIL);
		settings.setSoundTrackerPassword("secret");
		settings.setLoggedIn(true);
		UIFacade.setUser(null);
		((SoundTrackerApplication) mApp).setUser(null);
	}

	/** Closes the screens, so their fragments stop listening to the music service. */
	@After
	public void closeScreens() {
		for (ActivityController<?> screen : mOpened) {
			screen.pause().stop().destroy();
		}
	}

	private <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup().visible();
		mOpened.add(screen);
		return screen.get();
	}

	/** Opens the home screen; it signs in again with the stored account. */
	private SoundTrackerRootActivity openHome() throws Exception {
		SoundTrackerRootActivity root = open(SoundTrackerRootActivity.class, null);
		for (int i = 0; i < 200 && UIFacade.getUser() == null; i++) {
			idle();
			Thread.sleep(50);
		}
		assertNotNull(UIFacade.getUser());
		return root;
	}

	private Intent nextStartedService(Class<?> type) {
		Intent intent;
		while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
			if (type.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		return null;
	}

	@Test
	public void pushRegistersWithTheServerAndOpensItsTarget() throws Exception {
		openHome();
		long bobId = sServer.addAccount("bob@example.com", "pwd", "Bob", "Ray");

		// Play services are missing here, so the menu skips startGCM; this is its register call.
		GCMRegistrar.register(mApp, NotificationsCommonUtilities.SENDER_ID);
		Robolectric.buildIntentService(GCMIntentService.class, nextStartedService(GCMIntentService.class))
				.create().handleIntent();
		assertTrue(GCMRegistrar.isRegisteredOnServer(mApp));

		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.putExtra("t", "FN");
		push.putExtra("uid", String.valueOf(bobId));
		push.putExtra("un", "Bob");
		mApp.sendBroadcast(push);
		idle();
		Robolectric.buildIntentService(GCMIntentService.class, nextStartedService(GCMIntentService.class))
				.create().handleIntent();

		NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(
				NotificationsCommonUtilities.NotificationType.FN.ordinal());
		assertEquals("Bob is now following you", shadowOf(notification).getContentText().toString());

		Intent target = shadowOf(notification.contentIntent).getSavedIntent();
		ResolveInfo opens = mApp.getPackageManager().resolveActivity(target, 0);
		assertEquals(SoundTrackerRootActivity.class.getName(), opens.activityInfo.name);
		SoundTrackerRootActivity root = open(SoundTrackerRootActivity.class, target);
		idle();
		assertNotNull(root.getSupportFragmentManager().findFragmentByTag("FriendInfoGridFragmentNew"));
	}

	@Test
	public void settingsFromTheMenuStoreTheChoiceAndOpenAbout() throws Exception {
		SoundTrackerRootActivity root = openHome();
		root.findViewById(R.id.sliding_menu_settings).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		Intent open = shadowOf(root).getNextStartedActivity();
		assertEquals(SoundTrackerSettingsActivity.class.getName(), open.getComponent().getClassName());

		SoundTrackerSettingsActivity settings = open(SoundTrackerSettingsActivity.class, open);
		@SuppressWarnings("deprecation")
		PreferenceScreen screen = settings.getPreferenceScreen();
		CheckBoxPreference broadcast = (CheckBoxPreference) screen.findPreference(AppSettings.BROADCAST_STATIONS);
		assertTrue(broadcast.isChecked());
		click(settings.getListView(), screen, AppSettings.BROADCAST_STATIONS);
		assertFalse(new AppSettings(mApp).isBroadcastStationsEnabled());

		// About (J49): the terms of use come from the raw text.
		click(settings.getListView(), screen, "about");
		Intent about = shadowOf(settings).getNextStartedActivity();
		assertEquals(SoundTrackerInfoActivity.class.getName(), about.getComponent().getClassName());
		SoundTrackerInfoActivity info = open(SoundTrackerInfoActivity.class, about);
		ListView items = (ListView) info.findViewById(R.id.list);
		items.getAdapter().getView(3, null, items).performClick();
		AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(terms).getMessage().toString().startsWith("Terms of use"));
	}

	private static void click(ListView list, PreferenceScreen screen, String key) {
		for (int i = 0; i < list.getCount(); i++) {
			if (screen.getRootAdapter().getItem(i) == screen.findPreference(key)) {
				list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	@Test
	public void aStationWithoutSongsOpensTheErrorScreen() throws Exception {
		openHome();
		SoundTrackerMusicService service = Robolectric.buildService(SoundTrackerMusicService.class).create().get();
		// A station the server no longer has: no next song for it.
		Station gone = new Station();
		gone.setStationId(987654);
		service.setStation(gone);

		Intent error = null;
		for (int i = 0; i < 200 && error == null; i++) {
			idle();
			Thread.sleep(50);
			error = shadowOf(mApp).getNextStartedActivity();
			if (error != null && !SoundTrackerErrorHandlerActivity.class.getName().equals(error.getComponent().getClassName())) {
				error = null;
			}
		}
		assertNotNull(error);
		SoundTrackerErrorHandlerActivity screen = open(SoundTrackerErrorHandlerActivity.class, error);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mApp.getString(R.string.song_not_available), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(screen.isFinishing());
	}
}
