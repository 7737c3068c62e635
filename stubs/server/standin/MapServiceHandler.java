/*
 * Stand-in for the road-weather and map servers, written from the app's callers; not the real service.
 * The map service as the map engine calls it, under /mapengine/ (and /MapService.php for the engine's default host):
 *   MapService.php?method=getParameters&...                   the config XML ConfigurationParser reads
 *   MapService.php?method=getDtgsForParameter&parameter={id}  the layer's frame times (Time elements), computed from now
 *   tiles/background/level{z}/{col}/tile_{row}{part}.jpg      background tiles
 *   tiles/{id}/{yyyyMMdd_HHmm}/level{z}/{col}/tile_{row}{part}.{png|jpg}  frame tiles
 *   legends/legend_{id}[@2x].png, icons/{icon}[@2x].png       legends and menu icons
 *   grib/latest/{prefix}/{level}/{prefix}_{level}.xml, grib/{level}/{file}   GRIB frame list and data
 *        (for a TalneLioGribSource with base {MapEngineServer}{MapEnginePath}grib/ and pattern $pressurelevel/$filename)
 * {part} is tileNumberToPart(x, y) = "_" + (x & 1) + (y & 1): the 256-px quadrant of the 2x2 map tiles a server tile
 * (col = x >> 1, row = y >> 1) covers. Without a part the URL names map tile (col, row) itself, drawn at 512 px, as the
 * 512-px and GRIB background sources ask.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MapServiceHandler implements HttpHandler {
	private static final long MINUTE = 60000L;
	private static final String RADAR_PATTERN = "/$dtg/level$lvl/$col/tile_$row.png";

	/* icon null: a forecast companion, listed in the group of the layer its id starts with */
	record Layer(String id, String name, String icon, boolean radar, boolean forecast, int stepMinutes, int frames,
			double north, double west, double south, double east, int minZoom, int maxZoom, String pattern) {
	}

	static final List<Layer> LAYERS = List.of(
			new Layer("rm_rad-prec_ec", "Radar Europe", "radar_ec.png", true, false, 5, 24, 72, -25, 34, 45, 3, 9, RADAR_PATTERN),
			new Layer("rm_rad-prec_ec_fc", "Radar Europe forecast", null, true, true, 15, 8, 72, -25, 34, 45, 3, 9, RADAR_PATTERN),
			new Layer("rm_rad-prec_pl", "Radar Poland", "radar_pl.png", true, false, 10, 12, 56, 13, 48, 25, 3, 9, RADAR_PATTERN),
			new Layer("rm_rad-prec_can", "Radar Canada", "radar_can.png", true, false, 10, 12, 70, -142, 41, -52, 3, 9, RADAR_PATTERN),
			new Layer("sat_eu", "Satellite Europe", "sat_eu.png", false, false, 15, 12, 75, -30, 30, 50, 3, 8, null));

	private static final Pattern TILE = Pattern.compile("tiles/(background|([^/]+)/(\\d{8}_\\d{4}))/+level(\\d+)/(\\d+)/tile_(\\d+)([^/.]*)\\.(jpg|png)");
	private static final Pattern PART = Pattern.compile("_([01])([01])");
	private static final Pattern GRIB_LIST = Pattern.compile("grib/latest/([\\w-]+)/(\\d+)/\\1_\\2\\.xml");
	private static final Pattern GRIB_DATA = Pattern.compile("grib/(\\d+)/([\\w-]+)_(\\d+)_(\\d{8}_\\d{4})\\.grb");

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String rest = path.startsWith(StandInServer.MAP_PATH) ? path.substring(StandInServer.MAP_PATH.length()) : path.substring(1);
			Matcher m;
			if (rest.equals("MapService.php")) {
				service(ex);
			} else if ((m = TILE.matcher(rest)).matches()) {
				tile(ex, m);
			} else if (rest.startsWith("legends/legend_") || rest.startsWith("icons/")) {
				image(ex, rest);
			} else if ((m = GRIB_LIST.matcher(rest)).matches()) {
				gribList(ex, m.group(1), Integer.parseInt(m.group(2)));
			} else if ((m = GRIB_DATA.matcher(rest)).matches() && m.group(1).equals(m.group(3))) {
				gribData(ex, Integer.parseInt(m.group(1)), parseDtg(m.group(4)));
			} else {
				StandInServer.sendStatus(ex, 404);
			}
		} catch (RuntimeException | ParseException e) {
			StandInServer.sendStatus(ex, 500);
		}
	}

	private static Layer layer(String id) {
		for (Layer layer : LAYERS) {
			if (layer.id().equals(id)) {
				return layer;
			}
		}
		return null;
	}

	private static void service(HttpExchange ex) throws IOException {
		String method = StandInServer.query(ex, "method");
		if ("getParameters".equals(method)) {
			StandInServer.send(ex, 200, "text/xml; charset=utf-8", parameters(StandInServer.base(ex) + StandInServer.MAP_PATH));
		} else if ("getDtgsForParameter".equals(method)) {
			Layer layer = layer(StandInServer.query(ex, "parameter"));
			if (layer == null) {
				StandInServer.sendStatus(ex, 404);
				return;
			}
			long now = System.currentTimeMillis();
			long step = layer.stepMinutes() * MINUTE;
			// observed frames are ready three minutes after their time; forecasts start at the next step
			long first = layer.forecast() ? (now / step + 1) * step : (now - 3 * MINUTE) / step * step - (layer.frames() - 1) * step;
			long made = layer.forecast() ? now / (5 * MINUTE) * 5 * MINUTE : 0;
			StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Dtgs parameter=\"" + layer.id() + "\">\n");
			for (int i = 0; i < layer.frames(); i++) {
				long t = first + i * step;
				sb.append("  <Time dtg=\"").append(format("yyyy-MM-dd HH:mm", t)).append("\" mtime=\"")
						.append(format("yyyy-MM-dd HH:mm", layer.forecast() ? made : t + 3 * MINUTE)).append("\"/>\n");
			}
			StandInServer.send(ex, 200, "text/xml; charset=utf-8", sb.append("</Dtgs>\n").toString());
		} else {
			StandInServer.sendStatus(ex, 400);
		}
	}

	/* one top group holding a menu group per layer (with its forecast companion); every URL points at this server */
	private static String parameters(String base) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<MapEngine>\n");
		sb.append("  <Config backgroundBaseURL=\"").append(base).append("tiles/background\" iconBaseURL=\"").append(base)
				.append("icons/\" ext=\".jpg\" minZoom=\"3\" maxZoom=\"9\" version=\"1\"/>\n");
		sb.append("  <MapGroup name=\"Weather maps\" groupType=\"3\" description=\"Precipitation radar and satellite clouds\">\n");
		for (Layer layer : LAYERS) {
			if (layer.icon() != null) {
				sb.append("    <MapGroup name=\"").append(layer.name()).append("\" groupType=\"1\" iconImg=\"").append(layer.icon())
						.append("\" description=\"").append(layer.radar() ? "Precipitation radar" : "Clouds from satellite").append("\">\n");
				for (Layer member : LAYERS) {
					if (member == layer || member.forecast() && member.id().startsWith(layer.id())) {
						descriptor(sb, base, member);
					}
				}
				sb.append("    </MapGroup>\n");
			}
		}
		return sb.append("  </MapGroup>\n</MapEngine>\n").toString();
	}

	private static void descriptor(StringBuilder sb, String base, Layer layer) {
		sb.append("      <MapParameterDescriptor id=\"").append(layer.id()).append("\" name=\"").append(layer.name())
				.append("\" baseURL=\"").append(base).append("tiles/").append(layer.id());
		if (layer.pattern() != null) {
			sb.append("\" pattern=\"").append(layer.pattern());
		}
		sb.append("\" legend=\"").append(base).append("legends/legend_").append(layer.id()).append(".png\" transparent=\"")
				.append(layer.radar() ? 1 : 0).append("\" forecast=\"").append(layer.forecast() ? 1 : 0).append("\">\n");
		sb.append("        <MapArea name=\"").append(layer.id()).append("\" minZoom=\"").append(layer.minZoom()).append("\" maxZoom=\"")
				.append(layer.maxZoom()).append("\">\n");
		sb.append("          <BoundingRect latitude1=\"").append(layer.north()).append("\" longitude1=\"").append(layer.west())
				.append("\" latitude2=\"").append(layer.south()).append("\" longitude2=\"").append(layer.east()).append("\"/>\n");
		sb.append("        </MapArea>\n      </MapParameterDescriptor>\n");
	}

	private static void tile(HttpExchange ex, Matcher m) throws IOException, ParseException {
		int zoom = Integer.parseInt(m.group(4));
		int x = Integer.parseInt(m.group(5));
		int y = Integer.parseInt(m.group(6));
		int size = 512;
		Matcher part = PART.matcher(m.group(7));
		if (part.matches()) {
			x = 2 * x + Integer.parseInt(part.group(1));
			y = 2 * y + Integer.parseInt(part.group(2));
			size = 256;
		}
		Layer layer = m.group(2) == null ? null : layer(m.group(2));
		if (zoom > 20 || x >= 2 << zoom || y >= 1 << zoom || m.group(2) != null && layer == null) {
			StandInServer.sendStatus(ex, 404);
			return;
		}
		double[] area = MapImages.area(zoom, x, y);
		String format = m.group(8);
		StandInServer.send(ex, 200, "image/" + (format.equals("jpg") ? "jpeg" : "png"), MapImages.encode(layer == null ? MapImages.background(area, size)
				: MapImages.frame(layer, area, size, parseDtg(m.group(3))), format));
	}

	private static void image(HttpExchange ex, String rest) throws IOException {
		boolean hires = rest.endsWith("@2x.png");
		String name = rest.substring(rest.indexOf('/') + 1, rest.length() - (hires ? 7 : 4));
		for (Layer layer : LAYERS) {
			if (name.equals("legend_" + layer.id())) {
				StandInServer.send(ex, 200, "image/png", MapImages.encode(MapImages.legend(layer, hires ? 2 : 1), "png"));
				return;
			}
			if (rest.startsWith("icons/") && layer.icon() != null && (name + ".png").equals(layer.icon())) {
				StandInServer.send(ex, 200, "image/png", MapImages.encode(MapImages.icon(layer, hires ? 2 : 1), "png"));
				return;
			}
		}
		StandInServer.sendStatus(ex, 404);
	}

	/* model runs every six hours, ready two hours later, with a field every three hours for two days */
	private static long gribRun(long now) {
		return (now - 2 * 60 * MINUTE) / (6 * 60 * MINUTE) * 6 * 60 * MINUTE;
	}

	private static void gribList(HttpExchange ex, String prefix, int level) throws IOException {
		long run = gribRun(System.currentTimeMillis());
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Dtgs parameter=\"" + prefix + "\">\n");
		for (int h = 0; h <= 48; h += 3) {
			long t = run + h * 60 * MINUTE;
			sb.append("  <Time dtg=\"").append(format("yyyy-MM-dd HH:mm", t)).append("\" mtime=\"").append(format("yyyy-MM-dd HH:mm", run + 120 * MINUTE))
					.append("\" filename=\"").append(prefix).append('_').append(level).append('_').append(format("yyyyMMdd_HHmm", t)).append(".grb\"/>\n");
		}
		StandInServer.send(ex, 200, "text/xml; charset=utf-8", sb.append("</Dtgs>\n").toString());
	}

	/* "GRIB", level, valid time (ms), 72 x 36 cells of 5 degrees (temperature in whole degrees C from 90 N, 180 W), "7777" */
	private static void gribData(HttpExchange ex, int level, long time) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("GRIB");
		out.writeInt(level);
		out.writeLong(time);
		out.writeShort(72);
		out.writeShort(36);
		// the standard atmosphere's lapse with height (pressure level in hPa), warm at the equator, and a drifting wave
		double height = 44.3 * (1 - Math.pow(level / 1013.25, 0.19));
		for (int row = 0; row < 36; row++) {
			double lat = 87.5 - row * 5;
			for (int col = 0; col < 72; col++) {
				double lon = -177.5 + col * 5;
				double t = 28 - 0.45 * Math.abs(lat) - 6.5 * height + 6 * MapImages.precipitation(lat, lon, time / 3600000.0) - 3;
				out.writeByte((int) Math.round(Math.max(-128, Math.min(127, t))));
			}
		}
		out.writeBytes("7777");
		StandInServer.send(ex, 200, "application/octet-stream", bytes.toByteArray());
	}

	private static String format(String pattern, long millis) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(millis));
	}

	private static long parseDtg(String dtg) throws ParseException {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.ROOT);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.parse(dtg).getTime();
	}
}
