// Stand-in for Amazon Device Messaging (com.amazon.device.messaging.development.ADMManifest),
// compile-only like ADM: checks the app's manifest for an ADM receiver.
package com.amazon.device.messaging.development;

import android.content.Context;
import android.content.Intent;

import com.amazon.device.messaging.ADMMessageHandlerBase;

public class ADMManifest {

    /** Throws IllegalStateException when no receiver of the app takes ADM registration intents. */
    public static void checkManifestAuthoredProperly(Context context) {
        Intent intent = new Intent(ADMMessageHandlerBase.ACTION_REGISTRATION)
                .addCategory(context.getPackageName()).setPackage(context.getPackageName());
        if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
            throw new IllegalStateException("No receiver for " + ADMMessageHandlerBase.ACTION_REGISTRATION);
        }
    }
}
