package fm.soundtracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import fm.soundtracker.services.LocationChangeReceiver;
import fm.soundtracker.tasks.LocationTask;
import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.util.LocationUtil;

/**
 * Base for screens needing location: connects the location client from onStart to onStop, requests
 * periodic updates while the share_geo preference allows, and copies the last known location into
 * UIFacade.userLocation. The location manager's fixes go to LocationChangeReceiver.
 */
public abstract class SoundTrackerLocationActivity extends
		SoundTrackerAdActivity implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {

	LocationClient mLocationClient;
	LocationRequest mLocationRequest;
	boolean mUpdatesRequested;
	Location mCurrentLocation;
	SharedPreferences mPrefs;
	SharedPreferences.Editor mEditor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mLocationClient = new LocationClient(this, this, this);

		// Create the LocationRequest object
		mLocationRequest = LocationRequest.create();
		// Use balanced power accuracy
		mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		// 15 * 60 * 1000 = 900000 ms, so updates are requested every 15 minutes. The 30 second
		// fastest interval caps how often updates may arrive.
		mLocationRequest.setInterval(15 * 60 * 1000);

		// Set the fastest update interval to 30 seconds
		mLocationRequest.setFastestInterval(30 * 1000);
		// The fixes also go to LocationChangeReceiver, which reports them while share_geo is on.
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER, mLocationRequest.getInterval(), 0,
				PendingIntent.getBroadcast(this, 0, new Intent(this, LocationChangeReceiver.class), 0));

		// Open the shared preferences
		mPrefs = getSharedPreferences(
				"SoundTracker", Context.MODE_PRIVATE);
		mEditor = mPrefs.edit();
		// Start with updates on
		mUpdatesRequested = true;
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (mLocationClient != null) {
			// Connect the client.
			mLocationClient.connect();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first run stores true so later reads find a value. Otherwise the stored choice
		// replaces the flag set in onCreate.
		if (mPrefs.contains("share_geo")) {
			mUpdatesRequested = mPrefs
					.getBoolean("share_geo", true);
		} else {
			mEditor.putBoolean("share_geo", true);
			mEditor.commit();
		}

		// Sharing is off, so drop any location obtained earlier.
		if (!mUpdatesRequested) {
			mCurrentLocation = null;
		}

	}

	@Override
	protected void onPause() {
		// Save the current setting for updates
		mEditor.putBoolean("share_geo", mUpdatesRequested);
		mEditor.commit();
		super.onPause();
	}

	@Override
	protected void onStop() {

		if (mLocationClient != null) {
			// If the client is connected
			if (mLocationClient.isConnected()) {
				// Updates are removed while still connected; after disconnect the client cannot be
				// used again.
				stopLocationUpdates();
			}
			// After disconnect() is called, the client is considered "dead".
			mLocationClient.disconnect();
		}

		super.onStop();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Not needed here
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.d("SoundTrackerLocationActivity", "SoundTrackerLocationActivity onActivityResult");

		switch (requestCode) {
		// 9000 is the request code passed to startResolutionForResult. If resolution succeeded, a
		// LocationTask fetches the location.
		case 9000:
			switch (resultCode) {
			case Activity.RESULT_OK:
				new LocationTask(getApplicationContext(), true).execute();
				break;
			default:
				// Do nothing
				break;
			}
			break;
		default:
			// Do nothing
			break;
		}

		// Results are also forwarded to the fragment in content_frame. If no fragment is there,
		// the exception is caught and only logged.
		try {
			getSupportFragmentManager().findFragmentById(R.id.content_frame).onActivityResult(
					requestCode, resultCode, data);
		} catch (Exception e) {
			Log.d("Location", "Unknown request" + requestCode);
		}

	}

	/**
	 * The location client is ready
	 */
	@Override
	public void onConnected(Bundle dataBundle) {
		// If location updates were requested
		if (mUpdatesRequested) {
			startLocationUpdates();
			getLastLocation();
		}
	}

	/**
	 * Implementation of {@link GooglePlayServicesClient.ConnectionCallbacks}.
	 */
	@Override
	public void onDisconnected() {
		// Not needed here
	}

	/**
	 * Implementation of {@link GooglePlayServicesClient.OnConnectionFailedListener}.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

		if (connectionResult.hasResolution()) {
			try {

				// Start an Activity that tries to resolve the error
				connectionResult.startResolutionForResult(this, 9000);
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		}
	}

	private Location getLastLocation() {

		// If Google Play Services is available
		if (mLocationClient != null && servicesConnected()) {
			// Get the current location
			mCurrentLocation = mLocationClient.getLastLocation();

		}
		// Latitude goes into x and longitude into y. If no location is known, LocationTask is
		// started instead.
		if (mCurrentLocation != null) {
			UIFacade.userLocation.x = mCurrentLocation.getLatitude();
			UIFacade.userLocation.y = mCurrentLocation.getLongitude();
			Log.d("Location", "CurrentLocation: " + LocationUtil.getLatLng(getApplicationContext(), mCurrentLocation));
		} else{
			new LocationTask(getApplicationContext(), true).execute();
		}

		return mCurrentLocation;
	}

	/**
	 * Requests periodic location updates from Location Services.
	 */
	public void startLocationUpdates() {
		// The flag is set even when not connected, so onConnected will request updates once the
		// client connects.
		mUpdatesRequested = true;
		if (mLocationClient != null && servicesConnected()) {
			mLocationClient.requestLocationUpdates(mLocationRequest, this);
		}

	}

	/**
	 * In response to a request to stop updates, send a request to Location
	 * Services
	 */
	public void stopLocationUpdates() {
		mUpdatesRequested = false;
		if (mLocationClient != null && servicesConnected()) {
			mLocationClient.removeLocationUpdates(this);
		}
	}

	/**
	 * Check that Google Play services is available
	 */
	private boolean servicesConnected() {
		// Check that Google Play services is available
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		// If Google Play services is available
		if (ConnectionResult.SUCCESS == resultCode) {
			return true;
		}
		return false;
	}

	public static boolean checkLocationProviders(Context context, boolean showPopup){
		Log.d("checkLocationProviders", "checkLocationProviders 1");
		// Only GOOGLE builds check providers; every other store always gets true. The result is
		// false only when both GPS and network providers are off.
		if (AppReleaseSettings.STORE == AppReleaseSettings.Store.GOOGLE) {
			Log.d("checkLocationProviders", "checkLocationProviders 2");
			LocationManager manager = (LocationManager)context.getSystemService( Context.LOCATION_SERVICE );
			if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) && !manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) ) {
				if (showPopup) {
					showLocationServicesPopup(context);
				}
				return false;
			} else {
				return true;
			}
		} else {
			Log.d("checkLocationProviders", "checkLocationProviders 3");
			return true;
		}
	}

	public static void showLocationServicesPopup(final Context context) {
		// No popup for NOOK, BLACKBERRY or NOKIA builds. Any exception while building or showing
		// the dialog is printed and no dialog appears.
		if (AppReleaseSettings.STORE != AppReleaseSettings.Store.NOOK && AppReleaseSettings.STORE != AppReleaseSettings.Store.BLACKBERRY && AppReleaseSettings.STORE != AppReleaseSettings.Store.NOKIA) {
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);

				builder.setMessage(R.string.enable_location_services);
				// The user must answer yes or no; back does not dismiss it.
				builder.setCancelable(false);
				builder.setTitle(R.string.obtaining_location);
				builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						context.startActivity(intent);

					}
				}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
