// Stand-in for the old Flurry Analytics API (com.flurry.android.FlurryAgent): no analytics server
// here; events are written to the Android log while logging is on.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Age, gender and the session continue time are stored and never read. Unlike Flurry, no session
 * is kept or sent anywhere.
 */
public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private static boolean sLogEnabled = true;
    private static boolean sLogEvents = true;
    private static long sContinueSessionMillis = 10000L;
    private static int sAge;
    private static byte sGender = -1;

    public static void onStartSession(Context context, String apiKey) {
        if (sLogEnabled) {
            Log.i(TAG, "session started");
        }
    }

    public static void setContinueSessionMillis(long millis) {
        sContinueSessionMillis = millis;
    }

    public static void setLogEnabled(boolean enabled) {
        sLogEnabled = enabled;
    }

    public static void setLogEvents(boolean logEvents) {
        sLogEvents = logEvents;
    }

    public static void setAge(int age) {
        sAge = age;
    }

    public static void setGender(byte gender) {
        sGender = gender;
    }

    public static void logEvent(String eventId) {
        logEvent(eventId, null);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        if (sLogEnabled && sLogEvents) {
            Log.i(TAG, "event " + eventId + (parameters != null ? " " + parameters : ""));
        }
    }
}
