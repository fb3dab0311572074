package com.cybemex.qif2ofx;

import com.cybemex.conv.OfxWriter;
import com.cybemex.conv.QifConverter;
import com.cybemex.conv.ui.ConvertWorker;
import com.cybemex.conv.ui.ConverterWindow;
import com.cybemex.conv.ui.LogTextPane;
import com.cybemex.conv.ui.OutputFileWriter;
import com.cybemex.conv.ui.ReadProgressPanel;
import com.cybemex.conv.ui.TextAreaOutputStream;
import com.cybemex.conv.ui.TrialNotice;
import com.cybemex.conv.util.AccountSettings;
import com.cybemex.conv.util.QTInput;
import com.cybemex.util.Settings;

import java.awt.Container;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import javax.swing.JTextArea;

/**
 * This class is used by Qif2ofxApp to do the actual file conversion
 * work: it reads QIF input from a file or URL and writes output in the
 * selected OFX-type format, with messages going to the log pane.
 * <ul>
 * <li>Checks the FID for the format and opens the input and output.</li>
 * <li>Creates the output writer and a QifConverter for the input.</li>
 * <li>Runs the conversion in a ConvertWorker monitored by a
 *  ReadProgressPanel.</li>
 * </ul>
 * @see QifConverter
 * @see ReadProgressPanel
 * @see com.cybemex.conv.util.QTInput
 * @see OutputFileWriter
 * @see Qif2ofxApp
 * @see com.cybemex.qif2ofx.QIF2OFXMain
 */
public final class Qif2ofxConverter {
  /** Log pane for messages, shared with the input, output and dialogs. */
  private LogTextPane log = null;

  /** 
   * Constant acronym for the output format, used in creating file names 
   * and referenced in messages.
   */
  private String format = "ofx";
  
  /** The title of the tool calling the converter */
  private String title;
  
  /** Preference settings */
  private Settings prefs;
  
  /** The displayable parent container */
  private Container parent;
  
  /**
   *  Converter class creating output in a specified format.
   */
  public Qif2ofxConverter(final String theTitle, final Container theParent,
            final String theFormat, final Settings theSettings,
            final LogTextPane theLog) {
    title = theTitle;
    log = theLog;
    parent = theParent;
    // The format is lower-cased so names and checks are case independent; a null format would
    // throw here.
    format = theFormat.toLowerCase();
    prefs = theSettings;
  }

   /**
    * Convert an input file with the window options and the options from
    * the preference settings.
    * 
    * @param window provides output file options
    * @param file input file to be converted
    * @param wait true to wait for the conversion result
    * @return The file object for the converted output, or null.
    */
  public File convertFile(final ConverterWindow window, 
      final File file, final boolean wait) {
    /* Save options in the preferences. */
    window.getOptions().save(prefs);
    /* Set options from preference settings. */
    boolean readUs = true;
    boolean decompose = false;
    
    if (prefs != null) {
      readUs = prefs.getBoolean("readusdates", true);
    }   
    if (prefs != null) {
      decompose = prefs.getBoolean("decomposesplits", false);
    }
    
    // UI conversions pass isTest as false, unlike the command-line path.
    File outFile = convertInput(file, false, readUs, decompose, window.getOptions(), wait);
    
    /* Remember the input file in the window and offer the output to Import. */
    window.copyLicense(file, outFile);
    return outFile;
  }

  /**
   * Convert an input file using a command line argument string. Show any 
   * error messages in the log.
   *
   * @param inFile The name of the file to convert
   * @param readUs True to read dates in US format
   * @param accountSettings The account options for the output
   * @return The file object for the converted output. Null if the read fails.
   */
  public File convertPath(final String inFile,
      final boolean readUs, final AccountSettings accountSettings) {
    File file = new File(inFile);
    if (file.exists()) {
      // Command-line file input never decomposes splits and waits for the worker.
      return convertInput(file, true, readUs, false, accountSettings, true);
    }
    log.append("Input file " + inFile + " not found\n");
    return null;
  }
 
  /*
   * Actually perform file converting from input to output
   *
   * @param inName  The input file as a File object.
   * @param isTest  False for UI input; true for command line input
   * @return The file object for the output file. Null if the conversion fails.
   */
  private File convertInput(final File inName, final boolean isTest,
      final boolean readUs, final boolean decompose, 
      final AccountSettings accountSettings, final boolean wait) {
    /* Make sure a valid format is known for this conversion */
    if (!OutputFileWriter.checkFid(parent, format, accountSettings.getFid())) {
      // The FID must be valid for the format before any file is opened.
      return null;
    }
    /* Open the input file. */
    QTInput input = new QTInput(inName, log);
    if (input.is == null) {
      return null;
    }    
    String filename =  inName.getName();
    // The ".qif" match ignores case, so "Data.QIF" becomes "Data"; the last occurrence is cut,
    // along with anything after it.
    int extIndex = filename.toLowerCase().lastIndexOf(".qif");
    if (extIndex >= 0) {
      filename = filename.substring(0, extIndex);
    }
    // The base name without ".qif" is given to the writer together with the format for the output
    // name.
    OutputFileWriter outFile =  new OutputFileWriter(input, filename, format,
        parent, log, isTest, false);
    if (outFile.outputStream == null) {
      return null;
    }
    
    runConversion(input, outFile, readUs, decompose, 
        filename, accountSettings, parent, wait);
    return outFile.file;
  }


  /**
   * Convert the input from a URL to the output. The log pane inherited
   * from the constructor is used to display errors.
   * @param inUrl URL string
   * @param resultsArea TextArea to receive output
   */
  public void convertUrl(final String inUrl, 
      AccountSettings options, final JTextArea resultsArea) {
    java.net.URL url;
    InputStream istream = null;
    try {
      url = new java.net.URL(inUrl);
      istream = url.openStream();
    } catch (java.net.MalformedURLException e) {
      e.printStackTrace();
      System.err.println("URL not valid");
      // Unlike the CSV converter, this method stops when the URL cannot be opened.
      return;
    } catch (java.io.IOException e) {
      e.printStackTrace();
      System.err.println("Cannot open URL");
      return;
    }
    
    TextAreaOutputStream outStream = new TextAreaOutputStream(resultsArea);
    
    QTInput input = new QTInput(istream, 0L, log);
    /* Options are fixed for URL conversions */
    runConversion(input, new OutputFileWriter(outStream), true, false,
        "Host", options, null, true);
  }

/*
 * Create the converter classes and run the conversion with a progress
 * panel, waiting for the result if asked.
 */
  private void runConversion(final QTInput inStream, 
      OutputFileWriter outputFileWriter, 
      final boolean readUs, final boolean decompose,
      final String filename, final AccountSettings options, 
      final Container parent, final boolean wait) {

    log.append("Reading dates in "
      + ConverterWindow.dateFormatName(readUs)
      + ".\n");

    // The output options take an empty list, the decompose flag and a 0.0 value, and are built
    // before the reader.
    OfxWriter outputStream =
      new OfxWriter(title, outputFileWriter.outputStream, options, 
          filename, format, new ArrayList<>(), decompose, 0.0, false, false);

    QifConverter qifConverter =
      new QifConverter(
          inStream, title, readUs, options.getAccountType());


    ConvertWorker worker = new ConvertWorker(qifConverter);

    ReadProgressPanel pd = new ReadProgressPanel(parent, worker,
      outputStream, log,
      new TrialNotice(worker, log, inStream, 
          title, format, false, this.parent)); 
    
    // Without wait the method returns while the worker may still be converting.
    if (wait) {
      pd.awaitResult();
    }
    return;
  }
}
