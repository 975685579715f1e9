// Stand-in for Amazon Maps (com.amazon.geo.maps.MapView), compile-only: it is not on the run-time
// class path, so the app's Class.forName probe finds no Amazon Maps off Amazon devices. The map
// draws nothing; it keeps its centre, zoom and overlays.
package com.amazon.geo.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

    private final MapController mController = new MapController();
    private final List<Overlay> mOverlays = new ArrayList<Overlay>();

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapController getController() {
        return mController;
    }

    public GeoPoint getMapCenter() {
        return mController.mCenter;
    }

    public List<Overlay> getOverlays() {
        return mOverlays;
    }
}
