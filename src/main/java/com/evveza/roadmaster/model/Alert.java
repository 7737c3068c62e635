/*
 * Serializable holder for one alert's color, time, period, type, unit and text value, kept as
 * public fields.
 */
package com.evveza.roadmaster.model;

import java.io.Serializable;
import java.util.Date;

public class Alert implements Serializable {
	private static final long serialVersionUID = 3088552740275539786L;
	public int color;
	public Date dtg;
	public int period;
	public String type;
	public String unit;
	public String value;

}
