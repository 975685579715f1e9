package com.elrario.sdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elrario.sdk.discovery.WakefulReceiver;

/**
 * Woken by the discovery alarm; starts {@link DiscoveryService} for one discovery session while
 * keeping the device awake.
 */
public class WakeReceiver extends WakefulReceiver {

    private static final String TAG = "WakeReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        ElrarioSDK sdk = ElrarioSDK.initialize(context);
        if (!sdk.isDiscoveryEnabled(context)) {
            return;
        }
        try {
            startWakefulService(context, new Intent(context, DiscoveryService.class));
        } catch (Throwable e) {
            Log.w(TAG, "discovery session not started", e);
            sdk.reportFailure(sdk.getDiscoverySessionType(), FailureType.SERVER_ERROR);
        }
    }
}
