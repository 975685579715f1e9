package com.elrario.sdk.config;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;

/**
 * Settings of the SDK, held once for the process.
 */
public enum SdkSettings {
    INSTANCE;

    /** Settings handed out by the SDK's server; unset until it has answered. */
    public static final class RemoteConfig {
        /** Address that answers the device's country. */
        public String countryUrl = null;
        /** Address that turns coordinates into a country; a format taking latitude and longitude. */
        public String geocodeUrl = null;
        /** The recognition server. */
        public MatchItem target = null;
        /** Handshake keys for the recognition server. */
        public byte[] publicKey = null;
        public byte[] privateKey = null;
    }

    /** While true the SDK writes no log. */
    public boolean matchingEnabled = false;

    private boolean mSdkEnabled = true;
    private final RemoteConfig mRemoteConfig = new RemoteConfig();
    private final MatchState mMatchState = new MatchState();

    public boolean isSdkEnabled() {
        return mSdkEnabled;
    }

    public void setSdkEnabled(boolean enabled) {
        mSdkEnabled = enabled;
    }

    public RemoteConfig getRemoteConfig() {
        return mRemoteConfig;
    }

    public MatchState getMatchState() {
        return mMatchState;
    }

    public byte[] getPublicKey() {
        return mRemoteConfig.publicKey;
    }

    public byte[] getPrivateKey() {
        return mRemoteConfig.privateKey;
    }

    /** @return The device state posted with a request to the SDK's server. */
    public ArrayList<NameValuePair> buildRequestParams() {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("plugged", String.valueOf(mMatchState.blocked)));
        params.add(new BasicNameValuePair("battery", String.valueOf(mMatchState.confidence)));
        params.add(new BasicNameValuePair("wifi", String.valueOf(mMatchState.matched)));
        params.add(new BasicNameValuePair("wifi_signal", String.valueOf(mMatchState.matchCount)));
        params.add(new BasicNameValuePair("bssid", mMatchState.getContentId()));
        params.add(new BasicNameValuePair("ssid", mMatchState.getContentUrl()));
        params.add(new BasicNameValuePair("online", String.valueOf(mMatchState.verified)));
        return params;
    }
}
