/*
 * Applies the legacy merge-sort property when the class loads, then sets the color theme and hands
 * the arguments to Pdf2CsvApp.
 */
package com.cybemex.pdf2csv;

import com.cybemex.conv.ui.ColorTheme;

public class PDF2CSVMain 
{
    static
    {
  	    try
        { System.setProperty("java.util.Arrays.useLegacyMergeSort", "true"); }
        catch (Exception e) {}
    }

    public static void main(String[] args)
    {
      ColorTheme.applyTheme();
      new Pdf2CsvApp(args);
    }
}
