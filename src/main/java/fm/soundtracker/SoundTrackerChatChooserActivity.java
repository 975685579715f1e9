package fm.soundtracker;

import android.os.Bundle;

import fm.soundtracker.data.Friend;
import fm.soundtracker.fragments.ChatChooser;

/**
 * Lists the chats with the user in the "owner" extra.
 */
public class SoundTrackerChatChooserActivity extends SoundtrackerLowLevelActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Friend owner = getIntent().getParcelableExtra("owner");
		replaceTopFragment(new ChatChooser(owner), false, ChatChooser.TAG);
	}
}
