package fm.soundtracker;

import android.os.Bundle;

import fm.soundtracker.fragments.ListenersFragment;

/**
 * Hosts the listeners of the station whose id is in the "stationId" extra; the fragment reads it.
 */
public class SoundTrackerStationListenersActivity extends SoundtrackerLowLevelActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		replaceTopFragment(new ListenersFragment(), false, ListenersFragment.TAG);
	}
}
