/*
 * Shows an ArtistInfoFragment as the top fragment, tagged "artist", when the activity is created.
 */
package fm.soundtracker;

import android.os.Bundle;

import fm.soundtracker.fragments.ArtistInfoFragment;

public class SoundTrackerArtistActivity extends SoundtrackerLowLevelActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		replaceTopFragment(new ArtistInfoFragment(),false,"artist");
		
	}
	
}
