package com.elrario.sdk;

/**
 * Kinds of recognition sessions.
 */
public enum SessionType {
    /** Started by the user through {@link ElrarioSDK#forceMatching()}. */
    FORCED,
    /** A discovery session while the app is in the foreground. */
    FOREGROUND,
    /** A discovery session while the app is in the background. */
    GENERIC
}
