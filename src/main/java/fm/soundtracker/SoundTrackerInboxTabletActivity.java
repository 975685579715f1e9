/*
 * Opens the tablet inbox: reads an optional "owner" Friend and a chat id from the intent extras,
 * hands both to a new TabletInboxContainerFragment, and shows it as the top fragment, with ads
 * turned off for this screen.
 */
package fm.soundtracker;

import android.os.Bundle;

import fm.soundtracker.data.Friend;
import fm.soundtracker.fragments.TabletInboxContainerFragment;

public class SoundTrackerInboxTabletActivity extends SoundtrackerLowLevelActivity {
	public static final String CHAT_ID = "chat_id";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without extras the fragment receives chat id -1 and a null owner.
		long chat_id = -1L;
		Friend mOwner = null;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mOwner = (Friend) bundle.getParcelable("owner");
			chat_id = bundle.getLong(CHAT_ID);
		}
		
		TabletInboxContainerFragment tabletInboxContainerFragment = new TabletInboxContainerFragment();
		tabletInboxContainerFragment.setChatId(chat_id);
		tabletInboxContainerFragment.setChatOwner(mOwner);
		
		replaceTopFragment(tabletInboxContainerFragment, false, TabletInboxContainerFragment.class.getSimpleName());
	}

	@Override
	public boolean isAdsEnabled() {
		return false;
	}
}
