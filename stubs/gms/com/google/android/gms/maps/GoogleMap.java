// Stand-in for the Google Maps class of the same name (the real one needs Google Play services
// and draws map tiles): a plain replacement holding only what the app calls. It keeps the markers,
// a camera showing a rectangle of degrees, and the view that draws the markers.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    /** Span in degrees shown around a single point. */
    private static final double MIN_SPAN = 0.01;

    final List<Marker> mMarkers = new ArrayList<Marker>();
    final MarkerLayer mView;
    CameraPosition mCamera = new CameraPosition(new LatLngBounds(new LatLng(-90, -180), new LatLng(90, 180)));
    private OnMarkerClickListener mMarkerClickListener;
    private OnCameraChangeListener mCameraChangeListener;

    GoogleMap(Context context) {
        mView = new MarkerLayer(context, this);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        mView.markersChanged();
        return marker;
    }

    public void clear() {
        mMarkers.clear();
        mView.markersChanged();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }

    /**
     * Moves the camera so that the bounds fill the view less the padding. Like the real map, a
     * bounds update before the view has a size throws IllegalStateException.
     */
    public void animateCamera(CameraUpdate update) {
        int width = mView.getWidth();
        int height = mView.getHeight();
        if (width == 0 || height == 0) {
            throw new IllegalStateException("newLatLngBounds: the map view has no size yet");
        }
        int innerWidth = width - 2 * update.padding;
        int innerHeight = height - 2 * update.padding;
        if (innerWidth <= 0 || innerHeight <= 0) {
            innerWidth = width;
            innerHeight = height;
        }
        LatLng sw = update.bounds.southwest;
        LatLng ne = update.bounds.northeast;
        double lonSpan = Math.max(ne.longitude - sw.longitude, MIN_SPAN);
        double latSpan = Math.max(ne.latitude - sw.latitude, MIN_SPAN);
        double degreesPerPixel = Math.max(lonSpan / innerWidth, latSpan / innerHeight);
        double centreLat = (sw.latitude + ne.latitude) / 2;
        double centreLon = (sw.longitude + ne.longitude) / 2;
        double halfLat = degreesPerPixel * height / 2;
        double halfLon = degreesPerPixel * width / 2;
        moveCamera(new CameraPosition(new LatLngBounds(new LatLng(centreLat - halfLat, centreLon - halfLon),
                new LatLng(centreLat + halfLat, centreLon + halfLon))));
    }

    void moveCamera(CameraPosition position) {
        mCamera = position;
        mView.requestLayout();
        mView.invalidate();
        notifyCameraChange();
    }

    /** Like the real map, reports the camera to the listener later, on the UI thread. */
    void notifyCameraChange() {
        final CameraPosition position = mCamera;
        mView.post(new Runnable() {
            @Override
            public void run() {
                if (mCameraChangeListener != null) {
                    mCameraChangeListener.onCameraChange(position);
                }
            }
        });
    }

    void markerTapped(Marker marker) {
        if (mMarkerClickListener != null) {
            mMarkerClickListener.onMarkerClick(marker);
        }
    }
}
