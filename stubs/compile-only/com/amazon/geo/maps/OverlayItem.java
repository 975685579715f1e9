// Stand-in for Amazon Maps (com.amazon.geo.maps.OverlayItem), compile-only: see MapView. A pin.
package com.amazon.geo.maps;

public class OverlayItem {

    private final GeoPoint mPoint;
    private final String mTitle;
    private final String mSnippet;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        mPoint = point;
        mTitle = title;
        mSnippet = snippet;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }
}
