/*
 * Serializable record of one station reading taken at time dtg. Missing readings are marked with
 * sentinels rather than nulls: Integer.MIN_VALUE for int fields and NaN for double fields. These
 * are the values Helpers.parseInt and parseDouble return for empty input, and the values Station's
 * has* checks test. Only dtg, symbol and roadConditionValue start as null.
 */
package com.evveza.roadmaster.model;

import java.io.Serializable;
import java.util.Date;

public class Observation implements Serializable {

    /**
     * Changing this value makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = -2935801842021790208L;

    // روند تغییرات

    public Date dtg = null;

    public int conductivity1 = Integer.MIN_VALUE;
    public int conductivity2 = Integer.MIN_VALUE;
    public int conductivity3 = Integer.MIN_VALUE;
    public int conductivity4 = Integer.MIN_VALUE;
    public int conductivity5 = Integer.MIN_VALUE;
    public int conductivity6 = Integer.MIN_VALUE;
    public double tw1 = Double.NaN;
    public double tw2 = Double.NaN;
    public double tw3 = Double.NaN;
    public double tw4 = Double.NaN;
    public double tw5 = Double.NaN;
    public double tw6 = Double.NaN;

    public String symbol = null;
    public double roadTemperatureMinValue = Double.NaN;
    public double roadTemperatureMaxValue = Double.NaN;
    public double roadTemperatureValue = Double.NaN;
    /**
     * Colour fields also use Integer.MIN_VALUE for absent, while Station's colour fields default
     * to 0.
     */
    public int roadTemperatureColor = Integer.MIN_VALUE;
    public double airTemperatureValue = Double.NaN;
    public int airTemperatureColor = Integer.MIN_VALUE;
    public double dewpointTemperatureValue = Double.NaN;
    public int dewpointTemperatureColor = Integer.MIN_VALUE;
    public double deepTemperatureValue = Double.NaN;
    public int deepTemperatureColor = Integer.MIN_VALUE;
    public double freezingTemperatureValue = Double.NaN;
    public int freezingTemperatureColor = Integer.MIN_VALUE;
    public String roadConditionValue = null;
    public int roadConditionColor = Integer.MIN_VALUE;
    public int precipitationAvailability = Integer.MIN_VALUE;
    public double precipitationAmount = Double.NaN;
    public double precipitationAmount5m = Double.NaN;
    public double windDirection = Double.NaN;
    public double windSpeed = Double.NaN;
    public double windGusts = Double.NaN;
    public double relativeHumidity = Double.NaN;

}
