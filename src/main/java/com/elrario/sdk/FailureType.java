package com.elrario.sdk;

/**
 * Reasons for which a session ends without a result.
 */
public enum FailureType {
    NETWORK_ERROR,
    SERVER_ERROR,
    AUTH_ERROR,
    USER_CANCELLED
}
