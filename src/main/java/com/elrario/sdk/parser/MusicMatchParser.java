/*
 * Fills a MusicMatch from a JSON object, with one optional key per field. Most fields are copied
 * as strings, elapsed time and segment are converted through SdkHelper, and type goes through
 * EMatchType. A null input returns null before any object is built. Most keys are decoded with
 * lengthKey 24 and so are single characters that differ by valueKey, some of which comes from
 * seed. Any exception logs the stack trace and makes the result null.
 */
package com.elrario.sdk.parser;

import java.io.PrintWriter;
import java.io.StringWriter;

import com.elrario.sdk.discovery.SdkHelper;
import com.elrario.sdk.log.Logger;

import org.json.JSONObject;

final class MusicMatchParser
{

	public static MusicMatch parseMusicMatch(JSONObject jsonObject)
	{
		Logger.debug(decode(byteTable[41], byteTable[55], byteTable[57]), decode(byteTable[29], -byteTable[3], -byteTable[3]) + jsonObject);
		// Declared without a value so that the null branch can return before any MusicMatch is
		// created.
		MusicMatch musicMatch;
		if (jsonObject == null) {
			return null;
		} else {
			musicMatch = new MusicMatch();
		}
		try {
			if (!jsonObject.isNull(decode(byteTable[41], 24, seed & 0x7a))) {
				musicMatch.setType(EMatchType.NO_MATCH.parseString(jsonObject.getString(decode(byteTable[41], 24, seed & 0x7a))));
			}

			if (!jsonObject.isNull(decode(byteTable[41], 24, -byteTable[50]))) {
				musicMatch.setArtist(jsonObject.getString(decode(byteTable[41], 24, -byteTable[50])));
			}
			if (!jsonObject.isNull(decode(byteTable[1] - 1, 24, byteTable[17] - 1))) {
				musicMatch.setTitle(jsonObject.getString(decode(byteTable[1] - 1, 24, byteTable[17] - 1)));
			}
			if (!jsonObject.isNull(decode(byteTable[1] + 1, 24, byteTable[1]))) {
				musicMatch.setYear(jsonObject.getString(decode(byteTable[1] + 1, 24, byteTable[1])));
			}
			if (!jsonObject.isNull(decode(byteTable[1] - 1, 24, -byteTable[39]))) {
				musicMatch.setVersion(jsonObject.getString(decode(byteTable[1] - 1, 24, -byteTable[39])));
			}
			if (!jsonObject.isNull(decode(byteTable[41], 24, seed & 0x7f))) {
				musicMatch.setAlbumTags(jsonObject.getString(decode(byteTable[41], 24, seed & 0x7f)));
			}
			if (!jsonObject.isNull(decode(byteTable[41], 24, seed >>> 2))) {
				musicMatch.setAlbum(jsonObject.getString(decode(byteTable[41], 24, seed >>> 2)));
			}
			if (!jsonObject.isNull(decode(byteTable[41], 24, seed & 0x79))) {
				musicMatch.setMusicType(jsonObject.getString(decode(byteTable[41], 24, seed & 0x79)));
			}
			if (!jsonObject.isNull(decode(byteTable[41], 24, 31))) {
				// The elapsed time arrives as a string and is parsed to a long; the fallback for
				// bad text belongs to SdkHelper.
				musicMatch.setElapstedTimeFromStart(SdkHelper.parseLongOrDefault(jsonObject.getString(decode(byteTable[41], 24, 31))));
			}
			if (!jsonObject.isNull(decode(byteTable[41], 24, -byteTable[16]))) {
				musicMatch.setPoster(jsonObject.getString(decode(byteTable[41], 24, -byteTable[16])));
			}
			if (!jsonObject.isNull(decode(byteTable[1] - 1, 22, byteTable[17] - 1))) {
				// Segment is the only key here built with lengthKey 22, so its name is three bytes
				// long, and it is parsed to an int.
				musicMatch.setSegment(SdkHelper.parseIntOrDefault(jsonObject.getString(decode(byteTable[1] - 1, 22, byteTable[17] - 1))));
			}

		} catch (Exception e) {
			StringWriter writer = new StringWriter();
			e.printStackTrace(new PrintWriter(writer));
			Logger.logError(decode(byteTable[41], byteTable[55], byteTable[57]), decode(byteTable[4] - 1, byteTable[21], byteTable[21]) + writer.toString());
			// Discards any fields already set, so callers never see a partial match.
			musicMatch = null;
		}
		return musicMatch;
	}

    /**
     * Feeds masks and shifts that form several decode valueKeys in parseMusicMatch, so changing it
     * changes those keys.
     */
    private static int seed = 167;

    /** Decodes a string from the key table. */
    private static String decode(int positionKey, int lengthKey, int valueKey) {
        // The length is 25 - lengthKey, so 24 gives one byte and 22 gives three. The first byte is
        // 69 + valueKey, and each next byte adds a table entry plus 4; unlike the other decoders
        // it adds rather than subtracts. Table reads start at positionKey + 5, so a three-byte
        // result uses entries positionKey + 5 and + 6.
        int rebuildedLen = 25 - lengthKey;
        int rebuildedArrayPosition = 0;
        int byteTablePosition = positionKey + 4;
        int rebuildedVal = 69 + valueKey;
        int secondValue;
        byte[] rebuildedArray = new byte[rebuildedLen];

        do
        {
            rebuildedArray[rebuildedArrayPosition++] = (byte) rebuildedVal;
            if (rebuildedArrayPosition == rebuildedLen) {
                return new String(rebuildedArray, 0).intern();
            }
            secondValue = byteTable[++byteTablePosition];
            rebuildedVal = secondValue + rebuildedVal + 4;
        } while (true);

    }
    private static final byte[] byteTable = {};
	
	
	
}
