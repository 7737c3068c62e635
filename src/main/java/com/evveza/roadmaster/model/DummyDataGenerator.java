/*
 * Builds a randomized sample User with stations, domains, alerts and hourly forecasts.
 * createDummyUser drives the rest: it fills fixed account fields, then builds one station per area
 * name and one domain per region name, each carrying 36 hourly forecasts from createDummyForecast.
 * Every random double comes from randomDoubleWith, which lazily creates one shared Random, while
 * condition IDs use a fresh Random per call. Colors come from value bands in
 * generateColorFromTemperatur and generateColorFromConditionId, so each generated value and its
 * color stay consistent.
 */
package com.evveza.roadmaster.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;

/**
 * This class generates and provides dummy data.
 */
public final class DummyDataGenerator {

	/**
	 * Stays null until randomDoubleWith first runs, which creates it and seeds it with the current
	 * time in milliseconds.
	 */
	private static Random random = null;

	/**
	 * Returns a new User with fixed account fields, three alert lists of five entries each,
	 * stations and domains; each call draws fresh random values.
	 */
	public static User createDummyUser() {

		User user = new User();

		user.username = "jmodaal";
		user.password = "dummy";

		// Setze restliche Daten
		user.uid = "abcdefg";
		user.customerName = "Jan Modaal";
		user.companyName = "Example Municipality";
		user.countryCode = "NL";

		user.token = "my_fancy_token";

		// The type string passed here also decides, inside createDummyAlert, how each alert's
		// value and color are picked.
		user.roadConditionAlerts = createDummyAlerts("road_condition");
		user.snowAmountAlerts = createDummyAlerts("snow_amount");
		user.gustsAlerts = createDummyAlerts("gusts");

		// Generate Region Stations
		List<Station> stations = new ArrayList<Station>();
		String[] stationArray = getRotterdamAreaArray();

		for (int i = 0; i < stationArray.length; i++) {
			// IDs are the literal prefix plus the loop index as text, e.g. index 3 gives "27103",
			// so they are unique only within one call.
			Station station = createDummyStation(stationArray[i], "2710" + i);
			stations.add(station);
		}

		user.stations = stations;
		// ---------------------------

		// Generate Regions
		List<Domain> domains = new ArrayList<Domain>();
		String[] domainArray = getRegionsArray();

		for (int i = 0; i < domainArray.length; i++) {
			// Each region name yields a Domain holding three surface values.
			Domain domain = createDummyRegion(domainArray[i]);
			domains.add(domain);
		}

		user.domains = domains;
		// ---------------------------

		user.lastUpdate = new Date();

		// Rotterdam (Mitte)
		user.centerLocationLatitude = 51.930833;
		user.centerLocationLongitude = 4.479167;

		return user;
	}

	/**
	 * Generates 5 Alerts for the given helper type by calling {@link DummyDataGenerator#createDummyAlert(Date, String, int)}.
	 * 
	 * @param alert_type_helper Alert helper type
	 * @return List with Alerts
	 */
	private static List<Alert> createDummyAlerts(final String alert_type_helper) {

		// Collects five start dates: four with the hour field set to 0, 6, 12 and 18, and a fifth
		// at hour 0.
		List<Date> alert_dates = new ArrayList<Date>();

		// Add dates for the first four alerts
		for (int i = 0; i < 4; i++) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			// Calendar.HOUR is the 12-hour field, and lenient Calendar rolls 12 and 18 forward
			// from the current AM or PM half; e.g. in the afternoon the four dates land at 12:00,
			// 18:00, then 00:00 and 06:00 the next day.
			cal.set(Calendar.HOUR, (i * 6));
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			alert_dates.add(cal.getTime());
		}

		// Add one date for the last alert
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		// The fifth date uses the same hour as the first, so the 24-hour alert starts together
		// with the first 6-hour alert.
		cal.set(Calendar.HOUR, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		alert_dates.add(cal.getTime());

		List<Alert> alerts = new ArrayList<Alert>();

		// Four 6-hour alerts followed by one 24-hour alert
		for (int i = 0; i < alert_dates.size(); i++) {

			// Last alert
			if (i == (alert_dates.size() - 1)) {
				// The index check makes only the final position a 24-hour alert, so adding more
				// dates would still leave exactly one 24-hour alert, at the end.
				alerts.add(createDummyAlert(alert_dates.get(i),
						alert_type_helper, 24));
			} else { // 6-hour alerts
				alerts.add(createDummyAlert(alert_dates.get(i),
						alert_type_helper, 6));
			}
		}

		return alerts;
	}

	/**
	 * Generates a dummy alert.<br>
	 * The value for the alert depends on the type given by <code>alert_type_helper</code> param:<br><br>
	 * <code>road_condition</code>: random condition + its color<br>
	 * others: value "12" + color of a random temperature
	 * 
	 * @param date Alert date
	 * @param alert_type_helper Alert helper type
	 * @param period how long is the alert valid (24 or 6 hours)
	 * @return Alert
	 */
	private static Alert createDummyAlert(Date date, String alert_type_helper, int period) {

		Alert alert = new Alert();
		alert.dtg = date;
		alert.type = alert_type_helper;
		alert.period = period;

		// Only "road_condition", ignoring case, gets a random condition code with its matching
		// color; every other type takes the else branch.
		if (alert_type_helper.equalsIgnoreCase("road_condition")) {

			// generate random condition
			int condi = generateRandomConditionID();
			alert.value = getConditionFromId(condi);
			alert.color = generateColorFromConditionId(condi);

		} else {

			// generate random double for all other values
			double d_value = randomDoubleWith(-8.0, 14.0);
			// d_value, drawn from [-8, 14), only selects the temperature color band; the stored
			// value is always the text "12".
			alert.value = "12";
			alert.color = generateColorFromTemperatur(d_value);
		}

		return alert;
	}

	/**
	 * Builds one forecast at dtg with temperatures in [-13, 9) °C, cloud cover 0..7, precipitation
	 * probability and humidity 20..79, wind direction in [0, 359) and speed in [0, 40).
	 */
	public static Forecast createDummyForecast(Date dtg) {

		Forecast forecast = new Forecast();
		forecast.dtg = dtg;

		// symbol
		forecast.symbol = randomSymbolNumberString();
		// ---

		// values and colors depend on
		// forecast.roadTemperatureValue

		// Temperaturen
		forecast.airTemperatureValue = randomDoubleWith(-13.0, 9.0);
		forecast.roadTemperatureValue = randomDoubleWith(-13.0, 9.0);
		// Only the road temperature receives a color; air and dewpoint colors keep their
		// Integer.MIN_VALUE default.
		forecast.roadTemperatureColor = generateColorFromTemperatur(forecast.roadTemperatureValue);
		forecast.dewpointTemperatureValue = randomDoubleWith(-13.0, 9.0);
		// ---

		// Misc.
		forecast.cloudcover = (int) randomDoubleWith(0, 8);
		// ---

		// values and colors depend on
		// forecast.roadConditionValue

		// Road Coniditon
		int random_condition = generateRandomConditionID();
		// Color and text come from the same ID, e.g. ID 0 yields "DRY" with the rgb(86, 172, 58)
		// color.
		forecast.roadConditionColor = generateColorFromConditionId(random_condition);
		forecast.roadConditionValue = getConditionFromId(random_condition);
		// ---

		// Weather
		forecast.precipitationProbability = (int) randomDoubleWith(20.0, 80.0);
		// The amount is drawn in [0, 150) mm and then zeroed on a coin flip, so about half of the
		// forecasts report no precipitation; snow below follows the same scheme with [0, 25) cm.
		forecast.precipitationAmount = randomDoubleWith(0.0, 150.0);
		if (randomDoubleWith(0.0, 1.0) < 0.5) {
			forecast.precipitationAmount = 0.0;
		}
		
		forecast.snowAmount = randomDoubleWith(0.0, 25.0);
		if (randomDoubleWith(0.0, 1.0) < 0.5) {
			forecast.snowAmount = 0.0;
		}
		
		// Hail is always 0 in generated data.
		forecast.hailAmount = 0.0;
		// ---

		forecast.relativeHumidity = (int) randomDoubleWith(20.0, 80.0);

		// Wind
		forecast.windDirection = randomDoubleWith(0.0, 359.0);
		forecast.windSpeed = randomDoubleWith(0.0, 40.0);
		// Gusts are speed plus a draw in [0, 20), so generated gusts are never below the wind
		// speed.
		forecast.windGusts = forecast.windSpeed + randomDoubleWith(0.0, 20.0);
		// ---

		return forecast;
	}

	/**
	 * Builds a station with the given ID and name, random road values, a location near a fixed
	 * center point and 36 hourly forecasts.
	 */
	private static Station createDummyStation(String stationName, String stationId) {

		Station station = new Station();
		station.stationId = stationId;
		station.name = stationName;

		// Road
		station.roadTemperatureValue = randomDoubleWith(-13.0, 9.0);
		station.roadTemperatureColor = generateColorFromTemperatur(station.roadTemperatureValue);
		// Truncating a draw from [0, 2) gives index 0 or 1, so only the first two
		// TemperatureTrends constants can appear, and the enum must have at least two.
		station.roadTemperatureTrend = Constants.TemperatureTrends.values()[(int) randomDoubleWith(0, 2)];
		
		station.roadTemperatureMinimumValue = randomDoubleWith(-13.0, 9.0);
		station.roadTemperatureMinimumColor = generateColorFromTemperatur(station.roadTemperatureMinimumValue);
		// end road

		// Road Coniditon
		int random_condition = generateRandomConditionID();
		station.roadConditionColor = generateColorFromConditionId(random_condition);
		station.roadConditionValue = getConditionFromId(random_condition);
		// The condition timestamp is an independent random past date, unrelated to the forecast
		// times.
		station.roadConditionDtg = generateRandomDate();
		// end Road Coniditon

		double lat = 51.930833;
		double lon = 4.479167;

		// Offsets each coordinate by up to ±0.1 degrees (about 11 km in latitude), scattering
		// stations around the same point used as the user's map center.
		lat = lat + randomDoubleWith(-0.1, 0.1);
		lon = lon + randomDoubleWith(-0.1, 0.1);

		station.locationLatitude = lat;
		station.locationLongitude = lon;

		// generate forecasts
		List<Forecast> forecasts = new ArrayList<Forecast>();

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());

		for (int i = 0; i < 36; i++) {
			// Each pass raises the 12-hour HOUR field by one; lenient Calendar carries 12 into the
			// next half-day, so forecasts run hourly from one hour after now for 36 hours, keeping
			// the current minutes and seconds.
			calendar.set(Calendar.HOUR, calendar.get(Calendar.HOUR) + 1);
			Forecast forecast = createDummyForecast(calendar.getTime());
			forecasts.add(forecast);
		} // forecasts

		station.forecasts = forecasts;
		station.forecastsLastUpdate = new Date();

		return station;
	}
	// ---

	private static DomainValue createDummyRegionValue(String regionName, String surfaceType) {

		// Builds one surface type's value the same way as a station builds its road data, without
		// a location or current temperature.
		DomainValue region_value = new DomainValue();
		region_value.surfaceType = surfaceType;

		// Road Temp
		region_value.roadTemperatureMinimumValue = randomDoubleWith(-13.0, 9.0);
		region_value.roadTemperatureMinimumColor = generateColorFromTemperatur(region_value.roadTemperatureMinimumValue);

		// Road Coniditon
		int random_condition = generateRandomConditionID();
		region_value.roadConditionColor = generateColorFromConditionId(random_condition);
		region_value.roadConditionValue = getConditionFromId(random_condition);
		region_value.roadConditionDtg = generateRandomDate();
		// end Road Coniditon

		// generate forecasts
		List<Forecast> forecasts = new ArrayList<Forecast>();

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());

		for (int i = 0; i < 36; i++) {
			calendar.set(Calendar.HOUR, calendar.get(Calendar.HOUR) + 1);

			Forecast forecast = createDummyForecast(calendar.getTime());

			forecasts.add(forecast);
		} // forecasts

		region_value.forecasts = forecasts;
		// Replaces the one-day-old default set by the DomainValue constructor with the build time.
		region_value.forecastsLastUpdate = new Date();

		return region_value;
	}

	private static Domain createDummyRegion(String regionName) {
		
		// Values are added in the fixed order kRoad, kBridge, kBicyclePath, the same codes
		// findDomainValueForSurfaceType matches against.
		Domain region = new Domain();
		region.name = regionName;
		
		DomainValue region_value = createDummyRegionValue("Road", "kRoad");
		DomainValue region_value2 = createDummyRegionValue("Bridge", "kBridge");
		DomainValue region_value3 = createDummyRegionValue("Bicycle Path", "kBicyclePath");
		region.values.add(region_value);
		region.values.add(region_value2);
		region.values.add(region_value3);

		return region;
	}

	// ---

	private static String[] getRegionsArray() {

		// The number of entries sets how many domains createDummyUser builds.
		String[] array = new String[] { "Rozenburg", "Schiebroek", "Hillegersberg", "Pernis" };
		return array;
	}

	private static String[] getRotterdamAreaArray() {

		// One station is built per entry, with its ID taken from the entry's position.
		String[] array = new String[] { "Charlois", "Delfshaven", "Feijenoord", "Kop van Zuid", "Kralingen-Crooswijk", "Noord", "Overschie",
				"Stadtzentrum" };
		return array;
	}

	private static double randomDoubleWith(double rangeMin, double rangeMax) {

		// The shared Random is created once, on the first call, and reused afterwards.
		if (random == null) {
			random = new Random();
			random.setSeed(new Date().getTime());
		}

		// Returns rangeMin plus the span times nextDouble, a value in [rangeMin, rangeMax); e.g.
		// (0, 8) with nextDouble 0.9 gives 7.2, which callers truncate to 7.
		return rangeMin + (rangeMax - rangeMin) * random.nextDouble();
	}

	private static int generateColorFromTemperatur(double val) {
		// Bands are checked from the coldest up: at most -7, at most 0.5, up to 1.5, up to 3, then
		// above 3; e.g. 1.0 falls in the (0.5, 1.5] band.
		if (val <= -7.0) {
			return Color.rgb(153, 79, 149);
		} else if (val <= 0.5) {
			return Color.rgb(228, 34, 51);
		} else if ((val <= 1.5) && (val > 0.5)) {
			return Color.rgb(237, 152, 22);
		} else if ((val <= 3.0) && (val > 1.5)) {
			return Color.rgb(244, 231, 52);
		} else if ((val > 3.0)) {
			return Color.rgb(86, 172, 58);
		}

		// otherwise RGB 0, 0, 0
		return 0;
	}

	private static int generateRandomConditionID() {

		Random rand = new Random();

		// Uses a new Random per call; nextInt(6) gives condition IDs 0 to 5.
		int randInt = rand.nextInt(6) + 0;

		return randInt;
	}

	private static String getConditionFromId(int id) {

		// IDs without a matching case leave the empty string as the result.
		String cond = "";

		switch (id) {
		case 0:
			cond = "DRY";
			break;
		case 1:
			cond = "WET";
			break;
		case 2:
			cond = "RAI";
			break;
		case 3:
			cond = "DRI";
			break;
		case 4:
			cond = "CON";
			break;
		case 5:
			cond = "FOG";
			break;
		case 6:
			cond = "SNO";
			break;
		case 7:
			cond = "GLA";
			break;
		case 8:
			cond = "HAI";
			break;
		case 9:
			cond = "FRO";
			break;
		case 10:
			cond = "FRO";
			break;
		case 11:
			cond = "BLA";
			break;
		}

		return cond;
	}

	private static int generateColorFromConditionId(int id) {

		int color;

		// IDs 1 to 4 share one color, 0 and 5 each have their own, and every other ID falls to the
		// default.
		switch (id) {
		case 0:
			color = Color.rgb(86, 172, 58);
			break;
		case 1:
			color = Color.rgb(124, 182, 223);
			break;
		case 2:
			color = Color.rgb(124, 182, 223);
			break;
		case 3:
			color = Color.rgb(124, 182, 223);
			break;
		case 4:
			color = Color.rgb(124, 182, 223);
			break;
		case 5:
			color = Color.rgb(145, 145, 145);
			break;
		default:
			color = Color.rgb(227, 13, 31);
			break;
		}

		return color;
	}

	/**
	 * Picks a random weather symbol name (file name without ".png").
	 * 
	 * @return symbol name
	 */
	private static String randomSymbolNumberString() {

		int i = 0;

		String[] symbolNumberStrings;

		symbolNumberStrings = new String[] { "1111999.png", "1119991.png", "1119999.png", "1122919.png", "1122999.png", "1129919.png", "1129999.png",
				"1133999.png", "1139999.png", "1144919.png", "1144999.png", "1149919.png", "1149999.png", "1159999.png", "1191999.png",
				"1192999.png", "1193999.png", "1194999.png", "1195991.png", "1195992.png", "1195999.png", "1199199.png", "1199299.png",
				"1199499.png", "1199919.png", "1199929.png", "1199939.png", "1199942.png", "1199949.png", "1199959.png", "1199969.png",
				"1199971.png", "1199979.png", "1199982.png", "1199989.png", "1199991.png", "1199992.png", "1199999.png", "1211999.png",
				"1219991.png", "1219999.png", "1222919.png", "1222999.png", "1229919.png", "1229999.png", "1233999.png", "1239991.png",
				"1239999.png", "1244919.png", "1244999.png", "1249919.png", "1249999.png", "1259999.png", "1291999.png", "1292999.png",
				"1293992.png", "1293999.png", "1294999.png", "1295991.png", "1295992.png", "1295999.png", "1299199.png", "1299299.png",
				"1299499.png", "1299919.png", "1299929.png", "1299939.png", "1299942.png", "1299949.png", "1299959.png", "1299969.png",
				"1299971.png", "1299979.png", "1299982.png", "1299989.png", "1299991.png", "1299992.png", "1299999.png", "1322919.png",
				"1329919.png", "1329999.png", "1333999.png", "1344919.png", "1349919.png", "1349999.png", "1359999.png", "1394999.png",
				"1395999.png", "1399919.png", "1399929.png", "1399939.png", "1399942.png", "1399949.png", "1399959.png", "1991999.png",
				"1993992.png", "1995992.png", "1999969.png", "1999971.png", "1999979.png", "1999982.png", "1999989.png", "1999991.png",
				"1999992.png", "1999999.png", "2111999.png", "2119991.png", "2119999.png", "2122919.png", "2122999.png", "2129919.png",
				"2129999.png", "2133999.png", "2139999.png", "2144919.png", "2144999.png", "2149919.png", "2149999.png", "2159999.png",
				"2191999.png", "2192999.png", "2193999.png", "2194999.png", "2195991.png", "2195992.png", "2195999.png", "2199199.png",
				"2199299.png", "2199499.png", "2199919.png", "2199929.png", "2199939.png", "2199942.png", "2199949.png", "2199959.png",
				"2199969.png", "2199971.png", "2199979.png", "2199982.png", "2199989.png", "2199991.png", "2199992.png", "2199999.png",
				"2211999.png", "2219991.png", "2219999.png", "2222919.png", "2222999.png", "2229919.png", "2229999.png", "2233999.png",
				"2239991.png", "2239999.png", "2244919.png", "2244999.png", "2249919.png", "2249999.png", "2259999.png", "2291999.png",
				"2292999.png", "2293992.png", "2293999.png", "2294999.png", "2295991.png", "2295992.png", "2295999.png", "2299199.png",
				"2299299.png", "2299499.png", "2299919.png", "2299929.png", "2299939.png", "2299942.png", "2299949.png", "2299959.png",
				"2299969.png", "2299971.png", "2299979.png", "2299982.png", "2299989.png", "2299991.png", "2299992.png", "2299999.png",
				"2322919.png", "2329919.png", "2329999.png", "2333999.png", "2344919.png", "2349919.png", "2349999.png", "2359999.png",
				"2394999.png", "2395999.png", "2399919.png", "2399929.png", "2399939.png", "2399942.png", "2399949.png", "2399959.png",
				"2991999.png", "2993992.png", "2995992.png", "2999969.png", "2999971.png", "2999979.png", "2999982.png", "2999989.png",
				"2999991.png", "2999992.png", "2999999.png", "9211999.png", "9219991.png", "9219999.png", "9222999.png", "9229999.png",
				"9239991.png", "9239999.png", "9259999.png", "9291999.png", "9292999.png", "9293992.png", "9293999.png", "9295991.png",
				"9295992.png", "9299199.png", "9299299.png", "9299969.png", "9299971.png", "9299979.png", "9299982.png", "9299989.png",
				"9299991.png", "9299992.png", "9299999.png", "9311999.png", "9319991.png", "9319999.png", "9322919.png", "9329919.png",
				"9329999.png", "9333999.png", "9339991.png", "9339999.png", "9344919.png", "9344999.png", "9349919.png", "9349999.png",
				"9359999.png", "9392999.png", "9393999.png", "9394999.png", "9395999.png", "9399499.png", "9399919.png", "9399929.png",
				"9399939.png", "9399942.png", "9399949.png", "9399959.png", "9999971.png", "9999979.png", "9999992.png", };

		// The draw is always below the array length, so truncation yields a valid index from 0 to
		// length minus one.
		i = (int) randomDoubleWith(0, symbolNumberStrings.length);

		String num = symbolNumberStrings[i];
		// Drops the last four characters, the ".png" suffix, leaving the bare symbol name.
		num = num.substring(0, num.length()-4);

		return num;
	}

	// -----

	private static Date generateRandomDate() {

		// Year falls in 1900..2012 and month index in 0..5; Calendar months are zero-based, so
		// this means January to June.
		int year = (int) randomDoubleWith(1900.0, 2013.0);
		int month = (int) randomDoubleWith(0.0, 6.0);
		// Hour falls in 9..21, minute and second in 0..58.
		int hour = (int) randomDoubleWith(9, 22);
		int min = (int) randomDoubleWith(0.0, 59.0);
		int sec = (int) randomDoubleWith(0.0, 59.0);

		// The first-of-month calendar supplies that month's length; truncating the day draw gives
		// 1 to length minus one, e.g. days 1 to 29 for a 30-day month.
		GregorianCalendar gc = new GregorianCalendar(year, month, 1);

		int day = (int) randomDoubleWith(1.0, gc.getActualMaximum(Calendar.DAY_OF_MONTH));

		gc.set(year, month, day, hour, min, sec);

		return gc.getTime();
	}

}
