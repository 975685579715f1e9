// Stand-in for the MoPub SDK (com.mopub.nativeads.MoPubNativeAdPositioning): where native ads go
// in a list; server positioning leaves that to the ad server.
package com.mopub.nativeads;

public class MoPubNativeAdPositioning {

    public static class MoPubServerPositioning {
    }

    public static MoPubServerPositioning serverPositioning() {
        return new MoPubServerPositioning();
    }
}
