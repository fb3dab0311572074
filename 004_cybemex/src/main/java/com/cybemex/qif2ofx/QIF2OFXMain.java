package com.cybemex.qif2ofx;

import com.cybemex.conv.ui.ColorTheme;

/**
 * QIF2OFXMain contains the main method to start the QIF2OFX conversion utility.
 * <br>
 * It applies the color theme and starts the Qif2ofxApp. If a filename or URL
 * is given as the first command-line argument (other than "-console"),
 * Qif2ofxApp converts it and then quits.
 * 
 * @see com.cybemex.qif2ofx.Qif2ofxApp
 * @see com.cybemex.qif2ofx.Qif2ofxConverter
 */
public class QIF2OFXMain {

  /** Entry point for QIF2OFX. */
  public static void main(final String[] args) {
    
    // The theme is applied before any window is built so the app's components use it.
    ColorTheme.applyTheme();
    
    // In batch mode the app's constructor ends the process after converting.
    new Qif2ofxApp(args);
    
  }
}
