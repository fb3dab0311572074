/*
 * Writes the column-names field's text unchanged to a .csv file chosen in a save dialog. The
 * dialog opens in the stored preset folder, or in the working directory if none is stored. The
 * name gets a .csv suffix if it lacks one, and an existing file is overwritten only after a Yes
 * confirmation. Write failures are reported in error dialogs.
 */
package com.cybemex.conv.ui;

import com.cybemex.util.Settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

final class SavePresetListener implements ActionListener {

  private AccountSettingsDialog w;

  private final JFrame frame;
  private final Settings prefs;

  SavePresetListener (AccountSettingsDialog accountSettingsDialog, JFrame frame, Settings prefs) {
    w = accountSettingsDialog;
    this.frame = frame;
    this.prefs = prefs;
  }

  @Override
  public final void actionPerformed (ActionEvent e) {
    String selections = w.columnNamesField.getText();
    JFileChooser fileChooser = new JFileChooser(prefs.getString("presetdir", System.getProperty("user.dir")));
    fileChooser.setDialogTitle("Save Column Selections");
    fileChooser.setFileFilter(new ExtensionFileFilter("csv"));
    fileChooser.setToolTipText("Enter or select file name ");
    // This is the suggested name, which gets the .csv suffix appended below.
    fileChooser.setSelectedFile(new File("saved preset"));
  
    int returnVal = fileChooser.showSaveDialog(frame);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      File theFile = fileChooser.getSelectedFile();
      
      if  (theFile != null) {
        // The check ignores case: "cols.CSV" is kept as it is, while "cols" becomes "cols.csv".
        if (! theFile.getName().toLowerCase().endsWith(".csv")) theFile = new File(theFile.getPath() + ".csv");
        boolean ok = true;
        if (theFile.exists()) {
          int n = JOptionPane.showConfirmDialog(frame, "Are you sure you want to override the existing file?", "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
          // Only YES_OPTION (0) continues, so answering No or closing the confirm box cancels the
          // write.
          if (n != 0) ok = false;
        }
        if (ok) {
          try {
            FileOutputStream opStream = new FileOutputStream(theFile);
            // getBytes encodes the text with the platform default charset.
            opStream.write(selections.getBytes());
            opStream.close();
          }
          catch (FileNotFoundException e2) {
            // FileNotFoundException, raised for example by an unwritable folder, must be caught
            // before the broader IOException.
            JOptionPane.showMessageDialog(frame, "Folder Protection Error.", "Error", JOptionPane.ERROR_MESSAGE);
          }
          catch (IOException e2) {
            JOptionPane.showMessageDialog(frame, "File Write Error.", "Error", JOptionPane.ERROR_MESSAGE);
          }
          // This step is reached even after a failed write, because both catches fall through.
          String dirpath = theFile.getParent();
          if ((dirpath != null) && (dirpath.length() > 3))  prefs.getStringOrDefault("presetdir", dirpath);
        }
      }
    }
  
  }

}
