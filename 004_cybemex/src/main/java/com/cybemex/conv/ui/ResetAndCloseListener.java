/*
 * Closes the dialog after setting its account to null, so code reading w.account afterwards sees
 * no account.
 */
package com.cybemex.conv.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ResetAndCloseListener implements ActionListener {

  private AccountSettingsDialog w;

  ResetAndCloseListener (AccountSettingsDialog accountSettingsDialog) {
    w = accountSettingsDialog;
  }

  @Override
  public final void actionPerformed (ActionEvent e) {
    w.account = null;
    w.dispose();
  }

}
