package com.elrario.sdk.log;

/**
 * Set up when {@link Logger} is first used. The log's switches are read from
 * {@link com.elrario.sdk.config.SdkSettings}, so there is nothing more to prepare.
 */
public final class LogSetup {

    public LogSetup() {
    }
}
