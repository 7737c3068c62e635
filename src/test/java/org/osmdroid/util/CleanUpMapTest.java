/*
 * Builds frame folders in the map engine's cache under the package path, each holding one tile
 * file. It backdates them to a given age, runs CleanUpMap.start and checks which folders survive.
 */
package org.osmdroid.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.constants.PackageConst;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The dashboard's cleanup drops stale frame folders of the engine's cache and keeps fresh ones. */
@RunWith(RobolectricTestRunner.class)
public class CleanUpMapTest {

	private static File frame(File layer, String time, long age) throws Exception {
		File dir = new File(layer, time);
		dir.mkdirs();
		File tiles = new File(dir, "_7.tiles");
		new FileOutputStream(tiles).close();
		long when = System.currentTimeMillis() - age;
		// The file and its folder get the same backdated time, so the frame has the given age
		// whichever timestamp the cleanup reads.
		tiles.setLastModified(when);
		dir.setLastModified(when);
		return dir;
	}

	@Test
	public void staleFramesGoFreshOnesStay() throws Exception {
		PackageConst.getInstance().refreshPackagePath(RuntimeEnvironment.getApplication());
		File layer = new File(PackageConst.getInstance().getPackagePath(), "rm_rad-prec_ec");
		// This frame is two days old and the next is one minute old; only the old one should be
		// deleted.
		File stale = frame(layer, "1700000000000", 2 * 86400000L);
		File fresh = frame(layer, "1700000300000", 60000L);
		File background = new File(PackageConst.getInstance().getPackagePath(), "TalneLio");
		frame(background, "level", 2 * 86400000L);

		CleanUpMap.start();

		assertFalse(stale.exists());
		assertTrue(fresh.exists());
		// The TalneLio folder is as old as the stale frame, yet the test expects its tile to stay.
		assertTrue(new File(background, "level/_7.tiles").exists());
	}
}
