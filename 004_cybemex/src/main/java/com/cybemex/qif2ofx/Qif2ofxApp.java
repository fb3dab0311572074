package com.cybemex.qif2ofx;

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
 * The Qif2ofxApp creates the main application window through a
 *  ConverterWindow.
 *<br><br>
 * The Qif2ofxApp is the Action Listener for the input file JFileChooser.
 *  When the user selects a file with the "Open" option, the Listener calls
 *  the Qif2ofxConverter to convert the file and generate the output file.
 */
public final class Qif2ofxApp 
    implements ActionListener
{
  /** Main application window frame. */
  private WindowFrame frame;

  /** Log panel of the main window */
  private LogPanel logArea;
  
  /** Main converter window */
  private ConverterWindow convertWindow;
  
  /** File format fragment "ofx" or "qfx" or "qbo" */
  private String format = "ofx";

  /** Tool name, also used for the preferences */
  private String toolName;

  /** Java preferences retrieved and saved. */
  private Settings prefs;
  
  /** Read input dates in US format */
  private boolean readUsDates = true;
  
  /**
   * Create the Qif2ofxApp. If a command-line argument other than "-console"
   * is provided, the Qif2ofxConverter is called to convert the indicated
   * file or URL, then the application quits.
   */
  public Qif2ofxApp(String[] args) {

    /*
     * Determine the output format from the optional classes present.
     */
    Class classObj = null;
    try {
      // The presence of an optional class on the classpath selects "qfx"; a missing class simply
      // leaves the format unchanged.
      if ((classObj = Class.forName("com.cybemex.include.QTQFX"))!= null) {
        format = "qfx";
      }
    } catch (ClassNotFoundException e) {
    }
    try {
      // "qbo" is tried only when the "qfx" class was not found, so "qfx" wins when both exist.
      if (classObj == null
            && (classObj = Class.forName("com.cybemex.include.QTQBO")) != null){
        format = "qbo";
      }
    } catch (ClassNotFoundException e) {
    }
    
    /* The QTPRODUCTDEST environment variable overrides the format. */
    try {
      // The environment variable overrides the class-based choice and is lower-cased to match the
      // comparisons below.
      if (System.getenv("QTPRODUCTDEST") != null) {
        format = System.getenv("QTPRODUCTDEST").toLowerCase();
      }
    } catch (Exception e) {
    }
    
    /* Load preference settings. */
    toolName = "qif2" + format;
    // The tool name, and so the preferences node, depends on the format, so each format keeps
    // separate settings.
    prefs = UiSettings.openPreferences(toolName);
   
    String prodName = "Destination";
    // Any format other than "qfx" or "qbo" keeps the generic product name.
    if (format.equals("qfx")) {
      prodName = "Quicken";
    } else if (format.equals("qbo")){
      prodName = "QuickBooks";
    }
   
    convertWindow = new ConverterWindow(args, toolName + " Convert", toolName,
        Qif2ofxVersion.version, "qif", format,
        false, true, false, prodName + " Account Info", prefs, this);
    logArea = convertWindow.getLogPanel();
    frame = convertWindow.getFrame();
    convertWindow.getInputChooser();
    
    /* Read the conversion options from the preferences. */
    if (prefs != null) {
      // Only the date option is read here; the account options load into the window's options
      // object.
      readUsDates = prefs.getBoolean("readusdates", true);
      // Set the non-date settings through the host window
      convertWindow.getOptions().load(prefs);
    }
    
    // Any first argument except "-console" is converted and the program exits.
    if (args.length > 0 && (!args[0].equals("-console"))) { // convert the argument and quit
      File outFile = null;
      Qif2ofxConverter converter = 
          new Qif2ofxConverter(frame.getTitle(), frame, format,
                                prefs, logArea.logPane);
      if (args[0].matches("https?://.*")) {
        converter.convertUrl(args[0], 
            convertWindow.getOptions(), logArea.resultsArea);
      } else {
        // Command-line file conversion uses the loaded window options and never decomposes splits.
        outFile = converter.convertPath(args[0], readUsDates, convertWindow.getOptions());
      }
      if (args.length > 1) { // only one file should be input
        logArea.logPane.append("WARNING: Only one file name may be input.\n" +
                      "  Additional argments will be ignored.");
      }
      // outFile stays null for URL input, so the saved log has no output file to pair with.
      convertWindow.saveLog(outFile, true);
      System.exit(0);
    }
  }//constructor

  /**
   * The actionPerformed method shows the input file JFileChooser.
   * The file name selected by the user with the "Open" button is passed
   * to the Qif2ofxConverter to do the actual work of conversion. If the
   * user cancels the dialog, nothing happens.
   *
   * @param event The event that occurred.
   */
  @Override
  public final void actionPerformed(final ActionEvent event) {

    JFileChooser chooser = convertWindow.getInputChooser();

    /* Create the Qif2ofxConverter to process the selected file. */
    
    Qif2ofxConverter guiConverter = 
        new Qif2ofxConverter(frame.getTitle(), frame, format, 
            prefs, logArea.logPane);
    
    // Only the approve option converts; cancel does nothing.
    if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION ) {
      guiConverter.convertFile(convertWindow,
          chooser.getSelectedFile(), false);
    }
    // else the user canceled, so do nothing.
    return;
  }
}
