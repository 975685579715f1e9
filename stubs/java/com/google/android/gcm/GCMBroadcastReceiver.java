// Stand-in for the GCM client library (com.google.android.gcm.GCMBroadcastReceiver): passes GCM
// intents (REGISTRATION, RECEIVE) on to the app's <package>.GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        startIntentService(context, intent);
    }

    static void startIntentService(Context context, Intent intent) {
        intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
        context.startService(intent);
    }
}
