/*
 * Repeats the last login in the background, using the login type and credentials saved in
 * AppSettings. It then passes the rebuilt user to OnLoginSuccessTask, or reports an error to the
 * listener. LoginUtil.startRelogin is how it is started.
 */
package fm.soundtracker.tasks.signin;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.facebook.Session;

import fm.soundtracker.data.AppSettings;
import fm.soundtracker.data.Friend;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

public class ReLoginTask extends AsyncTask<Void, Boolean, Boolean> {

	private Friend user = null;
	private AppSettings mSettings;
	private LoginUtil.LoginListener signinListener;
	private Context context;

	public ReLoginTask(Context context, LoginUtil.LoginListener signinListener) {
		mSettings = new AppSettings(context);
		this.signinListener = signinListener;
		this.context = context;
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		Log.d("ReLoginTask", "ReLoginTask --RELOGIN");

		// Resets the DAO singleton before obtaining it for this login.
		SoundTrackerDAO.destroy();

		SoundTrackerDAO dao = SoundTrackerDAO.getInstance(context);

		boolean isLogged = false;

		switch (mSettings.getLoginType()) {
		case soundtracker:
			try {
				// A saved login of one character or less counts as none and leaves isLogged false.
				// Any exception, including one from a null login, is logged and also leaves it
				// false.
				if (mSettings.getSoundTrackerLogin().length() > 1) {
					user = LoginUtil.createUser(context, mSettings.getSoundTrackerLogin(), mSettings.getSoundTrackerPassword());
					isLogged = dao.loginUser(user);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.d("ReLoginTask", "ReLoginTask --relogin ST " + isLogged);
			break;
		case twitter:
			// Social logins pass empty credentials and rely on the provider ids that createUser
			// copies from settings.
			user = LoginUtil.createUser(context, "", "");
			isLogged = dao.loginTwitter(user);
			Log.d("ReLoginTask", "ReLoginTask --relogin TW " + isLogged);
			break;
		case facebook:

			user = LoginUtil.createUser(context, "", "");
			isLogged = dao.loginFacebook(user);

			// A cached Facebook session is opened only when none is active. This runs after the
			// server login, so it does not change isLogged.
			if (Session.getActiveSession() == null)
			Session.openActiveSessionFromCache(context);
			Log.d("ReLoginTask", "ReLoginTask --relogin FB " + isLogged);
			break;

		case google_plus:
			user = LoginUtil.createUser(context, "", "");
			isLogged = dao.loginGooglePlus(user);
			Log.d("ReLoginTask", "ReLoginTask --relogin GP " + isLogged);
			break;
		}

		// A login type without a case here returns false.
		return isLogged;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		Log.d("ReLoginTask", "ReLoginTask --relogin onPostExecute " + result);
		// The relogin-needed flag is cleared whether or not the attempt succeeded.
		mSettings.setReloginNeeded(false);
		if (result != null && result) 
		   new OnLoginSuccessTask(context, signinListener).execute(user);
		 else {
			 Log.e("ReLoginTask", "ReLoginTask --ReLoginTask BUGGGGGG");
			 signinListener.onLoginError();
		}
	}
}
