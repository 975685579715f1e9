package fm.soundtracker;

import android.os.Bundle;

import fm.soundtracker.fragments.FriendsSearchFragment;

/**
 * Hosts the friend search; started for result 101, it answers RESULT_OK once a friend was followed.
 */
public class SoundTrackerFriendsSearchActivity extends SoundtrackerLowLevelActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		replaceTopFragment(new FriendsSearchFragment(), false, FriendsSearchFragment.TAG);
	}
}
