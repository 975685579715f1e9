/*
 * Shows the result of a music recognition by passing this activity's intent extras to a
 * DiscoveryShowResultFragment as its arguments. The public constants name an extra key, its three
 * action codes and a key for adding a song, for code that builds the intent; this class itself
 * never reads them.
 */
package fm.soundtracker;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import fm.soundtracker.fragments.DiscoveryShowResultFragment;

public class SoundTrackerDiscoveryResultActivity extends
		SoundtrackerLowLevelActivity {

	public static final String TAG = "SoundTrackerDiscoveryResultActivity";
	public static final String EXTRA_ACTION = "ResultActivityExtraAction";

	public static final int ACTION_NONE = 0;
	public static final int ACTION_OPEN_ARTIST = 1;
	public static final int ACTION_CREATE_STATION = 2;

	public static final String ADD_NEW_SONG = "AddNewSong";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.recognize);

		// The retained fragment comes back by itself after a configuration change.
		if (savedInstanceState == null) {
			Fragment fragment = new DiscoveryShowResultFragment();
			fragment.setArguments(getIntent().getExtras());
			replaceTopFragment(fragment, false, "DiscoveryShowResultFragment");
		}
	}
}
