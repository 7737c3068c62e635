/*
 * Checks TileSystem's equirectangular projection: map size per zoom level, latitude and longitude
 * to pixels and back, and pixels to tile indexes for 256- and 512-pixel tiles.
 */
package microsoft.mappoint;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;

/** The engine's world is equirectangular: twice as wide as high, linear in degrees. */
@RunWith(RobolectricTestRunner.class)
public class TileSystemTest {

	@Test
	public void equirectangularMapping() {
		// At zoom 3 the map is 4096 by 2048, so each level doubles a zoom-0 world of 512 by 256.
		assertEquals(4096, TileSystem.MapSizeX(3));
		assertEquals(2048, TileSystem.MapSizeY(3));

		// The north-west corner maps to 0,0 and the middle of the zoom-0 world to 256,128.
		assertEquals(new Point(0, 0), TileSystem.LatLongToPixelXY(90, -180, 0, null));
		assertEquals(new Point(256, 128), TileSystem.LatLongToPixelXY(0, 0, 0, null));
		// The south-east corner lands on 511,255, one less than the width and the height.
		assertEquals(new Point(511, 255), TileSystem.LatLongToPixelXY(-90, 180, 0, null));
		// Rotterdam at zoom 4: x = (4.479+180)/360*8192, y = (90-51.92)/180*4096
		assertEquals(new Point(4198, 866), TileSystem.LatLongToPixelXY(51.9225, 4.47917, 4, new Point()));

		// The pixel point converted back lies within 0.05 degrees of the city.
		GeoPoint p = TileSystem.PixelXYToLatLong(4198, 866, 4, null);
		assertEquals(51.92, p.getLatitudeE6() / 1E6, 0.05);
		assertEquals(4.48, p.getLongitudeE6() / 1E6, 0.05);

		// Tile indexes are pixel divided by tile size: 4198/256 = 16 and 866/256 = 3, or 8 and 1
		// for 512-pixel tiles.
		assertEquals(new Point(16, 3), TileSystem.PixelXYToTileXY(4198, 866, null, 256));
		assertEquals(new Point(8, 1), TileSystem.PixelXYToTileXY(4198, 866, null, 512));
	}
}
