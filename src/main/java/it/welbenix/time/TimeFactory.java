/*
 * Static helpers read the current clock and convert between Date and text using SimpleDateFormat
 * in the default locale. The formatting overloads all delegate to getFormattedDate(Date, String),
 * which returns an empty string for a null date and a fixed marker string on failure. getDate
 * parses day-first text, trying three separators in turn.
 */
package it.welbenix.time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Utility reusable Class
 */
public class TimeFactory
{

    public static long getTimeSpan()
    {
        // Epoch milliseconds of the current instant.
        return Calendar.getInstance().getTimeInMillis();
    }

    public static String getTimeStamp()
    {
        // The trailing Z pattern letter adds a numeric zone offset such as +0100.
        return getFormattedDate(new Date(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    }

    public static String getFormattedDate()
    {
        return getFormattedDate(new Date(), "yyyy-MM-dd");
    }

    public static String getFormattedDate(Date date)
    {
        return getFormattedDate(date, "yyyy-MM-dd");
    }

    public static String getFormattedDate(Date date, String dateformat)
    {
        if (date == null)
        {
            return "";
        }
        try
        {
            // A new formatter is built on each call because SimpleDateFormat is not thread-safe;
            // an invalid pattern throws here and is caught below.
            return new SimpleDateFormat(dateformat, Locale.getDefault()).format(date);
        }
        catch (Exception e)
        {
            return "Null Timestamp";
        }
    }

    public static String getFormattedDate(String date, String inputformat, String outputformat)
    {
        try
        {
            // A null or unparseable input string, or a bad pattern, ends in the marker string.
            return getFormattedDate(new SimpleDateFormat(inputformat, Locale.getDefault()).parse(date), outputformat);
        }
        catch (Exception e)
        {
            return "Null Timestamp";
        }
    }

    public static Date getDate(String date) throws Exception
    {
        if (date == null || date.isEmpty())
        {
            return null;
        }
        Date result = null;
        // The formatter is lenient by default, so an out-of-range day rolls over instead of
        // failing, and trailing text after a match is ignored.
        SimpleDateFormat dateextractor = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        try
        {
            result = dateextractor.parse(date);
        }
        catch (Exception e1)
        {
            // The dash form is tried only after the slash form fails to parse.
            dateextractor = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
            try
            {
                result = dateextractor.parse(date);
            }
            catch (Exception e2)
            {
                dateextractor = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                try
                {
                    result = dateextractor.parse(date);
                }
                catch (Exception e3)
                {
                    // All three formats failed, and the underlying parse errors are dropped.
                    throw new Exception("Data input non riconosciuta");
                }
            }
        }
        return result;
    }

}
