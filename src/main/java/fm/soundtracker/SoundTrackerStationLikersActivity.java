package fm.soundtracker;

import android.os.Bundle;

import fm.soundtracker.fragments.LikersFragment;

/**
 * Hosts the likers of the station whose id is in the "stationId" extra; the fragment reads it.
 */
public class SoundTrackerStationLikersActivity extends SoundtrackerLowLevelActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		replaceTopFragment(new LikersFragment(), false, LikersFragment.TAG);
	}
}
