/*
 * Checks the path from a watch message to a chat screen. The listener service turns the message
 * path into an intent, the manifest resolves that intent to the root activity, and the root then
 * starts the chat activity with the ids from the link. Sol is signed in directly through the DAO
 * and the application, and the logged-in and tutorial settings are written before the service
 * runs. Rae exists only as the chat's owner.
 */
package fm.soundtracker.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.android.gms.wearable.MessageEvent;

import fm.soundtracker.AppTestBase;
import fm.soundtracker.SoundTrackerApplication;
import fm.soundtracker.SoundTrackerChatActivity;
import fm.soundtracker.SoundTrackerRootActivity;
import fm.soundtracker.data.AppSettings;
import fm.soundtracker.data.Friend;
import fm.soundtracker.tasks.signin.LoginUtil;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * A message from the watch opens its soundtracker:// link in the app (here a chat).
 */
public class WearJobsTest extends AppTestBase {

	@Test
	public void watchMessageOpensTheChatItLinks() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		long rae = sServer.addAccount("rae@example.com", "secret", "Rae", "Watch");
		sServer.addAccount("sol@example.com", "secret", "Sol", "Phone");
		// Sol has passed the tutorial and is signed in on the phone.
		SoundTrackerDAO dao = SoundTrackerDAO.getInstance(app);
		Friend sol = LoginUtil.createUser(app, "sol@example.com", "secret");
		assertTrue(dao.loginUser(sol));
		((SoundTrackerApplication) app).setUser(dao.getUserInfo(sol));
		new AppSettings(app).setLoggedIn(true);
		app.getSharedPreferences(AppSettings.PREFS_NAME, 0).edit().putBoolean(AppSettings.TUTORIAL, true).commit();

		// The link carries a user id and then a chat id, here Rae's server id and 42.
		final String link = "soundtracker://user/" + rae + "/chat/42";
		ListenerServiceFromWear service = Robolectric.buildService(ListenerServiceFromWear.class).create().get();
		service.onMessageReceived(new MessageEvent() {
			public String getPath() {
				return link;
			}
		});
		Intent view = shadowOf(app).getNextStartedActivity();
		// The intent has no fixed component, so it is resolved through the package manager the way
		// the platform would resolve it.
		assertEquals(SoundTrackerRootActivity.class.getName(),
				app.getPackageManager().resolveActivity(view, 0).activityInfo.name);

		Robolectric.buildActivity(SoundTrackerRootActivity.class, view).setup();
		idle();
		Intent chat = shadowOf(app).getNextStartedActivity();
		assertEquals(SoundTrackerChatActivity.class.getName(), chat.getComponent().getClassName());
		// Both extras come from the link: chat_id 42 and the owner with Rae's id.
		assertEquals(42L, chat.getLongExtra("chat_id", 0));
		assertEquals(rae, ((Friend) chat.getParcelableExtra("owner")).getId());
	}
}
