// Stand-in for old Google Play services maps (com.google.android.gms.maps.SupportMapFragment, with
// the getMap() later versions dropped): a support fragment with an empty view and a GoogleMap
// that draws nothing.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap mMap;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mMap == null) {
            mMap = new GoogleMap(inflater.getContext());
        }
        return new FrameLayout(inflater.getContext());
    }

    /** The map, or null until the fragment's view exists. */
    public GoogleMap getMap() {
        return mMap;
    }
}
