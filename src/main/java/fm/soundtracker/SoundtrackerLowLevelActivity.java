package fm.soundtracker;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.androidquery.AQuery;
import com.facebook.UiLifecycleHelper;

import fm.soundtracker.util.DeviceHelper;

/**
 * Base of the secondary screens. It shows main_fragment, so a subclass can put its fragment into
 * content_frame right after onCreate, and its home button goes back.
 */
public class SoundtrackerLowLevelActivity extends SoundTrackerBaseActivity {

	public enum Mode {
		DEFAULT,
		/** The window is hardware accelerated where the device allows it. */
		OPTIMISED
	}

	/**
	 * Read in onCreate, so a subclass sets it in its constructor.
	 */
	protected Mode mMode = Mode.DEFAULT;
	protected AQuery mAquary;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mMode == Mode.OPTIMISED) {
			DeviceHelper.turnOnHardwareAcceleration(this);
		}
		setContentView(R.layout.main_fragment);
		mAquary = new AQuery(this);
		initActionBar(getSupportActionBar());
	}

	protected void initActionBar(ActionBar actionBar) {
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Only the player shares through Facebook dialogs; other screens have no helper.
	 */
	public UiLifecycleHelper getFacebookUiHelper() {
		return null;
	}
}
