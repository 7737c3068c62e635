package com.evveza.roadmaster.model;

import android.content.Context;

import com.evveza.roadmaster.R;

/**
 * Contains convert statics;
 * 
 *
 */
public final class Converters {

	/**
	 * Converts Temperature from Celsius To Fahrenheit
	 * 
	 * @param ctx
	 * @param TemperatureInC
	 * @return
	 */
	public static double ConvertTemperature(Context ctx, double TemperatureInC) {
		String temperatureUnitKey = UnitManager.getTemperatureKey(ctx);
		// The unit key is matched case-insensitively against the string resource, and any other
		// key returns the Celsius value unchanged. Example: 20 °C becomes 20 * 1.8 + 32 = 68 °F.
		if (temperatureUnitKey.equalsIgnoreCase(ctx.getResources().getString(
				R.string.ktemperature_unit_f))) {
			return TemperatureInC * 1.8 + 32;
		} else {
			return TemperatureInC;
		}
	}

	/**
	 * Converts Snow amount from Centimeters To Inches
	 * 
	 * @param ctx
	 * @param snowAmountInCm
	 * @return
	 */
	public static double ConvertSnowAmount(Context ctx, double snowAmountInCm) {
		String snowUnitKey = UnitManager.getSnowUnitKey(ctx);

		if (snowUnitKey.equalsIgnoreCase(ctx.getResources().getString(
				R.string.klength_unit_inch))) {
			// Example: 10 cm becomes about 3.94 in.
			return snowAmountInCm * 0.393700787; // cm to inches
		} else {
			return snowAmountInCm;
		}
	}

	/**
	 * Converts Precipitation amount from Millimeter To Inches
	 * 
	 * @param ctx
	 * @param precipitation_mm
	 * @return
	 */
	public static double ConvertPrecipitationAmount(Context ctx,
			double precipitation_mm) {

		String precipitationUnitKey = UnitManager
				.getPrecipitationUnitKey(ctx);

		// Return if empty or invalid
		if ((int) precipitation_mm < 0 || Double.isNaN(precipitation_mm)) {
			// NaN, the unset value used in Forecast, comes back unconverted. The int cast
			// truncates toward zero, so values down to -0.99 pass this check and are converted.
			return precipitation_mm;
		}

		if (precipitationUnitKey.equalsIgnoreCase(ctx.getResources().getString(
				R.string.klength_unit_inch))) {
			// Example: 25.4 mm becomes 1.0 in.
			return precipitation_mm * 0.0393700787; // millimeters to inches
		} else {
			return precipitation_mm;
		}
	}

	/**
	 * Converts wind gusts from Knots To km/h, m/s or mph
	 * 
	 * @param ctx
	 * @param GustsSpeedInKnots
	 * @return
	 */
	public static double ConvertGusts(Context ctx, double GustsSpeedInKnots) {
		String gustsKey = UnitManager.getGustsSpeedUnitKey(ctx);

		// Return if empty or invalid
		if ((int) GustsSpeedInKnots < 0
				|| Double.isNaN(GustsSpeedInKnots)) {
			// Same guard as for precipitation: NaN and values at or below -1 pass through still in
			// knots.
			return GustsSpeedInKnots;
		}

		if (gustsKey.equalsIgnoreCase(ctx.getResources().getString(
				R.string.kwind_unit_kmh))) {
			// Example: 10 kn becomes 18.52 km/h.
			return GustsSpeedInKnots * 1.852; // knots to km/h
		}

		if (gustsKey.equalsIgnoreCase(ctx.getResources().getString(
				R.string.kwind_unit_ms))) {
			return GustsSpeedInKnots * 0.52; // knots to m/s
		}

		if (gustsKey.equalsIgnoreCase(ctx.getResources().getString(
				R.string.kwind_unit_mph))) {
			return GustsSpeedInKnots * 1.15077945; // knots to mph
		}

		// Any unrecognised unit key returns the value in knots.
		return GustsSpeedInKnots;
	}

	/**
	 * Converts wind speed from Knots To km/h, m/s, mph or Beaufort
	 * 
	 * @param ctx
	 * @param windSpeedInKnots
	 * @return
	 */
	public static double ConvertWindSpeed(Context ctx, double windSpeedInKnots) {
		String windKey = UnitManager.getWindSpeedUnitKey(ctx);

		// Return if empty or invalid
		if ((int) windSpeedInKnots < 0
				|| Double.isNaN(windSpeedInKnots)) {
			return windSpeedInKnots;
		}

		if (windKey.equalsIgnoreCase(ctx.getResources().getString(
				R.string.kwind_unit_kmh))) {
			return windSpeedInKnots * 1.852; // knots to km/h
		}

		if (windKey.equalsIgnoreCase(ctx.getResources().getString(
				R.string.kwind_unit_ms))) {
			return windSpeedInKnots * 0.52; // knots to m/s
		}

		if (windKey.equalsIgnoreCase(ctx.getResources().getString(
				R.string.kwind_unit_mph))) {
			return windSpeedInKnots * 1.15077945; // knots to mph
		}

		if (windKey.equalsIgnoreCase(ctx.getResources().getString(
				R.string.kwind_unit_bft))) {
			// The knot value is replaced by a Beaufort number from 0 to 12, and each upper bound
			// is inclusive. Example: 10 kn gives 3, and 10.5 kn gives 4.
			if (windSpeedInKnots < 1)
				windSpeedInKnots = 0;
			else if (windSpeedInKnots <= 3)
				windSpeedInKnots = 1;
			else if (windSpeedInKnots <= 6)
				windSpeedInKnots = 2;
			else if (windSpeedInKnots <= 10)
				windSpeedInKnots = 3;
			else if (windSpeedInKnots <= 15)
				windSpeedInKnots = 4;
			else if (windSpeedInKnots <= 21)
				windSpeedInKnots = 5;
			else if (windSpeedInKnots <= 27)
				windSpeedInKnots = 6;
			else if (windSpeedInKnots <= 33)
				windSpeedInKnots = 7;
			else if (windSpeedInKnots <= 40)
				windSpeedInKnots = 8;
			else if (windSpeedInKnots <= 47)
				windSpeedInKnots = 9;
			else if (windSpeedInKnots <= 55)
				windSpeedInKnots = 10;
			else if (windSpeedInKnots <= 63)
				windSpeedInKnots = 11;
			else if (windSpeedInKnots > 63)
				windSpeedInKnots = 12;
			else
				windSpeedInKnots = -9999.0;

			return windSpeedInKnots;
		}

		// Any unrecognised unit key returns the value in knots.
		return windSpeedInKnots;
	}
}
