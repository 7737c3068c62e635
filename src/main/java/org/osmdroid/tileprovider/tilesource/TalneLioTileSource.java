/*
 * Base tile source for these layers. It can tint every decoded drawable with a saturation color
 * filter, and it builds URLs from halved column and row numbers plus a suffix from
 * tileNumberToPart. setColorize must be called before drawables are fetched for the filter to
 * apply. Each getDrawable and getDrawable2 override delegates to XYTileSource and then sets the
 * filter on the result.
 */
package org.osmdroid.tileprovider.tilesource;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.util.Locale;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;

public class TalneLioTileSource extends XYTileSource {

    private ColorFilter cf;
    
    public TalneLioTileSource(String aName,
            ResourceProxy.string aResourceId, int aZoomMinLevel, int aZoomMaxLevel,
            int aTileSizePixels, String aImageFilenameEnding,
            String... aBaseUrl) {
        super(aName, aResourceId, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels,
                aImageFilenameEnding, aBaseUrl);
    }
    
    @Override
    public int ordinal() {
        // Fixed ordinal shared by every instance unless a subclass overrides it, as the overlay
        // sources do with their frame id.
        return 0xfff;
    }

    public void setColorize(float saturation) {
        // Saturation 0 turns drawables grey, and 1 leaves colours as they are. The filter is kept
        // and applied to every later drawable.
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(saturation);
        cf = new ColorMatrixColorFilter(cm);
    }
    
    public ColorFilter getColorFilter() {
        return cf;
    }

    @Override
    public Drawable getDrawable(MapTile tile, final String aFilePath) throws LowMemoryException {
        Drawable d = super.getDrawable(tile, aFilePath);
        // Without setColorize, cf stays null and drawables come back untouched. The other
        // getDrawable overrides follow the same pattern.
        if (cf != null) {
            d.setColorFilter(cf);
        }
        return d;
    }
    
    @Override
    public Drawable getDrawable(MapTile tile, final InputStream aTileInputStream) throws LowMemoryException {
        Drawable d = super.getDrawable(tile, aTileInputStream);
        if (cf != null) {
            d.setColorFilter(cf);
        }
        return d;
    }
    
    @Override
    public Drawable getDrawable2(final String aFilePath) throws LowMemoryException {
        Drawable d = super.getDrawable2(aFilePath);
        if (cf != null) {
            d.setColorFilter(cf);
        }
        return d;
    }

    @Override
    public Drawable getDrawable2(final InputStream aFileInputStream) throws LowMemoryException {
        Drawable d = super.getDrawable2(aFileInputStream);
        if (cf != null) {
            d.setColorFilter(cf);
        }
        return d;
    }

    @Override
    public Drawable getDrawable2(final byte[] data) throws LowMemoryException {
        Drawable d = super.getDrawable2(data);
        if (cf != null) {
            d.setColorFilter(cf);
        }
        return d;
    }

    public String getTileURLString(final MapTile aTile) {
        String s;
        
        int index = getBaseUrl().indexOf("$lvl");
        if (index != -1) {
            StringBuilder sb = new StringBuilder();
            sb.append(getBaseUrl());
            replacePattern(sb, "$lvl", String.format(Locale.ENGLISH, "%d", aTile.getZoomLevel()));
            // x and y are halved, so tiles 4 and 5 share column 0002, and x 5, y 12 give $col 0002
            // and $row 0006. tileNumberToPart then adds a suffix built from the full x and y.
            replacePattern(sb, "$col", String.format(Locale.ENGLISH, "%04d", (aTile.getX()>>1)));
            replacePattern(sb, "$row", String.format(Locale.ENGLISH, "%04d", (aTile.getY()>>1)));
            
            // The suffix goes before the last dot, ahead of the extension. If the URL has no dot,
            // the suffix is left out.
            int insert_point = sb.lastIndexOf(".");
            if (insert_point != -1) {
                sb.insert(insert_point, tileNumberToPart(aTile.getX(), aTile.getY()));
            }

            s = sb.toString();
        } else {
            // Same layout without placeholders: base + "level" + zoom + "/" + halved column +
            // "/tile_" + halved row + suffix + ending, with no slash added after the base.
            s = getBaseUrl() +
                    "level" + aTile.getZoomLevel() + "/" + String.format(Locale.ENGLISH, "%04d", (aTile.getX()>>1)) + "/tile_" +
                    String.format(Locale.ENGLISH, "%04d", (aTile.getY()>>1)) + tileNumberToPart(aTile.getX(), aTile.getY()) + mImageFilenameEnding;
        }
        
        return s;
    }
 
    protected static void replacePattern(final StringBuilder working, final String patternToReplace, final String replacement) {
        // Each pass searches again from the start until no occurrence is left. The 512-pixel
        // overlay subclass also uses this for its own placeholders.
        while (working.indexOf(patternToReplace) != -1) {
            int index = working.indexOf(patternToReplace);
            working.replace(index, index + patternToReplace.length(), replacement);
        }
    }

}
