package com.cybemex.csv2ofx;

import com.cybemex.conv.ui.ColorTheme;

/**
 *  Main method
 */
public class CSV2OFXMain
{
  /***************************************************************************
   *  Start of execution
   *
   *@param  args  input parameters
   ***************************************************************************/
  public static void main(final String[] args)
  {
    // The theme is applied before the launcher builds any window, so every component picks it up.
    ColorTheme.applyTheme();
    new CSV2OFXLauncher(args); // Start UI
  }
}
