package fm.soundtracker;

import android.os.Bundle;

import fm.soundtracker.data.Friend;
import fm.soundtracker.fragments.ChatFragment;

/**
 * Chat with the user in the "owner" extra; "chat_id" names the thread, or ChatFragment.NEW_CHAT
 * for a new one.
 */
public class SoundTrackerChatActivity extends SoundtrackerLowLevelActivity {

	private ChatFragment mChat;
	private Friend mOwner;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mOwner = getIntent().getParcelableExtra("owner");
		mChat = new ChatFragment();
		mChat.setUser(mOwner);
		mChat.setChatId(getIntent().getLongExtra("chat_id", ChatFragment.NEW_CHAT));
		replaceTopFragment(mChat, false, "chat");
	}

	@Override
	public void onStart() {
		super.onStart();
		// The fragment is attached by now; the title shows who the chat is with.
		if (mOwner != null) {
			mChat.populateActionBar(mOwner);
		}
	}
}
