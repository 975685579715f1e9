package com.elrario.sdk.device.service;

import com.elrario.sdk.config.SdkSettings;

/**
 * Turns the SDK off, e.g. when the app's setup lacks what it needs.
 */
public final class SdkDisabler {

    public static void disable() {
        SdkSettings.INSTANCE.setSdkEnabled(false);
    }
}
