/*
 * Adds a tag for the station id in args[0] through the DAO, and returns the DAO's result. It then
 * records a like for that station through FacebookUtil and FUtil whether or not the DAO call
 * succeeded.
 */
package fm.soundtracker.tasks;

import fm.soundtracker.data.Station;
import fm.soundtracker.util.FUtil;
import fm.soundtracker.util.FacebookUtil;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

public class StationTagTask extends  StationTask{
	@Override
	protected Boolean doInBackground(Long... args) {
		SoundTrackerDAO dao = SoundTrackerDAO.getInstance();
		boolean success = (dao.addStationTag(args[0]));
		
		// A bare Station carrying only its id is what the like action receives.
		Station station = new Station();
		station.setStationId(args[0]);
		FacebookUtil.actionLikeStation(station);
		FUtil.likeStation();
		return success;
	}
}
