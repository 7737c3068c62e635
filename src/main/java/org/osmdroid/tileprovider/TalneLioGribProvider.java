/*
 * Adds a lookup of raw tile bytes that builds a MapTile from a pressure level, a time index and 0,
 * in that order.
 */
package org.osmdroid.tileprovider;

import android.content.Context;

import org.osmdroid.tileprovider.tilesource.ITileSource;

public class TalneLioGribProvider extends MapTileProviderBasic {
	public TalneLioGribProvider(final Context pContext, final ITileSource pTileSource) {
		super(pContext, pTileSource);
	}
	
	public byte[] getMapTileData(final int pressureLevel, final int dtgIndex) {
		return getMapTileData(new MapTile(pressureLevel, dtgIndex, 0));
	}
}
