package com.cybemex.ofx2csv;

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
 *  Main UI framework, with overall UI control logic.
 *  Relies on OFX2CSVConverter to do actual work
 */
public final class OFX2CSVLauncher implements ActionListener
{
  WindowFrame settings;

  private LogPanel    outputArea;
  ConverterWindow            converterSession;
  private String      format = "ofx";
  Settings            preferences;

  private String      appName;

  //  Conversion options
  private boolean readUsDates = true;


  public OFX2CSVLauncher(String[] args)
  {
    // Test for presence of QTQFX to set format as qfx if found
    Class  cls  = null;

    try
    {
      // Marker classes choose the source format, with qfx checked before qbo.
      cls = Class.forName("com.cybemex.include.QTQFX");
      if (cls != null)
        format = "qfx";
    }
    catch (final ClassNotFoundException cfe)
    {};  // If not present, ignore

    // Test for presence of QTQBO to set format as qbo if found
    try
    {
      if (cls == null)
      {
        cls = Class.forName("com.cybemex.include.QTQBO");
        if (cls != null)
          format = "qbo";
      }
    }
    catch (final ClassNotFoundException cfe)
    {}  // If not present, ignore

    //  Environment variable QTPRODUCTSOURCE sets product input if present
    try
    {
      // QTPRODUCTSOURCE overrides the marker classes and is lowercased; it also sets the input
      // extension expected by convertSingle.
      if (System.getenv("QTPRODUCTSOURCE") != null)
        format = System.getenv("QTPRODUCTSOURCE").toLowerCase();
    }
    catch (final Exception ex)
    {}

    // The format names both the application and its preferences store, for example "qfx2csv".
    appName = format + "2csv";
    preferences = UiSettings.openPreferences(appName);
    converterSession = new ConverterWindow(args, appName + " Convert", appName,
         OFX2CSVVersion.version, format, "csv", false, true, false,
                                    null, preferences, this);
    outputArea = converterSession.getLogPanel();
    settings = converterSession.getFrame();
    converterSession.getInputChooser();

    if (preferences != null)
    {
      readUsDates = preferences.getBoolean("readusdates", true);
      converterSession.getOptions().load(preferences);
    }

    // If arg is present, skip dialog and process args as input file(s)
    if (args.length > 0 && !args[0].equals("-console") )
    {
      File  qfxFileLocal = null;
      final OFX2CSVConverter ofx2csv = new OFX2CSVConverter(settings.getTitle(), settings,
                                                        format, preferences, outputArea.logPane);

      // Process URL conversion from server
      if (args[0].matches("https?://.*"))
      {
        ofx2csv.convertUrl(args[0], outputArea.resultsArea);
      }
      else  // Input file given in argument, use file conversion
      {
        // The override flag is passed as true, so batch runs may replace an existing output file.
        qfxFileLocal = ofx2csv.convertPath(args[0], readUsDates, true);
      }

      if (args.length > 1)
        outputArea.logPane.append("WARNING: Only one file name may be input.\n" +
                                   "  Additional argments will be ignored.");
      converterSession.saveLog(qfxFileLocal, true);

      // Batch mode exits before the shutdown hook is registered, so batch runs never save window
      // state.
      System.exit(0);  // All done, shut the window
    }

    // Register thread to listen for java destroy event
    Runtime.getRuntime().addShutdownHook( new Thread(new ShutdownTask(this),
                                          "Shutdown-thread"));
  }

  /*****************************************************************************
   *  Event loop
   *  @param event  UI event
   *****************************************************************************/
  @Override
  public final void actionPerformed(ActionEvent event)
  {
      final OFX2CSVConverter ofx2csv = new OFX2CSVConverter(settings.getTitle(), settings,
                                                          format, preferences, outputArea.logPane);

      final WindowFrame frame = settings;
      final ConverterWindow      session = converterSession;
      // This copy of the app name is not read anywhere below.
      final String       appName2 = appName;

      final JFileChooser jFileChooser  = converterSession.getInputChooser();

    if (jFileChooser.showOpenDialog(frame) ==
        JFileChooser.APPROVE_OPTION)
    {
      ofx2csv.convertFile(session,
              jFileChooser.getSelectedFile(), false);
    }
  }
}
