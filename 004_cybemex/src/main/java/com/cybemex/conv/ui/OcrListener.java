/*
 * Copies the OCR checkbox state into pdfOptions.doOcr on every action event this listener
 * receives.
 */
package com.cybemex.conv.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OcrListener implements ActionListener {

  private AccountSettingsDialog w;

  OcrListener (AccountSettingsDialog accountSettingsDialog) {
    w = accountSettingsDialog;
  }

  @Override
  public final void actionPerformed (ActionEvent e) {
    w.pdfOptions.doOcr = w.ocrBox.isSelected();
  }

}
