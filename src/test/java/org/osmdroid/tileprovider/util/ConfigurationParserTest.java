/*
 * Parses map engine configuration XML with ConfigurationParser into a MapEngineConfig and checks
 * the base settings, nested map groups, parameter descriptors and areas with their bounding
 * rectangles, along with lookups by id, name, prefix and group. Two fixed documents serve the
 * tests: CONFIG with nested groups and a forecast companion, and TWO_AREAS for combining
 * rectangles and zooms. The last test serves a cut-off response from a local socket to
 * MapEngineConfig.loadConfig and checks that nothing is returned or written to its cache
 * directory.
 */
package org.osmdroid.tileprovider.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationParserTest {

	/**
	 * Weather nests Radar, whose radar_nl descriptor has one area, two country codes and a
	 * forecast companion radar_nl_fc, and Satellite, whose sat_eu lists pressure levels with one
	 * value that is not a number.
	 */
	private static final String CONFIG = "<MapConfig>"
			+ "<Config backgroundBaseURL=\"http://mapservice.mapdata.example/bg\" iconBaseURL=\"http://mapservice.mapdata.example/icons/\""
			+ " ext=\".png\" minZoom=\"1\" maxZoom=\"7\" version=\"2\"/>"
			+ "<MapGroup name=\"Weather\" groupType=\"3\" description=\"All layers\">"
			+ " <MapGroup name=\"Radar\" groupType=\"1\" prefix=\"radar\" iconImg=\"radar.png\" id=\"g1\">"
			+ "  <MapParameterDescriptor id=\"radar_nl\" name=\"Radar NL\" baseURL=\"http://mapservice.mapdata.example/radar/\""
			+ "   pattern=\"$dtg/$lvl/$col/$row.png\" legend=\"legend_radar.png\">"
			+ "   <MapArea name=\"NL\" minZoom=\"2\" maxZoom=\"8\"><BoundingRect latitude1=\"54\" longitude1=\"3\" latitude2=\"50\" longitude2=\"8\"/></MapArea>"
			+ "   <Country code=\"528\"/><Country code=\"NL\"/>"
			+ "  </MapParameterDescriptor>"
			+ "  <MapParameterDescriptor id=\"radar_nl_fc\" name=\"Forecast\" forecast=\"1\"/>"
			+ " </MapGroup>"
			+ " <MapGroup name=\"Satellite\" groupType=\"1\">"
			+ "  <MapParameterDescriptor id=\"sat_eu\"><PressureLevels><Level>850</Level><Level>5x</Level><Level>500</Level></PressureLevels></MapParameterDescriptor>"
			+ " </MapGroup>"
			+ "</MapGroup></MapConfig>";

	/** One group, two descriptors: NL has two rects, DE one, and their areas start at zoom 2 and 4. */
	private static final String TWO_AREAS = "<MapConfig><MapGroup name=\"Radar\" groupType=\"1\">"
			+ "<MapParameterDescriptor id=\"nl\"><MapArea minZoom=\"2\" maxZoom=\"8\">"
			+ "<BoundingRect latitude1=\"54\" longitude1=\"3\" latitude2=\"50\" longitude2=\"8\"/>"
			+ "<BoundingRect latitude1=\"50\" longitude1=\"2\" latitude2=\"49\" longitude2=\"7\"/></MapArea></MapParameterDescriptor>"
			+ "<MapParameterDescriptor id=\"de\"><MapArea minZoom=\"4\" maxZoom=\"9\">"
			+ "<BoundingRect latitude1=\"55\" longitude1=\"6\" latitude2=\"47\" longitude2=\"15\"/></MapArea></MapParameterDescriptor>"
			+ "</MapGroup></MapConfig>";

	/**
	 * Parses a string encoded as UTF-8.
	 */
	private static MapEngineConfig parse(String xml) {
		return new ConfigurationParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void nestedGroupsAreasAndForecastCompanions() {
		MapEngineConfig config = new ConfigurationParser().parse(new ByteArrayInputStream(CONFIG.getBytes(StandardCharsets.UTF_8)));

		MapEngineConfig.BaseConfig base = config.getBaseConfiguration();
		// A trailing slash is added to the background base URL.
		assertEquals("http://mapservice.mapdata.example/bg/", base.getBaseUrl());
		assertEquals(".png", base.extension);
		assertEquals(1, base.minLevel);
		assertEquals(7, base.maxLevel);
		assertEquals(2, base.version);

		assertEquals(1, config.groupCount());
		MapGroup weather = config.groupAt(0);
		assertEquals(2, weather.groupCount());
		// findId searches descriptor ids and returns the group that holds the match.
		MapGroup radar = config.findId("radar_nl");
		assertSame(weather.groupAt(0), radar);
		assertSame(weather, radar.getParent());
		// Radar has no description attribute and reports its parent's.
		assertEquals("All layers", radar.getDescription());
		assertEquals("g1", radar.getId());
		assertSame(radar, config.findGroupPrefix("radar"));
		// The icon URL joins the config's icon base with the group's iconImg.
		assertEquals("http://mapservice.mapdata.example/icons/radar.png", config.getIconFull(radar));
		assertSame(weather.groupAt(1), config.findName("Satellite"));
		assertSame(weather, config.findGroup("Weather"));

		// Searching for radar_nl also returns the descriptor whose id is radar_nl with _fc
		// appended, flagged as a forecast; searching for that id alone finds one.
		MapParameterDescriptor[] maps = radar.findMapParameter("radar_nl");
		assertEquals(2, maps.length);
		assertTrue(maps[1].isForecast());
		assertEquals(1, radar.findMapParameter("radar_nl_fc").length);
		assertEquals("legend_radar.png", maps[0].getLegend());
		// The country code NL is not numeric and is dropped, leaving 528.
		assertEquals(Arrays.asList(528), maps[0].countryCodes);

		MapArea area = maps[0].maps.get(0);
		assertEquals(2, area.minZoom());
		assertEquals(8, area.maxZoom());
		// 52 north, 5 east lies inside the area's rectangle of 50 to 54 by 3 to 8.
		assertTrue(maps[0].contains(52.0, 5.0));
		// The group's maximum zoom is 8, the same as its area's.
		assertEquals(8, radar.maxZoom());

		// Level 5x is skipped, leaving 850 and 500 in document order.
		assertEquals(Arrays.asList(850, 500), config.findId("sat_eu").getMapParameter(0).pressureLevels);
	}

	@Test
	public void aLevelOutsideADescriptorIsSkipped() {
		// A Level outside any descriptor is ignored and parsing goes on to the Config element
		// after it.
		assertEquals(3, parse("<MapConfig><Level>850</Level><Config minZoom=\"3\"/></MapConfig>").getBaseConfiguration().minLevel);
	}

	@Test
	public void anAreasRectangleCoversAllItsRects() {
		// The RectF holds minimum latitude, minimum longitude, maximum latitude and maximum
		// longitude: latitudes 49 to 54 and longitudes 2 to 8 across the two rects.
		assertEquals(new RectF(49, 2, 54, 8), parse(TWO_AREAS).findName("Radar").getMapParameter(0).maps.get(0).maximumRectangle());
	}

	@Test
	public void aGroupsRectangleCoversAllItsMaps() {
		// Adding DE's 47 to 55 by 6 to 15 widens the group's rectangle to 47 to 55 by 2 to 15.
		assertEquals(new RectF(47, 2, 55, 15), parse(TWO_AREAS).findName("Radar").maximumRectangle());
	}

	@Test
	public void aGroupsMinimumZoomIsTheLowestOfItsMaps() {
		// NL starts at zoom 2 and DE at 4, so 2.
		assertEquals(2, parse(TWO_AREAS).findName("Radar").minZoom());
	}

	@Test
	public void aConfigCutOffMidwayIsNeitherReturnedNorCached() throws Exception {
		// Port 0 picks a free port, with a backlog of 1 on the loopback address;
		// try-with-resources closes the server afterwards.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket s = server.accept()) {
					// Reads the request once so the client has sent it before the reply is
					// written.
					s.getInputStream().read(new byte[4096]);
					// Content-Length promises 100 bytes more than the body, and the socket closes
					// after the body, so the response comes up short; CONFIG is ASCII, so its
					// length in chars equals its length in bytes.
					s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + (CONFIG.length() + 100) + "\r\n\r\n" + CONFIG).getBytes(StandardCharsets.UTF_8));
				} catch (IOException e) {
				}
			}).start();
			File cacheDir = Files.createTempDirectory("config").toFile();
			// The short body makes loadConfig return null.
			assertNull(MapEngineConfig.loadConfig("http://127.0.0.1:" + server.getLocalPort() + "/config", cacheDir.getPath(), null));
			// The cache directory stays empty, so nothing partial was stored.
			assertEquals(0, cacheDir.list().length);
		}
	}
}
