/*
 * Enables the column-names text field exactly when the use-column-names checkbox is selected,
 * re-evaluated on each action event this listener receives.
 */
package com.cybemex.conv.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ToggleFieldEnabledListener implements ActionListener {

  private AccountSettingsDialog w;

  ToggleFieldEnabledListener (AccountSettingsDialog accountSettingsDialog) {
    w = accountSettingsDialog;
  }

  @Override
  public final void actionPerformed (ActionEvent e) {
    w.columnNamesField.setEnabled(w.useColumnNamesBox.isSelected());
  }

}
