/*
 * Stand-in for the road-weather and map servers, written from the app's callers; not the real service.
 * The weather at a place and hour, from simple formulas: a seasonal and a daily cycle for the air temperature,
 * slow waves (shifted per place by a seed) for clouds, precipitation and wind, and a road surface that warms in the
 * sun and cools at night.
 */
package standin;

import java.util.Locale;

final class Weather {
	static final long HOUR = 3600000L;
	static final String[] CONDITIONS = { "DRY", "WET", "SNO", "GLA" }; // in rising severity

	final long time;
	final boolean day;
	final double air, road, dew, humidity, cloud, precip, windSpeed, windGust, windDir;

	/* roadOffset: how much colder (negative) or warmer a surface is than an ordinary road */
	Weather(double lat, double lon, String seedName, double roadOffset, long time) {
		this.time = time;
		double hours = time / (double) HOUR;
		double phase = Math.floorMod(seedName.hashCode(), 100) * 0.37;
		double dayOfYear = (time / (24.0 * HOUR)) % 365.25;
		double localHour = Math.floorMod((long) Math.floor(hours + lon / 15), 24L) + (hours - Math.floor(hours));
		day = localHour >= 7 && localHour < 19;
		double season = 11 - 9 * Math.cos(2 * Math.PI * (dayOfYear - 15) / 365.25) - (lat - 50) * 0.5;
		air = season + 4 * Math.sin(2 * Math.PI * (localHour - 9) / 24) + 2 * Math.sin(2 * Math.PI * hours / 53 + phase);
		cloud = Math.max(0, Math.min(8, Math.round(4 + 4.5 * Math.sin(2 * Math.PI * hours / 19 + phase))));
		precip = cloud >= 7 ? (cloud - 6) * 0.4 : 0;
		road = air - 1 + roadOffset + 3 * Math.sin(2 * Math.PI * (localHour - 8) / 24) * (1 - cloud / 10);
		dew = air - 1 - 3 * (1 - cloud / 8);
		humidity = Math.min(100, 100 * Math.exp(17.625 * dew / (243.04 + dew) - 17.625 * air / (243.04 + air)));
		windSpeed = 8 + 6 * Math.sin(2 * Math.PI * hours / 29 + phase);
		windGust = windSpeed * 1.5 + 2;
		windDir = Math.floorMod(Math.round(225 + 70 * Math.sin(2 * Math.PI * hours / 41 + phase)), 360L);
	}

	static double surfaceOffset(String roadOrSurfaceType) {
		switch (roadOrSurfaceType.toLowerCase(Locale.ROOT)) {
		case "bridge":
		case "kbridge":
			return -1.5;
		case "kbicyclepath":
			return -0.5;
		case "urban":
			return 0.8;
		default:
			return 0;
		}
	}

	double snow() {
		return air <= 0 ? precip : 0;
	}

	double wetSnow() {
		return air > 0 && air <= 1.5 ? precip : 0;
	}

	double rain() {
		return air > 1.5 ? precip : 0;
	}

	String condition() {
		if (precip > 0) {
			return air <= 0 ? "SNO" : road <= 0 ? "GLA" : "WET";
		}
		if (dew > road) {
			return road <= 0 ? "GLA" : "WET";
		}
		return "DRY";
	}

	/* a small set of symbol codes: day (1) or night (2), then clear, partly cloudy, cloudy, rain, snow */
	String symbol() {
		String code = precip > 0 ? (snow() > 0 ? "199949" : "144919") : cloud <= 2 ? "111999" : cloud <= 5 ? "122999" : "144999";
		return (day ? "1" : "2") + code;
	}

	static String conditionColor(String condition) {
		switch (condition) {
		case "DRY":
			return "#56AC3A";
		case "WET":
			return "#7CB6DF";
		case "SNO":
			return "#BFBFBF";
		case "GLA":
			return "#E30D1F";
		default:
			return "#919191";
		}
	}

	static String temperatureColor(double t) {
		return t <= -5 ? "#994F95" : t <= 0 ? "#E42233" : t <= 3 ? "#ED9816" : t <= 6 ? "#F4E734" : "#56AC3A";
	}

	static int severity(String condition) {
		return java.util.Arrays.asList(CONDITIONS).indexOf(condition);
	}
}
