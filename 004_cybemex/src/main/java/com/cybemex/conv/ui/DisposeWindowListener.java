/*
 * Closes the account settings dialog, calling saveFields first so the form is read while the
 * dialog still exists.
 */
package com.cybemex.conv.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DisposeWindowListener implements ActionListener {

  private AccountSettingsDialog w;

  DisposeWindowListener (AccountSettingsDialog accountSettingsDialog) {
    w = accountSettingsDialog;
  }

  @Override
  public final void actionPerformed (ActionEvent event) {
    w.saveFields();
    w.dispose();
  }

}
