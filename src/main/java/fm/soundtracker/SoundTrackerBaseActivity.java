package fm.soundtracker;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;

import fm.soundtracker.advertising.InterstitialUtils;
import fm.soundtracker.data.Friend;
import fm.soundtracker.services.SoundTrackerMusicService;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.util.Navigator;

/**
 * Base of the app's own screens: swaps fragments in R.id.content_frame, passes back presses to the
 * visible fragment and tells the application and the music service when the app is in front.
 */
public class SoundTrackerBaseActivity extends SoundTrackerChromecastActivity {

	/**
	 * Set by Navigator.backPressed when the user leaves with music playing; the playback
	 * notification is then posted as the screen goes away.
	 */
	public static boolean shouldNotify = false;

	/**
	 * Implemented by the fragments shown in content_frame.
	 */
	public interface Callbacks {
		void onBackPressedCallback();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SoundTrackerApplication.activityResumed();
		SoundTrackerApplication.setCurrentActivity(this);
		shouldNotify = false;
		// An interstitial that fell due while the app was in the background is shown now.
		SoundTrackerMusicService service = UIFacade.getMusicService();
		if (service != null && service.isShowInterstitialAfterBackground()) {
			service.setShowInterstitialAfterBackground(false);
			InterstitialUtils.displayInterstitial(this);
		}
	}

	@Override
	protected void onPause() {
		SoundTrackerApplication.activityPaused();
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// No screen of the app came to the front: the playback notification the service held
		// back while the app was visible is posted now.
		SoundTrackerMusicService service = UIFacade.getMusicService();
		if (!SoundTrackerApplication.isActivityVisible() && service != null && service.getCurrentSong() != null
				&& (shouldNotify || service.isSendNotificationOnBackground())) {
			service.notifySongPlay();
			shouldNotify = false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_now_playing, menu);
		return true;
	}

	@Override
	public void onBackPressed() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (fragment instanceof Callbacks && fragment.isVisible()) {
			((Callbacks) fragment).onBackPressedCallback();
		}
		// False means the exit dialog is showing.
		if (Navigator.backPressed(this)) {
			super.onBackPressed();
		}
	}

	/**
	 * Puts the fragment into content_frame under the tag; the tag also names the back stack entry.
	 */
	public void replaceTopFragment(Fragment fragment, boolean addToBackStack, String tag) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.content_frame, fragment, tag);
		if (addToBackStack) {
			transaction.addToBackStack(tag);
		}
		transaction.commit();
	}

	/**
	 * The signed-in user, or null for a guest.
	 */
	public Friend getUser_2() {
		return ((SoundTrackerApplication) getApplication()).getUser_2();
	}
}
