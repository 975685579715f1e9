/*
 * Builds a MovieMatch from a JSON object, returning null at once for a null input. Each present,
 * non-null key is copied through its setter. The elapsed-time and segment values are read as
 * strings and converted by SdkHelper.parseLongOrDefault and parseIntOrDefault. Keys and log texts
 * come from decode, and an exception during extraction logs the stack trace and makes the result
 * null.
 */
package com.elrario.sdk.parser;

import java.io.PrintWriter;
import java.io.StringWriter;

import com.elrario.sdk.discovery.SdkHelper;
import com.elrario.sdk.log.Logger;

import org.json.JSONObject;

/** This class contains methods related to Movie Match Parsing */
final class MovieMatchParser {


	public static MovieMatch parseMovieMatch(JSONObject jsonObject)
	{
		// Logging happens before the null check, so a null input is still logged, as the text
		// "null".
		Logger.debug(decode(39, 40, -byteTable[59]), decode(36, byteTable[8], byteTable[2]) + jsonObject);
		if(jsonObject==null){
			return null;
		}
		MovieMatch movieMatch = new MovieMatch();
		try{
			if(!jsonObject.isNull(decode(-byteTable[4], 40, byteTable[18] - 1))){
				movieMatch.setType(EMatchType.NO_MATCH.parseString(jsonObject.getString(decode(-byteTable[4], 40, byteTable[18] - 1))));
			}
			if (!jsonObject.isNull(decode(byteTable[21], byteTable[21] | 0x24, byteTable[52] - 1))) {
				movieMatch.setTitle(jsonObject.getString(decode(byteTable[21], byteTable[21] | 0x24, byteTable[52] - 1)));
			}
			if (!jsonObject.isNull(decode(-byteTable[50], 40, byteTable[18] - 1))) {
				// The value is fetched with getString and then parsed, so it arrives as text; what
				// an unparsable value becomes is decided by SdkHelper.
				movieMatch.setElapstedTimeFromStart(SdkHelper.parseLongOrDefault(jsonObject.getString(decode(-byteTable[50], 40, byteTable[18] - 1))));
			}
			if (!jsonObject.isNull(decode(byteTable[14] - 1, byteTable[15] + 1, byteTable[27]))) {
				movieMatch.setPoster(jsonObject.getString(decode(byteTable[14] - 1, byteTable[15] + 1, byteTable[27])));
			}
			if (!jsonObject.isNull(decode(byteTable[29], byteTable[29] | 0x36, (byteTable[29] | 0x36) & 0x5e))) {
				movieMatch.setSegment(SdkHelper.parseIntOrDefault(jsonObject.getString(decode(byteTable[29], byteTable[29] | 0x36, (byteTable[29] | 0x36) & 0x5e))));
			}

		} catch (Exception e) {
			StringWriter writer = new StringWriter();
			e.printStackTrace(new PrintWriter(writer));
			// The whole stack trace is appended to a single error message.
			Logger.logError(decode(39, 40, -byteTable[59]), decode(-byteTable[17], byteTable[43], byteTable[21]) + writer.toString());
			movieMatch = null;
		}

		return movieMatch;
	}

	/** Decodes a string from the key table. */
	private static String decode(int valueKey, int positionKey, int lengthKey) {
		// The length is 25 - lengthKey, so lengthKey must stay below 25. A value of 24 gives one
		// byte, 25 gives an empty array whose first write throws, and larger values throw
		// NegativeArraySizeException. The first byte is 116 - valueKey, and pre-increment starts
		// table reads at positionKey + 5.
		byte[] decodedArray = new byte[25 - lengthKey];
		int lastPosition = decodedArray.length - 1;
		int currentValue = 116 - valueKey;
		int currentPosition = 0;
		int byteTablePosition = positionKey + 4;
		
		do 
		{
			decodedArray[currentPosition] = (byte) currentValue;
			if (currentPosition == lastPosition) {
				return new String(decodedArray, 0).intern();
			}
			currentPosition++;
			currentValue = currentValue - byteTable[++byteTablePosition] + 4;
		} while (true);
	}

	private static final byte[] byteTable = {};
	
	

}
