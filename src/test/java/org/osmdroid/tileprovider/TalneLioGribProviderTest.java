/*
 * Fetches the GRIB data for one frame of a TalneLioGribSource through TalneLioGribProvider and
 * checks its header, that the bytes were saved in the tile cache, and that a second request
 * returns the same bytes. StandInServer is started first so the source's downloads get a reply.
 */
package org.osmdroid.tileprovider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.tilesource.TalneLioGribSource;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** TalneLioGribProvider.getMapTileData(level, index) gives the GRIB bytes of a frame (stand-in map service). */
@RunWith(RobolectricTestRunner.class)
public class TalneLioGribProviderTest {

	@Test
	public void gribDataOfAFrameIsDownloadedAndCached() throws Exception {
		StandInServer.ensureStarted();
		TalneLioGribSource source = new TalneLioGribSource("temp", "$pressurelevel/$filename",
				"http://mapservice.mapdata.example/mapengine/grib/");
		// Prepares the source's frame times for pressure level 850; getDtgs() then lists them, and
		// index 1 is the second.
		source.setupDtgs(850, null, false);
		TalneLioGribProvider provider = new TalneLioGribProvider(RuntimeEnvironment.getApplication(), source);

		// The level takes the place of zoom and the frame index that of a column, as the cache
		// file's MapTile below shows.
		byte[] data = provider.getMapTileData(850, 1);
		// The data starts with a header: four ASCII bytes spelling GRIB, the level as a big-endian
		// int and the frame time in milliseconds as a long.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		byte[] magic = new byte[4];
		in.readFully(magic);
		assertEquals("GRIB", new String(magic, "US-ASCII"));
		assertEquals(850, in.readInt());
		assertEquals(source.getDtgs().get(1).getTimeInMillis(), in.readLong());

		// The cache file path is the tile base directory, the source's relative name for
		// MapTile(850, 1, 0) and the tile extension.
		assertTrue(new File(OpenStreetMapTileProviderConstants.TILE_PATH_BASE,
				source.getTileRelativeFilenameString(new MapTile(850, 1, 0)) + OpenStreetMapTileProviderConstants.TILE_PATH_EXTENSION).exists());
		// The second request must give identical bytes.
		assertArrayEquals(data, provider.getMapTileData(850, 1));
		provider.detach();
	}
}
