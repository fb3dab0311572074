/*
 * Prompts for the password used with protected PDF files, prefilled with the current
 * w.options.prefix, and stores the entered text back into that field.
 */
package com.cybemex.conv.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

final class PasswordListener implements ActionListener {

  private AccountSettingsDialog w;

  private final JFrame frame;
  private final ConverterWindow info;

  PasswordListener (AccountSettingsDialog accountSettingsDialog, JFrame frame, ConverterWindow converterWindow) {
    w = accountSettingsDialog;
    this.frame = frame;
    info = converterWindow;
  }

  @Override
  public final void actionPerformed (ActionEvent e) {
    try {
      // The prompt is titled from the converter window's title, and the cast holds because a
      // text-input JOptionPane returns a String or null.
      String pwd1 = (String)JOptionPane.showInputDialog(frame, "Enter the password for protected PDF files:", info.windowTitle + " Dialog", JOptionPane.PLAIN_MESSAGE, null, null, w.options.prefix);
      if (pwd1 == null) return;                             // operation cancelled
      w.options.prefix = pwd1;
    }
    catch (Exception e3) {
      // Any failure is only printed, and the stored value stays as it was.
      e3.printStackTrace();
    }
  }

}
