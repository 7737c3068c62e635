package org.osmdroid.views;

import org.osmdroid.api.IGeoPoint;

/**
 * Moves and zooms the MapView it belongs to.
 */
public class MapController {

	private final MapView mMap;

	public MapController(final MapView mapView) {
		mMap = mapView;
	}

	/**
	 * Returns the zoom level set, after clamping to the map's range.
	 */
	public int setZoom(final int level) {
		return mMap.setZoomLevel(level);
	}

	public void setCenter(final IGeoPoint center) {
		mMap.setMapCenter(center);
	}
}
