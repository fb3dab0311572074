/*
 * Asks ColumnSpec to load a stored OptionsMT settings object for this frame and these settings.
 * When one comes back, it goes to the dialog's applyOptions, which refills the form.
 */
package com.cybemex.conv.ui;

import com.cybemex.conv.ColumnSpec;
import com.cybemex.conv.util.OptionsMT;
import com.cybemex.util.Settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

final class ConvertListener implements ActionListener {

  private AccountSettingsDialog w;

  private final JFrame frame;
  private final Settings prefs;

  ConvertListener (AccountSettingsDialog accountSettingsDialog, JFrame frame, Settings prefs) {
    w = accountSettingsDialog;
    this.frame = frame;
    this.prefs = prefs;
  }

  @Override
  public final void actionPerformed (ActionEvent e) {
    OptionsMT op = ColumnSpec.loadSettings(frame, prefs);
    // A null result leaves the dialog and its options exactly as they were.
    if (op != null) {
      w.applyOptions(op);
    }
  }

}
