/*
 * Draws city markers and labels on a map view and reports taps on them. A background thread parses
 * a raw resource into a spatial index held in mEntries. Each draw then prunes displayEntries to
 * the visible box and zoom level and refills it from the index through entryInBounds, up to
 * MAX_DISPLAY_ENTRTIES entries. showEntry lays out each label into a slot of rectangles and draws
 * only a dot when that label would overlap an earlier one or the current-location label, and
 * onTouchEvent later tests taps against those same slots. mMapDraw is a scratch point shared by
 * projection and drawing, so drawLocation reads whatever position its caller last projected into
 * it.
 */
package org.osmdroid.views.overlay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.evveza.mapengine.R;

import java.io.InputStream;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.util.CityEntry;
import org.osmdroid.tileprovider.util.CityLayerList;
import org.osmdroid.tileprovider.util.CityLayerParser;
import org.osmdroid.tileprovider.util.Quadtree;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.views.MapView;

public class CitiesOverlay extends Overlay implements Quadtree.IQuadQuery {
	/**
	 * Icon edge in dp; the constructor multiplies it by display density into iconSize.
	 */
	public static final int DPI_ICON_SIZE=48;
	/**
	 * Gap in dp between a dot and its label, scaled into pointDistance by the constructor.
	 */
	static final int POINT_DISTANCE=10;
	static final int DPI_ICON_OFFSET=4;
	/**
	 * Used unscaled, in pixels, both as the drop of the icon caption below the point and as the
	 * tap slop in onTouchEvent.
	 */
	static final int DPI_DOWN_DISTANCE=30;


	public final static String TAG="CitiesOverlay";
	/**
	 * Callback set through setObserver: selectedObject receives tapped entries, and getImage
	 * supplies the optional icon for an entry whose data is a String; a null image skips the icon
	 * but keeps the caption.
	 */
	public interface ICityOverlay {
		public void selectedObject(CityEntry ce);
		public Bitmap getImage(CityEntry ce);
	}
	/**
	 * Maps an entry level to a radius in pixels: level 1 and below use citySize[0], level 2 uses
	 * citySize[1], and anything higher uses citySize[2]; at density 2.0 that gives 8, 8 and 5.
	 */
	private static float circleSize(float[]citySize, int level) {
		if (level <=1) return citySize[0];
		if (level==2) return citySize[1];
		return citySize[2];
	}

	boolean displayEntryExist(CityEntry newEntry) {
		return (displayEntries.get(newEntry.id)!=null);
	}


	/**
	 * Quadtree callback run by mEntries.query. While fewer than MAX_DISPLAY_ENTRTIES entries are
	 * held, it adds the entry if it shows at the current zoom and returns true; the entry is keyed
	 * by id, so a repeat replaces the earlier one. Once the list is full it returns false.
	 */
	@Override
	public boolean entryInBounds(Object e) {
		if (displayEntries.size()<MAX_DISPLAY_ENTRTIES) {
			CityEntry entry = (CityEntry)e;
			if (entry!=null) {
				if (entry.displayOnLevel(mapView.getZoomLevel(false))) {
					displayEntries.put(entry.id,entry);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Removes from a HashMap every entry hidden at zoomLevel or outside bounds. After each removal
	 * the iterator is recreated so the next call to next() does not throw; entries already kept
	 * are checked again and still pass.
	 */
	static void clearBounds(HashMap<Integer,CityEntry> entries, BoundingBoxE6 bounds, int zoomLevel) {
		Iterator<CityEntry> iterator=entries.values().iterator();
		try {
			while (iterator.hasNext()) {
				Object obj = iterator.next();
				if (obj instanceof CityEntry) {
					CityEntry e = (CityEntry)obj;
					if ( e.displayOnLevel(zoomLevel) && bounds.contains(e.latitudeE6, e.longitudeE6))
						continue;
					entries.remove(e.id);
					iterator=entries.values().iterator();
				}
			}
		}
		catch(ConcurrentModificationException oe) {
			Log.e(TAG, "ConcurrentModificationException ", oe);
		}
	}

	/**
	 * Same pruning as clearBounds, for a SparseArray such as displayEntries.
	 */
	static void clearBoundsSparse(SparseArray<CityEntry> entries, BoundingBoxE6 bounds, int zoomLevel) {
		for(int i=0; i < entries.size(); i++) {
			int key = entries.keyAt(i);
			Object obj=entries.get(key);
			if (obj instanceof CityEntry) {
				CityEntry e = (CityEntry)obj;
				if ( (!e.displayOnLevel(zoomLevel)) || (!bounds.contains(e.latitudeE6, e.longitudeE6))) {
					entries.remove(e.id);
					// Removing from a SparseArray shifts later indices, so the scan starts over at
					// index 0 after the loop's increment.
					i=-1;
				}
			}
		}
	}


	/**
	 * Brings displayEntries in line with the given box and zoom. When zoomLevel is below
	 * lastLevel, the list is emptied and lastLevel takes the new value. The box is copied into the
	 * bounds Rect in E6 units, with west/south as left/top and east/north as right/bottom. The
	 * index is queried only while there is room and after parsing has set mEntries.
	 */
	synchronized void updateEntryList(BoundingBoxE6 bounds, int zoomLevel) {
		if (zoomLevel < lastLevel) {
			displayEntries.clear();
			lastLevel=zoomLevel;
		}
		clearBoundsSparse(displayEntries, bounds, zoomLevel);
		if (displayEntries.size()<MAX_DISPLAY_ENTRTIES) {
			if (mEntries!=null) {
				this.bounds.left=bounds.getLonWestE6();
				this.bounds.top=bounds.getLatSouthE6();
				this.bounds.right=bounds.getLonEastE6();
				this.bounds.bottom=bounds.getLatNorthE6();
				mEntries.query(this.bounds,this);
			}
		}
	}

	/**
	 * Checks rectangles[0] through rectangles[size] inclusive against current. showEntry passes
	 * at-1, so for the first slot the loop never runs and nothing counts as overlapping.
	 */
	private boolean matchBounds(int size, Rect current) {
		for (int pos = 0; pos<=size; pos++) {
			if (Rect.intersects(rectangles[pos],current))
				return true;
		}
		return false;
	}

	/**
	 * Draws the observer's icon and the String held in e.data relative to mMapDraw, not to the
	 * bounds argument, so the caller must have projected e into mMapDraw first. With density 2.0
	 * (iconSize 96, iconOffset 8) and a point at x=100, the icon spans x 12 to 116 and runs from
	 * 88 pixels above to 16 below the point.
	 */
	private void drawLocation(Canvas canvas, CityEntry e, Rect bounds) {
		if (e.data instanceof String) {
			Bitmap icon=null;
			if (observer!=null) {
				icon = observer.getImage(e);
			}
			if (icon!=null) {
				drawLocationRect.left = mMapDraw.x - iconSize + iconOffset;
				drawLocationRect.top = mMapDraw.y - iconSize + iconOffset;
				drawLocationRect.right = drawLocationRect.left + iconSize + iconOffset;
				drawLocationRect.bottom = drawLocationRect.top + iconSize + iconOffset;
				// Source is the whole bitmap; left and top stay 0 from construction.
				source.right = icon.getWidth();
				source.bottom = icon.getHeight();
				canvas.drawBitmap(icon, source, drawLocationRect, null);
			}
			canvas.drawText((String) e.data, mMapDraw.x - 10, mMapDraw.y + DPI_DOWN_DISTANCE, textPaint);
		}
	}

	/**
	 * Draws a shadowed, white-outlined dot at drawPoint with its name and writes the label's hit
	 * box into drawingBounds. draw passes currentLocationRect here, so showEntry can keep city
	 * labels off the current location and onTouchEvent can detect taps on it.
	 */
	void drawCircle(Canvas canvas, float circleSize, Paint color, CityEntry entry, Point drawPoint, Rect drawingBounds) {

		canvas.drawCircle(drawPoint.x+2, drawPoint.y+2, circleSize, circleBlackShadow);
		canvas.drawCircle(drawPoint.x, drawPoint.y, circleSize, color);
		canvas.drawCircle(drawPoint.x, drawPoint.y, circleSize, circleWhiteOutLine);
		if (entry.name!=null) {
			textPaint.getTextBounds(entry.name, 0, entry.name.length(), drawingBounds);
		}
		// getTextBounds reports the box relative to the baseline with a negative top, so shifting
		// by y minus top moves the top edge to the point's y. For bounds (0,-20,60,5) at (100,200)
		// this gives (100,200,160,225); with pointDistance 20, the padding below makes it
		// (80,180,182,225).
		drawingBounds.offset(drawPoint.x, drawPoint.y + -drawingBounds.top);
		drawingBounds.right+=pointDistance+2;
		drawingBounds.top-=pointDistance;
		drawingBounds.left-=pointDistance;
		if (entry.name!=null) {
			canvas.drawText(entry.name, drawPoint.x + pointDistance, drawPoint.y, textPaint);
		}
		drawLocation(canvas, entry, drawingBounds);
	}

	/**
	 * Projects e into mMapDraw, fills slot at of rectangles with its padded label box, and returns
	 * the next slot index; a null entry leaves at unchanged. Entries past the last slot are
	 * projected but not drawn, yet at still advances.
	 */
	private int showEntry(Canvas canvas, MapView.Projection pj, int at, CityEntry e) {
		if (e!=null) {
			pj.toMapPixelsYAware(e, mMapDraw);
			if (at<rectangles.length) {
				textPaint.getTextBounds(e.name, 0, e.name.length(), rectangles[at]);
				rectangles[at].offset(mMapDraw.x, mMapDraw.y + -rectangles[at].top);
				rectangles[at].right+=pointDistance+2;
				rectangles[at].top-=pointDistance;
				rectangles[at].left-=pointDistance;
				// Overlap is tested against the slots filled earlier in this pass and against the
				// current-location label box.
				if ((this.matchBounds(at-1, rectangles[at])) || (Rect.intersects(currentLocationRect, rectangles[at]))) {
					// overlapping label: only the dot is drawn
					if (locationOverlay==null) {
						Paint paint;
						// Levels 4 and above get a white dot, lower levels a yellow one.
						if (e.level>=4)
							paint=circleWhitePaint;
						else
							paint=circleYellowPaint;
						// A zero-width box makes Rect.contains false, so a tap on a hidden label
						// does not select this entry.
						rectangles[at].right = rectangles[at].left;
						float circleSize = circleSize(citySize, e.level);
						canvas.drawCircle(mMapDraw.x + 2, mMapDraw.y + 2, circleSize, circleBlackShadow);
						canvas.drawCircle(mMapDraw.x, mMapDraw.y, circleSize, paint);
					}
				} else {
					Paint paint;
					if (e.level>=4)
						paint=circleWhitePaint;
					else
						paint=circleYellowPaint;
					float circleSize = circleSize(citySize, e.level);
					canvas.drawCircle(mMapDraw.x + 2, mMapDraw.y + 2, circleSize, circleBlackShadow);
					canvas.drawCircle(mMapDraw.x, mMapDraw.y, circleSize, paint);
					// Only yellow dots get the separate outline; the white fill paint already
					// strokes its own edge.
					if (paint!=circleWhitePaint) {
						canvas.drawCircle(mMapDraw.x, mMapDraw.y, circleSize(citySize, e.level), circleWhiteOutLine);
					}
					canvas.drawText(e.name, mMapDraw.x + pointDistance, mMapDraw.y, textPaint);
					// The entry whose id matches the current location gets no icon or caption
					// here.
					if ((currentLocation!=null) && (currentLocation.id==e.id))
						;
					else
						drawLocation( canvas, e, rectangles[at]);
				}
			}
			at++;
		}
		return at;
	}


	/**
	 * HashMap counterpart of showDisplayEntriesSparse; slot order follows the map's iteration
	 * order.
	 */
	void showDisplayEntry(HashMap<Integer,CityEntry> entries, Canvas canvas, MapView.Projection pj) {
		int at=0;
		Iterator<CityEntry> iterator=entries.values().iterator();
		while (iterator.hasNext()) {
			CityEntry e=iterator.next();
			at=showEntry(canvas, pj, at, e);
		}
	}

	/**
	 * Assigns slots in ascending key order of the SparseArray, which checkForObject repeats to
	 * match taps to entries.
	 */
	void showDisplayEntriesSparse(SparseArray<CityEntry> entries, Canvas canvas, MapView.Projection pj) {
		int at=0;
		for(int i=0; i < entries.size(); i++) {
			int key = entries.keyAt(i);
			CityEntry e = entries.get(key);
			if (e!=null) {
				at=showEntry(canvas, pj, at, e);
			}
		}
	}


	/**
	 * Caps both the entries held in displayEntries and the number of label slots.
	 */
	private final int MAX_DISPLAY_ENTRTIES=10;
	/**
	 * Label hit boxes by draw slot, allocated once in the constructor and rewritten on each draw.
	 */
	private Rect[]rectangles=new Rect[MAX_DISPLAY_ENTRTIES];
	/**
	 * Assigned by the parse thread; volatile so draw and updateEntryList see it once set.
	 */
	private volatile CityLayerList mEntries;
	/**
	 * Query box in E6 degrees, reused for each index query.
	 */
	private Rect bounds=new Rect();
	private Rect source=new Rect(0,0,255,255);
	private Rect screenBounds=new Rect();
	/**
	 * Dot radii in dp for the three level bands, multiplied in place by density in the
	 * constructor.
	 */
	private float[] citySize={4.0f,4.0f,2.5f};

	private Paint circleYellowPaint;
	private Paint circleRedPaint;
	private Paint circleBluePaint;
	private Paint circleWhitePaint;
	private Paint circleWhiteOutLine;
	private Paint circleBlackShadow;
	private Paint textPaint;
	private Paint debugPaint;
	private BoundingBoxE6 mBoundingBox;
	private ICityOverlay observer;

	private Rect currentLocationRect=new Rect();
	private Rect drawLocationRect=new Rect();

	private int lastLevel=-1;

	/**
	 * Cities currently shown, keyed by CityEntry.id; updated under the overlay's lock in
	 * updateEntryList.
	 */
	private SparseArray<CityEntry> displayEntries;

	/**
	 * Pixel values derived from the DPI_ constants in the constructor.
	 */
	private int iconSize;
	private int iconOffset;
	private int pointDistance;
	/**
	 * Scratch point reused for every projection; its content holds only until the next projection.
	 */
	private final Point mMapDraw=new Point();

	/**
	 * Loads the bundled R.raw.cities data.
	 */
	public CitiesOverlay(Context ctx, MapView mapView) {
		this(ctx, mapView, new DefaultResourceProxyImpl(ctx), R.raw.cities);
	}

	public CitiesOverlay(final Context ctx, MapView mapView, ResourceProxy pResourceProxy, final int resourceId) {
		super(pResourceProxy);
		this.mapView=mapView;
		displayEntries=new SparseArray<CityEntry>();
		circleYellowPaint=new Paint();
		circleYellowPaint.setColor(0xfffddc01);
		circleYellowPaint.setStyle(Paint.Style.FILL);

		circleRedPaint=new Paint();
		circleRedPaint.setColor(0xffff4301);
		circleRedPaint.setStyle(Paint.Style.FILL);

		circleBluePaint=new Paint();
		circleBluePaint.setColor(0xff2c73cd);
		circleBluePaint.setStyle(Paint.Style.FILL);

		circleWhitePaint=new Paint();
		circleWhitePaint.setColor(0xffffffff);
		circleWhitePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		circleWhitePaint.setStrokeWidth(1.0f);
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
			circleWhitePaint.setAntiAlias(true);

		circleWhiteOutLine=new Paint();
		circleWhiteOutLine.setColor(0xffffffff);
		circleWhiteOutLine.setStyle(Paint.Style.STROKE);
		circleWhiteOutLine.setStrokeWidth(1.0f);
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
			circleWhiteOutLine.setAntiAlias(true);


		circleBlackShadow=new Paint();
		circleBlackShadow.setColor(0xaa000000);
		circleBlackShadow.setStyle(Paint.Style.FILL);
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
			circleBlackShadow.setAntiAlias(true);

		textPaint=new Paint();
		textPaint.setColor(0xffffffff);
		// The base size comes from a dimension resource; the six-argument constructor adds
		// fontScale on top.
		textPaint.setTextSize(ctx.getResources().getDimension(R.dimen.city_textsize));
		textPaint.setShadowLayer(2, 2, 2, Color.BLACK);


		debugPaint=new Paint();
		debugPaint.setColor(Color.RED);
		debugPaint.setStyle(Paint.Style.STROKE);
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		// Casting truncates: density 1.5 gives iconSize 72, iconOffset 6 and pointDistance 15.
		iconSize = (int)(dm.density * DPI_ICON_SIZE);
		iconOffset = (int)(dm.density * DPI_ICON_OFFSET);
		pointDistance = (int) (dm.density * POINT_DISTANCE);
		for(int at=0; at < citySize.length; at++)
			citySize[at]*=dm.density;
		for(int pos=0; pos<MAX_DISPLAY_ENTRTIES; pos++) {
			rectangles[pos]=new Rect();
		}

		// Parsing runs off the UI thread. mEntries stays null until it finishes, and
		// updateEntryList checks for that. The parse thread then updates the display list itself,
		// so updateEntryList and draw hold the overlay's lock.
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					loadStream(ctx.getResources().openRawResource(resourceId));
				}
			}).start();
		}
		catch (OutOfMemoryError oe) {

		}
	}


	public void setObserver(ICityOverlay obs) {
		this.observer=obs;
	}

	/**
	 * Runs on the parse thread. Once the index is stored, the display list is refreshed at once
	 * with the map's current box and zoom, and postInvalidate requests a redraw from this non-UI
	 * thread.
	 */
	private void loadStream(final InputStream raw) {
		try {
			mEntries = new CityLayerParser().parse(raw);
			MapView.Projection pj = mapView.getProjection();
			updateEntryList(mapView.getBoundingBox(), pj.getZoomLevel());
			mapView.postInvalidate();
		} catch (Resources.NotFoundException ex) {
			Log.e(TAG, "missing resource");
		}
	}

	private CityEntry currentLocation;
	private CityEntry currentGpsLocation;
	private Bitmap locationOverlay;

	/**
	 * Adds a bitmap drawn centered on the current location in place of the red dot, which also
	 * changes the draw order in draw. fontScale pixels are added to the label text size.
	 */
	public CitiesOverlay(Context context, MapView mapView, ResourceProxy resourceProxy, int rawResource, Bitmap overlay, int fontScale) {
		this(context, mapView, resourceProxy, rawResource);
		this.locationOverlay =overlay;
		textPaint.setTextSize(textPaint.getTextSize()+fontScale);
	}


	/**
	 * Degrees are scaled to E6 and truncated, so 52.5 becomes 52500000. The pixel position stored
	 * here is recomputed on every draw.
	 */
	public void setLocation(String name, int id, double latitude, double longitude) {
		currentLocation = new CityEntry();
		currentLocation.name = name;
		currentLocation.id = id;
		currentLocation.latitudeE6 = (int)(latitude * 1000000);
		currentLocation.longitudeE6 = (int)(longitude * 1000000);
		MapView.Projection pj = mapView.getProjection();
		pj.toMapPixels(currentLocation, mMapDraw);
		currentLocation.x=mMapDraw.x;
		currentLocation.y=mMapDraw.y;
	}

	/**
	 * Leaves the entry's name null, so drawCircle draws the blue dot without a label.
	 */
	public void setGpsLocation(String name, double latitude, double longitude) {
		currentGpsLocation = new CityEntry();
		currentGpsLocation.latitudeE6 = (int)(latitude * 1000000);
		currentGpsLocation.longitudeE6 = (int)(longitude * 1000000);
		MapView.Projection pj = mapView.getProjection();
		pj.toMapPixels(currentGpsLocation, mMapDraw);
		currentGpsLocation.x=mMapDraw.x;
		currentGpsLocation.y=mMapDraw.y;
	}


	private MapView mapView;

	/**
	 * Runs only on the non-shadow pass, while the map is not mid pinch-zoom and the overlay is
	 * enabled. Without a location bitmap, city entries are drawn last, so currentLocationRect
	 * already holds this frame's box when showEntry tests for overlap. With a bitmap they are
	 * drawn first, and the GPS and location markers go on top.
	 */
	@Override
	protected synchronized void draw(Canvas canvas, MapView osmv, boolean shadow) {
		if ((shadow==false) && (mapView.mMultiTouchScale == 1.0f) && (isEnabled())) {
			final MapView.Projection pj = mapView.getProjection();
			// Reuses mBoundingBox and screenBounds as holders for the visible box.
			mBoundingBox = osmv.getBoundingBox(osmv.getMapFactor(), osmv.getWidth(), osmv.getHeight(), screenBounds, mBoundingBox);
			updateEntryList(mBoundingBox, pj.getZoomLevel());
			if (canvas!=null) {
				if (locationOverlay != null) {
					showDisplayEntriesSparse(displayEntries, canvas, pj);
				}

				if (currentGpsLocation!=null) {
					pj.toMapPixelsYAware(currentGpsLocation, mMapDraw);
					currentGpsLocation.x=mMapDraw.x;
					currentGpsLocation.y=mMapDraw.y;
					drawCircle(canvas, circleSize(citySize, 1), circleBluePaint, currentGpsLocation, mMapDraw, drawLocationRect);
				}
				if (currentLocation!=null) {
					pj.toMapPixelsYAware(currentLocation, mMapDraw);
					currentLocation.x=mMapDraw.x;
					currentLocation.y=mMapDraw.y;
					if (locationOverlay == null) {
						drawCircle(canvas, circleSize(citySize, 1), circleRedPaint, currentLocation, mMapDraw, currentLocationRect);
					} else {
						// Centers the bitmap on the point shifted by 2 pixels: a 40x40 bitmap at
						// (100,100) has its top-left at (82,82).
						canvas.drawBitmap(locationOverlay, (mMapDraw.x+2)-(locationOverlay.getWidth()/2), (mMapDraw.y+2)-(locationOverlay.getHeight()/2), null);
					}
				}
				else {
					// With no current location the box is collapsed to zero width, so
					// Rect.contains no longer matches it.
					currentLocationRect.right=currentLocationRect.left;
				}
				if (locationOverlay==null) {
					showDisplayEntriesSparse(displayEntries, canvas, pj);
				}
			}
		}
	}

	private float lastX;
	private float lastY;
	/**
	 * Walks the map in iteration order, counting positions as showDisplayEntry does, and reports
	 * the first entry whose slot contains the point to the observer.
	 */
	boolean checkForObject(HashMap<Integer,CityEntry> displayEntries, int atx, int aty) {
		int at=0;
		Iterator<CityEntry> iterator=displayEntries.values().iterator();
		while (iterator.hasNext()) {
			Object obj=iterator.next();
			if (obj instanceof CityEntry) {
				CityEntry e=(CityEntry)obj;
				if (at<MAX_DISPLAY_ENTRTIES) {
					if (rectangles[at].contains(atx, aty)) {
						if (observer!=null) {

							observer.selectedObject(e);
						}
						return true;
					}
				}
			}
			at++;
		}
		return false;
	}

	/**
	 * Visits keys in the same order as showDisplayEntriesSparse, so index i names the slot drawn
	 * for that entry. Returning true marks the tap as consumed, even with no observer.
	 */
	boolean checkForObject(SparseArray<CityEntry>displayEntries, int atx, int aty) {
		for(int i=0; i < displayEntries.size(); i++) {
			int key = displayEntries.keyAt(i);
			CityEntry e = displayEntries.get(key);
			if ((i<MAX_DISPLAY_ENTRTIES) && (rectangles[i].contains(atx, aty))) {
				if (observer != null) {
					observer.selectedObject(e);
				}
				return true;
			}
		}
		return false;
	}


	/**
	 * ACTION_DOWN records the start point. On ACTION_UP, moving from (100,100) to (110,115) sums
	 * to 25 and counts as a tap. Screen coordinates are shifted by the screen rectangle's origin
	 * into the map pixel space of the label boxes. Returning false lets other overlays handle the
	 * event.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event, final MapView mapView) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// a tap only counts if the finger barely moved since ACTION_DOWN
			if ((Math.abs(event.getX()-lastX)+Math.abs(event.getY()-lastY)) < DPI_DOWN_DISTANCE) {
				Rect screenRect=mapView.getScreenRect(screenBounds);
				int atx=(int)(screenRect.left+event.getX());
				int aty=(int)(screenRect.top+event.getY());
				if (checkForObject(displayEntries,atx,aty))
					return true;
				else {
					if ((currentLocation!=null) && currentLocationRect.contains(atx,aty))  {
						if (observer != null) {
							observer.selectedObject(currentLocation);
						}
						return true;
					}
				}
			}
		}
		else if (event.getAction() == MotionEvent.ACTION_DOWN){
			lastX = event.getX();
			lastY = event.getY();
		}

		return false;
	}
}
