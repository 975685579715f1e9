// Stand-in for Amazon Device Messaging (com.amazon.device.messaging.ADMMessageHandlerBase): the
// app's ADM service base; it turns ADM intents into the onRegistered / onUnregistered /
// onRegistrationError / onMessage callbacks and keeps the registration id for ADM.
// Unlike ADM itself it is on the run-time class path, because the app's manifest names a
// service and receiver built on it; the app's Class.forName probe looks for ADM only.
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public abstract class ADMMessageHandlerBase extends IntentService {

    public static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";

    static final String PREFERENCES = "com.amazon.device.messaging";
    static final String PROPERTY_REG_ID = "registration_id";

    protected ADMMessageHandlerBase(String className) {
        super(className);
    }

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered(String registrationId);

    protected abstract void onRegistrationError(String errorId);

    protected abstract void onMessage(Intent intent);

    @Override
    protected final void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (ACTION_REGISTRATION.equals(action)) {
            SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
            String unregistered = intent.getStringExtra(EXTRA_UNREGISTERED);
            String error = intent.getStringExtra(EXTRA_ERROR);
            if (registrationId != null) {
                preferences.edit().putString(PROPERTY_REG_ID, registrationId).commit();
                onRegistered(registrationId);
            } else if (unregistered != null) {
                preferences.edit().remove(PROPERTY_REG_ID).commit();
                onUnregistered(unregistered);
            } else if (error != null) {
                onRegistrationError(error);
            }
        } else if (ACTION_RECEIVE.equals(action)) {
            onMessage(intent);
        }
    }
}
