// Part of the stand-in for the Google Maps classes (the real map needs Google Play services): the
// view of the stand-in map. It shows a plain background and each marker's image at its place
// within the camera's bounds; a tap on an image is a tap on its marker.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

final class MarkerLayer extends ViewGroup {

    private final GoogleMap mMap;
    private boolean mLaidOut = false;

    MarkerLayer(Context context, GoogleMap map) {
        super(context);
        mMap = map;
        setBackgroundColor(Color.rgb(0xDD, 0xE8, 0xD8));
    }

    /** Rebuilds one image view per marker. */
    void markersChanged() {
        removeAllViews();
        for (final Marker marker : mMap.mMarkers) {
            ImageView icon = new ImageView(getContext());
            icon.setImageBitmap(marker.getIcon());
            icon.setContentDescription(marker.getTitle());
            icon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMap.markerTapped(marker);
                }
            });
            addView(icon);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    /** Places each image so that its anchor lies on the marker's point, projected linearly. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LatLngBounds camera = mMap.mCamera.bounds;
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount() && i < mMap.mMarkers.size(); i++) {
            Marker marker = mMap.mMarkers.get(i);
            View icon = getChildAt(i);
            double x = (marker.getPosition().longitude - camera.southwest.longitude)
                    / (camera.northeast.longitude - camera.southwest.longitude) * width;
            double y = (camera.northeast.latitude - marker.getPosition().latitude)
                    / (camera.northeast.latitude - camera.southwest.latitude) * height;
            int left = (int) Math.round(x - marker.getAnchorU() * icon.getMeasuredWidth());
            int top = (int) Math.round(y - marker.getAnchorV() * icon.getMeasuredHeight());
            icon.layout(left, top, left + icon.getMeasuredWidth(), top + icon.getMeasuredHeight());
        }
    }

    /** The first time the view has a size, the map reports its first camera, as the real one does. */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!mLaidOut && w > 0 && h > 0) {
            mLaidOut = true;
            mMap.notifyCameraChange();
        }
    }
}
