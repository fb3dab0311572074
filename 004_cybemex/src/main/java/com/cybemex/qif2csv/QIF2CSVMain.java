package com.cybemex.qif2csv;

import com.cybemex.conv.ui.ColorTheme;

/**
 * QIF2CSVMain contains the main method to start the QIF2CSV conversion utility.
 *<br>
 * It applies the color theme and starts the Qif2csvApp. If a filename or URL
 * is given as the first command-line argument (other than "-console"),
 * Qif2csvApp converts it and then quits.
 */
public class QIF2CSVMain {

  /** Entry point for QIF2CSV. */
  public static void main(final String[] args) {

    // The theme is applied before any window is built so that the components created by the app
    // pick it up.
    ColorTheme.applyTheme();

    // The app keeps itself alive through its window; in the batch case its constructor ends the
    // process.
    new Qif2csvApp(args);
  }
}
