package fm.soundtracker;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;

import fm.soundtracker.data.AppSettings;
import fm.soundtracker.fragments.LoginChooserFragment;

/**
 * Sign-in screen (action fm.soundtracker.intent.LOGIN). It starts with the login chooser; the
 * chooser pushes the e-mail, sign-up and social screens into content_frame.
 */
public class SoundTrackerLoginActivity extends SoundtrackerLowLevelActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			replaceTopFragment(new LoginChooserFragment(new AppSettings(this)), false, LoginChooserFragment.TAG);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The Facebook login opens its session on this activity, so its result goes back to it.
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(this, requestCode, resultCode, data);
		}
	}
}
