/*
 * Stand-in for the road-weather and map servers, written from the app's callers; not the real service.
 * Draws the map service's images on request with java.awt and javax.imageio: background tiles (coarse land and sea
 * with a grid), radar tiles (a precipitation field drifting east with the frame time, PNG with alpha), satellite
 * tiles (a cloud field, JPEG), legends (the layer's colour bands) and menu icons.
 * A tile is a cell of the engine's equirectangular grid: at zoom z, 2^(z+1) columns over 360 degrees of longitude and
 * 2^z rows over 180 degrees of latitude, counted from 180 W and 90 N.
 */
package standin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

final class MapImages {
	static final Color[] RADAR_COLORS = { new Color(0x9BD2F0), new Color(0x3C8CE6), new Color(0x1E50B4), new Color(0xF0C828), new Color(0xE63C28) };
	static final double[] RADAR_LEVELS = { 0.56, 0.62, 0.68, 0.74, 0.8 };
	static final Color[] CLOUD_COLORS = { new Color(0x2A3440), new Color(0x8C949C), new Color(0xD2D6DA), new Color(0xFFFFFF) };

	private static final Color SEA = new Color(0xA9C8E0);
	private static final Color LAND = new Color(0xDCE6C8);
	private static final Color GRID = new Color(0x7F95A8);

	/* coarse outlines (longitude, latitude pairs): land first, then the inland seas cut out of it */
	private static final double[][] LAND_OUTLINES = {
			// Eurasia
			{ -10, 36, -10, 44, -2, 43.5, -4.5, 48, -1.5, 49.7, 2, 51, 4, 51.8, 4.6, 53, 8.5, 53.5, 8, 57, 10.5, 57.7, 5, 58, 5, 62, 13, 68, 25, 71,
					41, 67, 44, 68.5, 60, 69, 70, 73, 80, 73, 100, 77, 113, 73.5, 140, 72, 160, 70, 180, 69, 180, 65, 170, 60, 163, 58, 156, 51, 157, 57,
					143, 59, 135, 54, 141, 48, 130, 42, 129, 35, 126, 37, 121, 40, 122, 31, 119, 25, 110, 21, 108, 16, 109, 11, 105, 8.6, 100, 13, 99, 8,
					104, 1.3, 98, 8, 97, 17, 94, 16, 92, 22, 87, 21, 80, 15.5, 77, 8, 73, 17, 72, 21, 67, 24.5, 57, 25.5, 56, 27, 51, 27, 48, 30, 50, 25,
					51.5, 24, 56, 26.5, 59.5, 22.5, 52, 16.5, 43, 12.5, 39, 21, 35, 28, 32.5, 30, 34, 31.5, 35.5, 36, 36, 36.8 },
			// Africa
			{ -17, 21, -17, 14.7, -12, 7, -8, 4.4, 2, 6.2, 9, 4, 9.6, 1, 13, -6, 11.8, -17, 15, -27, 18.5, -34.5, 25, -34, 33, -27, 35.5, -24, 40.5, -15,
					39, -7, 42, -1, 51, 11.7, 43.5, 11.5, 39, 17.5, 35.5, 23.5, 32.5, 30, 29, 30.9, 20, 30.7, 20, 32.5, 11, 33, 10, 37.2, 0, 35.9, -6, 35.8,
					-10, 30, -13, 27.5 },
			// Great Britain, Ireland, Iceland, Japan, Madagascar
			{ -5.7, 50, 1.4, 51, 1.7, 52.7, 0, 53.5, -1.5, 55.5, -2, 57.7, -3.6, 58.6, -5, 58.6, -6.2, 56.5, -5, 55, -3, 54, -3, 53.3, -4.6, 52.8, -5.3, 51.7, -3, 51.4 },
			{ -10, 51.5, -6, 52, -6, 54, -7.5, 55.3, -10, 54.2 },
			{ -24, 65.5, -22, 66.4, -15, 66.5, -13.5, 65, -18, 63.4, -22.5, 63.8 },
			{ 130, 31, 135, 33.5, 140, 35, 141.5, 40.5, 141.5, 45.5, 145.5, 43.5, 141, 41.5, 140, 38, 137, 37, 133, 35.5, 130, 34 },
			{ 43.5, -25, 47, -25, 50.3, -15.5, 49, -12, 44, -16.5 },
			// North America, Greenland, South America, Australia, Antarctica
			{ -168, 65.5, -162, 70, -156, 71.3, -141, 69.6, -128, 70, -115, 68.5, -95, 72, -85, 69.5, -82, 64, -94, 59, -92.5, 57, -82, 52.5, -79, 55,
					-77.5, 62.5, -65, 60, -61.5, 56, -56, 52, -59, 47.5, -65, 48.5, -66, 45, -70, 41.5, -74, 40.5, -76, 37, -75.5, 35.3, -81, 31.5, -80, 25.5,
					-82.5, 27.8, -84, 30, -89, 30.3, -94, 29.6, -97.5, 26, -97, 22, -91, 19, -87, 21.5, -88, 16, -83.5, 15, -83.5, 11, -79, 9, -77, 8, -80, 7,
					-85, 10, -92, 14.5, -96, 16, -105.5, 20, -106, 23.5, -112.5, 31.3, -114.8, 31.5, -110, 23, -117, 32.5, -120.5, 34.5, -124, 40, -124, 46.5,
					-122.5, 48.3, -127.5, 50.5, -135, 57, -140, 59.8, -149, 60.8, -152, 57, -158, 56.5, -163, 54.8, -158, 58.5, -165, 60.5, -164.7, 63 },
			{ -73, 78, -60, 82, -30, 83.5, -20, 81.5, -18, 76.5, -22, 70, -32, 68, -40, 65, -43, 60, -48.5, 61.5, -53, 66, -54, 70.5, -58, 75.5 },
			{ -77, 8.5, -72, 12, -62, 10.7, -52, 5, -50, 0, -44, -2.5, -35, -5.5, -39, -13.5, -41, -22, -48, -26, -53, -34, -57, -36.5, -62, -39, -65, -45,
					-68, -50.5, -68.5, -53, -75, -52, -73.5, -44, -73.5, -37, -71.5, -30, -70.3, -18.5, -76, -14, -81, -6, -80, -1, -77.5, 4 },
			{ 113.5, -22, 114, -26.5, 115, -34, 118, -35, 124, -33.8, 131, -31.5, 138, -35.5, 140, -38, 146, -39, 150, -37.5, 153.5, -28, 153, -25, 146, -19,
					142.5, -10.7, 141.5, -17, 136.5, -12, 130, -11.5, 125, -14, 122, -18, 114, -21.7 },
			{ -180, -66, 180, -66, 180, -90, -180, -90 } };
	private static final double[][] SEA_OUTLINES = {
			// Mediterranean, Black Sea, Baltic, Caspian
			{ -5.6, 35.9, -4.5, 36.7, -2, 36.7, 0, 38.5, -0.3, 39.5, 3.2, 41.9, 3.2, 43.2, 6, 43.1, 8.8, 44.4, 10.5, 42.9, 12.3, 41.7, 15.6, 40, 16.2, 38.8,
					15.6, 38, 16.4, 38.5, 17.2, 39.4, 16.5, 40.8, 13, 43.6, 12.3, 45.3, 13.7, 45.7, 15, 44.5, 19.4, 41.9, 20, 39.6, 21.2, 37.8, 22.5, 36.4,
					23.2, 37.3, 24, 38.2, 22.8, 40.4, 26.2, 40.6, 26.2, 39.3, 27.4, 37, 28.3, 36.7, 30.6, 36.8, 33, 36.2, 36, 36.9, 35.8, 34, 35, 32, 32.5, 31,
					20, 30, 10, 33, -5.6, 35 },
			{ 27.5, 42, 28, 43.5, 29.7, 45.2, 33, 46, 35, 45, 38, 47, 39.7, 47, 38, 45, 41.5, 41.5, 36, 41.7, 31, 41.1, 29, 41.2 },
			{ 10.5, 54, 14, 54, 19, 54.4, 21, 56, 21.5, 57.5, 24, 57.5, 24.4, 58.4, 23.4, 59.2, 30, 60, 22.8, 60, 21.5, 61, 21.3, 63, 25.3, 65, 22, 65.8,
					17.5, 62.5, 17, 60.5, 19, 59.8, 16.5, 57, 14.3, 55.5, 12.5, 56, 12, 54.3 },
			{ 47, 45, 51, 47, 53, 45, 51.5, 41, 54, 37, 50, 37, 49, 40.5 } };

	/* the tile's area: west, north and the side length in degrees (columns and rows span the same angle) */
	static double[] area(int zoom, int x, int y) {
		double side = 180.0 / (1 << zoom);
		return new double[] { -180 + x * side, 90 - y * side, side };
	}

	static BufferedImage background(double[] area, int size) {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(SEA);
		g.fillRect(0, 0, size, size);
		double scale = size / area[2];
		AffineTransform toPixels = new AffineTransform(scale, 0, 0, -scale, -area[0] * scale, area[1] * scale);
		fill(g, LAND_OUTLINES, LAND, toPixels);
		fill(g, SEA_OUTLINES, SEA, toPixels);
		// grid lines at a round number of degrees, some 60 to 150 pixels apart
		double step = 90;
		for (double s : new double[] { 30, 10, 5, 2, 1, 0.5, 0.25, 0.1, 0.05 }) {
			if (s * scale >= 60) {
				step = s;
			}
		}
		g.setColor(GRID);
		g.setStroke(new BasicStroke(1f));
		for (double lon = Math.ceil(area[0] / step) * step; lon < area[0] + area[2]; lon += step) {
			int px = (int) Math.round((lon - area[0]) * scale);
			g.drawLine(px, 0, px, size);
		}
		for (double lat = Math.floor(area[1] / step) * step; lat > area[1] - area[2]; lat -= step) {
			int py = (int) Math.round((area[1] - lat) * scale);
			g.drawLine(0, py, size, py);
		}
		g.dispose();
		return image;
	}

	private static void fill(Graphics2D g, double[][] outlines, Color color, AffineTransform toPixels) {
		g.setColor(color);
		for (double[] outline : outlines) {
			Path2D.Double path = new Path2D.Double();
			path.moveTo(outline[0], outline[1]);
			for (int i = 2; i < outline.length; i += 2) {
				path.lineTo(outline[i], outline[i + 1]);
			}
			path.closePath();
			g.fill(toPixels.createTransformedShape(path));
		}
	}

	/* precipitation intensity (0..1) at a place and time: value noise of three sizes drifting east at 0.8 degrees an hour,
	 * the smaller sizes also changing in place */
	static double precipitation(double lat, double lon, double hours) {
		double x = lon - 0.8 * hours, y = lat;
		return 0.6 * noise(x / 6, y / 4) + 0.3 * noise(x / 2 + 50, y / 1.5 + hours * 0.2) + 0.1 * noise(x / 0.6 + 90, y / 0.45 - hours * 0.5);
	}

	/* cloud amount, a wider field of the same kind */
	static double clouds(double lat, double lon, double hours) {
		return 0.2 + 0.9 * precipitation(lat, lon, hours) - 0.2 * noise(lon / 10, lat / 8);
	}

	/* smooth noise between 0 and 1 from hashed values on a unit lattice */
	private static double noise(double x, double y) {
		int xi = (int) Math.floor(x), yi = (int) Math.floor(y);
		double fx = x - xi, fy = y - yi;
		fx = fx * fx * (3 - 2 * fx);
		fy = fy * fy * (3 - 2 * fy);
		double top = lattice(xi, yi) + (lattice(xi + 1, yi) - lattice(xi, yi)) * fx;
		double bottom = lattice(xi, yi + 1) + (lattice(xi + 1, yi + 1) - lattice(xi, yi + 1)) * fx;
		return top + (bottom - top) * fy;
	}

	private static double lattice(int x, int y) {
		int n = x * 374761393 + y * 668265263;
		n = (n ^ (n >>> 13)) * 1274126177;
		return ((n ^ (n >>> 16)) & 0xFFFF) / 65535.0;
	}

	/* radar (PNG with alpha, clear outside the layer's rect) or satellite (opaque: white clouds over the darkened
	 * background, none outside the rect) frame at the given time */
	static BufferedImage frame(MapServiceHandler.Layer layer, double[] area, int size, long time) {
		double hours = time / 3600000.0;
		BufferedImage image = layer.radar() ? new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB) : background(area, size);
		for (int py = 0; py < size; py++) {
			double lat = area[1] - (py + 0.5) * area[2] / size;
			for (int px = 0; px < size; px++) {
				double lon = area[0] + (px + 0.5) * area[2] / size;
				boolean inside = lat <= layer.north() && lat >= layer.south() && lon >= layer.west() && lon <= layer.east();
				if (layer.radar()) {
					double v = inside ? precipitation(lat, lon, hours) : 0;
					for (int i = RADAR_LEVELS.length - 1; i >= 0; i--) {
						if (v >= RADAR_LEVELS[i]) {
							image.setRGB(px, py, 0xC0000000 | RADAR_COLORS[i].getRGB() & 0xFFFFFF);
							break;
						}
					}
				} else {
					double cloud = inside ? Math.max(0, Math.min(1, (clouds(lat, lon, hours) - 0.5) / 0.3)) : 0;
					int rgb = image.getRGB(px, py), out = 0xFF000000;
					for (int shift = 0; shift < 24; shift += 8) {
						double c = ((rgb >> shift) & 0xFF) * 0.45;
						out |= (int) Math.round(c + (255 - c) * cloud) << shift;
					}
					image.setRGB(px, py, out);
				}
			}
		}
		return image;
	}

	/* the layer's colour bands from weak to strong */
	static BufferedImage legend(MapServiceHandler.Layer layer, int scale) {
		Color[] colors = layer.radar() ? RADAR_COLORS : CLOUD_COLORS;
		int band = 40 * scale, height = 16 * scale;
		BufferedImage image = new BufferedImage(band * colors.length, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		for (int i = 0; i < colors.length; i++) {
			g.setColor(colors[i]);
			g.fillRect(i * band, 0, band, height);
		}
		g.setColor(GRID);
		g.drawRect(0, 0, image.getWidth() - 1, height - 1);
		g.dispose();
		return image;
	}

	/* a round icon in the layer's two strongest colours */
	static BufferedImage icon(MapServiceHandler.Layer layer, int scale) {
		Color[] colors = layer.radar() ? RADAR_COLORS : CLOUD_COLORS;
		int size = 32 * scale;
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(colors[layer.radar() ? 1 : 0]);
		g.fillOval(scale, scale, size - 2 * scale, size - 2 * scale);
		g.setColor(colors[3]);
		g.fillOval(size / 3, size / 3, size / 3, size / 3);
		g.dispose();
		return image;
	}

	static byte[] encode(BufferedImage image, String format) throws IOException {
		if (format.equals("jpg") && image.getColorModel().hasAlpha()) {
			BufferedImage opaque = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			opaque.createGraphics().drawImage(image, 0, 0, null);
			image = opaque;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}
}
