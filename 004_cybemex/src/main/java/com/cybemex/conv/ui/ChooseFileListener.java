/*
 * Loads a preset column list through ColumnSpec, using the dialog's current delimiter. When a list
 * comes back, it is copied into the column-names field, and that field and its checkbox are
 * switched on.
 */
package com.cybemex.conv.ui;

import com.cybemex.conv.ColumnSpec;
import com.cybemex.util.Settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

final class ChooseFileListener implements ActionListener {

  private AccountSettingsDialog w;

  private final JFrame frame;
  private final Settings prefs;

  ChooseFileListener (AccountSettingsDialog accountSettingsDialog, JFrame frame, Settings prefs) {
    w = accountSettingsDialog;
    this.frame = frame;
    this.prefs = prefs;
  }

  @Override
  public final void actionPerformed (ActionEvent e) {
    w.presetColumns = ColumnSpec.loadPresetFile(frame, prefs, w.options.delimiter);
    // On null the form fields stay as they were, although presetColumns has already been
    // overwritten with null.
    if (w.presetColumns != null) {
      w.useColumnNamesBox.setSelected(true);
      w.columnNamesField.setText(w.presetColumns);
      // With the caret at 0, a long list shows its beginning.
      w.columnNamesField.setCaretPosition(0);
      w.columnNamesField.setEnabled(true);
      // Saving is allowed only for lists longer than five characters: "a,b,c" (5) leaves the
      // button disabled, while "a,b,c,d" (7) enables it.
      w.savePresetButton.setEnabled(w.presetColumns.length() > 5);
    }
  }

}
