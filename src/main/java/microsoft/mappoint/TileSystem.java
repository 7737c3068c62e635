package microsoft.mappoint;

import android.graphics.Point;

import org.osmdroid.util.GeoPoint;

/**
 * Tile grid of the map engine. The world is equirectangular (plate carrée): at zoom z it is
 * 2^(z+1) tiles wide over 360° of longitude and 2^z tiles high over 180° of latitude, and pixels
 * map linearly to degrees.
 */
public final class TileSystem {

	protected static int mTileSize = 256;
	private static final double EarthRadius = 6378137;
	private static final double MinLatitude = -90;
	private static final double MaxLatitude = 90;
	private static final double MinLongitude = -180;
	private static final double MaxLongitude = 180;

	public static void setTileSize(final int tileSize) {
		mTileSize = tileSize;
	}

	public static int getTileSize() {
		return mTileSize;
	}

	private static double Clip(final double n, final double minValue, final double maxValue) {
		return Math.min(Math.max(n, minValue), maxValue);
	}

	/** World width in pixels at a zoom level. */
	public static int MapSizeX(final int levelOfDetail) {
		return mTileSize << (levelOfDetail + 1);
	}

	/** World height in pixels at a zoom level. */
	public static int MapSizeY(final int levelOfDetail) {
		return mTileSize << levelOfDetail;
	}

	/** The jar's callers use a single size: the world's width. */
	public static int MapSize(final int levelOfDetail) {
		return MapSizeX(levelOfDetail);
	}

	/** Metres per pixel along a parallel at a latitude. */
	public static double GroundResolution(final double latitude, final int levelOfDetail) {
		return Math.cos(Clip(latitude, MinLatitude, MaxLatitude) * Math.PI / 180) * 2 * Math.PI * EarthRadius
				/ MapSizeX(levelOfDetail);
	}

	/**
	 * Latitude 90..-90 maps to y 0..MapSizeY-1, longitude -180..180 to x 0..MapSizeX-1.
	 */
	public static Point LatLongToPixelXY(double latitude, double longitude, final int levelOfDetail, final Point reuse) {
		final Point out = (reuse == null ? new Point() : reuse);
		latitude = Clip(latitude, MinLatitude, MaxLatitude);
		longitude = Clip(longitude, MinLongitude, MaxLongitude);
		final double x = (longitude + 180) / 360;
		final double y = (90 - latitude) / 180;
		final int mapSizeX = MapSizeX(levelOfDetail);
		final int mapSizeY = MapSizeY(levelOfDetail);
		out.x = (int) Clip(x * mapSizeX + 0.5, 0, mapSizeX - 1);
		out.y = (int) Clip(y * mapSizeY + 0.5, 0, mapSizeY - 1);
		return out;
	}

	public static GeoPoint PixelXYToLatLong(final int pixelX, final int pixelY, final int levelOfDetail, final GeoPoint reuse) {
		final GeoPoint out = (reuse == null ? new GeoPoint(0, 0) : reuse);
		final double mapSizeX = MapSizeX(levelOfDetail);
		final double mapSizeY = MapSizeY(levelOfDetail);
		final double x = Clip(pixelX, 0, mapSizeX - 1) / mapSizeX;
		final double y = Clip(pixelY, 0, mapSizeY - 1) / mapSizeY;
		out.setLatitudeE6((int) ((90 - 180 * y) * 1E6));
		out.setLongitudeE6((int) ((360 * x - 180) * 1E6));
		return out;
	}

	public static Point PixelXYToTileXY(final int pixelX, final int pixelY, final Point reuse) {
		return PixelXYToTileXY(pixelX, pixelY, reuse, mTileSize);
	}

	public static Point PixelXYToTileXY(final int pixelX, final int pixelY, final Point reuse, final int tileSize) {
		final Point out = (reuse == null ? new Point() : reuse);
		out.x = pixelX / tileSize;
		out.y = pixelY / tileSize;
		return out;
	}

	public static Point TileXYToPixelXY(final int tileX, final int tileY, final Point reuse) {
		final Point out = (reuse == null ? new Point() : reuse);
		out.x = tileX * mTileSize;
		out.y = tileY * mTileSize;
		return out;
	}
}
