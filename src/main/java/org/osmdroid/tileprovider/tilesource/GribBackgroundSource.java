/*
 * Tile source for background tiles that takes its settings from a MapEngineConfig. The factory
 * reads the name version, zoom range, extension and base URL from the base configuration. URLs
 * follow a level/column/tile_row layout, and cached tile files are wrapped whole, as raw bytes, in
 * a BinaryDrawable.
 */
package org.osmdroid.tileprovider.tilesource;

import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.BinaryDrawable;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.util.MapEngineConfig;

public class GribBackgroundSource extends TalneLioTileSource {

    private GribBackgroundSource(String aName, ResourceProxy.string aResourceId, int aZoomMinLevel, int aZoomMaxLevel, int aTileSizePixels,
            String aImageFilenameEnding, final String... aBaseUrl) {
        super(aName, aResourceId, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
    }
    
    public static final GribBackgroundSource factory(MapEngineConfig config) {
        String name = "GRIB";
        // Versions above 1 get a suffix, so version 3 gives the name "GRIBv3", while version 1 or
        // lower keeps "GRIB".
        if (config.getBaseConfiguration().version > 1) {
            name += String.format("v%d", config.getBaseConfiguration().version);
        }
        return new GribBackgroundSource(
                name,
                null,
                config.getBaseConfiguration().minLevel,
                config.getBaseConfiguration().maxLevel,
                512,
                config.getBaseConfiguration().extension,
                new String[] {config.getBaseConfiguration().backgroundBaseURL}
                );
    }
    
    @Override
    public Drawable getDrawable2(String aFilePath) throws LowMemoryException {
        byte[] bytes;
        // The whole file is read into one array sized from its length, and any IOException yields
        // null instead of a drawable.
        try {
            RandomAccessFile file = new RandomAccessFile(aFilePath, "r");
            bytes = new byte[(int)file.length()];
            file.read(bytes);
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return new BinaryDrawable(bytes);
    }
    
    public String getTileURLString(MapTile aTile) {
        // Example: zoom 2, x 5, y 12 and ending ".png" give base + "/level2/0005/tile_0012.png". x
        // and y are zero-padded to four digits with English digits.
        return getBaseUrl() +
                "/level" + aTile.getZoomLevel() + "/" + String.format(Locale.ENGLISH, "%04d", aTile.getX()) + "/tile_" +
                String.format(Locale.ENGLISH, "%04d", aTile.getY()) + mImageFilenameEnding;

    }
}
