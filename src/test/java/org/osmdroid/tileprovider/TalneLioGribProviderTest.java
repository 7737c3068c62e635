package org.osmdroid.tileprovider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.tilesource.TalneLioGribSource;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** TalneLioGribProvider.getMapTileData(level, index) gives the GRIB bytes of a frame. */
@RunWith(RobolectricTestRunner.class)
public class TalneLioGribProviderTest {

	@Test
	public void gribDataOfAFrameIsDownloadedThenReadFromTheCache() throws Exception {
		final int[] gribRequests = { 0 };
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/grib/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body;
			if (path.equals("/grib/latest/wind/850/wind_850.xml")) {
				body = ("<Dtgs><Time dtg=\"2024-01-15 06:00\" mtime=\"2024-01-15 05:00\" filename=\"wind_06.grb\"/>"
						+ "<Time dtg=\"2024-01-15 12:00\" mtime=\"2024-01-15 05:00\" filename=\"wind_12.grb\"/></Dtgs>")
						.getBytes(StandardCharsets.UTF_8);
			} else {
				gribRequests[0]++;
				body = ("GRIB " + path).getBytes(StandardCharsets.UTF_8);
			}
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			TalneLioGribSource source = new TalneLioGribSource("wind", "$pressurelevel/$filename",
					"http://127.0.0.1:" + server.getAddress().getPort() + "/grib/");
			source.setupDtgs(850, null, false);
			TalneLioGribProvider provider = new TalneLioGribProvider(RuntimeEnvironment.getApplication(), source);

			byte[] expected = "GRIB /grib/850/wind_12.grb".getBytes(StandardCharsets.UTF_8);
			assertArrayEquals(expected, provider.getMapTileData(850, 1));
			assertArrayEquals(expected, provider.getMapTileData(850, 1));
			assertEquals("second read from the cache", 1, gribRequests[0]);
			provider.detach();
		} finally {
			server.stop(0);
		}
	}
}
