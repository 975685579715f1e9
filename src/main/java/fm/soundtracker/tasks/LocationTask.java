/*
 * Reads the device location off the UI thread and stores it in the shared UIFacade.userLocation.
 * Returns false when no location is available or reading it throws. onPostExecute adds nothing to
 * the base behavior.
 */
package fm.soundtracker.tasks;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import fm.soundtracker.ui.UIFacade;
import fm.soundtracker.util.LocationUtil;

public class LocationTask extends AsyncTask<Void, Void, Boolean>
{
	Context mContext;
    double mLatitude;
    double mLongitude;
    
	public LocationTask(Context context, boolean cancelOnClose)
	{
		mContext = context;
	}
	
	@Override
	protected Boolean doInBackground(Void... arg)
	{
		Location loc = LocationUtil.getLocation(mContext);
		try {
			if( loc == null)
				return false;
			else {
				mLatitude = loc.getLatitude();
				mLongitude = loc.getLongitude();
				setCoords(mLatitude, mLongitude);	        
				Log.d("Location3", loc.toString());
				return true;
			}
    	} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
	
	private void setCoords(double lat, double lon){
		// A coordinate of exactly 0.0 on either axis counts as unset, so such a fix leaves the
		// previous userLocation in place.
		if(lat != 0.0 && lon != 0.0){
			Log.d("Location", "UIFacade OK");
    		// x holds latitude and y holds longitude, written from the background thread.
    		UIFacade.userLocation.x = lat;
    		UIFacade.userLocation.y = lon;
    	}
	}	

	@Override
	protected void onPostExecute(Boolean location) {
		super.onPostExecute(location);
	}
}
