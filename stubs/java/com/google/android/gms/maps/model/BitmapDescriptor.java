// Stand-in for old Google Play services maps (com.google.android.gms.maps.model.BitmapDescriptor):
// a marker picture.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    final Bitmap mBitmap;

    BitmapDescriptor(Bitmap bitmap) {
        mBitmap = bitmap;
    }
}
