// Stand-in for Google Play services wearable
// (com.google.android.gms.wearable.WearableListenerService): the service that receives messages
// from paired wearables. No wearable is paired here, so none arrive.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }
}
