/*
 * Saves the dialog's whole OptionsMT as a Java-serialized .mthumb file. saveFields runs first, so
 * the object holds the form's current values. The file name defaults to the profile's account id,
 * and the chooser opens in the last used folder. Cleanup options are loaded from the settings into
 * the object before writing, and failures are shown in error dialogs.
 */
package com.cybemex.conv.ui;

import com.cybemex.conv.util.OptionsClean;
import com.cybemex.conv.util.OptionsMT;
import com.cybemex.util.Settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

final class SaveSettingsListener implements ActionListener {

  private AccountSettingsDialog w;

  private final JFrame frame;
  private final Settings prefs;

  SaveSettingsListener (AccountSettingsDialog accountSettingsDialog, JFrame frame, Settings prefs) {
    w = accountSettingsDialog;
    this.frame = frame;
    this.prefs = prefs;
  }

  @Override
  public final void actionPerformed (ActionEvent event) {
    // This must come before reading w.options, or edits still in the form would be missing from
    // the file.
    w.saveFields();
    OptionsMT op = w.options;
    JFileChooser fileChooser = new JFileChooser(prefs.getString("lastdir", ""));
    fileChooser.setDialogTitle("Save Settings");
    fileChooser.setFileFilter(new ExtensionFileFilter("mthumb"));
    fileChooser.setToolTipText("Enter or select file name ");
    String saveAs = "Options";
    // Ids shorter than two characters fall back to "Options": for example, "A" gives Options and
    // "AB" gives AB.
    if ( (op.profile != null) && (op.profile.getAccountId() != null) && (op.profile.getAccountId().length() > 1) ) saveAs = op.profile.getAccountId();
    fileChooser.setSelectedFile(new File(saveAs));
  
    int returnVal = fileChooser.showSaveDialog(frame);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      File theFile = fileChooser.getSelectedFile();
      
      if  (theFile != null) {
        // The suffix check ignores case, so "x.MTHUMB" keeps its name.
        if (! theFile.getName().toLowerCase().endsWith(".mthumb")) theFile = new File(theFile.getPath() + ".mthumb");
        boolean ok = true;
        if (theFile.exists()) {
          int n = JOptionPane.showConfirmDialog(frame, "Are you sure you want to override the existing file?", "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
          // Only YES_OPTION (0) continues, and any other answer leaves the existing file alone.
          if (n != 0) ok = false;
        }
        if (ok) {
          // A fresh OptionsClean is created when none exists so that load has a target. The stored
          // cleanup settings then travel inside the serialized file.
          if (op.cleanOptions == null) op.cleanOptions = new OptionsClean();
          op.cleanOptions.load(prefs);
          try {
            FileOutputStream opStream = new FileOutputStream(theFile);
            ObjectOutputStream opStreamWriter = new ObjectOutputStream(opStream);
            // writeObject needs OptionsMT and everything it references to be Serializable;
            // otherwise it throws an IOException, which is reported as a write error.
            opStreamWriter.writeObject(op);
            opStreamWriter.close();
            opStream.close();
          }
          catch (FileNotFoundException e) {
            JOptionPane.showMessageDialog(frame, "Folder Protection Error.", "Error", JOptionPane.ERROR_MESSAGE);
          }
          catch (IOException e) {
            JOptionPane.showMessageDialog(frame, "File Write Error.", "Error", JOptionPane.ERROR_MESSAGE);
          }
          String dirpath = theFile.getParent();
          if ((dirpath != null) && (dirpath.length() > 3))  prefs.getStringOrDefault("lastdir", dirpath);
        }
      }
    }
  
  }

}
