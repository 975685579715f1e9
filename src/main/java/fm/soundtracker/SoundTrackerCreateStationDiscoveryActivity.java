/*
 * Create-station screen for music recognition: it titles the shared layout and places a
 * DiscoveryMusicFragment in it.
 */
package fm.soundtracker;

import android.os.Bundle;

import fm.soundtracker.fragments.DiscoveryMusicFragment;

public class SoundTrackerCreateStationDiscoveryActivity extends SoundTrackerCreateStationAbsActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setTitle(R.string.recognize);
		replaceTopFragment(new DiscoveryMusicFragment(), false, "DiscoveryMusicFragment");
	}
}
