// Stand-in for BugSense / Splunk MINT crash reporting (com.bugsense.trace.BugSenseHandler): there
// is no crash server here, so nothing is reported.
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public final class BugSenseHandler {

    public static void initAndStartSession(Context context, String apiKey) {
        Log.i("BugSenseHandler", "no crash reporting in this build");
    }
}
