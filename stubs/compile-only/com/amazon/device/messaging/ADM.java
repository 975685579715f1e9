// Stand-in for Amazon Device Messaging (com.amazon.device.messaging.ADM), compile-only: it is not
// on the run-time class path, so the app's Class.forName probe finds no ADM off Amazon devices.
// There is no ADM server: startRegister() makes the registration id on the device and broadcasts
// it to the app's ADM receiver as a REGISTRATION intent, as the ADM server would.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class ADM {

    private final Context mContext;

    public ADM(Context context) {
        mContext = context;
    }

    /** The registration id, or null when the app is not registered. */
    public String getRegistrationId() {
        return mContext.getSharedPreferences(ADMMessageHandlerBase.PREFERENCES, Context.MODE_PRIVATE)
                .getString(ADMMessageHandlerBase.PROPERTY_REG_ID, null);
    }

    public void startRegister() {
        Intent intent = new Intent(ADMMessageHandlerBase.ACTION_REGISTRATION);
        intent.addCategory(mContext.getPackageName());
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(ADMMessageHandlerBase.EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
        mContext.sendBroadcast(intent);
    }
}
