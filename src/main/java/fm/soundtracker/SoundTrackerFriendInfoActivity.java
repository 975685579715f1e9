/*
 * Shows a friend's profile grid for the Friend passed under the OWNER extra and reports every
 * start to both analytics helpers. Without extras, or without that key, no fragment is added.
 */
package fm.soundtracker;

import android.os.Bundle;

import fm.soundtracker.data.Friend;
import fm.soundtracker.fragments.FriendInfoGridFragment;
import fm.soundtracker.util.AdWordsUtil;
import fm.soundtracker.util.GAUtil;

public class SoundTrackerFriendInfoActivity extends
		SoundtrackerLowLevelActivity {
	/**
	 * Extra key for the profile's Friend; SoundTrackerFriendsActivity reads the same key.
	 */
	public static final String OWNER = "owner";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			if (extras.containsKey(OWNER)) {
				Friend friend = extras.getParcelable(OWNER);

				FriendInfoGridFragment fragment = new FriendInfoGridFragment();
				fragment.setFriend(friend);
				replaceTopFragment(fragment, false, "FriendInfoGridFragmentNew");
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		GAUtil.sendProfile(getApplicationContext());
		AdWordsUtil.sendProfile(getApplicationContext());
	}

}
