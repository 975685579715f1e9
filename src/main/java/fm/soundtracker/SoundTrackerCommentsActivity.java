/*
 * Shows a station's comments in a StationCommentsInfoFragment and reports every start of the
 * screen to both analytics helpers.
 */
package fm.soundtracker;

import android.os.Bundle;

import fm.soundtracker.fragments.StationCommentsInfoFragment;
import fm.soundtracker.util.AdWordsUtil;
import fm.soundtracker.util.GAUtil;

public class SoundTrackerCommentsActivity extends
		SoundtrackerLowLevelActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		replaceTopFragment(new StationCommentsInfoFragment(), false, StationCommentsInfoFragment.TAG);
	}

	@Override
	public void onStart() {
		super.onStart();
		// onStart runs each time the screen becomes visible again, so these events are sent on
		// every return and not only once.
		GAUtil.sendChatsWithUser(getApplicationContext());
		AdWordsUtil.sendChatsWithUser(getApplicationContext());
	}
}
