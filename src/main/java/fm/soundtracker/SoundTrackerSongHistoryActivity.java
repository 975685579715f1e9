package fm.soundtracker;

import android.os.Bundle;

import fm.soundtracker.fragments.SongHistoryFragment;

/**
 * Hosts the song history of the playing station.
 */
public class SoundTrackerSongHistoryActivity extends SoundtrackerLowLevelActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		replaceTopFragment(new SongHistoryFragment(), false, SongHistoryFragment.TAG);
	}
}
