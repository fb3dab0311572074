/*
 * Copies the no-separator-dates checkbox state into pdfOptions.noSpaceDates whenever this listener
 * fires, keeping the flag and the box in step.
 */
package com.cybemex.conv.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class NoSeparatorDatesListener implements ActionListener {

  private AccountSettingsDialog w;

  NoSeparatorDatesListener (AccountSettingsDialog accountSettingsDialog) {
    w = accountSettingsDialog;
  }

  @Override
  public final void actionPerformed (ActionEvent e) {
    w.pdfOptions.noSpaceDates = w.noSeparatorDatesBox.isSelected();
  }

}
