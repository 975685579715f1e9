/*
 * Shows a NearbyFragment under the tag "nearby": it is centred on coordinates from the intent
 * extras when both are given, and otherwise built with its no-argument constructor.
 */
package fm.soundtracker;

import android.os.Bundle;
import android.text.TextUtils;

import fm.soundtracker.fragments.NearbyFragment;

public class SoundTrackerNearbyActivity extends SoundtrackerLowLevelActivity {

	public static final String LOCATION_NAME = "location_name";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		// Both coordinate keys are required; one alone falls through to the default fragment. The
		// place name becomes the subtitle only when it is non-empty.
		if (b != null && b.containsKey(LATITUDE) && b.containsKey(LONGITUDE)) {
			replaceTopFragment(new NearbyFragment(b.getDouble(LATITUDE), b.getDouble(LONGITUDE)),false, "nearby");
			if (b.containsKey(LOCATION_NAME) && !TextUtils.isEmpty(b.getString(LOCATION_NAME))) {
				getSupportActionBar().setSubtitle(b.getString(LOCATION_NAME));
			}
		} else {	
			replaceTopFragment(new NearbyFragment(), false, "nearby");
			
		}
	}
}
