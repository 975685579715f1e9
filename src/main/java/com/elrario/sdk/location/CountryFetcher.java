/*
 * Tries to fill a DeviceLocation's country code from a JSON web service whose URL comes from
 * SdkSettings' remote configuration. fetchWithRetry makes up to three calls to fetchOnce and calls
 * SdkHelper.sleepSeconds(10) between them, but not after the last one. fetchOnce builds an Apache
 * HttpClient with 15-second timeouts and sends a GET. On a 200 reply it parses the body and writes
 * the code, source marker 1 and the current time into the caller's DeviceLocation. The returned
 * boolean only reports whether one of those writes happened.
 */
package com.elrario.sdk.location;

import com.elrario.sdk.config.DeviceLocation;
import com.elrario.sdk.config.SdkSettings;
import com.elrario.sdk.log.Logger;
import com.elrario.sdk.discovery.SdkHelper;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public final class CountryFetcher {
	/**
	 * Blocks the calling thread for the attempts and the pauses between them, and returns true as
	 * soon as one attempt succeeds.
	 */
	public final boolean fetchWithRetry(DeviceLocation location)
	{
        // tries counts finished attempts. The loop ends only on success or through the check at
        // its top once tries reaches totalTries.
        int totalTries = 3, tries = 0;
		boolean flag = false;
		do {
            try {
                if (tries >= totalTries)
                    return flag;
                if (fetchOnce(location)) {
                    flag = true;
                    return flag;
                }
                // There is no pause after the third attempt (tries == 2) because no retry follows
                // it.
                if(tries < (totalTries - 1)) {
                    SdkHelper.sleepSeconds(10);
                }
            } catch(Exception exception) {
                // An exception from fetchOnce or from the pause is logged and still uses up one of
                // the three tries.
                Logger.warn(decodeString(29, encodedStrings[14], encodedStrings[71]), decodeString(61, encodedStrings[26], -encodedStrings[19]));
                if(tries < (totalTries - 1)) {
                    SdkHelper.sleepSeconds(10);
                }
            }
			tries++;
        } while(true);
	}
	
	/**
	 * Returns true only when the reply had status 200 and its body parsed as JSON with the
	 * expected key. Each failure path logs and returns false.
	 */
	private static boolean fetchOnce(DeviceLocation location)
	{
		boolean flag = false;
        HttpResponse httpresponse = null;
		ByteArrayOutputStream bytearrayoutputstream;
        HttpClient httpclient;
		HttpGet httpget;
		
		try {
            BasicHttpParams basichttpparams = new BasicHttpParams();
            // Both values are in milliseconds: 15 seconds to connect and 15 seconds of socket
            // inactivity while reading.
            HttpConnectionParams.setConnectionTimeout(basichttpparams, 15000);
            HttpConnectionParams.setSoTimeout(basichttpparams, 15000);
            httpclient = new DefaultHttpClient(basichttpparams);
            httpget = new HttpGet(SdkSettings.INSTANCE.getRemoteConfig().countryUrl);
		} catch(Exception exception) {
            // A failure while building the client or request, such as a malformed URL in the
            // remote configuration, ends the attempt before any network call.
            Logger.warn(decodeString(29, encodedStrings[14], encodedStrings[71]), decodeString(encodedStrings[26], encodedStrings[27], encodedStrings[43]));
            return flag;
		}

        try {
            Logger.debug(decodeString(29, encodedStrings[14], encodedStrings[71]), decodeString(decodeSeed & 0x68, encodedStrings[3], encodedStrings[43]) + httpget.getURI());
            httpresponse = httpclient.execute(httpget);
            // Any status other than 200 counts as failure. The finally block below still runs on
            // this early return.
            if(httpresponse.getStatusLine().getStatusCode() != 200)
                return flag;
            bytearrayoutputstream = new ByteArrayOutputStream();
            httpresponse.getEntity().writeTo(bytearrayoutputstream);
            bytearrayoutputstream.close();
            // toString() decodes the bytes with the platform default charset.
            String content = bytearrayoutputstream.toString();
            try {
                JSONObject jsonobject = new JSONObject(content);
                // The cast requires the value under that key to be a JSON string. Any other type
                // throws ClassCastException, which the inner catch handles as a parse failure.
                location.countryCode = (String)jsonobject.get(decodeString(encodedStrings[52], -encodedStrings[86], encodedStrings[43]));
                // Source 1 marks a code from this service, separate from the 0, 2 and 3 that
                // CountryResolver.storeCountry writes.
                location.countrySource = 1;
                location.timestamp = System.currentTimeMillis();
                Logger.debug(decodeString(29, encodedStrings[14], encodedStrings[71]), decodeString(decodeSeed & 0x6f, encodedStrings[73] + 1, encodedStrings[27]) + location.countryCode);
            } catch(Exception exception) {
                // The raw body is logged so that an unexpected payload can be inspected.
                Logger.warn(decodeString(29, encodedStrings[14], encodedStrings[71]), content);
                return flag;
            }
        } catch(Exception exception) {
            String tag = decodeString(29, encodedStrings[14], encodedStrings[71]);
            String message = decodeString(82, encodedStrings[11], encodedStrings[26]);
            StringWriter stringwriter = new StringWriter();
            exception.printStackTrace(new PrintWriter(stringwriter));
            Logger.warn(tag, message + stringwriter.toString());
            return flag;
        } finally {
            // Runs on every path after the request starts, including the early returns, to close
            // the response stream. Any exception from this cleanup is discarded.
            try
            {
                httpresponse.getEntity().getContent().close();
            }
            catch(Exception exception2) { }
        }
		
		return true;
	}
	private static int decodeSeed=190;
	private static final byte[] encodedStrings={};
	// Decodes an obfuscated string from the byte table.
	private static String decodeString(int add, int xor, int size) {
    	int a=0;
        byte[] encstr=encodedStrings;
        // The output length is 22 - size and reading starts at table index 86 - add. Each
        // following output byte is the running value minus the next table byte, cut to 8 bits.
        byte[] ret = new byte[22 - size];
        int startingindex=85 - add;
        int targetsize=ret.length-1;
        int xorfactor = xor + 65;
        while (true){
            ret[a]=(byte)xorfactor;
            if (a==targetsize)
                break;
            xorfactor -= encstr[startingindex+1] ;a++;startingindex++;
        }
        // The String(byte[], int) constructor maps each byte to a char with high byte 0. intern()
        // makes equal results share one instance.
        return new String(ret,0).intern();
    }
}
