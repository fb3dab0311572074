package com.cybemex.ofx2csv;

import com.cybemex.conv.CsvWriter;
import com.cybemex.conv.OFXReader;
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
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JTextArea;

/**
 *  File conversion wrapper methods
 */
public final class OFX2CSVConverter
{
  private LogTextPane           outputArea;
  private String      format;
  private String      title;
  private Container            parent;
  private Settings         settings;

  /*****************************************************************************
   *  Constructor
   *
   *  @param title   Application title
   *  @param parent  Parent container, for error msgs
   *  @param format  Source file format
   *****************************************************************************/
  public OFX2CSVConverter(String title,
                     Container parent, String format, Settings settings,
                     LogTextPane outputArea)
  {
    super();
    this.title = title;
    this.outputArea = outputArea;
    this.parent = parent;
    this.format = format.toLowerCase();
    this.settings = settings;
  }

  /****************************************************************************
   *  Convert given file. Shared by menu command, command line processing.
   *
   *  @param session         Current converter session state
   *  @param file            Source file to convert
   *
   *  @return               Output file
   ****************************************************************************/
  public final File convertFile(ConverterWindow session, File file, boolean silent)
  {
    // The options are saved before the null check below, so a null settings store reaches save.
    session.getOptions().save(settings);

    boolean readUsDatesTemp = true;

    if (settings != null)
      readUsDatesTemp = settings.getBoolean("readusdates", true);

    File outputFile = convertSingle(file, false, readUsDatesTemp, silent);

    // Only the input file is recorded; the output file is not.
    session.setLastFile(file);
    return outputFile;
  }


  /****************************************************************************
   *  Convert given file. Shared by menu command and command line processing.
   *
   *  @param pathName       Name of source file
   *  @param readUsDates    Write US format (mm/dd) dates
   *  @return               Output file
   *
   ****************************************************************************/
  public final File convertPath(String pathName, boolean readUsDates,
                               boolean silent)
  {
    File  file = new File(pathName);
    if (file.exists())
    {
      return convertSingle(file, true, readUsDates, silent);
    }
    else
    {
      outputArea.append("Input file " + pathName + " not found\n");
      return null;
    }
  }


  /****************************************************************************
  *  Main routine.
  *  Opens the OFX input file and the CSV output file, then converts
  *
  *  @param file           Source file
  *  @param open           Passed to the output file writer
  *  @param readUsDates    Write US format (mm/dd) dates
  *  @param silent         Wait for the conversion to finish
  *
  *  @return               Output file
  ****************************************************************************/
  private File convertSingle(File file, boolean open, boolean readUsDates,
                             boolean silent)
  {
    final QTInput inputFile = new QTInput(file, outputArea);
    if (inputFile.is == null)
      return null;

    final String fileName = file.getName();
    // The base name drops everything from the last "." plus the source format, in any letter case.
    // An input without that extension keeps its whole name as the base name.
    final int extIndex = fileName.toLowerCase().lastIndexOf("." + format);
    final String baseName = extIndex < 0 ? fileName : fileName.substring(0, extIndex);
    final OutputFileWriter outputFile = new OutputFileWriter(inputFile, baseName,
                                   "csv", parent, outputArea, open, false);
    if (outputFile.outputStream == null)
      return null;

    runConversion(inputFile, outputFile, readUsDates, baseName, parent, silent);

    return outputFile.file;
  }

  /****************************************************************************
   *  Convert given address and write CSV records to the results area.
   *   Shared by menu command and command line processing.
   *
   *  @param fileName       Name of source URL
   *
   ****************************************************************************/
  public final void convertUrl(final String fileName, JTextArea resultsArea)
  {
    InputStream inputStream;
    URL url;

    // Get the input stream through URL Connection
    try
    {
      url = new URL(fileName);
      inputStream = url.openStream();
    }
    catch (final MalformedURLException uex)  // new URL() Failed
    {
      uex.printStackTrace();
      System.err.println("URL not valid");
      return;
    }
    // url.openStream() failed
    catch (final IOException ioe)
    {
      ioe.printStackTrace();
      System.err.println("Cannot open URL");
      return;
    }

    final TextAreaOutputStream outputStream = new TextAreaOutputStream(resultsArea);
    // URL output goes to the results area with US dates and the base name "Host", and the call
    // waits for the worker.
    runConversion(new QTInput(inputStream, 0L, outputArea), new OutputFileWriter(outputStream),
                  true, "Host", null, true);
  }

  /****************************************************************************
   *  Read OFX input and write CSV records in a background worker
   *
   *  @param silent         Wait for the conversion to finish
   ****************************************************************************/
  private void runConversion(QTInput inputFile, OutputFileWriter outputFile, boolean readUsDates,
                             String baseName, Container parent, boolean silent)
  {
    outputArea.append("Writing dates in " + ConverterWindow.dateFormatName(readUsDates) + ".\n");
    //  Declare and init instance variables for accessor threads to write to
    final CsvWriter ofxutil = new CsvWriter(title, outputFile.outputStream,
                                readUsDates, baseName, false, true, true);
    final OFXReader ofxutil2 = new OFXReader(inputFile, title, false);
    final ConvertWorker reader = new ConvertWorker(ofxutil2);

    // Construct progress indicator, passing background reader for info
   	final ReadProgressPanel c = new ReadProgressPanel(parent, reader,
                           ofxutil, outputArea, new TrialNotice(inputFile, title, "csv", false, this.parent));

    // Only a silent run blocks until the background conversion finishes.
    if (silent)
    c.awaitResult();
  }
}
