/*
 * Checks map support. Google Maps counts as installed when the package manager finds its package,
 * and Amazon maps as supported when its MapView class loads; any exception yields false.
 */
package fm.soundtracker.util;

import android.content.Context;

public class MapUtils {

	public static boolean isGoogleMapsInstalled(final Context context) {
		boolean mGoogleMapsInstalled = false;
		try {
			context.getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
			mGoogleMapsInstalled = true;
		} catch (Exception e) {
			mGoogleMapsInstalled = false;
		}

		return mGoogleMapsInstalled;
	}

	public static boolean isAmazonMapSupported() {
		boolean isSupport = false;
		try {
			Class.forName("com.amazon.geo.maps.MapView");
			isSupport = true;
		} catch (Exception ex) {
			isSupport = false;
		}
		return isSupport;
	}
}
