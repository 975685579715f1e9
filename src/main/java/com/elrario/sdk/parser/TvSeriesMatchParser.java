/*
 * Turns a JSON object describing a TV series match into a TvSeriesMatch. It returns null for a
 * null input or when an exception occurs during field extraction. Text fields are copied as
 * strings, while elapsed time, episode, season and segment are read as strings and converted
 * through SdkHelper's parse helpers. Each key is decoded by decryptString twice per field, once
 * for the isNull check and once for the read.
 */
package com.elrario.sdk.parser;

import com.elrario.sdk.discovery.SdkHelper;
import com.elrario.sdk.log.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONObject;

final class TvSeriesMatchParser {
    private static final byte[] encoded = {};
    /**
     * 163 & 0x78 = 32, the value passed as the third decode argument for the episode key.
     */
    private static int seed = 163;

    public static TvSeriesMatch parseTvSeriesMatch(JSONObject obj) {
        Logger.debug(decryptString(-encoded[79], -encoded[24], encoded[72]), decryptString(encoded[10], 78, -encoded[5]) + obj);
        TvSeriesMatch tvsm = null;
        // Returned before the try, so a null input is not logged as an error.
        if (obj == null){
            return tvsm;
        }
        tvsm = new TvSeriesMatch();
        try {
            // isNull is true for both a missing key and an explicit null, so either case leaves
            // that property unset.
            if(obj.isNull(decryptString(encoded[27], encoded[27] | 37, (encoded[27] | 37) - 3)) == false){
                tvsm.setType(EMatchType.NO_MATCH.parseString(obj.getString(decryptString(encoded[27], encoded[27] | 37, (encoded[27] | 37) - 3))));
            }
            if(obj.isNull(decryptString(encoded[18] - 1, 41, encoded[23])) == false){
                tvsm.setSerieTitle(obj.getString(decryptString(encoded[18] - 1, 41, encoded[23])));
            }
            if(obj.isNull(decryptString(encoded[27], encoded[27] | 37, encoded[63] + 1)) == false){
                tvsm.setElapstedTimeFromStart(SdkHelper.parseLongOrDefault(obj.getString(decryptString(encoded[27], encoded[27] | 37, encoded[63] + 1))));
            }
            if(obj.isNull(decryptString(encoded[6], encoded[32] + 1 ,seed & 0x78)) == false){
                tvsm.setEpisode(SdkHelper.parseIntOrDefault(obj.getString(decryptString(encoded[6], encoded[32] + 1 , seed & 0x78))));
            }
            if(obj.isNull(decryptString(encoded[18], encoded[4], encoded[23] - 1)) == false ){
                tvsm.setSeason(SdkHelper.parseIntOrDefault(obj.getString(decryptString(encoded[18], encoded[4], encoded[23] - 1))));
            }
            if (obj.isNull(decryptString(-encoded[49],37,32)) == false){
                tvsm.setEpisodeTitle(obj.getString(decryptString(-encoded[49],37,32)));
            }
            if(obj.isNull(decryptString(encoded[18], encoded[27], encoded[27] | 43)) == false){
                tvsm.setPoster(obj.getString(decryptString(encoded[18], encoded[27], encoded[27] | 43)));
            }
            if(obj.isNull(decryptString(encoded[0], encoded[0], encoded[0] | 44)) == false){
                tvsm.setSegment(SdkHelper.parseIntOrDefault(obj.getString(decryptString(encoded[0], encoded[0], encoded[0] | 44))));
            }
        } catch (Exception e) {
            String logTag = decryptString(-encoded[79], -encoded[24], encoded[72]);
            String errorMessage = decryptString(24, 65, encoded[27]);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            errorMessage += sw.toString();
            Logger.logError(logTag, errorMessage);
            // A failure at one key discards all fields parsed so far, not only the bad one.
            tvsm = null;
        }
        return tvsm;
    }

    // Decodes an obfuscated string from the encoded table.
    private static String decryptString(int lengthShift, int keyShift, int operationKey) {
        // Builds lengthShift + 1 chars starting at operationKey + 69; each later char adds the
        // next table byte plus 4. The start in the table depends only on keyShift: index is
        // pre-incremented, so the first byte read is encoded[88 - keyShift]. For example,
        // lengthShift 2 gives 3 chars and reads entries 88 - keyShift and 89 - keyShift.
        int size = lengthShift + 1;
        byte[] bytes = new byte[size];
        int last = size - 1;
        int index = 87 - keyShift;
        int decryptionKey = operationKey + 69;
        int i = 0;
        while (true) {
            index++;
            bytes[i] = (byte) decryptionKey;
            if (i == last) {
                // A high byte of 0 maps each byte to a char from 0 to 255, and intern makes
                // repeated keys share one instance.
                return new String(bytes, 0).intern();
            }
            i++;
            decryptionKey = decryptionKey + encoded[index] + 4;
        }
    }
}
