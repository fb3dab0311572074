/*
 * Converts a PDF statement into CSV from a file, a path or a URL, reporting to the ImportStatus
 * given at construction. convertAndSave and convertPath both lead into convertFileToCsv. That
 * method opens the input as a QTInput, creates the output through OutputFileWriter and, in test
 * mode, adjusts options from tokens in the file name. It then hands a PdfStatementConverter and a
 * CsvWriter to a ProgressWindow. convertUrl skips the file handling and streams CSV into a text
 * area. Title, parent container and preference store are fixed per instance and reused by every
 * call.
 */
package com.cybemex.pdf2csv;

import com.cybemex.conv.CsvWriter;
import com.cybemex.conv.PdfStatementConverter;
import com.cybemex.conv.gui.ConvertWorker;
import com.cybemex.conv.gui.Converter;
import com.cybemex.conv.gui.ConverterWindow;
import com.cybemex.conv.gui.ImportStatus;
import com.cybemex.conv.gui.OutputFileWriter;
import com.cybemex.conv.gui.ProgressWindow;
import com.cybemex.conv.gui.TextAreaStream;
import com.cybemex.conv.util.OptionsPDF;
import com.cybemex.conv.util.QTInput;
import com.cybemex.util.FileImporter;
import com.cybemex.util.PrefStore;
import com.cybemex.util.ValueParser;

import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JTextArea;

/**
 * Main class for PDF Converter functionality.
 * <p>Is called from both gui and non-gui instances, but has a status window where output
 * is collected.
 */
public final class PdfConverter {
  /**
   * Status sink for all messages; it is also handed to QTInput and OutputFileWriter.
   */
  private ImportStatus output;
  private String title;
  private Container parent;
  private PrefStore settings;

  public PdfConverter(String title, Container parent, PrefStore settings, ImportStatus status) {
    this.title = title;
    this.output = status;
    this.parent = parent;
    this.settings = settings;
  }

  /** Initiates the processing of converting a PDF file to a CSV file.
   * <p>A file input becomes a stream, which is processed by the ProgressWindow
   * then written as the output CSV file.
   */
  public final File convertAndSave(ConverterWindow app, File input, boolean ofxHeader) {
    boolean readDatesUsFormat;

    // The window's options are saved back to the store before conversion, so the store reflects
    // what this run used.
    OptionsPDF options = app.getPdfOptions();
    readDatesUsFormat = options.readUsDates;
    if (settings != null) {
      // With a store present, the "writeusdates" preference replaces options.readUsDates as the
      // value passed in the ofxHeader position, which convertFileToCsv reports as the writing date
      // format.
      readDatesUsFormat = settings.getBoolean("writeusdates", true);
      options.save(settings);
    }

    File output = convertFileToCsv(input, false, options, readDatesUsFormat, app.getAccountName(), ofxHeader);
    // Returns the file chosen by OutputFileWriter, or null when the input or output could not be
    // opened.
    app.convert(input);
    return output;
  }

  /** This method accepts the input filename as a String, and opens and converts the file and writes the CSV.
   */
  public final File convertPath(String arg, OptionsPDF options, boolean ofxHeader,
      String account, boolean showWindow) {
    // A missing path is reported and yields null without creating any output; otherwise conversion
    // runs in command-line mode.
    File input = new File(arg);
    File qifFile;
    if (!input.exists()) {
      output.append("Input file " + arg + " not found\n");
      return null;
    } else {
      qifFile = convertFileToCsv(input, true, options, ofxHeader, account, true);
      return qifFile;
    }
  }

  public final File convertFileToCsv(
      File input,
      boolean commandLine,
      OptionsPDF options,
      boolean ofxHeader,
      String pathOut,
      boolean showWindow)
  {
    // QTInput.is is null when the input could not be opened, and then nothing else is created.
    QTInput QTInput = new QTInput(input, output);
    if (QTInput.is == null)
      return null;

    OutputFileWriter outputWriter = new OutputFileWriter(QTInput, "csv", parent,
        output, commandLine, true);
    // A null stream means no output file could be opened, so conversion is skipped.
    if (outputWriter.outputStream == null) {
      return null;
    }

    // If in test mode, then try to identify file options from file name
    if (outputWriter.testMode) {
      // Test mode works on options.duplicate() rather than the caller's object, starting with OCR
      // off unless the parent directory name ends in "ocr".
      options = options.duplicate();
      options.doOcr = false;
      if (input.getParent().toLowerCase().endsWith("ocr"))
        options.doOcr = true;
      // Example: base name "Bank CC eurodates y2016 p2-p5" is lowercased and split on spaces and
      // plus signs; "cc" sets CCard, "eurodates" non-US reading, "y2016" year 2016, "p2-p5"
      // firstColumn 2 and lastColumn 5. A later token can override an earlier one.
      String strToken[] = outputWriter.getBaseName().toLowerCase().split("[ +]");
      for (String token : strToken) {
        if (token.equals("cc") || token.equals("ccard"))
          options.accountType = "CCard";
        if (token.equals("checking") || token.equals("checks") || token.equals("savings?"))
          options.accountType = "Bank";
        if (token.equals("invst"))
          options.accountType = "Invst";
        if (token.equals("eurodates") || token.equals("eudates"))
          options.readUsDates = false;
        if (token.equals("nosepdates"))
          options.noSepDates = true;
        if (token.equals("onecolumn") || token.equals("badcolumns"))
          options.oneCurrencyColumn = true;
        if (token.equals("needalphas") || token.equals("numericpayee"))
          options.needAlphas = false;
        if (token.equals("image"))
          options.doOcr = true;
        if (token.equals("blur"))
          options.ocrBlur = 5;
        if (token.matches("pagewidth\\d.*"))
          options.pageWidth = ValueParser.parseNumber(token.substring(9));
        if (token.matches("spacing-?\\d.*"))
          options.checkScore = ValueParser.parseNumber(token.substring(7));
        if (token.matches("y\\d\\d\\d\\d"))
          options.year = FileImporter.parseInt(token.substring(1));
        if (token.matches("p\\d+-p\\d+")) {
          options.firstColumn = FileImporter.parseInt(token.substring(1, token.indexOf("-")));
          options.lastColumn = FileImporter.parseInt(token.substring(token.indexOf("-") + 2));
        }
        // The "pw" token replaces pathOut, which goes to PdfStatementConverter as its last
        // argument.
        if (token.equals("pw"))
          pathOut = "pw";
        if (token.equals("taxform"))
          options.docType = 1;
        if (token.equals("p&l"))
          options.docType = 2;
        if (token.equals("balancesheet"))
          options.docType = 3;
      }
    }

    String description = outputWriter.getBaseName();

    // XOR is true only when the reading and writing formats differ; for example "eurodates"
    // (readUsDates false) with a true flag prints the warning.
    if (options.readUsDates ^ ofxHeader)
      output.append("WARNING - Reading dates in "
          + ConverterWindow.describeDateFormat(options.readUsDates)
          + " and writing dates in "
          + ConverterWindow.describeDateFormat(ofxHeader) + ".\n");
    else
      output.append("Reading and writing dates in "
          + ConverterWindow.describeDateFormat(options.readUsDates) + ".\n");

    // The writer targets the stream opened by OutputFileWriter; ProgressWindow ties the worker,
    // writer and status together.
    CsvWriter streamCsv = new CsvWriter(title, outputWriter.outputStream,
        ofxHeader, description, false, false, false);
    PdfStatementConverter converter = new PdfStatementConverter(QTInput, title,
        options, ofxHeader, null, pathOut);

    final ConvertWorker worker = new ConvertWorker(converter);

    Converter converter1 = new Converter(QTInput, title, "csv", true, parent);
    ProgressWindow dialog = new ProgressWindow(parent, worker,
                                                    streamCsv, output, converter1);
    // dialog.display() is called only when showWindow is true.
    if (showWindow)
      dialog.display();

    return outputWriter.outputFile;
  }

  public final void convertUrl(String url, JTextArea area) {
    URL URL = null;
    InputStream inStream = null;
    try {
      // An invalid or unreachable URL only prints to stderr, leaving inStream null for the
      // conversion below.
      URL = new URL(url);
      inStream = URL.openStream();
    } catch (MalformedURLException muex) {
      muex.printStackTrace();
      System.err.println("URL not valid");
    } catch (IOException ioe) {
      ioe.printStackTrace();
      System.err.println("Cannot open URL");
    }
    OutputStream is = new TextAreaStream(area);
    // Default OptionsPDF, header flag true and an empty path are used; output goes to the area
    // through TextAreaStream.
    CsvWriter qw = new CsvWriter(title, is, true, "Host", false, false, false);
    PdfStatementConverter pc = new PdfStatementConverter(new QTInput(inStream, 0L, output),
        title, new OptionsPDF(), true, null, "");
    pc.Convert(qw, null);
    try {
      // Flushed after Convert so any buffered text reaches the area.
      is.flush();
    } catch (IOException e) {
      System.out.println("IOException: " + e.getMessage());
      e.printStackTrace();
    }
  }
}
