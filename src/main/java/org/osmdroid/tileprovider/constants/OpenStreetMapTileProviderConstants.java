package org.osmdroid.tileprovider.constants;

import android.os.Environment;

import java.io.File;

/**
 * Storage places, limits and sizes shared by the tile providers, the library's among them, and the
 * engine's storage root {@link #packageConst}.
 */
public interface OpenStreetMapTileProviderConstants {

	/** The zoom range a module gives when it has no tile source. */
	int MINIMUM_ZOOMLEVEL = 0;
	int MAXIMUM_ZOOMLEVEL = 22;

	/** The library's folder on external storage (its tile archives lie there) and its tile cache. */
	File OSMDROID_PATH = new File(Environment.getExternalStorageDirectory(), "osmdroid");
	File TILE_PATH_BASE = new File(OSMDROID_PATH, "tiles");
	/** Ends each cached tile's file name, so that media scanners pass the files over. */
	String TILE_PATH_EXTENSION = ".tile";

	/** Tiles the memory cache holds until a map asks for more. */
	int CACHE_MAPTILECOUNT_DEFAULT = 9;

	int NUMBER_OF_TILE_DOWNLOAD_THREADS = 2;
	int TILE_DOWNLOAD_MAXIMUM_QUEUE_SIZE = 40;

	long ONE_DAY = 24 * 60 * 60 * 1000L;

	/** Storage root of the engine's indexed tile caches. */
	PackageConst packageConst = PackageConst.getInstance();
}
