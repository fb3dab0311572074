/*
 * Copies the single-currency checkbox state into pdfOptions.oneCurrencyColumn each time this
 * listener fires, so the flag matches the box after every click.
 */
package com.cybemex.conv.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SingleCurrencyListener implements ActionListener {

  private AccountSettingsDialog w;

  SingleCurrencyListener (AccountSettingsDialog accountSettingsDialog) {
    w = accountSettingsDialog;
  }

  @Override
  public final void actionPerformed (ActionEvent e) {
    w.pdfOptions.oneCurrencyColumn = w.singleCurrencyBox.isSelected();
  }

}
