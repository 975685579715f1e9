// Stand-in for old Google Play services maps (com.google.android.gms.maps.model.Marker): a pin on
// a GoogleMap. Nothing is drawn; the marker keeps its position, icon and info-window state.
// Equality is identity, so markers work as map keys.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> mMarkers;
    private final LatLng mPosition;
    private final String mTitle;
    private BitmapDescriptor mIcon;
    private boolean mInfoWindowShown;

    /** Adds the marker to markers, the list of its map. */
    public Marker(List<Marker> markers, MarkerOptions options) {
        mMarkers = markers;
        mPosition = options.mPosition;
        mTitle = options.mTitle;
        markers.add(this);
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    public void showInfoWindow() {
        mInfoWindowShown = true;
    }

    public void remove() {
        mMarkers.remove(this);
    }
}
