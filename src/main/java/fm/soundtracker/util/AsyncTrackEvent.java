/*
 * Fetches the signed-in user's info and profile in the background, then on the main thread saves
 * the profile's registration parameters through MixpanelUtil. Only if its registration condition
 * holds does it create the user profile and send the event with the id, category and properties
 * given to the constructor. UIFacade.getUser() must return a user when the task runs.
 */
package fm.soundtracker.util;

import android.os.AsyncTask;

import fm.soundtracker.data.Friend;
import fm.soundtracker.data.Profile;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

import org.json.JSONObject;

class AsyncTrackEvent extends AsyncTask<Void, Void, Void>{

	private long userId = 0;
	private String category;
	private JSONObject properties;
	private Friend user;
	private Profile profile;
	
	public AsyncTrackEvent(long userId, String category, JSONObject properties) {	
		this.userId = userId;
		this.category = category;
		this.properties = properties;
	}

	@Override
	protected Void doInBackground(Void... params) {
		user = SoundTrackerDAO.getInstance().getUserInfo(UIFacade.getUser());
		profile = SoundTrackerDAO.getInstance().getProfile(UIFacade.getUser().getId());		
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		MixpanelUtil.saveRegistrationConditionParameters(profile);
		if (MixpanelUtil.registrationConditionSatisfied()) {
			MixpanelUtil.createUserProfile(user, profile);
			MixpanelUtil.syncTrackEvent(userId, category, properties);
		}
	}
}
