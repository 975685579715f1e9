/*
 * Finishes a successful login in the background. It refreshes the user from the server, copies
 * gender, mood and follower counts from the profile onto it, and publishes the user to the
 * application, the data container and UIFacade. It then records sign-in analytics according to the
 * saved login type. Back on the main thread it reports success with the user the application
 * holds, or an error if none is held. ReLoginTask starts it after a positive login.
 */
package fm.soundtracker.tasks.signin;

import android.content.Context;
import android.os.AsyncTask;

import fm.soundtracker.SoundTrackerApplication;
import fm.soundtracker.data.AppSettings;
import fm.soundtracker.data.Friend;
import fm.soundtracker.data.Profile;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.util.GAUtil;
import fm.soundtracker.util.MixpanelUtil;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

public class OnLoginSuccessTask extends AsyncTask<Friend, Void, Void> {

	Context context;
	LoginUtil.LoginListener signinListener;

	public OnLoginSuccessTask(Context context, LoginUtil.LoginListener signinListener) {
		this.context = context;
		this.signinListener = signinListener;
	}

	@Override
	protected Void doInBackground(Friend... params) {
		// Only the first argument is used; a null user skips all work, and the outcome then
		// depends on whatever user the application already held.
		Friend user = params[0];
		if (user != null) {
			// If the server returns no fresh info, the passed user is kept, so the steps below
			// still have an object to update.
			Friend user_temp = SoundTrackerDAO.getInstance(context).getUserInfo(user);
			if (user_temp != null)
				user = user_temp;
			
			// The profile is fetched by the id of the refreshed user, and its values overwrite the
			// matching fields on that user.
			Profile profile = SoundTrackerDAO.getInstance().getProfile(user.getId());
			user.setGender(profile.getGender());
			user.setMood(profile.getMood());
			user.setNumFollowers(profile.getNumFollowers());
			user.setNumFollowing(profile.getNumFollowing());
			
			SoundTrackerApplication.getDataContainer().setFollowingCount(profile.getNumFollowing());
			getSoundtrackerApplication(context).setUser(user);
			UIFacade.setUser(user);
			AppSettings mSettings = new AppSettings(context);
			if (user != null) {

				String userId = String.valueOf(user.getId());

				// A login type with no case of its own is reported like a native soundtracker
				// sign-in.
				switch (mSettings.getLoginType()) {
				case soundtracker:
					GAUtil.sendSoundtrackerSignIn(context.getApplicationContext(), userId);
					break;
				case facebook:
					GAUtil.sendFacebookSignIn(context.getApplicationContext(), userId);
					break;
				case twitter:
					GAUtil.sendTwitterSignIn(context.getApplicationContext(), userId);
					break;
				case google_plus:
					GAUtil.sendGooglePlusSignIn(context.getApplicationContext(), userId);
					break;
				default:
					GAUtil.sendSoundtrackerSignIn(context.getApplicationContext(), userId);
					break;
				}

				// The Mixpanel profile and sign-in event are sent only once the stored
				// registration condition holds. Any exception ends the background work here, which
				// skips the GA user id, log state and flag setup below.
				try {
					MixpanelUtil.saveRegistrationConditionParameters(profile);
					if (MixpanelUtil.registrationConditionSatisfied()) {
						MixpanelUtil.createUserProfile(user, profile);
						MixpanelUtil.trackSignIn(mSettings.getLoginType(), user.getId());
					}
				} 	
				catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
			GAUtil.initUserId(user);
			GAUtil.initLogState();
			GAUtil.FIND_FRIENDS_LAUNCH_FLAG = true;
		}
		return null;
	}

	/**
	 * The result is chosen by what getUser_2() returns at this point, not by whether
	 * doInBackground reached its end.
	 */
	protected void onPostExecute(Void result) {
		if (getSoundtrackerApplication(context).getUser_2() != null)
			signinListener.onLoginSuccess(getSoundtrackerApplication(context).getUser_2());
		else
			signinListener.onLoginError();
	}

	private SoundTrackerApplication getSoundtrackerApplication(Context context) {
		return (SoundTrackerApplication) context.getApplicationContext();
	}

}
