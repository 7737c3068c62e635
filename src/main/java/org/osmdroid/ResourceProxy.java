package org.osmdroid;

import android.content.res.Resources;

/** What the map and its overlays take from the app: screen density and resources. */
public interface ResourceProxy {

	/** Names of tile sources: the ones the library defines, then the engine's background and overlays. */
	enum string {
		mapnik, cyclemap, public_transport, base, topo, hills, cloudmade_small, cloudmade_standard, mapquest_osm,
		mapquest_aerial, fiets_nl, base_nl, roads_nl,
		talnelio, talnelio_sat
	}

	float getDisplayMetricsDensity();

	/** The app's resources, for drawables built from bitmaps. */
	Resources getResources();
}
