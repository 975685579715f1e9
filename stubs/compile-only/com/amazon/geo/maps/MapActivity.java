// Stand-in for Amazon Maps (com.amazon.geo.maps.MapActivity), compile-only: see MapView. The
// activity that hosts a MapView.
package com.amazon.geo.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();
}
