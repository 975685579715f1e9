package fm.soundtracker;

import android.os.Bundle;

import fm.soundtracker.fragments.OnAirListenersFragment;

/**
 * Hosts the on-air listeners of the station whose id is in the "stationId" extra; the fragment reads it.
 */
public class SoundTrackerStationOnAirListenersActivity extends SoundtrackerLowLevelActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		replaceTopFragment(new OnAirListenersFragment(), false, OnAirListenersFragment.TAG);
	}
}
