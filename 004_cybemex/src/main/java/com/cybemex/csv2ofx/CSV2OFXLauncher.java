package com.cybemex.csv2ofx;

import com.cybemex.conv.ui.ConverterWindow;
import com.cybemex.conv.ui.LogPanel;
import com.cybemex.conv.util.UiSettings;
import com.cybemex.util.Settings;
import com.cybemex.util.store.WindowFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JFileChooser;

/**
 *  Main UI framework, with overall UI control logic.
 *  Relies on CSV2OFXConverter to do actual work
 */
public final class CSV2OFXLauncher implements ActionListener
{
  private ArrayList records;
  private WindowFrame settingsStore;

  private LogPanel                   outputArea;
  private ConverterWindow           converterSession;

  private Settings                   preferences;

  private String                     format      = "ofx";
  private String                     convertTitle;
  private String                     appName;

  //  Conversion options
  private boolean readUsDates = true;
  private boolean switchSign = false;

  private boolean decomposeSplits  = false;
  private String  template         = null;


  public CSV2OFXLauncher(final String[] args)
  {
    // Test for presence of QTQFX to set format as qfx if found
    Class  cls  = null;

    try
    {
      // The qfx and qbo marker classes are optional; whichever is on the classpath picks the
      // output format, and qfx is checked first.
      cls = Class.forName("com.cybemex.include.QTQFX");
      if (cls != null)
        format = "qfx";
    }
    catch (final ClassNotFoundException cfe)
    {};  // If not present, ignore

    // Test for presence of QTQBO to set format as qbo if found
    try
    {
      // The qbo class is tried only when the qfx class was not found, so qfx wins if both are
      // present.
      if (cls == null)
      {
        cls = Class.forName("com.cybemex.include.QTQBO");
        if (cls != null)
          format = "qbo";
      }
    }
    catch (final ClassNotFoundException cfe)
    {}  // If not present, ignore

    //  Environment variable QTPRODUCTDEST sets product output if present
    try
    {
      // QTPRODUCTDEST overrides both marker classes; its value is lowercased, so "QFX" and "qfx"
      // behave the same.
      if (System.getenv("QTPRODUCTDEST") != null)
        format = System.getenv("QTPRODUCTDEST").toLowerCase();
    }
    catch (final Exception ex)
    {}

    // The format also names the preferences store, so each format keeps separate settings, for
    // example "csv2qbo".
    appName = "csv2" + format;
    convertTitle = appName + " Convert";
    preferences = UiSettings.openPreferences(appName);

    String actTitle = "Destination";  // Default for ofx
    // Any format other than qfx or qbo, including one from the environment, gets the generic
    // "Destination" label.
    if (format.equals("qfx"))
      actTitle = "Quicken";
    else
      if (format.equals("qbo"))
        actTitle = "QuickBooks";

    converterSession = new ConverterWindow(args, convertTitle, appName,
         CSV2OFXVersion.version, "csv", format, true, true,
         false, actTitle + " Account Info", preferences, this);
    outputArea = converterSession.getLogPanel();
    settingsStore    = converterSession.getFrame();
    converterSession.getInputChooser();

    /****************************************************************************
     *  Extract csv dialog box input parms from Settings store
     ****************************************************************************/
    String splitter = ",";

    // Preferences may be null; the field defaults above then stay in force.
    if (preferences != null)
    {
      readUsDates = preferences.getBoolean("readusdates", true);
      switchSign  = preferences.getBoolean("switchsign", false);

      decomposeSplits = preferences.getBoolean("decomposesplits", false);

      converterSession.getOptions().load(preferences);

      template = preferences.getString("Template", null);
      splitter = preferences.getString("CSVterminator", ",");
    }

    // Only the first character of the stored terminator is used as the field separator, and an
    // empty terminator would fail later at index 0.
    final char[] fieldDelimiter = splitter.toCharArray();

    records = new ArrayList();  // In-memory qfx object list

    // If an arg is present, do command line processing
    if (args.length > 0 && !args[0].equals("-console") )
    {
      File qfxFileLocal = null;  // Last output Qifile converted

      final CSV2OFXConverter csv2ofx = new CSV2OFXConverter(settingsStore.getTitle(), settingsStore,
                                        format, convertTitle, appName, preferences, outputArea.logPane);

      // Process URL conversion from server
      if (args[0].matches("https?://.*"))
      {
        csv2ofx.convertUrl(args[0], converterSession.getOptions(),
                                  records, outputArea.resultsArea);
      }
      else  // Input file given in argument, use file conversion
      {
        // The override flag is passed as true, so batch runs may replace an existing output file.
        // The last argument waits for the worker, so the file is written before the exit below.
        qfxFileLocal = csv2ofx.convertPath(args[0], fieldDelimiter[0],
                               readUsDates, switchSign, decomposeSplits,
                               converterSession.getOptions(),
                               records, template, true);
      }

      if (args.length > 1)
        outputArea.logPane.append("WARNING: Only one file name may be input.\n" +
                                  "  Additional argments will be ignored.");
      // A URL conversion leaves qfxFileLocal null, so the log is saved without an output file.
      converterSession.saveLog(qfxFileLocal, true);

      // Batch mode exits the JVM here, so no window stays open after a command-line run.
      System.exit(0);  // All done, shut the window
    }
  }


  /*****************************************************************************
   *  Event loop
   *
   *  @param event  UI event
   *****************************************************************************/
  @Override
  public final void actionPerformed(final ActionEvent event)
  {
    // A new converter is built on every event so it reads the current preferences.
    final CSV2OFXConverter csv2ofx = new CSV2OFXConverter(settingsStore.getTitle(), settingsStore,
                              format, convertTitle, appName, preferences, outputArea.logPane);

    final WindowFrame frame = settingsStore;
    final ConverterWindow session = converterSession;

    final JFileChooser jFileChooser  = converterSession.getInputChooser();
    final ArrayList selectedFiles = new ArrayList();
    int status;

    // An error from the chooser is still handled and forces the preview path, although the
    // selected file may then be null. The chooser's Preview button returns 2.
    if ( (status = jFileChooser.showOpenDialog(frame)) == JFileChooser.APPROVE_OPTION ||
        status == JFileChooser.ERROR_OPTION || status == 2)
    {
      final File file = jFileChooser.getSelectedFile();

      // Commands starting with "Preview" open the column preview dialog before converting.
      csv2ofx.convertFile(event.getActionCommand().startsWith("Preview") ||
                                       status == JFileChooser.ERROR_OPTION || status == 2,
                                 frame, session, file, selectedFiles, false, false);

    }
  }
}
