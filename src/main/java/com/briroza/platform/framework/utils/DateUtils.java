/*
 * Converts between Date, Calendar and text using SimpleDateFormat patterns in the default locale
 * and time zone. Null stands for a missing or unparseable value.
 */
package com.briroza.platform.framework.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    private static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static String date2Str(Date date) {
        return date2Str(date, DEFAULT_FORMAT);
    }

    public static String date2Str(Date date, String format) {
        if (date == null) {
            return "";
        }
        // A new formatter is made per call because SimpleDateFormat is not thread-safe, and an
        // invalid pattern throws IllegalArgumentException.
        return new SimpleDateFormat(format, Locale.getDefault()).format(date);
    }

    public static String date2Str(Calendar calendar, String format) {
        if (calendar == null) {
            return "";
        }
        return date2Str(calendar.getTime(), format);
    }

    /**
     * Returns null when the text does not match the format.
     */
    public static Date str2Date(String str, String format) {
        if (str == null) {
            return null;
        }
        try {
            // Parsing is lenient and may stop before the end of the text, so trailing text is
            // ignored and a month of 13 rolls over into the next year.
            return new SimpleDateFormat(format, Locale.getDefault()).parse(str);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Returns null when the text does not match the format.
     */
    public static Calendar str2Calendar(String str, String format) {
        Date date = str2Date(str, format);
        if (date == null) {
            return null;
        }
        // The Calendar uses the default time zone and locale, which match the formatter that
        // parsed the text.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    public static String getCurDateStr(String format) {
        return date2Str(new Date(), format);
    }

    /**
     * The day of the given time as "yyyy-MM-dd".
     */
    public static String getDay(long millis) {
        // The day is taken in the default time zone, so the same millis can give different days on
        // devices set to different zones.
        return date2Str(new Date(millis), "yyyy-MM-dd");
    }
}
