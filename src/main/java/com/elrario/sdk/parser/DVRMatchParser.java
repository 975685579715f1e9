/*
 * Turns a JSON object into a DVRMatch. Scalar fields are copied as strings when present and
 * non-null, and the type is mapped through EMatchType parseString. A topics array is expanded into
 * a list of Topic objects, each with an optional name and time. Every key name and log message is
 * produced by decode at its point of use. The method returns from inside the try, and any
 * exception logs the stack trace and yields null.
 */
package com.elrario.sdk.parser;

import com.elrario.sdk.parser.model.Topic;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import com.elrario.sdk.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class contains methods related to DVR Match Parsing.
 */
public final class DVRMatchParser {

    /**
     * There is no explicit null check. A null argument is logged as "null", and the
     * NullPointerException from isNull inside the try is caught, so null is returned.
     */
    public static DVRMatch parseDvrMatch(JSONObject jsonObject)
    {
        Logger.debug(decode(byteTable[46] - 1, -byteTable[24], byteTable[70]), decode(36, byteTable[85], byteTable[70]) + jsonObject);
        DVRMatch dvrMatch = new DVRMatch();
        try {
            if(!jsonObject.isNull(decode(byteTable[6], byteTable[6] | 0x2c, byteTable[6]))){
                dvrMatch.setType(EMatchType.NO_MATCH.parseString(jsonObject.getString(decode(byteTable[6], byteTable[6] | 0x2c, byteTable[6]))));
            }
            if(!jsonObject.isNull(decode(byteTable[7], 86, byteTable[8]))){
                dvrMatch.setChannel(jsonObject.getString(decode(byteTable[7], 86, byteTable[8])));
            }
            if(!jsonObject.isNull(decode(byteTable[93], 80, byteTable[8]))){
                dvrMatch.setTitle(jsonObject.getString(decode(byteTable[93], 80, byteTable[8])));
            }
            if(!jsonObject.isNull(decode(byteTable[36], -byteTable[39], byteTable[36]))){
                dvrMatch.setOnAirTimeStart(jsonObject.getString(decode(byteTable[36], -byteTable[39], byteTable[36])));
            }
            if(!jsonObject.isNull(decode(byteTable[36], byteTable[93], byteTable[6]))){
                dvrMatch.setOnAirTimeStop(jsonObject.getString(decode(byteTable[36], byteTable[93], byteTable[6])));
            }
            if(!jsonObject.isNull(decode(byteTable[16], 67, byteTable[36]))){
                dvrMatch.setProgramImage(jsonObject.getString(decode(byteTable[16], 67, byteTable[36])));
            }
            if(!jsonObject.isNull(decode(byteTable[49], byteTable[6], byteTable[36]))){
                dvrMatch.setGenre(jsonObject.getString(decode(byteTable[49], byteTable[6], byteTable[36])));
            }
            // Topics are set only when the value is a JSONArray; any other non-null value is
            // ignored and topics keep their default.
            if(!jsonObject.isNull(decode(byteTable[6], byteTable[6] | 0x47, byteTable[26]))){
                if (jsonObject.get(decode(byteTable[6], byteTable[6] | 0x47, byteTable[26])) instanceof JSONArray) {
                    List<Topic> topics = new ArrayList<>();
                    JSONArray jsonArray = jsonObject.getJSONArray(decode(byteTable[6], byteTable[6] | 0x47, byteTable[26]));
                    // Every element must be an object. If getJSONObject throws, control reaches
                    // the catch and the whole match is discarded, not just that topic.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject topicsJsonObject = jsonArray.getJSONObject(i);
                        Topic topic = new Topic();
                        // Name and time are each optional. A topic with neither is still added, so
                        // the list always has one entry per array element.
                        if (!topicsJsonObject.isNull(decode(byteTable[6], byteTable[6] | 0x3f, byteTable[36]))) {
                            topic.setName(topicsJsonObject.getString(decode(byteTable[6], byteTable[6] | 0x3f, byteTable[36])));
                        }
                        if (!topicsJsonObject.isNull(decode(byteTable[6], byteTable[6] | 0x3c, byteTable[6]))) {
                            topic.setTime(topicsJsonObject.getString(decode(byteTable[6], byteTable[6] | 0x3c, byteTable[6])));
                        }
                        topics.add(topic);
                    }
                    dvrMatch.setTopics(topics);
                }
            }
            return dvrMatch;
        }catch (Exception e)
        {
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            // The stack trace is flattened to text so it is logged together with the message in
            // one call.
            Logger.logError(decode(byteTable[46] - 1, -byteTable[24], byteTable[70]), decode(-byteTable[24], byteTable[56] - 1, byteTable[56]) + writer.toString());
            return null;
        }
    }

    /** Decodes a string from the key table. */
    private static String decode(int valueKey, int positionKey, int lengthKey) {
        // The output has lengthKey + 4 bytes: the first is 116 - valueKey, and each next one is
        // the previous byte minus a table entry plus 4. Table reads use post-increment, so they
        // start at index positionKey + 4. For lengthKey 1 it writes 5 bytes and reads entries
        // positionKey + 4 through positionKey + 7. The result is interned.
        byte[] decodedArray = new byte[lengthKey + 4];
        int lastPosition = decodedArray.length - 1;
        int currentValue = 116 - valueKey;
        int currentPosition = 0;
        int byteTablePosition = positionKey + 4;
        
        do {
            decodedArray[currentPosition] = (byte) currentValue;
            if (currentPosition == lastPosition) {
                return new String(decodedArray, 0).intern();
            }
            currentPosition++;
            currentValue = currentValue - byteTable[byteTablePosition++] + 4;
        } while (true);
    }

    private static final byte[] byteTable = {};

}
