/*
 * Turns a map tile into a download URL for a source whose base URL may be a template. With a
 * "$lvl" placeholder, the zoom level is filled in and the column and row are halved and padded. A
 * part suffix from BitmapTileSourceBase.tileNumberToPart is then inserted before the extension.
 * Without the placeholder, a fixed level/column/tile_row path built from the full tile numbers is
 * appended.
 */
package org.osmdroid.tileprovider.tilesource;

import java.util.Locale;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;

public class TalneLioTileSource512 extends TalneLioTileSource {
    String mDebug = "background512";
    public TalneLioTileSource512(final String aName,
                                     final ResourceProxy.string aResourceId, final int aZoomMinLevel,
                                     final int aZoomMaxLevel, final int aTileSizePixels,
                                     final String aImageFilenameEnding,
                                     final String... aBaseUrl) {
            super(aName, aResourceId, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
    }
    @Override
    public String debug() {
        return "WeatherProTileSource512";
    }

    @Override
    public String getTileURLString(final MapTile aTile) {
        String s;
        // The presence of "$lvl" alone selects template mode; "$col" and "$row" are then filled by
        // replacePattern.
        int index = getBaseUrl().indexOf("$lvl");
        if (index != -1) {
            StringBuilder sb = new StringBuilder();
            sb.append(getBaseUrl());
            replacePattern(sb, "$lvl", String.format(Locale.ENGLISH,"%d", aTile.getZoomLevel()));
            // Shifting right by one maps two neighbouring tiles to one number, e.g. x=5 gives 2,
            // which is padded to "0002".
            replacePattern(sb, "$col", String.format(Locale.ENGLISH,"%04d", aTile.getX()>>1));
            replacePattern(sb, "$row", String.format(Locale.ENGLISH,"%04d", aTile.getY()>>1));
            // The part suffix goes before the last dot; if the URL has no dot, the suffix is left
            // out.
            int insert_point = sb.lastIndexOf(".");
            if (insert_point != -1) {
                sb.insert(insert_point, BitmapTileSourceBase.tileNumberToPart(aTile.getX(),aTile.getY()));
            }
            s = sb.toString();
        } else {
            s = getBaseUrl() + "level" + aTile.getZoomLevel() +
                    "/" + String.format(Locale.ENGLISH,"%04d", aTile.getX()) +
                    "/" + "tile_" + String.format(Locale.ENGLISH,"%04d", aTile.getY()) + mImageFilenameEnding;
        }
        return s;
    }

}
