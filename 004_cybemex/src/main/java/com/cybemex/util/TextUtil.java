/*
 * Holds string constants built at class load by ColumnSpec.rot13 and ElementTables.shiftChars.
 * Some of them are combined into a space, a comma-plus-space separator and a seven-character
 * prefix. Two helpers capitalize text and pad it with spaces.
 */
package com.cybemex.util;

import com.cybemex.conv.ColumnSpec;
import com.cybemex.conv.ElementTables;

public final class TextUtil
{
    public static final String firstLabel = ColumnSpec.rot13("gb");
    public static final String secondLabel = ColumnSpec.rot13("yvprafrq");
    public static final String thirdLabel = ColumnSpec.rot13("hagvy");

    static
    {
        ColumnSpec.rot13("hc");
        ColumnSpec.rot13("pbcvrf");
    }

    public static final String fourthLabel = ColumnSpec.rot13("hfre");
    public static final String fifthLabel = ColumnSpec.rot13("inyvq");

    static
    {
        ColumnSpec.rot13("sbe");
    }

    public static final String sixthLabel = ColumnSpec.rot13("gevny");
    public static final String seventhLabel = ColumnSpec.rot13("rkcverq");
    public static final String eighthLabel = ColumnSpec.rot13("rkcerff");
    public static final String ninthLabel = ColumnSpec.rot13("jvgu");
    public static final String tenthLabel = ElementTables.shiftChars("!suZ");
    public static final String space = ColumnSpec.rot13(" ");
    public static final String listSeparator = ColumnSpec.rot13(",") + space;
    /**
     * secondLabel must be at least seven characters long, or substring throws and class
     * initialisation fails.
     */
    public static final String bPrefix = secondLabel.substring(0, 7);

    public static String capitalize(String s)
    {
        // s must be non-null and non-empty; an empty string makes substring(0, 1) throw.
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    public static String wrapWithSpaces(String s)
    {
        return space + s + space;
    }
}
