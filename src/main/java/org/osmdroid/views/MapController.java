package org.osmdroid.views;

import org.osmdroid.api.IGeoPoint;

/**
 * Moves and zooms the MapView it belongs to.
 */
public class MapController {

	private final MapView mOsmv;

	public MapController(final MapView mapView) {
		mOsmv = mapView;
	}

	/**
	 * Returns the zoom level set, after clamping to the map's range.
	 */
	public int setZoom(final int zoomlevel) {
		return mOsmv.setZoomLevel(zoomlevel);
	}

	public void setCenter(final IGeoPoint point) {
		mOsmv.setMapCenter(point);
	}
}
