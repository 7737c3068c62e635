/*
 * Tests osmdroid's MapView in a 400 × 200 px view. The view is measured and laid out by hand
 * because no window does it. With 256 px tiles the world is 512 × 256 px at zoom 0, twice as wide
 * as high. The tests check projection both ways, dragging and the zoom buttons, which tiles a draw
 * requests and where they go, and the bounds of a ReferenceDrawable slice.
 */
package org.osmdroid.views;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.MapTileProviderIndexed;
import org.osmdroid.tileprovider.tilesource.TalneLioTileSource;
import org.osmdroid.tileprovider.util.MapEngineConfig;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.util.ReferenceDrawable;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapViewProjectionTest {

	private static MapView map(boolean zoomControls) {
		Context ctx = RuntimeEnvironment.getApplication();
		TalneLioTileSource source = new TalneLioTileSource("TalneLio", ResourceProxy.string.talnelio, 0, 9, 256,
				".jpg", "http://127.0.0.1/unused/");
		MapView map = new MapView(ctx, 256, new DefaultResourceProxyImpl(ctx), new MapTileProviderIndexed(ctx, source));
		map.setBuiltInZoomControls(zoomControls);
		// Measure and layout give the view its size, which the projection, the bounding box and
		// the tile drawing all depend on.
		map.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		map.layout(0, 0, 400, 200);
		return map;
	}

	@Test
	public void projectionRoundTripInTheTwoToOneWorld() {
		MapView map = map(false);

		// zoom 0: 512 x 256 pixels, linear in both axes
		map.getController().setZoom(0);
		MapView.Projection pj = map.getProjection();
		Point p = pj.toMapPixels(new GeoPoint(45.0, 90.0), null);
		// (90 + 180) / 360 × 512 = 384 across; (90 − 45) / 180 × 256 = 64 down.
		assertEquals(384, p.x);
		assertEquals(64, p.y);
		// The point is reused as the output. (−90 + 180) / 360 × 512 = 128 and (90 + 45) / 180 ×
		// 256 = 192.
		p = pj.toMapPixelsYAware(new GeoPoint(-45.0, -90.0), p);
		assertEquals(128, p.x);
		assertEquals(192, p.y);

		// the centre set is drawn at the middle of the view
		map.getController().setZoom(5);
		map.getController().setCenter(new GeoPoint(51.92, 4.48));
		pj = map.getProjection();
		Rect screen = pj.getScreenRect();
		p = pj.toMapPixels(new GeoPoint(51.92, 4.48), null);
		// A tolerance of 1 px allows for rounding when the centre is converted to whole pixels.
		assertEquals(screen.centerX(), p.x, 1);
		assertEquals(screen.centerY(), p.y, 1);

		// a degree is as many pixels across as down: the 2:1 view spans twice the longitude
		BoundingBoxE6 box = map.getBoundingBox();
		assertEquals(2.0 * box.getLatitudeSpanE6(), box.getLongitudeSpanE6(), 0.02E6);
		// At zoom 5 the world is 256 << 6 = 16384 px wide, so 400 px span 400 × 360 / 16384 ≈
		// 8.79°.
		assertEquals(400 * 360.0 / (256 << 6), box.getLongitudeSpanE6() / 1E6, 0.05);
		assertEquals(51.92, (box.getLatNorthE6() + box.getLatSouthE6()) / 2E6, 0.05);
	}

	@Test
	public void dragPansAndZoomButtonsZoom() {
		MapView map = map(true);
		map.getController().setZoom(5);
		map.getController().setCenter(new GeoPoint(50.0, 5.0));
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 100, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 150, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 150, 0));
		// dragged 100 px left and 50 px down: the centre moves east and north
		double degreesPerPixel = 360.0 / (256 << 6);
		// The drag runs from (200, 100) to (100, 150). Moving the content 100 px left shifts the
		// centre about 100 × 0.02197 ≈ 2.20° east. Moving it 50 px down shifts the centre about
		// 1.10° north.
		assertEquals(5.0 + 100 * degreesPerPixel, map.getMapCenter().getLongitudeE6() / 1E6, 0.01);
		assertEquals(50.0 + 50 * degreesPerPixel, map.getMapCenter().getLatitudeE6() / 1E6, 0.01);

		// With built-in zoom controls on, the test expects the button group as the map's first
		// child: child 1 zooms in and child 0 zooms out, one level per click.
		ViewGroup buttons = (ViewGroup) map.getChildAt(0);
		assertEquals(View.VISIBLE, buttons.getVisibility());
		buttons.getChildAt(1).performClick();
		assertEquals(6, map.getZoomLevel(false));
		buttons.getChildAt(0).performClick();
		buttons.getChildAt(0).performClick();
		assertEquals(4, map.getZoomLevel(false));
		// Zooming in and out must not move the centre that the drag set.
		assertEquals(5.0 + 100 * degreesPerPixel, map.getMapCenter().getLongitudeE6() / 1E6, 0.01);
	}

	@Test
	public void tilesCoverTheViewInTheTwoToOneGridAndAreEnlargedAboveTheLastLevel() {
		Context ctx = RuntimeEnvironment.getApplication();
		final Map<String, Drawable> drawn = new HashMap<String, Drawable>();
		// This provider records each tile asked for under "zoom/x/y" and returns a grey drawable,
		// so its bounds can be read after drawing. It stops at level 4 while the map is set to
		// zoom 5, so level 4 tiles must be enlarged.
		MapTileProviderBase provider = new MapTileProviderBase(new TalneLioTileSource("T", ResourceProxy.string.talnelio,
				0, 4, 256, ".jpg", "http://127.0.0.1/unused/")) {
			public Drawable getMapTile(MapTile tile) {
				Drawable d = new ColorDrawable(0xFF808080);
				drawn.put(tile.getZoomLevel() + "/" + tile.getX() + "/" + tile.getY(), d);
				return d;
			}

			public void detach() {
			}

			public int getMinimumZoomLevel() {
				return 0;
			}

			public int getMaximumZoomLevel() {
				return 4;
			}
		};
		MapView map = new MapView(ctx, 256, new DefaultResourceProxyImpl(ctx), provider);
		map.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		map.layout(0, 0, 400, 200);
		map.updateConfiguration(new MapEngineConfig());
		map.getController().setZoom(5);
		map.getController().setCenter(new GeoPoint(0.0, 0.0));
		map.draw(new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)));

		// zoom 5 shows world pixels 7992..8392 x 3996..4196; level 4 tiles drawn 512 px wide
		assertEquals(new HashSet<String>(Arrays.asList("4/15/7", "4/16/7", "4/15/8", "4/16/8")), drawn.keySet());
		// 7992 / 512 and 8392 / 512 fall in columns 15 and 16, and 3996 / 512 and 4196 / 512 fall
		// in rows 7 and 8. Tile 4/16/7 therefore spans 16 × 512 = 8192 to 8704 across and 7 × 512
		// = 3584 to 4096 down.
		assertEquals(new Rect(8192, 3584, 8704, 4096), drawn.get("4/16/7").getBounds());
	}

	@Test
	public void loadingTileSliceTakesTheBoundsOfEitherSetBounds() {
		// The slice takes an 8 × 8 part of a 64 × 64 bitmap. After setBounds, both its bounds and
		// its intrinsic width follow the 256 px bounds, not the bitmap or the slice size.
		ReferenceDrawable slice = new ReferenceDrawable(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888), new Rect(0, 0, 8, 8));
		slice.setBounds(256, 0, 512, 256);
		assertEquals(new Rect(256, 0, 512, 256), slice.getBounds());
		assertEquals(256, slice.getIntrinsicWidth());
	}
}
