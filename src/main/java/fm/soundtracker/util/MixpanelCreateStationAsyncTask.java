/*
 * Reports a station creation to Mixpanel from a background task. doInBackground loads the current
 * user and their profile through SoundTrackerDAO into fields. onPostExecute, on the UI thread,
 * saves registration parameters from that profile, and only if the registration condition then
 * holds does it create the profile and track the creation and the start.
 */
package fm.soundtracker.util;

import android.os.AsyncTask;

import fm.soundtracker.data.Friend;
import fm.soundtracker.data.Profile;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

class MixpanelCreateStationAsyncTask extends AsyncTask<Void, Void, Void> {
	
	private long stationId = 0;
	private Friend user;
	private Profile profile;
	
	public MixpanelCreateStationAsyncTask(long stationId) {
		this.stationId = stationId;
	}

	@Override
	protected Void doInBackground(final Void... params) {
		user = SoundTrackerDAO.getInstance().getUserInfo(UIFacade.getUser());
		// Uses the user fetched just above, so these two calls must stay in this order.
		profile = SoundTrackerDAO.getInstance().getProfile(user.getId());
		return null;
	}
	
	@Override
	protected void onPostExecute(final Void result) {
		super.onPostExecute(result);
		MixpanelUtil.saveRegistrationConditionParameters(profile);
		if (MixpanelUtil.registrationConditionSatisfied()) {
			MixpanelUtil.createUserProfile(user, profile);
			MixpanelUtil.trackCreateStation(user.getId(), stationId);
			MixpanelUtil.trackStationStart(user.getId(), stationId);
		}
	}
	
}
