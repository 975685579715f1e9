package com.elrario.sdk;

import com.elrario.sdk.parser.MatchProvider;

/**
 * Callback the app gives to {@link ElrarioSDK#setCallback}; it hears of the sessions that are
 * started, matched, ended or failed.
 */
public abstract class DiscoveryCallback {

    /** Called when the SDK is ready to run sessions. */
    public void onReady() {
    }

    public abstract void onSessionStarted(SessionType sessionType);

    public abstract void onMatch(SessionType sessionType, MatchProvider match);

    public abstract void onSessionEnded(SessionType sessionType);

    public abstract void onFailure(SessionType sessionType, FailureType failureType);
}
