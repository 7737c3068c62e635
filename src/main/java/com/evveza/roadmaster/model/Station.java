/*
 * Serializable state of one station: its identity and location, a summary of its latest
 * observation, and lists of Forecast and Observation records. Both constructors set
 * forecastsLastUpdate to one day before now. Each has* method scans observations and returns true
 * as soon as one record carries a real value for its field, and false for an empty list. The
 * sentinels it tests are the ones Observation uses, so each method answers whether a field was
 * reported at all.
 */
package com.evveza.roadmaster.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Station implements Serializable {

    private static final long serialVersionUID = -7264212103176818547L;

    // مشخصات ایستگاه: 'detailed=true'

    public String stationId;
    public String externalId;
    /**
     * Coordinates default to 0.0 rather than a missing marker, so an unset location reads as a
     * real point.
     */
    public double locationLatitude = 0.0d;
    public double locationLongitude = 0.0d;
    public String status;
    public Date forecastsLastUpdate;

    public String name = null;

    // وضعیت آخرین مشاهده

    public Date observationsLastUpdate;
    /**
     * These numbers default to 0.0 rather than NaN, so the has* sentinel checks do not apply to
     * them.
     */
    public double roadTemperatureValue;
    public double roadTemperatureMinimumValue;
    public Constants.TemperatureTrends roadTemperatureTrend;
    public int roadTemperatureMinimumColor = 0;
    public int roadTemperatureColor = 0;
    public String roadConditionValue = null;
    public int roadConditionColor = 0;
    public Date roadConditionDtg;

    // روند تغییرات

    public List<Forecast> forecasts = new ArrayList<Forecast>();
    public List<Observation> observations = new ArrayList<Observation>();

    public boolean isOffline = false;

    public Station() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // Subtracting one DAY_OF_YEAR moves back one calendar day and rolls the year as needed, so
        // 1 January becomes 31 December of the previous year.
        cal.add(Calendar.DAY_OF_YEAR, -1);
        forecastsLastUpdate = cal.getTime();
    }

    /**
     * Works like the no-argument constructor, with name also set.
     */
    public Station(String name) {
        this.name = name;
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DAY_OF_YEAR, -1);
        forecastsLastUpdate = cal.getTime();
    }

    /**
     * True as soon as any observation has any of the six conductivity slots set; hasConductivity1
     * to hasConductivity6 each check a single slot.
     */
    public boolean hasConductivity() {
        for (Observation obs : observations) {
            if (obs.conductivity1 != Integer.MIN_VALUE || obs.conductivity2 != Integer.MIN_VALUE || obs.conductivity3 != Integer.MIN_VALUE || obs.conductivity4 != Integer.MIN_VALUE || obs.conductivity5 != Integer.MIN_VALUE || obs.conductivity6 != Integer.MIN_VALUE)
                return true;
        }
        return false;
    }

    /**
     * NaN never equals itself, so isNaN is required here rather than a comparison.
     */
    public boolean hasAirTemperatureValue() {
        for (Observation obs : observations) {
            if (!Double.isNaN(obs.airTemperatureValue))
                return true;
        }
        return false;
    }

    public boolean hasDewpointTemperatureValue() {
        for (Observation obs : observations) {
            if (!Double.isNaN(obs.dewpointTemperatureValue))
                return true;
        }
        return false;
    }

    /**
     * The six tw methods share one pattern, each testing its own field.
     */
    public boolean hasTw1Value() {
        for (Observation obs : observations) {
            if (!Double.isNaN(obs.tw1))
                return true;
        }
        return false;
    }

    public boolean hasTw2Value() {
        for (Observation obs : observations) {
            if (!Double.isNaN(obs.tw2))
                return true;
        }
        return false;
    }

    public boolean hasTw3Value() {
        for (Observation obs : observations) {
            if (!Double.isNaN(obs.tw3))
                return true;
        }
        return false;
    }

    public boolean hasTw4Value() {
        for (Observation obs : observations) {
            if (!Double.isNaN(obs.tw4))
                return true;
        }
        return false;
    }

    public boolean hasTw5Value() {
        for (Observation obs : observations) {
            if (!Double.isNaN(obs.tw5))
                return true;
        }
        return false;
    }

    public boolean hasTw6Value() {
        for (Observation obs : observations) {
            if (!Double.isNaN(obs.tw6))
                return true;
        }
        return false;
    }

    public boolean hasDeepTemperatureValue() {
        for (Observation obs : observations) {
            if (!Double.isNaN(obs.deepTemperatureValue))
                return true;
        }
        return false;
    }

    public boolean hasFreezingTemperatureValue() {
        for (Observation obs : observations) {
            if (!Double.isNaN(obs.freezingTemperatureValue))
                return true;
        }
        return false;
    }

    /**
     * Only windSpeed is tested, so a record with gusts or direction but no speed counts as having
     * no wind.
     */
    public boolean hasObservationWind() {
        for (Observation obs : observations) {
            if (!Double.isNaN(obs.windSpeed))
                return true;
        }
        return false;
    }

    public boolean hasRelativeHumidity() {
        for (Observation obs : observations) {
            if (!Double.isNaN(obs.relativeHumidity))
                return true;
        }
        return false;
    }

    public boolean hasConductivity1() {
        for (Observation obs : observations) {
            if (obs.conductivity1 != Integer.MIN_VALUE)
                return true;
        }
        return false;
    }

    public boolean hasConductivity2() {
        for (Observation obs : observations) {
            if (obs.conductivity2 != Integer.MIN_VALUE)
                return true;
        }
        return false;
    }

    public boolean hasConductivity3() {
        for (Observation obs : observations) {
            if (obs.conductivity3 != Integer.MIN_VALUE)
                return true;
        }
        return false;
    }

    public boolean hasConductivity4() {
        for (Observation obs : observations) {
            if (obs.conductivity4 != Integer.MIN_VALUE)
                return true;
        }
        return false;
    }

    public boolean hasConductivity5() {
        for (Observation obs : observations) {
            if (obs.conductivity5 != Integer.MIN_VALUE)
                return true;
        }
        return false;
    }

    public boolean hasConductivity6() {
        for (Observation obs : observations) {
            if (obs.conductivity6 != Integer.MIN_VALUE)
                return true;
        }
        return false;
    }

    /**
     * Absent here means Integer.MIN_VALUE, so 0 counts as a reported value.
     */
    public boolean hasPrecipitationAvailability() {
        for (Observation obs : observations) {
            if (obs.precipitationAvailability != Integer.MIN_VALUE)
                return true;
        }
        return false;
    }

    /**
     * Any record whose condition differs from "kUnknown", ignoring case, makes this true. Every
     * observation's roadConditionValue must be non-null, because equalsIgnoreCase is called on it
     * and null is Observation's default.
     */
    public boolean hasObservationRoadCondition() {
        for (Observation obs : observations) {
            if (!obs.roadConditionValue.equalsIgnoreCase("kUnknown"))
                return true;
        }
        return false;
    }

}
