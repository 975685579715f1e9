/*
 * Receives Amazon Device Messaging callbacks as a service. Registration changes and incoming
 * messages are forwarded to the app's notification helpers, always with the application context.
 * The nested Receiver routes ADM broadcasts to this service.
 */
package fm.soundtracker;

import android.content.Intent;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;

import fm.soundtracker.notifications.NotificationsCommonUtilities;
import fm.soundtracker.notifications.NotificationsServerUtilities;

/**
 * Service responsible for handling ADM messages.
 */

public class ADMMessageHandler extends ADMMessageHandlerBase {
    public ADMMessageHandler() {
        // Passes the class's toString text to the base class as the service name.
        super(ADMMessageHandler.class.toString());
    }

    @Override
    protected void onRegistered(String newRegistrationId) {
        Log.d("ADMMessageHandler", "ADMMessageHandler onRegistered");

        // Hands the new registration ID to the notification server helper.
        NotificationsServerUtilities.registerADM(getApplicationContext(), newRegistrationId);
    }

    @Override
    protected void onUnregistered(String registrationId) {
        Log.d("ADMMessageHandler", "ADMMessageHandler onUnregistered");

        // Passes the dropped registration ID to the same helper so it can be unregistered.
        NotificationsServerUtilities.unregisterADM(getApplicationContext(), registrationId);
    }

    @Override
    protected void onRegistrationError(String errorId) {
        // Registration errors are only logged and are neither retried nor passed on.
        Log.d("ADMMessageHandler", "ADMMessageHandler onRegistrationError");
    }

    @Override
    protected void onMessage(Intent intent) {
        Log.d("ADMMessageHandler", "ADMMessageHandler onMessage");
		// Every incoming message goes to the shared handler, and this class does no parsing
		// itself.
		NotificationsCommonUtilities.handleMessage(getApplicationContext(), intent);
    }

    public static class Receiver extends ADMMessageReceiver {
        public Receiver() {
            // Binds the receiver to ADMMessageHandler so delivered intents reach that service.
            super(ADMMessageHandler.class);
            Log.d("ADMMessageHandler", "ADMMessageHandler Receiver called");
        }
    }
}
