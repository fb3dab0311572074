/*
 * Reacts to the account-type combo box by recording the chosen type on the dialog and clearing the
 * column-name choices when the type differs from the previous one. It also enables the
 * routing-number field only for types other than Credit Card and Investment.
 */
package com.cybemex.conv.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

final class ProviderSelectionListener implements ActionListener {

  private AccountSettingsDialog w;

  ProviderSelectionListener (AccountSettingsDialog accountSettingsDialog) {
    w = accountSettingsDialog;
  }

  @Override
  public final void actionPerformed (ActionEvent event) {
    // The event source is cast to a JComboBox, so this listener is meant for combo boxes only.
    String selectedType = (String)((JComboBox)event.getSource()).getSelectedItem();
    // a different account type invalidates the chosen column names
    if ((selectedType != null) && ! selectedType.equalsIgnoreCase(w.accountType)) {
      if (w.useColumnNamesBox != null) w.useColumnNamesBox.setSelected(false);
      if (w.columnNamesField != null) w.columnNamesField.setText("");
    }
    w.accountType = selectedType;
    if (w.routingNumberField != null) {
      // For example, "Checking" enables the routing field and "Investment" disables it. This
      // comparison is case-sensitive, unlike the change check above.
      w.routingNumberField.setEnabled(! (w.accountType.equals("Credit Card")) && ! (w.accountType.equals("Investment")));
    }
  }

}
