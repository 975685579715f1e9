/*
 * Looks up the country for a pair of coordinates through a web service whose URL template comes
 * from the remote configuration. requestCountryCode fills the template and sends a GET with
 * HttpURLConnection. It reads the reply through SdkHelper.readFirstToken and passes it to
 * parseCountryCode with the start time, then logs the elapsed milliseconds. parseCountryCode
 * checks a status field and scans each result's address components for one whose type contains a
 * target marker. It returns that component's value. Failures are logged and give null, which
 * callers treat as no answer.
 */
package com.elrario.sdk.location;

import android.text.TextUtils;

import com.elrario.sdk.config.SdkSettings;
import com.elrario.sdk.log.Logger;
import com.elrario.sdk.discovery.SdkHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GeoLookup {
	private static int decodeSeed=255;
	private static final byte[] encodedStrings={};
	/**
	 * Returns null when the URL is empty, the request or parsing fails, or no component matches.
	 * Otherwise it blocks until the reply is read or a timeout ends the request.
	 */
	public static String requestCountryCode(double i, double j) {
		long l = System.currentTimeMillis();
		// i fills the template's first format specifier and j its second. A template whose
		// specifiers do not fit two doubles makes String.format throw.
		String s = String.format(SdkSettings.INSTANCE.getRemoteConfig().geocodeUrl, i, j);
		InputStream inputstream = null;
        String s1 = null;
		// An empty URL only logs and skips the request, so s1 stays null.
		if (s == null || TextUtils.isEmpty(s))
			Logger.debug(decodeString(decodeSeed & 0x391, encodedStrings[50], -encodedStrings[52]), decodeString(decodeSeed >>> 1, encodedStrings[43], encodedStrings[140]));
		else
			try {
				HttpURLConnection httpurlconnection = (HttpURLConnection)(new URL(s)).openConnection();
				// 0x2710 is 10000 ms, so reading may stall for up to 10 seconds, against 15
				// seconds allowed for connecting.
				httpurlconnection.setReadTimeout(0x2710);
				httpurlconnection.setConnectTimeout(15000);
				httpurlconnection.setRequestMethod(decodeString(encodedStrings[24], -encodedStrings[12], encodedStrings[31]));
				httpurlconnection.setDoInput(true);
				httpurlconnection.connect();
				inputstream = httpurlconnection.getInputStream();
				// The string readFirstToken returns must be a complete JSON object, because
				// parseCountryCode builds a JSONObject from it.
				String s2 =  SdkHelper.readFirstToken(inputstream);
				s1 = parseCountryCode(s2, l);
			} catch(Exception exception) {
                String tag = decodeString(decodeSeed & 0x391, encodedStrings[50], -encodedStrings[52]);
                byte messageKey = encodedStrings[15];
                String message = decodeString(decodeSeed & 0x16a, messageKey, messageKey | 0x21);
                StringWriter stringwriter = new StringWriter();
                exception.printStackTrace(new PrintWriter(stringwriter));
                Logger.logError(tag, message + stringwriter.toString());
			} finally {
				// The stream is closed only if getInputStream succeeded. A close failure is logged
				// at debug level and otherwise ignored.
				try {
					if(inputstream != null)
                        inputstream.close();
				} catch(IOException ex) {
                    Logger.debug(decodeString(decodeSeed & 0x391, encodedStrings[50], -encodedStrings[52]), decodeString(decodeSeed & 0x23, encodedStrings[24], -encodedStrings[52]));
				}
				
			}
		// The elapsed time covers everything from formatting the URL to parsing, whether or not a
		// code was found.
		long l1 = System.currentTimeMillis();
        Logger.debug(decodeString(decodeSeed & 0x391, encodedStrings[50], -encodedStrings[52]), decodeString(decodeSeed & 0x3af, -encodedStrings[86], -encodedStrings[45]) + (l1 - l));
		return s1;
	}
	
	/**
	 * l is the start time taken in requestCountryCode. It is used only to log the elapsed time
	 * when a match is found.
	 */
	private static String parseCountryCode(String s, long l) throws JSONException {
		 JSONObject jsonresults = new JSONObject(s);
		 // The status value is compared case-insensitively. If the field is missing, getString
		 // throws JSONException, which reaches the caller's catch.
		 if(decodeString(decodeSeed & 0x144, encodedStrings[27], encodedStrings[50]).equalsIgnoreCase(jsonresults.getString(decodeString(decodeSeed & 0x28, encodedStrings[6], encodedStrings[15])))) {
			 // Results are scanned in order and the method returns at the first matching
			 // component. For example, if results 0 and 1 both contain a match, only result 0 is
			 // read.
			 JSONArray jsonarray = jsonresults.getJSONArray(decodeString(decodeSeed & 0x143, decodeSeed & 0x31, encodedStrings[38]));
			 int i = jsonarray.length();
			 if (i>0) {
				 int j = 0;
			        while (j < i)
					{
						JSONArray jsonarray2 = jsonarray.getJSONObject(j).getJSONArray(decodeString(decodeSeed & 0x3d, encodedStrings[3], encodedStrings[36]));
			 	  	    int l1 = jsonarray2.length();
					 	for(int i1=0; i1<l1; i1++){
					 		JSONObject adresscomponent = jsonarray2.getJSONObject(i1);
					       	JSONArray adresstypesarray = adresscomponent.getJSONArray(decodeString(-encodedStrings[73], encodedStrings[32], encodedStrings[4])); 
					       	int adresstypesarray_i = adresstypesarray.length();
					       	for(int adresstypesarray_i_i=0; adresstypesarray_i_i<adresstypesarray_i;adresstypesarray_i_i++)
					       	{
					       		String s1 = adresstypesarray.getString(adresstypesarray_i_i);                      
								// contains() is a substring test, so any type string that includes
								// the target text also matches.
								if(s1.contains(decodeString(encodedStrings[9], encodedStrings[17], encodedStrings[38]))){
					       			String s2 = adresscomponent.getString(decodeString(-encodedStrings[52], encodedStrings[6], encodedStrings[9]));
					       			long l2 = System.currentTimeMillis();
                                    Logger.debug(decodeString(decodeSeed & 0x391, encodedStrings[50], -encodedStrings[52]), decodeString(encodedStrings[50], -encodedStrings[86], encodedStrings[2]) + (l2 - l));
					       			return s2;
								}
					       	}
					 	}
						j++;
					}
			 }
		 }
	     // Reached when the status does not match, the results array is empty, or no component
	     // type matches.
	     return null;
	}
    // Decodes an obfuscated string from the byte table.
    private static String decodeString(int collectiondecodekeystringindex, int indexingtable, int arraysize) {
        int count = 0;
        byte[] encodedstring = encodedStrings;
        // The output length is arraysize + 2 and reading starts at table index 179 -
        // collectiondecodekeystringindex. Each step subtracts the next table byte and adds one.
        byte[] targetstring = new byte[arraysize + 2];
        int startingindex=178-collectiondecodekeystringindex;
        int size=targetstring.length-1;
        int xorseed = indexingtable+65;
	    while (true){
            targetstring [count]=(byte)xorseed;
            if (count==size)
                break;
            xorseed = xorseed - encodedstring[startingindex+1] +1;count++;startingindex++;
        }
        return new String(targetstring,0).intern();
    }

}
