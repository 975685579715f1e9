package fm.soundtracker;

import android.os.Bundle;

import fm.soundtracker.fragments.ArtistFromMusicInfoFragment;

/**
 * Shows the artist whose id is in the "artistId" extra.
 */
public class SoundTrackerArtistFromMusicInfoActivity extends SoundtrackerLowLevelActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArtistFromMusicInfoFragment fragment = new ArtistFromMusicInfoFragment();
		fragment.setArtistId(getIntent().getLongExtra("artistId", 0));
		replaceTopFragment(fragment, false, ArtistFromMusicInfoFragment.TAG);
	}
}
