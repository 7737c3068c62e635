/*
 * Holds one surface type's minimum road temperature, its current road condition with display
 * colors and timestamp, plus an hourly forecast list and the time that list was last refreshed.
 */
package com.evveza.roadmaster.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DomainValue implements Serializable {

	private static final long	serialVersionUID			= -2583805676399382883L;

	public String				surfaceType;			// e.g. kRoad, kBridge, kBicyclePath
	public double				roadTemperatureMinimumValue;
	public int					roadTemperatureMinimumColor;
	public String				roadConditionValue;
	public int					roadConditionColor;
	public Date					roadConditionDtg;

	public List<Forecast>		forecasts				= new ArrayList<Forecast>();

	public Date					forecastsLastUpdate;

	/**
	 * Starts forecastsLastUpdate exactly one day before construction, e.g. an instance built at
	 * 10:00 reports 10:00 the previous day until a caller sets it.
	 */
	public DomainValue() {
		Calendar forecastLastUpdateCal = Calendar.getInstance();
		forecastLastUpdateCal.setTime(new Date());
		forecastLastUpdateCal.add(Calendar.DAY_OF_YEAR, -1);
		forecastsLastUpdate = forecastLastUpdateCal.getTime();
	}
}
