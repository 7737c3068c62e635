/*
 * Overlay tile source for one frame of a map parameter at a given time. The factory takes the
 * name, zoom range, extension and base URL from a MapParameterDescriptor and a Calendar, and it
 * stores the descriptor and the frame id. The frame id is reported as ordinal. For tiles the
 * descriptor does not cover, hasPreAssemled can answer with a shared half-transparent black
 * square.
 */
package org.osmdroid.tileprovider.tilesource;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

import java.util.Calendar;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.util.MapGroup;
import org.osmdroid.tileprovider.util.MapParameterDescriptor;

public class TalneLioOverlaySource extends TalneLioTileSource {
    private static final String TAG = "TalneLioOverlaySource";
    protected MapParameterDescriptor fromMap;

    protected int frameId;
    private ShapeDrawable blackRect;
    
    /**
     * Black mode is on by default, and the five-argument factory can switch it off.
     */
    private boolean useBlackRects = true;

    private ShapeDrawable getBlackRect() {
        // Built once on first use and then shared by every uncovered tile. 0x80000000 is black at
        // half alpha, and the bounds match one tile.
        if (blackRect == null) {
            ShapeDrawable drawable = new ShapeDrawable(new RectShape());
            drawable.setBounds(0, 0, getTileSizePixels(), getTileSizePixels());
            drawable.getPaint().setColor(0x80000000);
            blackRect = drawable;
        }
        return blackRect;
    }

    protected TalneLioOverlaySource(final String aName, final ResourceProxy.string aResourceId, final int aZoomMinLevel, final int aZoomMaxLevel, final int aTileSizePixels, final String aImageFilenameEnding, final String[] aBaseUrl) {
        super(aName, aResourceId, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
        mDebug = TAG;
    }

    public MapParameterDescriptor getDescriptor() {
    	return fromMap;
    }
    
    public void setBlackMode(boolean value) {
    	useBlackRects = value;
    }

    public static TalneLioOverlaySource factory(final MapGroup group, final MapParameterDescriptor map, final Calendar d, final int id, boolean blackMode) {
        TalneLioOverlaySource ret = factory(group, map, d, id);
        ret.setBlackMode(blackMode);
        return ret;
    }
    
    public static TalneLioOverlaySource factory(final MapGroup group, final MapParameterDescriptor map, final Calendar d, final int id) {
        // A null id is rejected because it starts the source name. map.maps needs at least one
        // entry, since the zoom range is taken from the first.
        if (map.id() == null) {
            throw new IllegalArgumentException();
        }

        TalneLioOverlaySource ret = new TalneLioOverlaySource(
                map.id() + "/" + d.getTimeInMillis(),
                ResourceProxy.string.talnelio_sat,
                map.maps.get(0).minZoom(),
                map.maps.get(0).maxZoom(),
                256,
                map.getExtension(),
                new String[] { map.getUrlParameter(d) });
        ret.fromMap = map;
        ret.frameId = id;

        // mDebug becomes the tag plus the frame id, for example "TalneLioOverlaySource 4".
        ret.mDebug += " " + id;
        return ret;
    }
    
    @Override
    public int ordinal() {
        return frameId;
    }
 
    public int getMinimumZoomLevel() {
        // The zoom limits are read from the descriptor on each call rather than from the values
        // passed to the constructor.
        return fromMap.maps.get(0).minZoom();
    }
    
    public int getMaximumZoomLevel() {
        return fromMap.maps.get(0).maxZoom();
    }

    @Override
    public Drawable hasPreAssemled(final MapTile tile) {
        // Returns the black square only for tiles outside the descriptor's coverage while black
        // mode is on, and null otherwise.
        return !fromMap.contains(tile.getX(), tile.getY(), tile.getZoomLevel()) && useBlackRects ? getBlackRect() : null;
    }

}
