/*
 * Opens the advanced PDF options dialog, seeded with the dialog's current pdfOptions. When
 * collectOptions returns a result, that object replaces pdfOptions.
 */
package com.cybemex.conv.ui;

import com.cybemex.conv.util.OptionsPDF;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

final class PdfOptionsListener implements ActionListener {

  private AccountSettingsDialog w;

  private final JFrame frame;
  private final ConverterWindow info;

  PdfOptionsListener (AccountSettingsDialog accountSettingsDialog, JFrame frame, ConverterWindow converterWindow) {
    w = accountSettingsDialog;
    this.frame = frame;
    info = converterWindow;
  }

  @Override
  public final void actionPerformed (ActionEvent e) {
    AdvancedPdfOptionsDialog pd = new AdvancedPdfOptionsDialog(frame, w.pdfOptions, info);
    OptionsPDF option = pd.collectOptions();
    // A null return keeps the previous options object, so earlier checkbox flags survive.
    if (option != null) w.pdfOptions = option;
  }

}
