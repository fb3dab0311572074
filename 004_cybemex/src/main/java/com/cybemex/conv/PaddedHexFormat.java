/*
 * Formats numbers as upper-case hexadecimal, left-padded with zeros to the width given at
 * construction.
 */
package com.cybemex.conv;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

public final class PaddedHexFormat
extends NumberFormat
{
    private int width;

    public PaddedHexFormat(Defaults defaults, int n)
    {
        this.width = 8;
        this.width = n;
    }

    @Override
    public final StringBuffer format(double d, StringBuffer stringBuffer, FieldPosition fieldPosition) {
        // The cast truncates toward zero, so 15.9 prints as "0000000F" at width 8.
        return this.format((long)d, stringBuffer, fieldPosition);
    }

    @Override
    public final StringBuffer format(long l, StringBuffer stringBuffer, FieldPosition fieldPosition) {
        int n;
        String string = Long.toHexString(l).toUpperCase();
        // Longer output is never cut, and a negative long gives all 16 two's-complement digits.
        int n2 = this.width - string.length();
        if (n2 <= 0) {
            n2 = 0;
        }
        // Writes into a new buffer and leaves the caller's buffer alone, so only the return value
        // holds the text; at width 4, 255 gives "00FF".
        stringBuffer = new StringBuffer("");
        for (n = 0; n < n2; ++n) {
            stringBuffer.append(0);
        }
        stringBuffer.append(string);
        return stringBuffer;
    }

    @Override
    public final Number parse(String string, ParsePosition parsePosition) {
        return null;
    }
}
