// Stand-in for Amazon Maps (com.amazon.geo.maps.MapController), compile-only: see MapView. Moves
// the map's centre and zoom.
package com.amazon.geo.maps;

public class MapController {

    GeoPoint mCenter = new GeoPoint(0, 0);
    int mZoom = 1;

    public void animateTo(GeoPoint point) {
        mCenter = point;
    }

    public int setZoom(int zoomLevel) {
        mZoom = zoomLevel;
        return mZoom;
    }
}
