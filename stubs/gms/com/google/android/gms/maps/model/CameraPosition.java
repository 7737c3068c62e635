// Stand-in for the Google Maps class of the same name (the real one needs Google Play services):
// a plain replacement holding only what the app calls.
package com.google.android.gms.maps.model;

/**
 * Where the stand-in camera looks: the area the map view shows.
 */
public final class CameraPosition {

    public final LatLngBounds bounds;

    public CameraPosition(LatLngBounds bounds) {
        this.bounds = bounds;
    }
}
