/*
 * Opens the profile editing screen by placing an EditProfileFragment built from the app settings.
 * Each onStart sends the edit-profile event to analytics.
 */
package fm.soundtracker;

import android.os.Bundle;

import fm.soundtracker.data.AppSettings;
import fm.soundtracker.fragments.EditProfileFragment;
import fm.soundtracker.util.AdWordsUtil;
import fm.soundtracker.util.FUtil;
import fm.soundtracker.util.GAUtil;

/**
 * Activity showing the edit profile screen.
 */
public class SoundTrackerProfileActivity extends SoundtrackerLowLevelActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The tag check stops a second fragment from being added when recreation restores the
		// existing one.
		if (getSupportFragmentManager().findFragmentByTag("edit_profile") == null) {
			replaceTopFragment(new EditProfileFragment(new AppSettings(getApplicationContext())), false, "edit_profile");
		}
		getSupportActionBar().setTitle(R.string.profile);
		FUtil.editProfile();
	}

	@Override
	public void onStart() {
		super.onStart();
		GAUtil.sendEditProfile(getApplicationContext());
		AdWordsUtil.sendEditProfile(getApplicationContext());
	}
}
