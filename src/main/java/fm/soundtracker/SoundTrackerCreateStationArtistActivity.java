/*
 * Create-station screen for artist search: it titles the shared layout and places a
 * SearchArtistFragment in it.
 */
package fm.soundtracker;

import android.os.Bundle;

import fm.soundtracker.fragments.SearchArtistFragment;

public class SoundTrackerCreateStationArtistActivity extends SoundTrackerCreateStationAbsActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setTitle(R.string.artists);
		replaceTopFragment(new SearchArtistFragment(), false, SearchArtistFragment.TAG);
	}
}
