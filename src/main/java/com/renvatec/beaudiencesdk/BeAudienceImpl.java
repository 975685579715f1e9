package com.renvatec.beaudiencesdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import com.renvatec.beaudiencesdk.api.Environment;
import com.renvatec.beaudiencesdk.model.OptinListener;
import com.renvatec.beaudiencesdk.model.OptoutListener;

/**
 * Back end of {@link BeAudience}: keeps the app's key and the user's opt-in, and collects the
 * events of users who opted in.
 */
final class BeAudienceImpl {

    private static final String TAG = "BeAudience";
    private static final String PREFS_NAME = "beaudience";
    private static final String KEY_OPTED_IN = "opted_in";

    private static String sAppKey = null;
    private static Environment sEnvironment = null;
    private static boolean sLogging = false;

    static void initialize(Context context, String appKey, Environment environment) {
        sAppKey = appKey;
        sEnvironment = environment;
        log("initialized for " + appKey + " on " + environment);
    }

    static void onCreate(final Context context, boolean showOptinDialog, OptinListener listener) {
        if (showOptinDialog && !getPreferences(context).contains(KEY_OPTED_IN)) {
            new AlertDialog.Builder(context)
                    .setMessage("Help measure the audience of this app?")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setOptedIn(context, true);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setOptedIn(context, false);
                        }
                    })
                    .show();
        }
    }

    static void enableLogging() {
        sLogging = true;
    }

    static void showOptOutDialog(final Context context, OptoutListener listener) {
        new AlertDialog.Builder(context)
                .setMessage("Stop measuring the audience of this app?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setOptedIn(context, false);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    static void forceOptIn(Context context) {
        setOptedIn(context, true);
    }

    static void collectCustomEvents(Context context, String eventName, String eventInfo1, String eventInfo2,
            String eventInfo3, String eventInfo4) {
        if (isOptedIn(context)) {
            log("event " + eventName + ": " + eventInfo1 + ", " + eventInfo2 + ", " + eventInfo3 + ", " + eventInfo4);
        }
    }

    static void collectGimbalBeaconInfo(Context context, Object visit, boolean isBeaconVisible) {
        if (isOptedIn(context)) {
            log("beacon " + visit + (isBeaconVisible ? " visible" : " gone"));
        }
    }

    private static boolean isOptedIn(Context context) {
        return sAppKey != null && getPreferences(context).getBoolean(KEY_OPTED_IN, false);
    }

    private static void setOptedIn(Context context, boolean optedIn) {
        getPreferences(context).edit().putBoolean(KEY_OPTED_IN, optedIn).commit();
        log(optedIn ? "opted in" : "opted out");
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static void log(String message) {
        if (sLogging) {
            Log.d(TAG, message);
        }
    }
}
