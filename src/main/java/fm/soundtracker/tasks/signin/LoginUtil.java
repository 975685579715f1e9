/*
 * Builds the Friend object used for sign-in requests from the given credentials plus the social
 * account ids saved in AppSettings, and starts a background re-login whose result reaches a
 * LoginListener.
 */
package fm.soundtracker.tasks.signin;

import android.content.Context;

import fm.soundtracker.data.AppSettings;
import fm.soundtracker.data.Friend;

public class LoginUtil {

	public abstract static class LoginListener {
		public abstract void onLoginError();

		public abstract void onLoginSuccess(Friend user);

	}

	/**
	 * The username is stored as the email field, and all three social ids are copied from
	 * settings, so one object serves every login type.
	 */
	public static Friend createUser(Context context, String username, String password) {
		AppSettings mSettings = new AppSettings(context);
		Friend user = new Friend();
		user.setEmail(username);
		user.setPassword(password);
		user.setTwUid(mSettings.getTwitterId());
		user.setFbUid(mSettings.getFacebookId());
		user.setGooglePlusUid(mSettings.getGooglePlusId());
		return user;
	}

	public static void startRelogin(Context context, final LoginListener signinListener) {
		new ReLoginTask(context, signinListener).execute();
	}

}
