/*
 * Static helpers for calendar comparison, choosing a readable text colour and lenient parsing. The
 * parse methods return a sentinel instead of throwing: NaN and Integer.MIN_VALUE, matching the
 * defaults Observation uses for missing readings, or 0 for colours.
 */
package com.evveza.roadmaster.model;

import android.graphics.Color;

import java.util.Calendar;
import java.util.Date;

/*
* Utility class with some useful helpers.
*/
public final class Helpers {

    /**
     * Compares year and day of year in the default time zone, ignoring the time of day.
     */
    public static boolean CheckIfIsSameDay(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(date1);
        cal2.setTime(date2);
        return ((cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) && (cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)));
    }
    /**
     * Compares calendar year, day of year and hour of day in the default time zone.
     */
    public static boolean CheckIfIsSameHour(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(date1);
        cal2.setTime(date2);
        return ((cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) && (cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)) && (cal1.get(Calendar.HOUR_OF_DAY) == cal2.get(Calendar.HOUR_OF_DAY)));
    }

    public static int getTextColorFromBackgroundColor(int bgcolor) {
        int R = Color.red(bgcolor);
        int G = Color.green(bgcolor);
        int B = Color.blue(bgcolor);
        // The shift binds more loosely than addition, so this is (3R + 4G + B) / 8, giving 0 to
        // 255. Pure red gives 765 >> 3 = 95, so black text; only results under 32 get white.
        int brightness = R + R + R + B + G + G + G + G >> 3;
        return brightness < 0x20 ? 0xFFFFFFFF : 0xFF000000;
    }

    public static double parseDouble(String src) {
        double ret = Double.NaN;
        // Null or blank input skips parsing, and unparsable text also leaves NaN.
        if(src != null && src.trim().length() != 0) {
            try {
                ret = Double.parseDouble(src);
            }
            catch(NumberFormatException ex) {
                // do nothing, just return Double.NaN
            }
        }
        return ret;
    }

    public static int parseInt(String src) {
        double ret = parseDouble(src);
        // The cast truncates toward zero, so "3.9" gives 3 and "-3.9" gives -3.
        return Double.isNaN(ret)? Integer.MIN_VALUE : (int)ret;
    }

    public static int parseColor(String src) {
        int color = 0;
        if(src != null && src.trim().length() != 0) {
            try {
                // Any parse failure leaves 0, which is also the value of fully transparent black.
                color = Color.parseColor(src);
            }
            catch(Exception ex) {
                // do nothing, just return 0
            }
        }
        return color;
    }
}
