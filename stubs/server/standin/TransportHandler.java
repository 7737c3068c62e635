/*
 * Stand-in for the road-weather and map servers, written from the app's callers; not the real service.
 * The transport API under /transport/v1 as DataManager calls it:
 *   POST /authenticate {"username","password",...}   400 without them, 401 on a wrong pair
 *   GET  /dashboard, /map, /observation/stations/{id}/, /forecast/stations/{id}/, /forecast/domains/{id}/{surface type}/
 *        ?token=..                                  401 for an unknown token, 404 for an id the user lacks
 * Values come from Weather at the station's place and the hour; times are UTC in the form 2024-01-15T12:00:00Z.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves each transport request by first stripping the transport prefix, handling authenticate
 * before any token check, then resolving the token query parameter to a user and splitting the
 * remaining path into segments to choose the dashboard, map, station observation or forecast, or
 * domain forecast builder. A station id is matched case-insensitively against the user's own
 * stations, and a domain forecast also needs the surface type to be one listed on that domain; any
 * path that matches nothing leaves the body null and gets 404, while a RuntimeException anywhere
 * gets 500. Every builder writes JSON by hand into a StringBuilder and fills it with Weather
 * values computed from the place, the station or domain id as seed, the surface offset and a time.
 * Most numbers go out as quoted strings through str or str0, but the road temperatures in the
 * dashboard, the map and the forecasts go out as bare numbers through num.
 */
final class TransportHandler implements HttpHandler {
	private static final long HOUR = Weather.HOUR;
	private static final String[][] GUST_UNITS = { { "kts", "1" }, { "kmh", "1.852" }, { "ms", "0.5144" }, { "mph", "1.1508" } };

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring(StandInServer.TRANSPORT_PATH.length());
			if (path.equals("/authenticate")) {
				authenticate(ex);
				return;
			}
			StandInServer.User user = StandInServer.userWithToken(StandInServer.query(ex, "token"));
			if (user == null) {
				StandInServer.sendStatus(ex, 401);
				return;
			}
			String[] p = path.replaceAll("^/|/$", "").split("/");
			long now = System.currentTimeMillis();
			String body = null;
			if (p.length == 1 && p[0].equals("dashboard")) {
				body = dashboard(user, now);
			} else if (p.length == 1 && p[0].equals("map")) {
				body = map(user, now);
			} else if (p.length == 3 && p[1].equals("stations") && station(user, p[2]) != null) {
				StandInServer.Station s = station(user, p[2]);
				double offset = Weather.surfaceOffset(s.roadType());
				if (p[0].equals("observation")) {
					body = observations(s, offset, now);
				} else if (p[0].equals("forecast")) {
					body = forecasts(s.lat(), s.lon(), s.id(), offset, now);
				}
			} else if (p.length == 4 && p[0].equals("forecast") && p[1].equals("domains")) {
				for (StandInServer.Domain d : user.domains()) {
					if (d.id().equals(p[2]) && d.surfaceTypes().contains(p[3])) {
						body = forecasts(d.lat(), d.lon(), d.id(), Weather.surfaceOffset(p[3]), now);
					}
				}
			}
			if (body == null) {
				StandInServer.sendStatus(ex, 404);
			} else {
				StandInServer.send(ex, 200, "application/json; charset=utf-8", body);
			}
		} catch (RuntimeException e) {
			StandInServer.sendStatus(ex, 500);
		}
	}

	private static StandInServer.Station station(StandInServer.User user, String id) {
		for (StandInServer.Station s : user.stations()) {
			if (s.id().equalsIgnoreCase(id)) {
				return s;
			}
		}
		return null;
	}

	private static void authenticate(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String name = field(body, "username");
		String password = field(body, "password");
		if (!ex.getRequestMethod().equals("POST") || name == null || password == null) {
			StandInServer.sendStatus(ex, 400);
			return;
		}
		StandInServer.User u = StandInServer.USERS.get(name);
		if (u == null || !u.password().equals(password)) {
			StandInServer.sendStatus(ex, 401);
			return;
		}
		StandInServer.send(ex, 200, "application/json; charset=utf-8", "{\"token\":" + q(u.token()) + ",\"customer_name\":" + q(u.company())
				+ ",\"real_username\":" + q(u.realName()) + ",\"country_code\":" + q(u.country()) + "}");
	}

	/* a string member of a flat JSON object, or null */
	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
	}

	private static String dashboard(StandInServer.User user, long now) {
		long hour = now / HOUR * HOUR;
		StringBuilder sb = new StringBuilder("{\"center_location\":\"").append(user.lat()).append(',').append(user.lon()).append("\",\"alerts\":");
		sb.append(alerts(user, hour)).append(",\"stations\":[");
		for (StandInServer.Station s : user.stations()) {
			double offset = Weather.surfaceOffset(s.roadType());
			Weather w = new Weather(s.lat(), s.lon(), s.id(), offset, now);
			sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",");
			sb.append("{\"station_id\":").append(q(s.id())).append(",\"external_id\":").append(q(s.externalId()));
			sb.append(",\"name\":").append(q(s.name())).append(",\"status\":").append(q(s.offline() ? "OUTDATED" : "OK"));
			sb.append(",\"road_temperature\":").append(roadTemperature(s, now));
			double min = minimumRoadTemperature(s.lat(), s.lon(), s.id(), offset, hour);
			sb.append(",\"road_temperature_minimum\":").append(value(min, Weather.temperatureColor(min)));
			sb.append(",\"road_condition\":{\"value\":").append(s.offline() ? "null" : q(w.condition()));
			sb.append(",\"color\":").append(q(s.offline() ? "#919191" : Weather.conditionColor(w.condition())));
			sb.append(",\"dtg\":").append(s.offline() ? "null" : q(dtg(now / (10 * 60000L) * 10 * 60000L))).append("}}");
		}
		sb.append("],\"domains\":[");
		for (StandInServer.Domain d : user.domains()) {
			sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",");
			sb.append("{\"domain_id\":").append(q(d.id())).append(",\"name\":").append(q(d.name())).append(",\"types\":[");
			for (String type : d.surfaceTypes()) {
				double offset = Weather.surfaceOffset(type);
				double min = minimumRoadTemperature(d.lat(), d.lon(), d.id(), offset, hour);
				// the worst condition the domain's surface sees in the next 24 hours, and when it starts
				Weather worst = new Weather(d.lat(), d.lon(), d.id(), offset, hour);
				for (long t = hour; t < hour + 24 * HOUR; t += HOUR) {
					Weather w = new Weather(d.lat(), d.lon(), d.id(), offset, t);
					if (Weather.severity(w.condition()) > Weather.severity(worst.condition())) {
						worst = w;
					}
				}
				sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",");
				sb.append("{\"surface_type\":").append(q(type)).append(",\"road_temperature_minimum\":").append(value(min, Weather.temperatureColor(min)));
				sb.append(",\"road_condition\":{\"value\":").append(q(worst.condition())).append(",\"color\":")
						.append(q(Weather.conditionColor(worst.condition()))).append(",\"dtg\":").append(q(dtg(worst.time))).append("}}");
			}
			sb.append("]}");
		}
		return sb.append("]}").toString();
	}

	/* the worst road condition of the user's online stations per six hours (four periods) and over the day,
	 * the day's largest snow sum and the day's strongest gust in each unit */
	private static String alerts(StandInServer.User user, long hour) {
		long start = hour / (6 * HOUR) * 6 * HOUR;
		String[] periodWorst = { "DRY", "DRY", "DRY", "DRY" };
		double snow = 0, gust = 0;
		for (StandInServer.Station s : user.stations()) {
			if (s.offline()) {
				continue;
			}
			double stationSnow = 0;
			for (int i = 0; i < 24; i++) {
				Weather w = new Weather(s.lat(), s.lon(), s.id(), Weather.surfaceOffset(s.roadType()), start + i * HOUR);
				if (Weather.severity(w.condition()) > Weather.severity(periodWorst[i / 6])) {
					periodWorst[i / 6] = w.condition();
				}
				stationSnow += w.snow();
				gust = Math.max(gust, w.windGust);
			}
			snow = Math.max(snow, stationSnow);
		}
		String dayWorst = "DRY";
		StringBuilder sb = new StringBuilder("{\"road_conditions\":[");
		for (int i = 0; i < 4; i++) {
			sb.append(alert(start + i * 6 * HOUR, 6, q(periodWorst[i]), Weather.conditionColor(periodWorst[i]), null)).append(',');
			dayWorst = Weather.severity(periodWorst[i]) > Weather.severity(dayWorst) ? periodWorst[i] : dayWorst;
		}
		sb.append(alert(start, 24, q(dayWorst), Weather.conditionColor(dayWorst), null));
		sb.append("],\"snow_amounts\":[").append(alert(start, 24, str(snow), snow == 0 ? "#56AC3A" : snow < 2 ? "#ED9816" : "#E30D1F", null));
		sb.append("],\"wind_gusts\":[");
		String gustColor = gust < 34 ? "#56AC3A" : gust < 48 ? "#ED9816" : "#E30D1F";
		for (String[] unit : GUST_UNITS) {
			sb.append(alert(start, 24, q(String.valueOf(Math.round(gust * Double.parseDouble(unit[1])))), gustColor, unit[0])).append(',');
		}
		int beaufort = (int) Math.min(12, Math.round(Math.cbrt(Math.pow(gust * 0.5144 / 0.836, 2))));
		return sb.append(alert(start, 24, q(String.valueOf(beaufort)), gustColor, "bft")).append("]}").toString();
	}

	private static String alert(long dtg, int period, String value, String color, String unit) {
		return "{\"dtg\":" + q(dtg(dtg)) + ",\"period\":" + period + ",\"value\":" + value + ",\"color\":" + q(color)
				+ (unit == null ? "" : ",\"unit\":" + q(unit)) + "}";
	}

	private static String map(StandInServer.User user, long now) {
		StringBuilder sb = new StringBuilder("{\"stations\":[");
		for (StandInServer.Station s : user.stations()) {
			sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",");
			sb.append("{\"station_id\":").append(q(s.id())).append(",\"status\":").append(q(s.offline() ? "OUTDATED" : "OK"));
			sb.append(",\"location\":\"").append(s.lat()).append(',').append(s.lon()).append("\",\"road_temperature\":")
					.append(roadTemperature(s, now)).append('}');
		}
		return sb.append("]}").toString();
	}

	/* {value, color, trend} now, the trend from the change over the last hour; no value for an offline station */
	private static String roadTemperature(StandInServer.Station s, long now) {
		double offset = Weather.surfaceOffset(s.roadType());
		double t = new Weather(s.lat(), s.lon(), s.id(), offset, now).road;
		double change = t - new Weather(s.lat(), s.lon(), s.id(), offset, now - HOUR).road;
		String trend = change > 0.2 ? "kTrendUp" : change < -0.2 ? "kTrendDown" : "kTrendEqual";
		if (s.offline()) {
			return "{\"value\":null,\"color\":\"#FFFFFF\",\"trend\":\"kTrendEqual\"}";
		}
		return "{\"value\":" + num(t) + ",\"color\":" + q(Weather.temperatureColor(t)) + ",\"trend\":" + q(trend) + "}";
	}

	private static double minimumRoadTemperature(double lat, double lon, String seed, double offset, long hour) {
		double min = Double.MAX_VALUE;
		for (long t = hour; t < hour + 24 * HOUR; t += HOUR) {
			min = Math.min(min, new Weather(lat, lon, seed, offset, t).road);
		}
		return min;
	}

	/* the past day every half hour, ascending; an offline station stopped reporting six hours ago */
	private static String observations(StandInServer.Station s, double offset, long now) {
		long step = HOUR / 2;
		long end = (s.offline() ? now - 6 * HOUR : now) / step * step;
		boolean conductivity = s.roadType().equals("motorway");
		StringBuilder sb = new StringBuilder("{\"observations\":[");
		for (long t = end - 24 * HOUR + step; t <= end; t += step) {
			Weather w = new Weather(s.lat(), s.lon(), s.id(), offset, t);
			double salt = Math.max(0, 2 - w.road) * 10;
			sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",");
			sb.append("{\"dtg\":").append(q(dtg(t))).append(",\"weather_symbol\":").append(q(w.symbol()));
			sb.append(",\"precipitation_availability\":").append(q(w.precip > 0 ? "100" : "0"));
			sb.append(",\"precipitation_amount\":").append(str(w.precip / 2)).append(",\"precipitation_amount_5m\":").append(str(w.precip / 12));
			sb.append(",\"relative_humidity\":").append(str0(w.humidity)).append(",\"wind_direction\":").append(str0(w.windDir));
			sb.append(",\"wind_speed\":").append(str(w.windSpeed)).append(",\"wind_gust\":").append(str(w.windGust));
			sb.append(",\"road_temperature_min\":").append(str(w.road - 0.3)).append(",\"road_temperature_max\":").append(str(w.road + 0.3));
			sb.append(",\"tw1\":").append(str(w.road)).append(",\"tw2\":").append(str(w.road - 0.2));
			if (conductivity) {
				sb.append(",\"conductivity1\":").append(str0(salt * 12)).append(",\"conductivity2\":").append(str0(salt * 9));
			}
			sb.append(",\"road_temperature\":").append(value(str(w.road), Weather.temperatureColor(w.road)));
			sb.append(",\"air_temperature\":").append(value(str(w.air), Weather.temperatureColor(w.air)));
			sb.append(",\"dewpoint_temperature\":").append(value(str(w.dew), Weather.temperatureColor(w.dew)));
			double deep = new Weather(s.lat(), s.lon(), s.id(), 0, t - 12 * HOUR).air + 1;
			sb.append(",\"deep_temperature\":").append(value(str(deep), Weather.temperatureColor(deep)));
			sb.append(",\"freezingpoint_temperature\":").append(value(str(-salt / 10), Weather.temperatureColor(-salt / 10)));
			sb.append(",\"road_condition\":").append(value(q(w.condition()), Weather.conditionColor(w.condition()))).append('}');
		}
		return sb.append("]}").toString();
	}

	/* the next two days hourly, from the next full hour */
	private static String forecasts(double lat, double lon, String seed, double offset, long now) {
		long first = now / HOUR * HOUR + HOUR;
		StringBuilder sb = new StringBuilder("{\"forecasts\":[");
		for (long t = first; t < first + 48 * HOUR; t += HOUR) {
			Weather w = new Weather(lat, lon, seed, offset, t);
			sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",");
			sb.append("{\"dtg\":").append(q(dtg(t))).append(",\"is_day\":").append(q(w.day ? "1" : "0")).append(",\"symbol\":").append(q(w.symbol()));
			sb.append(",\"cloudcover\":").append(str0(w.cloud)).append(",\"precipitation_probability\":").append(str0(Math.min(100, Math.max(0, (w.cloud - 4) * 25))));
			sb.append(",\"precipitation_amount\":").append(str(w.precip)).append(",\"rain_amount\":").append(str(w.rain()));
			sb.append(",\"snow_amount\":").append(str(w.snow())).append(",\"wet_snow_amount\":").append(str(w.wetSnow())).append(",\"hail_amount\":\"0.0\"");
			sb.append(",\"relative_humidity\":").append(str0(w.humidity)).append(",\"wind_direction\":").append(str0(w.windDir));
			sb.append(",\"wind_speed\":").append(str0(w.windSpeed)).append(",\"wind_gusts\":").append(str0(w.windGust));
			sb.append(",\"road_temperature\":").append(value(w.road, Weather.temperatureColor(w.road)));
			sb.append(",\"air_temperature\":").append(value(str(w.air), Weather.temperatureColor(w.air)));
			sb.append(",\"dewpoint_temperature\":").append(value(str(w.dew), Weather.temperatureColor(w.dew)));
			sb.append(",\"road_condition\":").append(value(q(w.condition()), Weather.conditionColor(w.condition()))).append('}');
		}
		return sb.append("]}").toString();
	}

	private static String value(double v, String color) {
		return value(num(v), color);
	}

	private static String value(String jsonValue, String color) {
		return "{\"value\":" + jsonValue + ",\"color\":" + q(color) + "}";
	}

	static String dtg(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(millis));
	}

	/* a number with one decimal */
	private static String num(double v) {
		return String.format(Locale.ROOT, "%.1f", v);
	}

	/* numeric strings, with one decimal or none */
	private static String str(double v) {
		return q(num(v));
	}

	private static String str0(double v) {
		return q(String.valueOf(Math.round(v)));
	}

	static String q(String s) {
		if (s == null) {
			return "null";
		}
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
