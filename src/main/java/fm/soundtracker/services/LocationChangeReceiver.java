/*
 * Receives location-update broadcasts and forwards the Location to SoundTrackerDAO.reportLocation.
 * This happens only when the intent carries LocationManager.KEY_LOCATION_CHANGED and location
 * sharing is enabled in AppSettings; otherwise the broadcast is ignored.
 */
package fm.soundtracker.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import fm.soundtracker.data.AppSettings;
import fm.soundtracker.webservices.connectivity.SoundTrackerDAO;

public class LocationChangeReceiver extends android.content.BroadcastReceiver {

    protected static String TAG = "LocationChangedReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String key = LocationManager.KEY_LOCATION_CHANGED;
        // Settings are read again for each broadcast, so turning sharing on or off takes effect
        // from the next update.
        AppSettings appSettings = new AppSettings(context);
        if (intent.hasExtra(key) && appSettings.isLocationSharingEnabled()) {
            Location location = (Location) intent.getExtras().get(key);
            SoundTrackerDAO.getInstance(context).reportLocation(location);
        }
    }
}
