package com.cybemex.ofx2ofx;

import com.cybemex.conv.ui.ColorTheme;

/** Entry point for ofx2ofx: applies the theme and starts Ofx2OfxApp with the arguments. */
public class Ofx2OfxMain {

  public static void main(final String[] args) {
    // The theme is set first, before any window of the app exists.
    ColorTheme.applyTheme();
    new Ofx2OfxApp(args);
  }
}
