/*
 * Enables hardware acceleration on an activity's window unless the device model or the incremental
 * build string is on a small exclusion list.
 */
package fm.soundtracker.util;

import android.os.Build;
import android.support.v7.app.ActionBarActivity;
import android.view.WindowManager;

public final class DeviceHelper {

    public static final String[] MODELS = {"HTC EVARE_UL", "HTC One X", "HTC One X+"};
    public static final String INCREMENTAL = "I9250JPLH2";

    public static final void turnOnHardwareAcceleration(ActionBarActivity activity) {
        boolean accelerate = true;
        // Only the list entries are trimmed; Build.MODEL must equal one of them exactly, letter
        // case included.
        for (String model : MODELS) {
            if (model.trim().equals(Build.MODEL)) {
                accelerate = false;
                break;
            }
        }
        if (INCREMENTAL.equals(Build.VERSION.INCREMENTAL)) {
            accelerate = false;
        }
        if (accelerate) {
            // A null activity makes the call do nothing. The flag is passed as both value and
            // mask, so only that bit changes.
            if (activity != null) {
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
						WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
        }
    }

}
