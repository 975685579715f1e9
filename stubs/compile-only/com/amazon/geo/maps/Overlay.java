// Stand-in for Amazon Maps (com.amazon.geo.maps.Overlay), compile-only: see MapView. Something
// drawn over a MapView.
package com.amazon.geo.maps;

public abstract class Overlay {
}
