package com.cybemex.util;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;

/**
 * Decimal format using the abbreviations K, M, B, T and Q for groups of three digits.
 *
 * @see DecimalFormat
 */
public final class AbbreviatedDecimalFormat extends DecimalFormat {
    public static String SUFFIX_PATTERN = "\\d+\\.?\\d* ?[KMBTQkmbtq]";
    private static char[] SUFFIXES = {'K', 'M', 'B', 'T', 'Q'};

    @Override
    public final StringBuffer format(double number, StringBuffer result, FieldPosition fieldPosition) {
        return this.format((long) number, result, fieldPosition);
    }

    /**
     * @param number        Long value
     * @param fieldPosition Provided field position
     * @return The buffer with the formatted number appended
     */
    @Override
    public final StringBuffer format(long number, StringBuffer result, FieldPosition fieldPosition) {
        String real = String.valueOf(number);
        return formatAbbreviated(real, result, fieldPosition);
    }

    /**
     * @param real          The long number as string
     * @param fieldPosition The field position
     * @return The buffer with the formatted number appended
     */
    private StringBuffer formatAbbreviated(final String real, StringBuffer result, FieldPosition fieldPosition) {
        String formatted = real;
        String suffix = "";
        int index = 0;
        fieldPosition.setBeginIndex(0);
        fieldPosition.setEndIndex(0);
        int len = real.length();
        // split off groups of three digits
        for (; len > 3; ++index) {
            len -= 3;
            suffix = formatted.substring(len);
            formatted = formatted.substring(0, len);
        }

        index = Math.min(index, 6);
        if (index > 0) {
            if (len + 3 > 0) {
                suffix = suffix.substring(0, 3 - len);
            }


            formatted = formatted + (suffix.length() > 0 ? '.' : "") + suffix + SUFFIXES[index - 1];
        }

        return result.append(formatted);
    }

    @Override
    public final Number parse(String text, ParsePosition parsePosition) {
        long longValue = 0l;
        if (text.matches(SUFFIX_PATTERN)) {
            longValue = suffixMultiplier(text.charAt(text.length() - 1));
            text = text.substring(0,text.length() - 1).trim();
        }

        Number value = super.parse(text, parsePosition);
        if (longValue > 0 && value != null) {
            return value.doubleValue() * longValue;
        }
        return value;
    }


    /**
     * @param suffix the last abbreviated character
     * @return the number to multiple with
     */
    public static long suffixMultiplier(final char suffix) {
        char abbreviation = Character.toUpperCase(suffix);
        long multi = 1l;

        for (int i = 0; i < SUFFIXES.length; ++i) {
            multi *= 1000l;
            if (SUFFIXES[i] == abbreviation) {
                return multi;
            }
        }

        return 1l;
    }
}
