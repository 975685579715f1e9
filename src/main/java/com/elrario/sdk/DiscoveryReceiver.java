package com.elrario.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elrario.sdk.discovery.SessionNotifier;
import com.elrario.sdk.parser.MatchProvider;

/**
 * Receiver of the session events the SDK broadcasts; the app extends it and declares it in its
 * manifest to hear of sessions while none of its screens is open.
 */
public abstract class DiscoveryReceiver extends BroadcastReceiver {

    private Context mContext = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        if (SessionNotifier.matchesPackage(context, intent)) {
            SessionNotifier.dispatchIntent(intent, this);
        }
    }

    /** @return The context of the broadcast being received. */
    public Context getContext() {
        return mContext;
    }

    public void onReady() {
    }

    public abstract void onSessionStarted(SessionType sessionType);

    public abstract void onMatch(SessionType sessionType, MatchProvider match);

    public void onSessionEnded(SessionType sessionType) {
    }

    public abstract void onFailure(SessionType sessionType, FailureType failureType);
}
