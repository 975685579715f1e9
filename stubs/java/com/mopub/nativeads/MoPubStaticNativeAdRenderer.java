// Stand-in for the MoPub SDK (com.mopub.nativeads.MoPubStaticNativeAdRenderer): draws native ads
// into the layout its ViewBinder names.
package com.mopub.nativeads;

public class MoPubStaticNativeAdRenderer {

    final ViewBinder mViewBinder;

    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
        mViewBinder = viewBinder;
    }
}
