/*
 * Parses city lists in two XML layouts through CityLayerParser into a CityLayerList and queries
 * that list by rectangle the way CitiesOverlay does, with a callback that can stop the search.
 * query turns degrees into a microdegree Rect and collects entries up to a limit. The tests cover
 * field values, a bad level, a cut-off document, the bundled raw resources and a grid large enough
 * to split the quadtree.
 */
package org.osmdroid.tileprovider.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Rect;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** City lists in both formats, and their quadtree queries as CitiesOverlay runs them. */
@RunWith(RobolectricTestRunner.class)
public class CityLayerParserTest {

	/**
	 * The string is encoded as UTF-8 before parsing.
	 */
	private static CityLayerList parse(String xml) {
		return new CityLayerParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	/** Queries like CitiesOverlay: x = longitude, top = south, bottom = north, in microdegrees. */
	private static List<CityEntry> query(CityLayerList list, double west, double south, double east, double north, int max) {
		// found.add returns true for a list, so the callback's result rests on the size check:
		// false once max entries are collected.
		final List<CityEntry> found = new ArrayList<CityEntry>();
		// Degrees are truncated to integer microdegrees; 4.4 becomes 4400000.
		list.query(new Rect((int) (west * 1E6), (int) (south * 1E6), (int) (east * 1E6), (int) (north * 1E6)),
				entry -> found.add((CityEntry) entry) && found.size() < max);
		return found;
	}

	@Test
	public void bothFormatsParse() throws Exception {
		// The first layout holds one dict per city with child elements named after the fields.
		CityLayerList list = parse("<cities>"
				+ "<dict><lat>51.9225</lat><lon>4.47917</lon><level>2</level><uid>1</uid><name>Rotterdam</name></dict>"
				+ "<dict><lat>52.0116</lat><lon>4.35571</lon><level>x</level><uid>2</uid><name>Delft</name></dict></cities>");
		assertEquals(2, list.size());
		// The box 4.4 to 4.5 east by 51.9 to 52 north holds Rotterdam only; Delft's longitude
		// 4.35571 lies west of it.
		List<CityEntry> found = query(list, 4.4, 51.9, 4.5, 52, 10);
		assertEquals(1, found.size());
		CityEntry rotterdam = found.get(0);
		assertEquals("Rotterdam", rotterdam.name);
		// Coordinates are stored in microdegrees: 51.9225 gives 51922500.
		assertEquals(51922500, rotterdam.latitudeE6);
		assertEquals(4479170, rotterdam.longitudeE6);
		assertEquals(2, rotterdam.level);
		// Delft's level x is not a number and becomes -1.
		assertEquals(-1, query(list, 4.3, 52, 4.4, 52.1, 10).get(0).level);

		// The plist layout pairs each key element with the value element after it; an unknown key
		// such as other is ignored.
		list = parse("<plist version=\"1.0\"><array><dict><key>uid</key><integer>7</integer><key>name</key><string>Delft</string>"
				+ "<key>latitude</key><real>52.0116</real><key>longitude</key><real>4.35571</real>"
				+ "<key>level</key><integer>4</integer><key>other</key><string>x</string></dict></array></plist>");
		CityEntry delft = query(list, 4, 52, 5, 53, 10).get(0);
		assertEquals(7, delft.id);
		assertEquals("Delft", delft.name);
		assertEquals(52011600, delft.latitudeE6);
		assertEquals(4355710, delft.longitudeE6);
		assertEquals(4, delft.level);

		// A document cut off midway gives null instead of a partial list.
		assertNull(parse("<cities><dict>"));
	}

	@Test
	public void rawCityListsAndQueries() throws Exception {
		// The cities resource comes from the map engine's R class and nocities from the app's; the
		// latter parses to an empty list.
		CityLayerList cities = new CityLayerParser().parse(RuntimeEnvironment.getApplication().getResources()
				.openRawResource(com.evveza.mapengine.R.raw.cities));
		assertEquals(0, new CityLayerParser().parse(RuntimeEnvironment.getApplication().getResources()
				.openRawResource(com.evveza.roadmaster.R.raw.nocities)).size());

		// enough entries to split the tree; the query covers the Benelux only, edges included
		CityLayerList grid = new CityLayerList();
		// 21 latitudes times 31 longitudes give 651 entries, one per whole degree.
		for (int lat = 40; lat <= 60; lat++) {
			for (int lon = -10; lon <= 20; lon++) {
				CityEntry e = new CityEntry();
				e.latitudeE6 = lat * 1000000;
				e.longitudeE6 = lon * 1000000;
				grid.add(e);
			}
		}
		// Longitudes 2 to 7 are 6 values and latitudes 49 to 52 are 4, so 24 entries, points on
		// the edges counted.
		assertEquals(6 * 4, query(grid, 2, 49, 7, 52, 100).size());
		// Over the whole world with a limit of 10, the search stops at the tenth entry though all
		// 651 match.
		assertEquals("stops when the callback returns false", 10, query(grid, -180, -90, 180, 90, 10).size());
		// With a limit of 100 the whole bundled list comes back, so it holds at most 100 entries.
		assertEquals(cities.size(), query(cities, -180, -90, 180, 90, 100).size());
	}
}
