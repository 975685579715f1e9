// Stand-in for Google AdWords conversion tracking
// (com.google.ads.conversiontracking.GoogleConversionPing): no ad server here; pings are written
// to the Android log.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class GoogleConversionPing {

    public static void recordRemarketingPing(Context context, String conversionId, String label,
            String screenName, Map<String, Object> customParameters) {
        Log.i("GoogleConversionPing", "remarketing " + conversionId + "/" + label + " " + screenName);
    }
}
