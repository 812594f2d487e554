/*
 * Formats a Date as year-month-day, or as time of day to the millisecond, in the default time
 * zone.
 */
package com.braberix.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormats {
    private DateFormats() {
        super();
    }

    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    public static String formatTime(Date date) {
        return new SimpleDateFormat("HH:mm:ss.SSS").format(date);
    }
}
