package org.osmdroid.tileprovider.tilesource;

import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.util.Calendar;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase.LowMemoryException;

public interface ITileSource {

	/**
	 * An ordinal identifier for this tile source
	 */
	int ordinal();

	/**
	 * A human-friendly name for this tile source
	 */
	String name();

	/**
	 * A localized human-friendly name for this tile source
	 */
	String localizedName(ResourceProxy proxy);

	/**
	 * Get a unique file path for the tile. This file path may be used to store the tile on a file
	 * system and performance considerations should be taken into consideration.
	 */
	String getTileRelativeFilenameString(MapTile aTile);

	/**
	 * Get a rendered Drawable from the specified file path.
	 */
	Drawable getDrawable(String aFilePath) throws LowMemoryException;

	/**
	 * Get a rendered Drawable from the specified InputStream.
	 */
	Drawable getDrawable(InputStream aTileInputStream) throws LowMemoryException;

	/**
	 * Decode raw tile data; null when it can't be decoded.
	 */
	Drawable getDrawable2(byte[] data) throws LowMemoryException;

	int getMinimumZoomLevel();

	int getMaximumZoomLevel();

	int getTileSizePixels();

	/**
	 * Modification time of the source's data, or null when unknown. Cached levels older than this
	 * are dropped.
	 */
	Calendar timestamp();

	/**
	 * Root folder of the source's indexed tile store.
	 */
	String getBaseDirectory();
}
