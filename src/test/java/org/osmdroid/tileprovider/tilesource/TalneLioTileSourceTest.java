/*
 * Builds background and overlay tile sources and checks the URLs they produce for given tiles,
 * including a 512-pixel overlay whose URL carries a bounding box, and which tiles come ready-made
 * instead of loaded. radar builds a descriptor for a radar layer with one area, zoom 0 to 6, over
 * latitudes 50 to 54 and longitudes 3 to 8.
 */
package org.osmdroid.tileprovider.tilesource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.util.MapArea;
import org.osmdroid.tileprovider.util.MapBoundingRect;
import org.osmdroid.tileprovider.util.MapGroup;
import org.osmdroid.tileprovider.util.MapParameterDescriptor;
import org.robolectric.RobolectricTestRunner;

/** Tile URLs: a server tile holds 2x2 map tiles, picked by the tileNumberToPart suffix. */
@RunWith(RobolectricTestRunner.class)
public class TalneLioTileSourceTest {

	/**
	 * Only the URL pattern varies between calls; the id, base URL and area stay the same.
	 */
	private static MapParameterDescriptor radar(String pattern) {
		MapParameterDescriptor map = new MapParameterDescriptor();
		map.id = "radar_nl";
		map.setBaseUrl("http://mapservice.mapdata.example/radar/");
		map.setPattern(pattern);
		MapArea area = new MapArea();
		area.setMinZoom(0);
		area.setMaxZoom(6);
		MapBoundingRect rect = new MapBoundingRect();
		rect.latitude1 = 54;
		rect.longitude1 = 3;
		rect.latitude2 = 50;
		rect.longitude2 = 8;
		area.addBoundingRect(rect);
		map.maps.add(area);
		return map;
	}

	@Test
	public void tileUrls() {
		// With a $lvl/$col/$row pattern, tile 17,2 at zoom 4 becomes server tile 8,1 (each
		// halved), written as four digits, with suffix 10 from column 17 odd and row 2 even.
		TalneLioTileSource background = new TalneLioTileSource("bg", ResourceProxy.string.talnelio, 0, 8, 256, ".png",
				"http://mapservice.mapdata.example/bg/$lvl/$col/$row.png");
		assertEquals("http://mapservice.mapdata.example/bg/4/0008/0001_10.png", background.getTileURLString(new MapTile(4, 17, 2)));
		// Without a pattern the URL takes the built-in layout with a level prefix and a tile_ file
		// name; tile 16,3 gives server tile 8,1 and suffix 01.
		background = new TalneLioTileSource("bg", ResourceProxy.string.talnelio, 0, 8, 256, ".jpg", "http://mapservice.mapdata.example/bg/");
		assertEquals("http://mapservice.mapdata.example/bg/level4/0008/tile_0001_01.jpg", background.getTileURLString(new MapTile(4, 16, 3)));

		// A GMT calendar cleared first, so seconds and milliseconds are zero and the $dtg text is
		// fixed.
		Calendar time = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		time.clear();
		time.set(2024, Calendar.JANUARY, 15, 12, 5);
		MapGroup group = new MapGroup(null, "Radar", MapGroup.GROUP_MENUITEM);
		// The frame's name joins the descriptor id and the frame time in milliseconds.
		TalneLioOverlaySource frame = TalneLioOverlaySource.factory(group, radar("$dtg/$lvl/$col/$row.png"), time, 0);
		assertEquals("radar_nl/" + time.getTimeInMillis(), frame.name());
		// $dtg becomes the frame's date and time, and tile 17,3 gives server tile 8,1 with suffix
		// 11.
		assertEquals("http://mapservice.mapdata.example/radar/20240115_1205/4/0008/0001_11.png", frame.getTileURLString(new MapTile(4, 17, 3)));

		// The 512-pixel variant fills the bbox placeholders with the tile's bounds in degrees,
		// five decimals each.
		TalneLioOverlaySource512 big = TalneLioOverlaySource512.factory(group, radar("$dtg/bbox=$minLon,$minLat,$maxLon,$maxLat.png"), time, 1);
		assertEquals(512, big.getTileSizePixels());
		// Tile 3,0 at zoom 2 comes out as a 45-degree box in each direction.
		assertEquals("http://mapservice.mapdata.example/radar/20240115_1205/bbox=-45.00000,45.00000,0.00000,90.00000.png",
				big.getTileURLString(new MapTile(2, 3, 0)));

		// tiles outside the layer's area or zoom range come ready-made; inside they are loaded
		assertNull(frame.hasPreAssemled(new MapTile(4, 16, 3)));
		// Tile 0,0 at zoom 4 is the north-west corner, far from the area; tile 133,27 is at zoom
		// 7, above the maximum of 6.
		assertNotNull(frame.hasPreAssemled(new MapTile(4, 0, 0)));
		assertNotNull(frame.hasPreAssemled(new MapTile(7, 133, 27)));
	}
}
