package microsoft.mappoint;

import android.graphics.Point;

import org.osmdroid.util.GeoPoint;

/**
 * Tile grid of the map engine. The world is equirectangular (plate carrée): at zoom z it is
 * 2^(z+1) tiles wide over 360° of longitude and 2^z tiles high over 180° of latitude, and pixels
 * map linearly to degrees. The tile size is one for the whole app, set by the map view.
 */
public final class TileSystem {

	private static int sTileSize = 256;

	public static void setTileSize(final int tileSize) {
		sTileSize = tileSize;
	}

	public static int getTileSize() {
		return sTileSize;
	}

	/** World width in pixels at a zoom level. */
	public static int MapSizeX(final int levelOfDetail) {
		return sTileSize << levelOfDetail + 1;
	}

	/** World height in pixels at a zoom level. */
	public static int MapSizeY(final int levelOfDetail) {
		return sTileSize << levelOfDetail;
	}

	private static double within(final double value, final double low, final double high) {
		return value < low ? low : value > high ? high : value;
	}

	/** Latitude 90..-90 maps to y 0..MapSizeY-1, longitude -180..180 to x 0..MapSizeX-1. */
	public static Point LatLongToPixelXY(final double latitude, final double longitude, final int levelOfDetail,
			final Point reuse) {
		final Point out = reuse != null ? reuse : new Point();
		final int width = MapSizeX(levelOfDetail);
		final int height = MapSizeY(levelOfDetail);
		final double east = (within(longitude, -180, 180) + 180) / 360;
		final double south = (90 - within(latitude, -90, 90)) / 180;
		out.x = (int) within(east * width + 0.5, 0, width - 1);
		out.y = (int) within(south * height + 0.5, 0, height - 1);
		return out;
	}

	public static GeoPoint PixelXYToLatLong(final int pixelX, final int pixelY, final int levelOfDetail,
			final GeoPoint reuse) {
		final GeoPoint out = reuse != null ? reuse : new GeoPoint(0, 0);
		final double width = MapSizeX(levelOfDetail);
		final double height = MapSizeY(levelOfDetail);
		final double east = within(pixelX, 0, width - 1) / width;
		final double south = within(pixelY, 0, height - 1) / height;
		out.setLatitudeE6((int) ((90 - 180 * south) * 1E6));
		out.setLongitudeE6((int) ((360 * east - 180) * 1E6));
		return out;
	}

	/** The tile that holds a world pixel, for tiles of tileSize pixels. */
	public static Point PixelXYToTileXY(final int pixelX, final int pixelY, final Point reuse, final int tileSize) {
		final Point out = reuse != null ? reuse : new Point();
		out.x = pixelX / tileSize;
		out.y = pixelY / tileSize;
		return out;
	}
}
