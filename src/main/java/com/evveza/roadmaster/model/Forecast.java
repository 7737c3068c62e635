/*
 * Carries one forecast time step's weather values, whose °C, cm and mm units match the inputs
 * Converters takes.
 */
package com.evveza.roadmaster.model;

import java.io.Serializable;
import java.util.Date;

public class Forecast implements Serializable {

	private static final long serialVersionUID = -2935800842021790207L;

	public Date					dtg								= null;
	public boolean				isDay							= true;
	public String				symbol							= null;

	/**
	 * Unset values stay NaN for doubles, Integer.MIN_VALUE for ints and null for references, so
	 * readers must check for these markers before display; Converters passes NaN input through
	 * unchanged.
	 */
	public double				cloudcover						= Double.NaN;

	public double				roadTemperatureValue			= Double.NaN;					// °C
	public int					roadTemperatureColor			= Integer.MIN_VALUE;

	public double				airTemperatureValue				= Double.NaN;					// °C
	public int					airTemperatureColor				= Integer.MIN_VALUE;

	public double				dewpointTemperatureValue		= Double.NaN;					// °C
	public int					dewpointTemperatureColor		= Integer.MIN_VALUE;

	public double				deepTemperatureValue			= Double.NaN;					// °C
	public int					deepTemperatureColor			= Integer.MIN_VALUE;

	public double				freezingTemperatureValue		= Double.NaN;					// °C
	public int					freezingTemperatureColor		= Integer.MIN_VALUE;

	public String				roadConditionValue				= null;
	public int					roadConditionColor				= Integer.MIN_VALUE;

	public int					precipitationProbability		= Integer.MIN_VALUE;			// %
	public double				precipitationAmount				= Double.NaN;					// mm

	public double				snowAmount						= Double.NaN;					// cm
	public double				hailAmount						= Double.NaN;

	public double				wetSnowAmount					= Double.NaN;

	public double				rainAmount						= Double.NaN;					// mm

	public int					relativeHumidity				= Integer.MIN_VALUE;			// %

	/**
	 * No unit is recorded for wind here; generated data sets windGusts to windSpeed plus a
	 * non-negative draw, so gusts never fall below speed there.
	 */
	public double				windDirection					= Double.NaN;
	public double				windSpeed						= Double.NaN;
	public double				windGusts						= Double.NaN;

}
