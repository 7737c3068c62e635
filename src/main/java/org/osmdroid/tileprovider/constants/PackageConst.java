package org.osmdroid.tileprovider.constants;

import android.content.Context;

import java.io.File;

/**
 * Holds the storage root of the map engine's indexed tile caches: a folder in the app's own cache
 * directory on external storage (whose state the file providers check), or in its internal one
 * when there is none. It is known once a map provider has been built with a Context; until then
 * the library's tile folder is used.
 */
public class PackageConst {

	static final String FOLDER = "mapengine";

	private static final PackageConst instance = new PackageConst();

	private volatile File mPath;

	public static PackageConst getInstance() {
		return instance;
	}

	public void refreshPackagePath(final Context pContext) {
		final Context app = pContext.getApplicationContext() != null ? pContext.getApplicationContext() : pContext;
		final File external = app.getExternalCacheDir();
		final File dir = new File(external != null ? external : app.getCacheDir(), FOLDER);
		dir.mkdirs();
		mPath = dir;
	}

	/** The engine's root folder, or null before refreshPackagePath ran. */
	public File getPackagePath() {
		return mPath;
	}

	/** The root the tile sources store their levels under. */
	public String getBaseDirectory() {
		final File path = mPath;
		return (path != null ? path : OpenStreetMapTileProviderConstants.TILE_PATH_BASE).getAbsolutePath();
	}
}
