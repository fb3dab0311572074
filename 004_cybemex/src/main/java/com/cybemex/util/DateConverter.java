package com.cybemex.util;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

/**
 * Converts a date that conv.util.DateParser has normalized (lower case, fields joined by "-")
 * to a LocalDate; null when no format fits.
 */
public final class DateConverter
{

    private static final String[] usFormats = {"MM-dd-yy", "yyyy-MM-dd", "MMM-dd-yy", "dd-MMM-yy"};
    private static final String[] dayFirstFormats = {"dd-MM-yy", "yyyy-MM-dd", "MMM-dd-yy", "dd-MMM-yy"};

    public static LocalDate toLocalDate(String date, boolean usDates)
    {
        // The first format that parses wins, so the order matters. "04-05-21" is April 5 with
        // usDates and 4 May without.
        for (String format : usDates ? usFormats : dayFirstFormats)
        {
            try
            {
                return DateTimeFormat.forPattern(format).parseLocalDate(date);
            }
            catch (IllegalArgumentException ex)
            {
                // try the next format
            }
        }
        return null;
    }
}
