// Stand-in for the Google Maps class of the same name (the real one needs Google Play services):
// a plain replacement holding only what the app calls. A support Fragment whose view is the
// stand-in map.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMap = new GoogleMap(inflater.getContext());
        return mMap.mView;
    }

    /** The map, or null before the fragment has its view. */
    public GoogleMap getMap() {
        return mMap;
    }
}
