/*
 * Create-station screen for genres: it titles the shared layout with popular genres and places a
 * SearchGenreFragment in it.
 */
package fm.soundtracker;

import android.os.Bundle;

import fm.soundtracker.fragments.SearchGenreFragment;

public class SoundTrackerCreateStationGenreActivity extends SoundTrackerCreateStationAbsActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setTitle(R.string.popular_genres);
		replaceTopFragment(new SearchGenreFragment(), false, SearchGenreFragment.TAG);
	}
}
