package com.elrario.sdk;

import android.app.IntentService;
import android.content.Intent;

import com.elrario.sdk.discovery.WakefulReceiver;

/**
 * Runs one discovery session for each start by {@link WakeReceiver}.
 */
public class DiscoveryService extends IntentService {

    public DiscoveryService() {
        super("DiscoveryService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            ElrarioSDK.initialize(this).runDiscoverySession();
        } finally {
            WakefulReceiver.completeWakefulIntent(intent);
        }
    }
}
