/*
 * Turns a JSON object describing a live TV match into a TvLiveMatch. Each string field is copied
 * only when its key is present and non-null, and a Topic list is built from an array field. Every
 * JSON key and log text is produced at run time by decryptString from the encoded table and seed.
 * An exception inside the parsing block is logged with its stack trace and makes the method return
 * null.
 */
package com.elrario.sdk.parser;

import com.elrario.sdk.log.Logger;
import com.elrario.sdk.parser.model.Topic;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class TvLiveMatchParser {
    // @formatter:off
    private static final byte encoded[] = {};
    /**
     * Masked with constants to derive decode arguments, e.g. 182 & 0x68 = 32 and 182 & 0x6B = 34,
     * so changing it shifts every string built from it.
     */
    private static int seed = 182;

    // @formatter:on
    public static com.elrario.sdk.parser.TvLiveMatch parseTvLiveMatch(JSONObject obj) {
        // The message is a decoded prefix concatenated with obj's text, so the whole input JSON is
        // logged before parsing.
        Logger.debug(decryptString(seed & 0x68, encoded[76], -encoded[16]), decryptString(seed & 0x6d, -encoded[57], encoded[39] + 1) + obj);
        String jsonFieldHelper;
        TvLiveMatch tvm = new TvLiveMatch();
        try {

            // org.json's isNull is true for a missing key as well as an explicit null, so an
            // absent field leaves that property of tvm untouched.
            if(obj.isNull(decryptString(encoded[6], encoded[6], encoded[6] | 0x28)) == false){
                tvm.setType(EMatchType.NO_MATCH.parseString(obj.getString(decryptString(encoded[6], encoded[6], encoded[6] | 0x28))));
            }
            // jsonFieldHelper is reused so each key is decoded once per field, unlike the type
            // check above, which decodes it twice.
            jsonFieldHelper = decryptString(-encoded[7], encoded[93], encoded[6]);
            if(obj.isNull(jsonFieldHelper) == false){
                tvm.setChannel(obj.getString(jsonFieldHelper));
            }
            jsonFieldHelper = decryptString(-encoded[91], encoded[93], -encoded[7]);
            if(obj.isNull(jsonFieldHelper) == false){
                tvm.setTitle(obj.getString(jsonFieldHelper));
            }
            jsonFieldHelper = decryptString(encoded[15], encoded[15], -encoded[75]);
            if(obj.isNull(jsonFieldHelper) == false){
                tvm.setOnAirTimeStart(obj.getString(jsonFieldHelper));
            }
            jsonFieldHelper = decryptString(encoded[15], encoded[6], 80 | encoded[6]);
            if(obj.isNull(jsonFieldHelper) == false){
                tvm.setOnAirTimeStop(obj.getString(jsonFieldHelper));
            }
            jsonFieldHelper = decryptString(-encoded[16], encoded[15], encoded[77]);
            if(obj.isNull(jsonFieldHelper) == false){
                tvm.setProgramImage(obj.getString(jsonFieldHelper));
            }
            jsonFieldHelper = decryptString(encoded[11], encoded[15], encoded[33] + 1);
            if(obj.isNull(jsonFieldHelper) == false){
                tvm.setGenre(obj.getString(jsonFieldHelper));
            }
            jsonFieldHelper = decryptString(encoded[6], encoded[30], 24 | encoded[30]);
            // The instanceof check skips topics when the value is present but not an array, rather
            // than letting getJSONArray throw and null the whole result.
            if ((obj.isNull(jsonFieldHelper) == false) && (obj.get(jsonFieldHelper) instanceof JSONArray)) {
                List<Topic> topics = new ArrayList<Topic>();
                JSONArray topicsArray = obj.getJSONArray(decryptString(encoded[6], encoded[30], 24 | encoded[30]));
                for (int i = 0; i < topicsArray.length(); i++) {
                    // getJSONObject throws if an element is not an object, which lands in the
                    // catch and discards the entire match, not just that topic.
                    JSONObject topicObj = topicsArray.getJSONObject(i);
                    Topic topic = new Topic();
                    jsonFieldHelper = decryptString(encoded[6], encoded[15], seed & 0x6B);
                    if (topicObj.isNull(jsonFieldHelper) == false) {
                        topic.setName(topicObj.getString(jsonFieldHelper));
                    }
                    // The key is assigned inside the condition so getString reuses the same
                    // decoded name.
                    if (topicObj.isNull(jsonFieldHelper = decryptString(encoded[6], encoded[6], 37 | encoded[6])) == false) {
                        topic.setTime(topicObj.getString(jsonFieldHelper));
                    }
                    topics.add(topic);
                }
                tvm.setTopics(topics);
            }
        } catch (Exception e) {
            String logTag = decryptString(seed & 0x68, encoded[76], -encoded[16]);
            String errorMessage = decryptString(encoded[24], -encoded[75], 64);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            errorMessage += sw.toString();
            Logger.logError(logTag,errorMessage);
            // Null is the failure signal to the caller, and fields already set are discarded with
            // the object.
            tvm = null;
        }
        return tvm;
    }

    // Decodes an obfuscated string from the encoded table.
    private static String decryptString(int keyShift, int lengthShift, int indexShift) {
        // Builds lengthShift + 4 chars: the first is 116 - keyShift, and each next one adds the
        // following table byte plus 4, reading upward from index 88 - indexShift. For example,
        // lengthShift 1 yields 5 chars and consumes entries 88 - indexShift through 91 -
        // indexShift.
        int size = lengthShift + 4;
        byte[] bytes = new byte[size];
        int last = size - 1;
        int decryptionKey = 116 - keyShift;
        int index = 88 - indexShift;
        int i = 0;
        while (true) {
            // The cast keeps only the low 8 bits, so the running sum may exceed a byte; new
            // String(bytes, 0) maps each byte to a char from 0 to 255.
            bytes[i] = (byte) decryptionKey;
            if (i == last) {
                // Interning lets repeated decodes of the same key share one String instance.
                return new String(bytes, 0).intern();
            }
            i++;
            byte b = encoded[index];
            index++;
            decryptionKey = decryptionKey + b + 4;
        }
    }
}
