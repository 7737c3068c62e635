package org.osmdroid.tileprovider.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

import standin.StandInServer;

/* The map service's frame lists, read by DtgParser from the engine's default host. */
public class MapServiceDtgsTest {
	private static final String URL = "http://mapservice.mapdata.example/MapService.php?method=getDtgsForParameter&parameter=";

	private static Dtgs dtgs(String id) throws Exception {
		try (InputStream in = new URL(URL + id).openStream()) {
			return new DtgParser(null).parse(in);
		}
	}

	@Test
	public void observedFramesEndBeforeNow_forecastFramesFollow_unknownLayerIsMissing() throws Exception {
		StandInServer.ensureStarted();
		long now = System.currentTimeMillis();
		Dtgs observed = dtgs("rm_rad-prec_ec");
		assertTrue(observed.size() > 1);
		assertEquals(5 * 60000L, observed.frameTimeInterval());
		long last = observed.get(observed.size() - 1).getDate().getTimeInMillis();
		assertFalse(last > now);
		assertTrue(last > now - 10 * 60000L);

		Dtgs forecast = dtgs("rm_rad-prec_ec_fc");
		assertTrue(forecast.get(0).getDate().getTimeInMillis() > now);

		HttpURLConnection connection = (HttpURLConnection) new URL(URL + "unknown").openConnection();
		assertEquals(404, connection.getResponseCode());
	}
}
