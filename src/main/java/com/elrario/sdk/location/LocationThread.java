/*
 * Runs the country lookup on its own thread so the caller does not wait on the geocoder or the
 * network. run reads the last known location from LocationManager. With no location, it either
 * re-stores a country already held or calls CountryFetcher, and falls back to
 * CountryResolver.storeCountry(null) if the fetch fails. With a location, it copies the
 * coordinates into the shared DeviceLocation and calls CountryResolver.resolveCountry. It logs the
 * total run time either way.
 */
package com.elrario.sdk.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.elrario.sdk.config.DeviceLocation;
import com.elrario.sdk.log.Logger;

public final class LocationThread extends Thread {
	
	private Context context = null;
	private DeviceLocation state = null;

	public LocationThread(Context context, DeviceLocation location) {
		// The thread name is the same text that run uses as its log tag.
		super(decodeString(decodeSeed & 0x1d, decodeSeed & 0x1d, decodeSeed - 3));
		this.context = context;
		this.state = location;
	}

	@Override
	public final void run() {
		long startedAt = System.currentTimeMillis();
		try {
			byte serviceKey = encodedStrings[33];
			LocationManager locationmanager = (LocationManager) context.getSystemService(decodeString(serviceKey, serviceKey | 0x18, 76));
			// getLastKnownLocation requires location permission. Without it, a SecurityException
			// reaches the Throwable handler below.
			Location location = locationmanager.getLastKnownLocation(decodeString(encodedStrings[36], encodedStrings[34], 78));
			if (location == null) {
                // A stored code is reused only when it is non-empty and did not come from the
                // locale (2) or the built-in default (3). Re-storing it refreshes the timestamp
                // and sets the source to 0.
                boolean cached = !"".equals(this.state.countryCode)
                        && this.state.countrySource != 3
                        && this.state.countrySource != 2;
				if (cached) {
					CountryResolver.storeCountry(this.state.countryCode, this.state);
				} else {
					CountryFetcher countryfetcher = new CountryFetcher();
					// fetchWithRetry blocks through all its attempts. If none succeeds,
					// storeCountry(null) keeps a non-empty code or applies the locale fallback.
					if (!countryfetcher.fetchWithRetry(this.state))
						CountryResolver.storeCountry(null, this.state);
				}
			} else {
				try {
					this.state.longitude = location.getLatitude();
					this.state.latitude = location.getLongitude();
					int separatorKey = encodedStrings[21] + 1;
                    Logger.debug(decodeString(decodeSeed & 0x1d, decodeSeed & 0x1d, decodeSeed - 3), (decodeString(encodedStrings[9], separatorKey, separatorKey | 0x23)+this.state.longitude +decodeString(separatorKey, separatorKey, separatorKey))   + this.state.latitude);
				} catch (Exception exception) {
                    Logger.logException(decodeString(decodeSeed & 0x1d, decodeSeed & 0x1d, decodeSeed - 3), exception);
				}
				CountryResolver.resolveCountry(context, this.state);
			}
		} catch (Throwable throwable) {
            Logger.logException(decodeString(decodeSeed & 0x1d, decodeSeed & 0x1d, decodeSeed - 3), throwable);
		}
		long endedAt = System.currentTimeMillis();
        Logger.debug(decodeString(decodeSeed & 0x1d, decodeSeed & 0x1d, decodeSeed - 3), decodeString(encodedStrings[10], encodedStrings[7] - 1, decodeSeed + 5) + (endedAt - startedAt));
	}
	private static int decodeSeed=47;
	private static final byte[] encodedStrings={};
	// Decodes an obfuscated string from the byte table.
	private static String decodeString(int add, int xor, int size) {
    	int a=0;
        byte[] encstr=encodedStrings;
        // The output length is add + 1 and reading starts at table index 35 - xor. The running
        // value starts at size + 0x20 and adds each table byte minus six.
        byte[] ret = new byte[add + 1];
        int startingindex=34 - xor;
        int targetsize=ret.length-1;
        int xorfactor = 0x20+size;
        while (true){
            ret[a]=(byte)xorfactor;
            if (a==targetsize)
                break;
            xorfactor = xorfactor + encstr[startingindex+1] -6;a++;startingindex++;
        }
        return new String(ret,0).intern();
    }
    
}
