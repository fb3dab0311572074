package com.cybemex.ofx2csv;

import com.cybemex.conv.ui.ColorTheme;

/**
 *  Main method
 */
public class OFX2CSVMain
{
  /***************************************************************************
   *  Start of execution
   *
   *@param  args  command line arguments
   ***************************************************************************/
  public static void main(final String[] args)
  {
    // The theme is applied before the launcher builds any window, so every component picks it up.
    ColorTheme.applyTheme();
    new OFX2CSVLauncher(args); // Start UI     
  }
}
