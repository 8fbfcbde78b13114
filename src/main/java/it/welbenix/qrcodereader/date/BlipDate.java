package it.welbenix.qrcodereader.date;

import android.net.ParseException;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * It is responsible to return the specific date format yyyyMMddHHmmss
 */
public class BlipDate {
    /**
     * Fourteen fixed-width digits, so the value always fits in a long and numeric order matches
     * time order.
     */
    public final static String DATE_FORMAT = "yyyyMMddHHmmss";
    private final static SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.ITALY);

    /**
     * Utility method to return a formated long date YYYYMMDDHHmmss
     */
    public static long formatDateAsLong(Calendar cal) {
        // The formatted text is all digits, so it parses straight into a long.
        return Long.parseLong(dateFormat.format(cal.getTime()));
    }

    /**
     * returns a date as Calendar obj
     */
    public static Calendar getCalendarFromFormattedLong(long date) {
        // Returns null when the digits of date can't be parsed with DATE_FORMAT.
        Calendar extractedDate = null;
        try {
            extractedDate = Calendar.getInstance();
            extractedDate.setTime(dateFormat.parse(String.valueOf(date)));
        } catch (ParseException | java.text.ParseException e) {
            return null;
        }

        return extractedDate;
    }
}
