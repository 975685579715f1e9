package com.elrario.sdk.session;

import com.elrario.sdk.FailureType;

/**
 * Counts what happens in one session: matches started and ended, and the failure if any.
 */
public final class SessionCounters {
    private int mStarted = 0;
    private int mEnded = 0;
    private FailureType mFailure = null;

    public synchronized void recordStart() {
        mStarted++;
    }

    public synchronized void recordEnd() {
        mEnded++;
    }

    public synchronized void recordFailure(FailureType failure) {
        mFailure = failure;
    }

    public synchronized int getStarted() {
        return mStarted;
    }

    public synchronized int getEnded() {
        return mEnded;
    }

    /** @return The last failure of the session, or null. */
    public synchronized FailureType getFailure() {
        return mFailure;
    }
}
