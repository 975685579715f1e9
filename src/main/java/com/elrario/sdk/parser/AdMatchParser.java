/*
 * Builds an AdMatch from a JSON object by copying each present, non-null key into its setter. The
 * type string is turned into an EMatchType by calling parseString on NO_MATCH. Key names and log
 * texts are rebuilt at run time by decode from the class's byte table and seed, so each field
 * lookup calls decode once for the isNull test and again for the read. Any exception during
 * extraction is logged with its stack trace and makes the result null instead of a partly filled
 * object.
 */
package com.elrario.sdk.parser;

import java.io.PrintWriter;
import java.io.StringWriter;

import com.elrario.sdk.log.Logger;

import org.json.JSONObject;

final class AdMatchParser
{

	/**
	 * Logs the input and then fills a new AdMatch. A key that is absent or JSON null leaves its
	 * field at the default. Null is returned only when a read inside the try throws.
	 */
	public static AdMatch parseAdMatch(JSONObject jsonObject)
	{
		Logger.debug(decode(byteTable[68], 36, byteTable[21]), decode(byteTable[9], byteTable[8], byteTable[22]) + jsonObject);
		AdMatch adMatch = new AdMatch();
		try {
			// Checking isNull before getString makes a missing key skip that field rather than
			// throw and discard the whole result.
			if (!jsonObject.isNull(decode(byteTable[29], seed & 0xf4, (seed & 0xf4) + 3))){
				adMatch.setType(EMatchType.NO_MATCH.parseString(jsonObject.getString(decode(byteTable[29], seed & 0xf4, (seed & 0xf4) + 3))));
			}
			if (!jsonObject.isNull(decode(byteTable[19], byteTable[19] | 0x45, 33))) {
				adMatch.setBrand(jsonObject.getString(decode(byteTable[19], byteTable[19] | 0x45, 33)));
			}
			if (!jsonObject.isNull(decode(byteTable[21], byteTable[21] | 0x3e, (byteTable[21] | 0x3e) & 0xf5))) {
				adMatch.setUrl(jsonObject.getString(decode(byteTable[21], byteTable[21] | 0x3e, (byteTable[21] | 0x3e) & 0xf5)));
			}
			if (!jsonObject.isNull(decode(byteTable[19], byteTable[19] | 0x35, seed & 0xec))) {
				adMatch.setPoster(jsonObject.getString(decode(byteTable[19], byteTable[19] | 0x35, seed & 0xec)));
			}
			if (!jsonObject.isNull(decode(byteTable[14], 64, seed & 0xe7))) {
				adMatch.setCategory(jsonObject.getString(decode(byteTable[14], 64, seed & 0xe7)));
			}
			if (!jsonObject.isNull(decode(byteTable[29], byteTable[29] | 0x3a, (byteTable[29] | 0x3a) & 0xec))) {
				adMatch.setIabc(jsonObject.getString(decode(byteTable[29], byteTable[29] | 0x3a, (byteTable[29] | 0x3a) & 0xec)));
			}
			if (!jsonObject.isNull(decode(byteTable[19], byteTable[19] | 0x31, seed & 0xec))) {
				adMatch.setIabsc(jsonObject.getString(decode(byteTable[19], byteTable[19] | 0x31, seed & 0xec)));
			}
		}catch (Exception e)
		{
			// The stack trace is captured in a StringWriter so it can be appended to the single
			// logged message.
			StringWriter writer = new StringWriter();
			e.printStackTrace(new PrintWriter(writer));
			Logger.logError(decode(byteTable[68], 36, byteTable[21]), decode(byteTable[0] - 1, byteTable[56], -byteTable[73]) + writer.toString());
			// Once any field read fails, the caller gets null rather than the fields read so far.
			adMatch = null;
		}

		return adMatch;
	}

	/**
	 * Masked with constants to form decode arguments; because it is a non-final static, changing
	 * it changes every argument derived from it.
	 */
	private static int seed = 58;

    /** Decodes a string from the key table. */
    private static String decode(int lengthKey, int positionKey, int valueKey) {
        // The output has lengthKey + 3 bytes: the first is 65 + valueKey, and each later one is
        // the previous byte minus a table entry plus 4, with table reads starting at index
        // positionKey + 5. For lengthKey 2 the loop writes 5 bytes and reads 4 table entries. The
        // hibyte String constructor with 0 turns each byte into a char with a zero high byte, and
        // interning makes repeated calls share one instance.
        int nameLen = lengthKey + 3;
        int byteTablePosition = positionKey + 4;
        int currentPosition = 0;
        byte[] decodedArray = new byte[nameLen];
        int currentValue = 65 + valueKey;

        do {
            decodedArray[currentPosition++] = (byte) currentValue;
            if (currentPosition == nameLen) {
                return new String(decodedArray, 0).intern();
            }
            currentValue = currentValue - byteTable[++byteTablePosition] + 4;
        } while (true);
    }

    private static final byte[] byteTable = {};

}
