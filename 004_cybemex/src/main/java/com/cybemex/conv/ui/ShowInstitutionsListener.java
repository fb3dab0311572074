/*
 * Shows a modal list of financial institutions built from the dialog's institution name, id field
 * and account type, placed slightly offset from the dialog. If the list has no items, an error
 * message is shown instead.
 */
package com.cybemex.conv.ui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

final class ShowInstitutionsListener implements ActionListener {

  private AccountSettingsDialog w;
  private final JFrame frame;

  ShowInstitutionsListener (AccountSettingsDialog accountSettingsDialog, JFrame frame) {
    w = accountSettingsDialog;
    this.frame = frame;
  }

  @Override
  public final void actionPerformed (ActionEvent event) {
    BankListDialog bl;
    bl = new BankListDialog(frame, w.institutionName, w.fidField, w.accountType);
    // Checking hasItems first means an empty list is never opened.
    if (bl.hasItems) {
      bl.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
      // The list opens 10 pixels right of and below the stored frameLocation, so (100, 50) opens
      // at (110, 60).
      bl.setLocation(w.frameLocation.x + 10, w.frameLocation.y + 10);
      bl.setSize(500, 600);
      bl.setMinimumSize(new Dimension(300, 300));
      bl.setModal(true);
      // Because the list is modal, setVisible blocks until it closes, so the checkbox below is
      // cleared only afterwards.
      bl.setVisible(true);
      if (w.useColumnNamesBox != null) w.useColumnNamesBox.setSelected(false);
    }
    else {
      JOptionPane.showMessageDialog(w.getContentPane(), "Cannot find " + w.institutionName + " list of Financial Institutions", "Error", JOptionPane.ERROR_MESSAGE);
    }
  }

}
