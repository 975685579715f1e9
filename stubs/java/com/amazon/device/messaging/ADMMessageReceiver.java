// Stand-in for Amazon Device Messaging (com.amazon.device.messaging.ADMMessageReceiver): passes ADM
// intents on to the app's handler service. On the run-time class path, as ADMMessageHandlerBase.
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver {

    private final Class<? extends ADMMessageHandlerBase> mHandlerClass;

    public ADMMessageReceiver(Class<? extends ADMMessageHandlerBase> handlerClass) {
        mHandlerClass = handlerClass;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.setClass(context, mHandlerClass);
        context.startService(intent);
    }
}
