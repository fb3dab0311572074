package com.cybemex.qif2csv;

import com.cybemex.conv.ui.ConverterWindow;
import com.cybemex.conv.ui.LogPanel;
import com.cybemex.conv.util.UiSettings;
import com.cybemex.util.Settings;
import com.cybemex.util.store.WindowFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * The Qif2csvApp creates the main application window through a
 *  ConverterWindow.
 *<br><br>
 * The Qif2csvApp is the Action Listener for the input file JFileChooser.
 *  When the user selects a file with the "Open" option, the Listener calls
 *  the Qif2csvConverter to convert the file and generate the output file.
 */
public final class Qif2csvApp
    implements ActionListener {

  /* Properties configuration file */
  private static final String SVCONFIG = "qif2csv";

  /** Main application window frame. */
  private WindowFrame frame;

  /** Log panel of the main window */
  private LogPanel logArea;
  
  /** Main converter window */
  private ConverterWindow convertWindow;
  
  /** Java preferences retrieved and saved. */
  private Settings prefs = null;
  
  /* Formatting flags */
  private boolean readUsDates = true;
  private boolean writeUsDates = true;
  private boolean decomposeSplits = false;

  /**
   * Create the Qif2csvApp. If a command-line argument other than "-console"
   * is provided, the Qif2csvConverter is called to convert the indicated
   * file or URL, then the application quits.
   */
  public Qif2csvApp(final String[] args) {
    
    // Preferences are opened first because the window and the option flags below both read them;
    // prefs may be null.
    prefs = UiSettings.openPreferences(SVCONFIG);

    convertWindow = new ConverterWindow(args, "qif2csv Convert", SVCONFIG,
        Qif2csvVersion.version, "qif", "csv", false, true, true, null, prefs, this);
    logArea = convertWindow.getLogPanel();
    frame = convertWindow.getFrame();
    // The chooser is requested once here so it exists before the first action event asks for it.
    convertWindow.getInputChooser();
    
    /* Read the conversion options from the preferences. */
    if (prefs != null) {
      // Missing keys fall back to US dates in and out, with splits kept whole.
      readUsDates = prefs.getBoolean("readusdates", true);
      writeUsDates = prefs.getBoolean("writeusdates", true);
      decomposeSplits = prefs.getBoolean("decomposesplits", false);
    }

    // Any first argument except "-console" is treated as input; "-console" keeps the window open
    // for interactive use.
    if (args.length > 0 && (!args[0].equals("-console"))) { // convert the argument and quit
      File outFile = null;
      Qif2csvConverter converter = 
          new Qif2csvConverter(frame.getTitle(), frame,
                            prefs, logArea.logPane);
      // Only http and https URLs go to the URL path; anything else, including other schemes, is
      // taken as a file path.
      if (args[0].matches("https?://.*")) {
        converter.convertUrl(args[0], logArea.resultsArea);
      } else {
        // Passing true for wait lets the worker finish before the program exits below.
        outFile = converter.convertPath(args[0], readUsDates,
              decomposeSplits, writeUsDates, true);
      }
      // Extra arguments are reported but do not stop the conversion of the first one.
      if (args.length > 1) { // only one file should be input
        logArea.logPane.append(
            "WARNING: Only one file name may be input.\n" +
            "  Additional argments will be ignored."
        );
      }
      // outFile stays null for URL input, so the log is saved without an output file to pair with.
      convertWindow.saveLog(outFile, true);
      // Exit right after the batch conversion so the window never becomes interactive.
      System.exit(0);
    }

  }

  /**
   * The actionPerformed method shows the input file JFileChooser.
   * The file name selected by the user with the "Open" button is passed
   * to the Qif2csvConverter to do the actual work of conversion. If the
   * user cancels the dialog, nothing happens.
   *
   * @param event The event that occurred.
   */
  @Override
  public final void actionPerformed(final ActionEvent event) {
    // A fresh converter is built for each action so it picks up the current frame title and
    // preferences.
    JFileChooser chooser = convertWindow.getInputChooser();

    /* Create the Qif2csvConverter to process the selected file. */
    
    Qif2csvConverter guiConverter =
      new Qif2csvConverter(frame.getTitle(), frame,
                            prefs, logArea.logPane);
    
    // Only the approve option converts; cancel or an error closes the dialog with no effect.
    if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION ) {
      guiConverter.convertFile(convertWindow, chooser.getSelectedFile(), false);
    } 
    // else the user canceled, so do nothing.
    return;
  }
}
