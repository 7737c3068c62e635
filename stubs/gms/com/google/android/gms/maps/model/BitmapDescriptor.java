// Stand-in for the Google Maps class of the same name (the real one needs Google Play services):
// a plain replacement holding only what the app calls.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker image.
 */
public final class BitmapDescriptor {

    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
