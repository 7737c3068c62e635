package org.osmdroid.tileprovider.tilesource;

import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.util.Calendar;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase.LowMemoryException;

/** A kind of tile: its name, zoom range and size, where its tiles are stored, and how they decode. */
public interface ITileSource {

	String name();

	int ordinal();

	/** The tile's path below a cache folder. */
	String getTileRelativeFilenameString(MapTile aTile);

	Drawable getDrawable(InputStream aTileInputStream) throws LowMemoryException;

	/** Decodes a stored tile file; null when it can't. */
	Drawable getDrawable(String aFilePath) throws LowMemoryException;

	/** Decodes raw tile data; null when it can't. */
	Drawable getDrawable2(byte[] data) throws LowMemoryException;

	int getMinimumZoomLevel();

	int getMaximumZoomLevel();

	int getTileSizePixels();

	/**
	 * Modification time of the source's data, or null when unknown. Cached levels older than this
	 * are dropped.
	 */
	Calendar timestamp();

	/** Root folder of the source's indexed tile store. */
	String getBaseDirectory();
}
