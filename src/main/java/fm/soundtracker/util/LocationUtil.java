package fm.soundtracker.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public final class LocationUtil {

	private LocationUtil() {
	}

	/**
	 * The newest last known location of the enabled providers; null when none has one or the app
	 * may not read the location.
	 */
	public static Location getLocation(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		if (manager == null) {
			return null;
		}
		for (String provider : manager.getProviders(true)) {
			try {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
		return best;
	}

	/**
	 * The location as "latitude,longitude".
	 */
	public static String getLatLng(Context context, Location location) {
		return location.getLatitude() + "," + location.getLongitude();
	}
}
