/*
 * Opens the payee cleanup dialog with a TextCleaner that is first loaded from the stored settings.
 * A non-null result from showDialog becomes the dialog's cleanOptions and is written back to the
 * settings.
 */
package com.cybemex.conv.ui;

import com.cybemex.conv.util.TextCleaner;
import com.cybemex.util.Settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

final class OpenOptionsDialogListener implements ActionListener {

  private AccountSettingsDialog w;
  private final Settings prefs;
  private final JFrame frame;
  private final String appName;

  OpenOptionsDialogListener (AccountSettingsDialog accountSettingsDialog, Settings prefs, JFrame frame, String appName) {
    w = accountSettingsDialog;
    this.prefs = prefs;
    this.frame = frame;
    this.appName = appName;
  }

  @Override
  public final void actionPerformed (ActionEvent event) {
    TextCleaner cleaner = new TextCleaner();
    // Without a settings object the cleaner keeps its defaults.
    if (prefs != null) cleaner.load(prefs);
    PayeeCleanupDialog cleanupDialog = new PayeeCleanupDialog(frame, appName, cleaner, null);
    TextCleaner clean = cleanupDialog.showDialog();
    // A null result discards the cleanup dialog's work, leaving cleanOptions and the stored
    // settings untouched.
    if (clean != null) {
      w.options.cleanOptions = clean;
      clean.save(prefs);
    }
  }

}
