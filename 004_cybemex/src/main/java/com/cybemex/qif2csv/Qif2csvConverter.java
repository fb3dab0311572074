package com.cybemex.qif2csv;

import com.cybemex.conv.CsvWriter;
import com.cybemex.conv.QifConverter;
import com.cybemex.conv.ui.ConvertWorker;
import com.cybemex.conv.ui.ConverterWindow;
import com.cybemex.conv.ui.LogTextPane;
import com.cybemex.conv.ui.OutputFileWriter;
import com.cybemex.conv.ui.ReadProgressPanel;
import com.cybemex.conv.ui.TextAreaOutputStream;
import com.cybemex.conv.ui.TrialNotice;
import com.cybemex.conv.util.QTInput;
import com.cybemex.util.Settings;

import java.awt.Container;
import java.io.File;
import java.io.InputStream;

import javax.swing.JTextArea;

/**
 * This class is used by Qif2csvApp to do the actual file conversion
 * work: it reads QIF input from a file or URL and writes CSV output,
 * with messages going to the log pane.
 * <ul>
 * <li>Opens the QIF input and the CSV output stream.</li>
 * <li>Creates a CsvWriter for the output and a QifConverter for the input.</li>
 * <li>Runs the conversion in a ConvertWorker monitored by a
 *  ReadProgressPanel.</li>
 * </ul>
 */
public final class Qif2csvConverter {
  /** Log pane for messages, shared with the input, output and dialogs. */
  private LogTextPane log = null;
  
  /** The title of the tool calling the converter */
  private String title;
  
  /** Preference settings */
  private Settings prefs;
  
  /** The displayable parent container */
  private Container parent;

  /**
   * Construct a converter with a log pane for messages
   * and a title string passed to log output and dialog boxes.
   */
  public Qif2csvConverter(final String theTitle, final Container theParent,
            final Settings theSettings, final LogTextPane theLog) {
    title = theTitle;
    log = theLog;
    parent = theParent;
    prefs = theSettings;
  }

   /**
    * Convert an input file with the options from the preference settings.
    * 
    * @param window the converter window remembering the last input file
    * @param file input file to be converted
    * @param wait true to wait for the conversion result
    * @return The file object for the converted output, or null.
    */
  public File convertFile(final ConverterWindow window, 
        final File file, final boolean wait) {
    /* Set options from preference settings. */
    boolean readUs = true;
    // Defaults match those used when preferences are missing: US dates both ways, no split
    // decomposition.
    boolean writeUs = true;
    boolean decompose = false;
    
    if (prefs != null) {
      readUs = prefs.getBoolean("readusdates", true);
    }   
    if (prefs != null) {
      writeUs = prefs.getBoolean("writeusdates", true);
    }
    if (prefs != null) {
      decompose = prefs.getBoolean("decomposesplits", false);
    }
    
// UI conversions pass isTest as false, unlike the command-line path.
File outFile =
      convertInput(file, false, readUs, decompose, writeUs, wait);
    
    /* Remember the input file in the window. */
    window.setLastFile(file);
    return outFile;
  }

  /**
   * Convert an input file using a command line argument string. Show any 
   * error messages in the log.
   *
   * @param inFile The name of the file to convert
   * 
   * @return The file object for the converted output.
   */
  public File convertPath(final String inFile,
      final boolean readUs, final boolean decompose, 
      final boolean writeUs, final boolean wait) {
    File file = new File(inFile);
    // A missing file is only logged; the caller receives null and must handle it.
    if (file.exists()) {
      return convertInput(file, true,
          readUs, decompose, writeUs, wait);
    }
    log.append("Input file " + inFile + " not found\n");
    return null;
  }
 
  /*
   *  Perform file converting from input to output
   *
   * @param inName  The input file as a File object.
   * @param isTest  False for UI input; true for command line input
   */
  private File convertInput(final File inName, 
      final boolean isTest, final boolean readUs, final boolean decompose, 
      final boolean writeUs, final boolean wait) {
    /* Open the input file and the output file. */

    QTInput input = new QTInput(inName, log);
    // QTInput leaves is null when the file cannot be opened; stop before creating an output file.
    if (input.is == null) {
      return null;
    }
    // The output name is derived from the input with a ".csv" extension; a null stream means it
    // could not be opened.
    OutputFileWriter outStream = new OutputFileWriter(input, ".csv",
        parent, log, isTest, true);
    if (outStream.outputStream == null) {
      return null;
    }
    
    String filename =  input.getFilename();
    
    // The output file is returned at once; unless wait is true the conversion may still be
    // running.
    runConversion(input, outStream, readUs, writeUs, parent, filename, wait);
    return outStream.file;
  }


  /**
   * Convert the input from a URL to the output. The log pane inherited
   * from the constructor is used to display errors.
   * @param inUrl URL string
   * @param resultsArea TextArea to receive output
   */
  public void convertUrl(String inUrl, JTextArea resultsArea) {
    java.net.URL url;
    InputStream istream = null;
    try {
      url = new java.net.URL(inUrl);
      // If the URL is malformed or cannot be opened, istream stays null and execution continues
      // with it.
      istream = url.openStream();
    } catch (java.net.MalformedURLException e) {
      e.printStackTrace();
      System.err.println("URL not valid");
    } catch (java.io.IOException e) {
      e.printStackTrace();
      System.err.println("Cannot open URL");
    }
    
    java.io.OutputStream outStream = 
        new TextAreaOutputStream(resultsArea);
    
    QTInput input = new QTInput(istream, 0L, log);
    // URL output goes to the results text area instead of a file, so no output file is returned.
    OutputFileWriter outputFileWriter = new OutputFileWriter(outStream);
    
    /* Options are fixed for URL conversions */
    runConversion( input, outputFileWriter, true, true, null, "Host file", true);
 
    
    /* Make sure the output stream is flushed to the results area. */
    try {
      // The flush pushes any buffered text into the results area after the conversion is started.
      outStream.flush();
    } catch (java.io.IOException e) {
      System.out.println("IOException: " + e.getMessage());
      e.printStackTrace();
    }
  }

/*
 * Create the converter classes and run the conversion with a progress
 * panel, waiting for the result if asked.
 */
  private void runConversion(final QTInput inStream, 
      OutputFileWriter outputFileWriter, 
      final boolean readUs, final boolean writeUs,
      final Container parent, final String filename,
      final boolean wait) {
 
    // XOR is true exactly when the read and write date formats differ, which earns a warning.
    if (readUs ^ writeUs) {
      log.append("WARNING - Reading dates in "
          + ConverterWindow.dateFormatName(readUs)
          + " and writing dates in "
          + ConverterWindow.dateFormatName(writeUs) + ".\n");  
    } else {
      log.append("Reading and writing dates in "
          + ConverterWindow.dateFormatName(readUs) + ".\n");
    }    

    // The CSV writer receives the write date format; the reader below receives the read format.
    CsvWriter outputStream = new CsvWriter(title,
        outputFileWriter.outputStream, 
        writeUs, filename, true,
        false, false);
    QifConverter qifConverter =
      new QifConverter(
          inStream, title, readUs, null);

    ConvertWorker worker = new ConvertWorker(qifConverter);

    ReadProgressPanel pd = new ReadProgressPanel(parent, worker,
      outputStream, log,
      new TrialNotice(inStream, title, "csv", 
          true, this.parent)); 

    // Without wait the method returns while the worker may still be converting.
    if (wait) {
      pd.awaitResult();
    }
  }
}
