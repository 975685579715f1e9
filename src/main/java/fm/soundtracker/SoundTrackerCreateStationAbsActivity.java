/*
 * Base for the create-station screens: it sets the shared create-station layout, into which each
 * subclass then places its own fragment.
 */
package fm.soundtracker;

import android.os.Bundle;

public class SoundTrackerCreateStationAbsActivity extends SoundtrackerLowLevelActivity {
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_fragment_create_station);
    }
}
