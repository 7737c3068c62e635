/*
 * Exercises MapTileProviderIndexed with real files: tiles handed to its tileWriter are served back
 * by getMapTile and read straight from disk through IndexedTileInputStream, which opens a source's
 * files for one zoom level. Writing is asynchronous, so waitFor polls until a read returns
 * non-null. The tests cover rewriting a tile, the source timestamp deciding whether a stored level
 * is kept or dropped, detach writing tiles still queued, and setTileSource sending writes to the
 * new source's own files. Each test first marks external storage as mounted.
 */
package org.osmdroid.tileprovider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.modules.IndexedTileInputStream;
import org.osmdroid.tileprovider.tilesource.TalneLioTileSource;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The indexed tile store as MapTileProviderIndexed joins writer, streams and loader. */
@RunWith(RobolectricTestRunner.class)
public class MapTileProviderIndexedTest {

	/**
	 * Polls every 20 ms for about 10 seconds; a supplier signals not yet by returning null, and
	 * the first non-null result is returned.
	 */
	private static <T> T waitFor(Supplier<T> value) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		T result;
		while ((result = value.get()) == null) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(20);
		}
		return result;
	}

	/**
	 * Encodes a blank RGB image of the given size as PNG; the 4- and 8-pixel images give different
	 * bytes, so a rewrite can be told apart.
	 */
	private static byte[] png(int size) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	@Test
	public void tilesWrittenReadBackRewrittenAndDroppedByNewerTimestamp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The & and : in the name appear as underscores in its directory, bg_test_1; zooms 0 to 5,
		// 256-pixel tiles.
		final TalneLioTileSource source = new TalneLioTileSource("bg&test:1", ResourceProxy.string.talnelio, 0, 5, 256, ".png", "http://mapservice.mapdata.example/none/");
		MapTileProviderIndexed provider = new MapTileProviderIndexed(RuntimeEnvironment.getApplication(), source);
		final String dir = source.getBaseDirectory();
		// MapTile takes zoom, column and row; zoom 3 has 16 columns and 8 rows, so 15,7 is the
		// corner.
		final MapTile last = new MapTile(3, 15, 7); // last column and row at zoom 3
		final byte[] first = png(4), second = png(8);

		// written: the loader serves it, the reader finds it on disk in a per-tile index
		provider.tileWriter.saveFile(source, last, first);
		// The loader may need a moment after the write, hence waitFor.
		assertNotNull(waitFor(() -> provider.getMapTile(last)));
		// The reader may be opened before the write reaches disk, yet polling getTile on it must
		// see the data.
		final IndexedTileInputStream in = new IndexedTileInputStream(dir, source.name(), 3);
		assertArrayEquals(first, waitFor(() -> in.getTile(15, 7)));
		// The zoom-3 row index is asserted as 8 × 8 = 64 bytes, eight times the level's row count.
		assertEquals(8 * 8, new File(dir, "bg_test_1/_3.rowindex").length());
		// A neighbouring tile that was never written reads as null.
		assertNull(in.getTile(14, 7));

		// rewritten: the index points at the new data
		provider.tileWriter.saveFile(source, last, second);
		// Opens a fresh reader on each poll; the conditional turns a false comparison into null so
		// waitFor keeps polling until the second image is on disk.
		waitFor(() -> Arrays.equals(second, new IndexedTileInputStream(dir, source.name(), 3).getTile(15, 7)) ? true : null);
		// This provider is detached before the next one is built over the same directory.
		provider.detach();

		// an older timestamp keeps the level, a newer one drops it
		Calendar time = Calendar.getInstance();
		// A timestamp a minute in the past counts as older than the stored level, so the level
		// survives.
		time.setTimeInMillis(System.currentTimeMillis() - 60000);
		source.setTimestamp(time);
		MapTileProviderIndexed kept = new MapTileProviderIndexed(RuntimeEnvironment.getApplication(), source);
		// Writing another tile gives the test something to wait for before detaching.
		kept.tileWriter.saveFile(source, new MapTile(3, 0, 0), first);
		waitFor(() -> new IndexedTileInputStream(dir, source.name(), 3).getTile(0, 0));
		kept.detach();
		// The corner tile still holds the second image after the older-timestamp provider ran.
		assertArrayEquals(second, new IndexedTileInputStream(dir, source.name(), 3).getTile(15, 7));
		// The calendar passed to setTimestamp is moved a minute ahead without another call; the
		// next provider then drops level 3.
		time.setTimeInMillis(System.currentTimeMillis() + 60000);
		MapTileProviderIndexed dropped = new MapTileProviderIndexed(RuntimeEnvironment.getApplication(), source);
		dropped.tileWriter.saveFile(source, new MapTile(3, 0, 0), first);
		waitFor(() -> new IndexedTileInputStream(dir, source.name(), 3).getTile(0, 0));
		dropped.detach();
		// The corner tile written earlier is gone with the dropped level.
		assertNull(new IndexedTileInputStream(dir, source.name(), 3).getTile(15, 7));
	}

	@Test
	public void tilesStillQueuedWhenTheProviderDetachesAreWritten() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final TalneLioTileSource source = new TalneLioTileSource("queued", ResourceProxy.string.talnelio, 0, 5, 256, ".png", "http://mapservice.mapdata.example/none/");
		MapTileProviderIndexed provider = new MapTileProviderIndexed(RuntimeEnvironment.getApplication(), source);
		final byte[] tile = png(4);
		// Eight writes fill column 15 from row 0 to row 7, queued with no wait in between.
		for (int y = 0; y < 8; y++) {
			provider.tileWriter.saveFile(source, new MapTile(3, 15, y), tile);
		}
		provider.detach();
		// Read right after detach with no waiting, so detach must have written the queued tiles,
		// the last one included.
		assertArrayEquals(tile, new IndexedTileInputStream(source.getBaseDirectory(), source.name(), 3).getTile(15, 7));
	}

	@Test
	public void aNewTileSourceGetsItsOwnFiles() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final TalneLioTileSource first = new TalneLioTileSource("first", ResourceProxy.string.talnelio, 0, 5, 256, ".png", "http://mapservice.mapdata.example/none/");
		final TalneLioTileSource next = new TalneLioTileSource("next", ResourceProxy.string.talnelio, 0, 5, 256, ".png", "http://mapservice.mapdata.example/none/");
		MapTileProviderIndexed provider = new MapTileProviderIndexed(RuntimeEnvironment.getApplication(), first);
		// A tile written for the first source, before the switch.
		provider.tileWriter.saveFile(first, new MapTile(3, 1, 1), png(4));
		// After switching, writes for the next source go to that source's own directory and index.
		provider.setTileSource(next);
		final byte[] tile = png(8);
		provider.tileWriter.saveFile(next, new MapTile(3, 1, 1), tile);
		final IndexedTileInputStream in = new IndexedTileInputStream(next.getBaseDirectory(), next.name(), 3);
		// The reader for the next source opens, so its files exist.
		assertTrue(in.isOpen());
		assertArrayEquals(tile, waitFor(() -> in.getTile(1, 1)));
		provider.detach();
	}
}
