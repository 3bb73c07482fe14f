/*
 * Formats dates as day, month, two-digit year, a semicolon, then hours, minutes and seconds,
 * always in UTC; the epoch instant gives "010170;000000".
 */
package com.prineren.gps.tracker.library.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class UtilDate {

    /**
     * Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
     */
    private static DateFormat ddMMyyHHmmss = new SimpleDateFormat("ddMMyy;HHmmss", Locale.ENGLISH);

    static {
        ddMMyyHHmmss.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static class FORMAT {
        public static String ddMMyyHHmmss(Date date) {
            return UtilDate.ddMMyyHHmmss.format(date);
        }

        public static String ddMMyyHHmmss(long date) {
            return UtilDate.ddMMyyHHmmss.format(date);
        }
    }
}
