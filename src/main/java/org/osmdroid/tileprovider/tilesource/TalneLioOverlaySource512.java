/*
 * Overlay source variant with 512-pixel tiles and its own URL building, which uses the tile's own
 * column and row rather than halved ones. A base URL may carry $lvl/$col/$row placeholders or
 * $minLon/$maxLon/$minLat/$maxLat bounding-box placeholders. With neither, a fixed
 * level/column/tile_row path is appended.
 */
package org.osmdroid.tileprovider.tilesource;

import java.util.Calendar;
import java.util.Locale;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.util.MapGroup;
import org.osmdroid.tileprovider.util.MapParameterDescriptor;

public class TalneLioOverlaySource512 extends TalneLioOverlaySource {
    final static String TAG = "WeatherProOverlaySource512";

    private TalneLioOverlaySource512(final String aName, final ResourceProxy.string aResourceId, final int aZoomMinLevel,
            final int aZoomMaxLevel, final int aTileSizePixels, final String aImageFilenameEnding, final String... aBaseUrl) {
        super(aName, aResourceId, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
        // Replaces the parent's tag, so mDebug starts from this class's tag before the factory
        // appends the id.
        mDebug = TAG;
    }
    
    public String debug() {
        return TAG;
    }
    
    public static TalneLioOverlaySource512 factory(final MapGroup group, final MapParameterDescriptor map, final Calendar d, final int id) {
        if (map.id() == null) {
            throw new IllegalArgumentException();
        }

        // Same naming and zoom rules as the parent factory. The only differences are the 512-pixel
        // size and the concrete type.
        TalneLioOverlaySource512 ret = new TalneLioOverlaySource512(
                map.id() + "/" + d.getTimeInMillis(),
                ResourceProxy.string.talnelio_sat,
                map.maps.get(0).minZoom(),
                map.maps.get(0).maxZoom(),
                512,
                map.getExtension(),
                new String[] { map.getUrlParameter(d) });
        ret.fromMap = map;
        ret.frameId = id;

        ret.mDebug += " " + id;
        return ret;
    }
 
    private static double longitudeForX(int x, final int zoom) {
        // At zoom z, the 360 degrees are split into 2^(z+1) columns. For example, zoom 1 and x 1
        // give 1*360/4 - 180 = -90.
        return x * 360.0d / Math.pow(2, zoom+1) - 180.0d;
    }

    private static double latitudeForY(int y, final int zoom) {
        // Rows split 180 degrees into 2^z bands, counted downward from +90. For example, zoom 1
        // gives 90 for y 0 and 0 for y 1.
        return (y * 180.0d / Math.pow(2, zoom) - 90.0d) * -1;
    }
    
    public String getTileURLString(final MapTile aTile) {
        String s;
        
        int index = getBaseUrl().indexOf("$lvl");
        // Placeholder templates win over the bounding-box form, and this check looks only for
        // $lvl.
        if (index != -1) {
            StringBuilder sb = new StringBuilder();
            sb.append(getBaseUrl());
            replacePattern(sb, "$lvl", String.format(Locale.ENGLISH, "%d", aTile.getZoomLevel()));
            replacePattern(sb, "$col", String.format(Locale.ENGLISH, "%04d", aTile.getX()));
            replacePattern(sb, "$row", String.format(Locale.ENGLISH, "%04d", aTile.getY()));
            s = sb.toString();
        } else if (getBaseUrl().indexOf("$minLon") != -1) {
            final StringBuilder sb = new StringBuilder();
            sb.append(getBaseUrl());
            // Example: zoom 1, x 1, y 0 give minLon -90.00000, maxLon 0.00000, minLat 0.00000
            // (from row y+1) and maxLat 90.00000 (from row y). Values have five decimals in
            // English formatting.
            replacePattern(sb, "$minLon", String.format(Locale.ENGLISH, "%.5f", longitudeForX(aTile.getX(), aTile.getZoomLevel())));
            replacePattern(sb, "$maxLon", String.format(Locale.ENGLISH, "%.5f", longitudeForX(aTile.getX()+1, aTile.getZoomLevel())));
            replacePattern(sb, "$minLat", String.format(Locale.ENGLISH, "%.5f", latitudeForY(aTile.getY()+1, aTile.getZoomLevel())));
            replacePattern(sb, "$maxLat", String.format(Locale.ENGLISH, "%.5f", latitudeForY(aTile.getY(), aTile.getZoomLevel())));
            s = sb.toString();
        } else {
            // No slash is added after the base URL, so it must end with one. For example, zoom 3,
            // x 7, y 2 give "level3/0007/tile_0002" plus the ending.
            s = getBaseUrl() +
                    "level" + aTile.getZoomLevel() + "/" + String.format(Locale.ENGLISH, "%04d", aTile.getX()) + "/tile_" +
                    String.format(Locale.ENGLISH, "%04d", aTile.getY()) + mImageFilenameEnding;
        }
        
        return s;
    }



}
