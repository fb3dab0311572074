/*
 * Copies the alphabetic-description checkbox state into the shared pdfOptions.needAlphas flag each
 * time this listener fires, so the flag matches the box.
 */
package com.cybemex.conv.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class AlphabeticDescListener implements ActionListener {

  private AccountSettingsDialog w;

  AlphabeticDescListener (AccountSettingsDialog accountSettingsDialog) {
    w = accountSettingsDialog;
  }

  @Override
  public final void actionPerformed (ActionEvent e) {
    w.pdfOptions.needAlphas = w.alphabeticDescBox.isSelected();
  }

}
