package org.osmdroid.util;

import java.io.File;

import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.constants.PackageConst;

/**
 * Housekeeping of the map engine's disk cache. Every overlay frame stores its tiles in a folder
 * named after the frame's time (<root>/<map id>/<time in ms>/); frames whose files were not written
 * for a day are deleted, and so are folders left empty. Other caches stay.
 */
public class CleanUpMap {

	/** Frames untouched for this long are stale. */
	static final long MAX_FRAME_AGE = OpenStreetMapTileProviderConstants.ONE_DAY;

	private static final Object lock = new Object();

	/**
	 * Runs the cleanup on the caller's thread. Never throws.
	 */
	public static void start() {
		try {
			synchronized (lock) {
				final File root = PackageConst.getInstance().getPackagePath();
				if (root != null) {
					clean(root, System.currentTimeMillis() - MAX_FRAME_AGE);
				}
			}
		} catch (final Throwable ignore) {
		}
	}

	private static void clean(final File dir, final long before) {
		final File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (final File file : files) {
			if (!file.isDirectory()) {
				continue;
			}
			if (file.getName().matches("[0-9]+")) {
				if (newest(file) < before) {
					delete(file);
				}
			} else {
				clean(file, before);
				final String[] left = file.list();
				if (left != null && left.length == 0 && file.lastModified() < before) {
					file.delete();
				}
			}
		}
	}

	private static long newest(final File file) {
		long newest = file.lastModified();
		final File[] files = file.listFiles();
		if (files != null) {
			for (final File f : files) {
				newest = Math.max(newest, newest(f));
			}
		}
		return newest;
	}

	private static void delete(final File file) {
		final File[] files = file.listFiles();
		if (files != null) {
			for (final File f : files) {
				delete(f);
			}
		}
		file.delete();
	}
}
