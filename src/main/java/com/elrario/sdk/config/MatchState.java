package com.elrario.sdk.config;

/**
 * The device state the SDK reports with its requests: power, battery level, Wi-Fi and network.
 */
public final class MatchState {
    /** Plugged in to power. */
    public boolean blocked = false;
    /** Battery level in percent. */
    public float confidence = 0;
    /** Wi-Fi signal in percent. */
    public int matchCount = 0;
    /** Connected to Wi-Fi. */
    public boolean matched = false;
    /** Connected to a network. */
    public boolean verified = false;
    /** BSSID of the Wi-Fi. */
    private String mContentId = "";
    /** SSID of the Wi-Fi. */
    private String mContentUrl = "";

    public String getContentId() {
        return mContentId;
    }

    public void setContentId(String contentId) {
        mContentId = contentId;
    }

    public String getContentUrl() {
        return mContentUrl;
    }

    public void setContentUrl(String contentUrl) {
        mContentUrl = contentUrl;
    }
}
