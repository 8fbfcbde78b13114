/*
 * Formats the current moment as text: one helper gives the date as year-month-day and the other
 * the time as 24-hour hours, minutes and seconds.
 */
package it.welbenix.date;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SheepieDate {

    /**
     * Get Current Date (yyyy-MM-dd)
     */
    public static String getDate(){

        Calendar calendar = Calendar.getInstance();
        Date now = calendar.getTime();
        // A new SimpleDateFormat is built on each call, so no formatter is shared between threads;
        // Locale.US keeps the output in plain ASCII digits.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return df.format(now);

    }

    /**
     * Get current Time (HH:mm:ss)
     */
    public static String getTime(){

        Calendar calendar = Calendar.getInstance();
        Date now = calendar.getTime();
        DateFormat df = new SimpleDateFormat("HH:mm:ss", Locale.US);
        return df.format(now);

    }

}
