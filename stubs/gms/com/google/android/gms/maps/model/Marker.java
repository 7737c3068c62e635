// Stand-in for the Google Maps class of the same name (the real one needs Google Play services):
// a plain replacement holding only what the app calls.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker added to the stand-in map.
 */
public final class Marker {

    private final MarkerOptions mOptions;

    public Marker(MarkerOptions options) {
        mOptions = options;
    }

    public String getTitle() {
        return mOptions.title;
    }

    public LatLng getPosition() {
        return mOptions.position;
    }

    public Bitmap getIcon() {
        return mOptions.icon == null ? null : mOptions.icon.bitmap;
    }

    public float getAnchorU() {
        return mOptions.anchorU;
    }

    public float getAnchorV() {
        return mOptions.anchorV;
    }
}
