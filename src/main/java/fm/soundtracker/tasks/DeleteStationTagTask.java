/*
 * Removes the tag for the station id in args[0] through the DAO in the background, and returns its
 * success flag to StationTask.onPostExecute.
 */
package fm.soundtracker.tasks;

import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

public class DeleteStationTagTask extends StationTask {
	
	@Override
	protected Boolean doInBackground(Long... args) {
		return SoundTrackerDAO.getInstance().deleteStationTag(args[0]);
	}
}
