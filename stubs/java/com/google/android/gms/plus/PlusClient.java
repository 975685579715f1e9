// Stand-in for old Google Play services (com.google.android.gms.plus.PlusClient, removed from
// later versions): Google+ sign-in. There is no sign-in service here, so connect() always ends in
// onConnectionFailed(SERVICE_MISSING, no resolution) and the client never holds an account.
package com.google.android.gms.plus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.model.people.Person;

public class PlusClient implements GooglePlayServicesClient {

    public static class Builder {
        private final OnConnectionFailedListener mConnectionFailedListener;

        public Builder(Context context, ConnectionCallbacks connectionCallbacks,
                OnConnectionFailedListener connectionFailedListener) {
            mConnectionFailedListener = connectionFailedListener;
        }

        // No sign-in service here grants anything, so the asked scopes and activity types are not kept.
        public Builder setScopes(String... scopes) {
            return this;
        }

        public Builder setVisibleActivities(String... visibleActivities) {
            return this;
        }

        public PlusClient build() {
            return new PlusClient(mConnectionFailedListener);
        }
    }

    private final OnConnectionFailedListener mConnectionFailedListener;

    private PlusClient(OnConnectionFailedListener connectionFailedListener) {
        mConnectionFailedListener = connectionFailedListener;
    }

    @Override
    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mConnectionFailedListener.onConnectionFailed(
                        new ConnectionResult(ConnectionResult.SERVICE_MISSING, null));
            }
        });
    }

    @Override
    public void disconnect() {
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    public void clearDefaultAccount() {
    }

    /** The signed-in user's profile; null, as no one is signed in. */
    public Person getCurrentPerson() {
        return null;
    }

    /** The signed-in account's name; null, as no one is signed in. */
    public String getAccountName() {
        return null;
    }
}
