package com.renvatec.beaudiencesdk.api;

/**
 * The BeAudience back end the SDK reports to.
 */
public enum Environment {
    PRODUCTION
}
