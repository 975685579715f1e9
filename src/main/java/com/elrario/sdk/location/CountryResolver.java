/*
 * Turns the coordinates in a DeviceLocation into a country code and records where that code came
 * from. resolveCountry asks the Android Geocoder for one address. It falls back to GeoLookup's web
 * request when the geocoder returns nothing, gives no country code, or throws. It then passes the
 * result to storeCountry, which picks the final code and source marker and stamps the time.
 */
package com.elrario.sdk.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.elrario.sdk.config.DeviceLocation;
import com.elrario.sdk.log.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Locale;

public final class CountryResolver {

	public static void resolveCountry(Context context, DeviceLocation location) {

		String s = null;
		try {
			Geocoder geocoder = new Geocoder(context);
			// At most one address is requested. A Geocoder failure such as an IOException sends
			// control to the fallback in the catch block.
			List<Address> addresses = geocoder.getFromLocation(location.longitude, location.latitude, 1);
			if (addresses != null && addresses.size() > 0) {
				s = addresses.get(0).getCountryCode();
				if (s == null) {
					s = GeoLookup.requestCountryCode(location.longitude, location.latitude);
				}
			} else {
				s = GeoLookup.requestCountryCode(location.longitude, location.latitude);
			}
		} catch (Exception exception) {
            // The fallback runs before the logging, so the web result is kept even though the
            // geocoder failed.
            s = GeoLookup.requestCountryCode(location.longitude, location.latitude);
            int tagKey = encodedStrings[1] - 1;
            String tag = decodeString(84, tagKey, tagKey - 4);
            byte messageKey = encodedStrings[39];
            String message = decodeString(28, messageKey, messageKey | 0x10);
            StringWriter stringwriter = new StringWriter();
            exception.printStackTrace(new PrintWriter(stringwriter));
            Logger.warn(tag, message + stringwriter.toString());
		}
		storeCountry(s, location);
	}
	
	// countrySource: 0 = from coordinates, 2 = from the device locale, 3 = built-in default
	public static void storeCountry(String s, DeviceLocation location) {
		// Any non-null code, even an empty one, replaces the stored code and gets source 0.
		if (s != null) {
            byte tagKey = encodedStrings[39];
            Logger.debug(decodeString(tagKey, tagKey | 0x1d, decodeSeed & 0x5f), decodeString(encodedStrings[22], 27, encodedStrings[18] + 1) + s);
			location.countrySource = 0;
			location.countryCode = s;
		} else if ("".equals(location.countryCode)) {
			s = Locale.getDefault().getCountry();
			if (s != null) {
                byte tagKey = encodedStrings[39];
                Logger.debug(decodeString(tagKey, tagKey | 0x1d, decodeSeed & 0x5f), decodeString(103, 28, encodedStrings[39]) + s);
				location.countrySource = 2;
			} else {
				s = decodeString(-encodedStrings[23], 40, encodedStrings[39]);
				location.countrySource = 3;
                byte tagKey = encodedStrings[39];
                Logger.debug(decodeString(tagKey, tagKey | 0x1d, decodeSeed & 0x5f), decodeString(-encodedStrings[35], encodedStrings[3], encodedStrings[18] + 1) + s);
			}
			location.countryCode = s;
		}
		// Runs on every path, so each call refreshes the timestamp even when the code and source
		// are unchanged.
		location.timestamp = System.currentTimeMillis();
	}
	private static int decodeSeed=178;
	private static final byte[] encodedStrings={};
	// Decodes an obfuscated string from the byte table.
	private static String decodeString(int add, int xor, int size) {
    	int a=0;
        byte[] encstr=encodedStrings;
        // The output length is 42 - xor and reading starts at table index add + 4. The running
        // value starts at 0x55 - size and drops by each table byte plus one.
        byte[] ret = new byte[42 - xor];
        int startingindex=add + 3;
        int targetsize=ret.length-1;
        int xorfactor = 0x55-size;
        while (true){
            ret[a]=(byte)xorfactor;
            if (a==targetsize)
                break;
            xorfactor = xorfactor - encstr[startingindex+1] +-1;a++;startingindex++;
        }
        return new String(ret,0).intern();
    }
}
