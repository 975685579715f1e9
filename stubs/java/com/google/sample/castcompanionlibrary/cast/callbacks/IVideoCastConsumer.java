// Stand-in for the Cast Companion Library (cast.callbacks.IVideoCastConsumer): what VideoCastManager
// tells its consumers.
package com.google.sample.castcompanionlibrary.cast.callbacks;

import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.ApplicationMetadata;

public interface IVideoCastConsumer {

    void onFailed(int resourceId, int statusCode);

    void onConnectionSuspended(int cause);

    void onConnectivityRecovered();

    void onCastDeviceDetected(MediaRouter.RouteInfo info);

    void onRemoteMediaPlayerStatusUpdated();

    void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched);
}
