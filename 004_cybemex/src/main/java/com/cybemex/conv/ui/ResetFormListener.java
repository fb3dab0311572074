/*
 * Clears the page, year and spacing fields and returns the three PDF checkboxes and their
 * pdfOptions flags to their defaults.
 */
package com.cybemex.conv.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ResetFormListener implements ActionListener {

  private AccountSettingsDialog w;

  ResetFormListener (AccountSettingsDialog accountSettingsDialog) {
    w = accountSettingsDialog;
  }

  @Override
  public final void actionPerformed (ActionEvent e) {
    w.spacingFactorField.setText("");
    w.pageWidthField.setText("");
    w.yearField.setText("");
    w.lastPageField.setText("");
    w.firstPageField.setText("");
    // Each assignment sets the flag and hands the same value to its checkbox: single currency off,
    // alphabetic descriptions on, no-separator dates off.
    w.singleCurrencyBox.setSelected(w.pdfOptions.oneCurrencyColumn = false);
    w.alphabeticDescBox.setSelected(w.pdfOptions.needAlphas = true);
    w.noSeparatorDatesBox.setSelected(w.pdfOptions.noSpaceDates = false);
    // Only the checkbox is cleared here, and the column-names text is left unchanged.
    w.useColumnNamesBox.setSelected(false);
  }

}
