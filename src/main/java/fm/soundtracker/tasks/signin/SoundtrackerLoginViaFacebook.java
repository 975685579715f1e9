/*
 * Logs in to the service with a Facebook-linked user while ProgressAsyncTask shows a loading text.
 * Afterwards it passes the user to the listener's success callback, or calls the error callback
 * when the login fails.
 */
package fm.soundtracker.tasks.signin;

import android.app.Activity;

import fm.soundtracker.R;
import fm.soundtracker.data.Friend;
import fm.soundtracker.ui.event.ProgressAsyncTask;
import fm.soundtracker.util.AuthUtils;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import java.lang.ref.SoftReference;

public class SoundtrackerLoginViaFacebook extends ProgressAsyncTask<Friend, Void, Friend> {

	/**
	 * get() on this soft reference can return null once the activity has been collected.
	 */
	private SoftReference<Activity> mActivity;
	private AuthUtils.OnLoginListener mLoginListener;

	public SoundtrackerLoginViaFacebook(Activity context, boolean cancelOnClose, AuthUtils.OnLoginListener loginListener) {
		super(context, cancelOnClose);
		this.mActivity = new SoftReference<Activity>(context);
		mLoginListener = loginListener;
	}

	@Override
	protected String getText() {
		return mActivity.get().getResources().getString(R.string.loading);
	}

	@Override
	protected Friend doInBackground(Friend... params) {
		Friend user = params[0];
		SoundTrackerDAO dao = SoundTrackerDAO.getInstance(mActivity.get());
		boolean isLogged = dao.loginFacebook(user);
		// A failed login returns null, and onPostExecute turns that into onLoginError.
		if (!isLogged) {
			user = null;
		}
		return user;
	}

	@Override
	protected void onPostExecute(Friend result) {
		// The user passed on here is the same object that went in, as given to loginFacebook.
		if (result != null) {
			mLoginListener.onLoginSuccess(result);
		} else {
			mLoginListener.onLoginError();
		}

	}

}
