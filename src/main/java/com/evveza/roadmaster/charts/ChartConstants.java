/*
 * Holds the drawing constants for the chart package: stroke widths, grid line count, header
 * padding and one ARGB colour per plotted quantity. Chart.getColorForRecord returns these colours
 * by data source type, so changing a value here recolours every series of that type.
 */
package com.evveza.roadmaster.charts;

import android.graphics.Color;

public final class ChartConstants {

    /**
     * Count of horizontal grid lines drawn across the value axis.
     */
    public static final int NUMBER_OF_HORIZONTAL_LINES = 10;

    /**
     * Stroke widths for the data line, the zero line and the lines between days.
     */
    public static final float LINECHART_STROKE_WIDTH = 4;
    public static final float ZERO_LINE_STROKE_WIDTH = 3;
    public static final float DAY_SEPARATOR_STROKE_WIDTH = 4;

    public static final int COLOR_TEMPERATURE_ROAD = Color.argb(0xFF, 0x00, 0x00, 0x00);
    public static final int COLOR_TEMPERATURE_AIR = Color.argb(0xFF, 0x00, 0x00, 0xFF);
    public static final int COLOR_TEMPERATURE_DEWPOINT = Color.argb(0xFF, 0xFF, 0x00, 0x00);
    public static final int COLOR_TEMPERATURE_DEEP = Color.argb(0xFF, 0xFF, 0xFF, 0x00);
    public static final int COLOR_TEMPERATURE_FREEZING = Color.argb(0xFF, 0x80, 0x80, 0x80);

    /**
     * The six TW colours repeat the six conductivity colours below in the same order, so channel n
     * uses the same colour in both groups.
     */
    public static final int COLOR_TW1 = Color.argb(0xFF, 0x00, 0x00, 0x00);
    public static final int COLOR_TW2 = Color.argb(0xFF, 0x1F, 0x7A, 0x33);
    public static final int COLOR_TW3 = Color.argb(0xFF, 0x80, 0x00, 0x80);
    public static final int COLOR_TW4 = Color.argb(0xFF, 0xEB, 0xAE, 0x33);
    public static final int COLOR_TW5 = Color.argb(0xFF, 0x91, 0x2B, 0x2F);
    public static final int COLOR_TW6 = Color.argb(0xFF, 0x92, 0xE8, 0xA6);

    /**
     * Shares its value with COLOR_TEMPERATURE_DEWPOINT and COLOR_GUSTS.
     */
    public static final int COLOR_PRECIPITATION_AVAILABILITY = Color.argb(0xFF, 0xFF, 0x00, 0x00);

    /**
     * Rain, wet snow, snow and hail colours are what Chart chooses between for per-record forecast
     * precipitation.
     */
    public static final int COLOR_RAIN = Color.argb(0xFF, 0x00, 0x00, 0xFF);
    public static final int COLOR_RAINSNOW = Color.argb(0xFF, 0x8c, 0x8c, 0x8c);
    public static final int COLOR_SNOW = Color.argb(0xFF, 0xE2, 0x00, 0x00);
    public static final int COLOR_HAIL = Color.argb(0xFF, 0xEA, 0x8A, 0x00);
    public static final int COLOR_RELATIVE_HUMIDITY = Color.argb(0xFF, 0xFF, 0xFF, 0x00);
    public static final int COLOR_WINDSPEED = Color.argb(0xFF, 0x00, 0x00, 0x00);
    public static final int COLOR_GUSTS = Color.argb(0xFF, 0xFF, 0x00, 0x00);
    /**
     * These two equal Chart's Color.DKGRAY fallback, which is what those types receive, since
     * getColorForRecord has no case for them.
     */
    public static final int COLOR_PRECIPITATION_PROBABILITY = Color.DKGRAY;
    public static final int COLOR_CLOUDCOVER = Color.DKGRAY;

    public static final int COLOR_CONDUCTIVITY1 = Color.argb(0xFF, 0x00, 0x00, 0x00);
    public static final int COLOR_CONDUCTIVITY2 = Color.argb(0xFF, 0x1F, 0x7A, 0x33);
    public static final int COLOR_CONDUCTIVITY3 = Color.argb(0xFF, 0x80, 0x00, 0x80);
    public static final int COLOR_CONDUCTIVITY4 = Color.argb(0xFF, 0xEB, 0xAE, 0x33);
    public static final int COLOR_CONDUCTIVITY5 = Color.argb(0xFF, 0x91, 0x2B, 0x2F);
    public static final int COLOR_CONDUCTIVITY6 = Color.argb(0xFF, 0x92, 0xE8, 0xA6);

    /**
     * Left inset for chart header content.
     */
    public static final float CHARTS_HEADER_LEFT_PADDING = 10;
}
