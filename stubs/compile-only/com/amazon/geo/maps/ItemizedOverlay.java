// Stand-in for Amazon Maps (com.amazon.geo.maps.ItemizedOverlay), compile-only: see MapView. A
// set of pins sharing one marker picture; populate() reads the pins from the subclass.
package com.amazon.geo.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final Drawable mDefaultMarker;
    private final List<Item> mItems = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        mDefaultMarker = defaultMarker;
    }

    /** Sets the marker's bounds so that its bottom centre sits on the pinned point. */
    protected static Drawable boundCenterBottom(Drawable marker) {
        int width = marker.getIntrinsicWidth();
        int height = marker.getIntrinsicHeight();
        marker.setBounds(-width / 2, -height, width - width / 2, 0);
        return marker;
    }

    protected final void populate() {
        mItems.clear();
        for (int i = 0; i < size(); i++) {
            mItems.add(createItem(i));
        }
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /** Called when pin index is tapped; true if handled. */
    protected boolean onTap(int index) {
        return false;
    }
}
