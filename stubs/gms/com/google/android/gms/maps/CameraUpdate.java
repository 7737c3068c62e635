// Stand-in for the Google Maps class of the same name (the real one needs Google Play services):
// a plain replacement holding only what the app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move: show these bounds with this many pixels of padding on each side.
 */
public final class CameraUpdate {

    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLngBounds bounds, int padding) {
        this.bounds = bounds;
        this.padding = padding;
    }
}
