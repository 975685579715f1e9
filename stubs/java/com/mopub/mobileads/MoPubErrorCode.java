// Stand-in for the MoPub SDK (com.mopub.mobileads.MoPubErrorCode): why an ad did not load.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL,
    ADAPTER_NOT_FOUND,
    ADAPTER_CONFIGURATION_ERROR
}
