/*
 * Runs headless and picks its action from the argument count. With two arguments, the first is
 * passed as the key and the second names a PDF; the CSV and an HTML log are written beside it with
 * the same base name. With three arguments, all three go to LicenseVerifier.verifyLicense. Any
 * other count does nothing.
 */
package com.cybemex.pdf2csv;

import com.cybemex.conv.CsvWriter;
import com.cybemex.conv.PdfStatementConverter;
import com.cybemex.conv.util.LicenseVerifier;
import com.cybemex.conv.util.HtmlLog;
import com.cybemex.conv.util.OptionsPDF;
import com.cybemex.conv.util.QTInput;
import com.cybemex.conv.util.TransactionSummary;
import com.cybemex.util.QTStatusText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.spi.IIORegistry;

/**
 * Run pdf2csv without GUI.
 */
public class PDF2CSVHeadless {
  static {
    // Read custom plugin registry.
    IIORegistry.getDefaultInstance();
  }

  public static void main(String[] args) {
    if (args.length == 2) {
      File input = new File(args[1]);
      convertFile("pdf2csv", args[0], input, new OptionsPDF());
    }
    
    if (args.length == 3) {
      String key = args[2];
      LicenseVerifier lv = new LicenseVerifier();
      lv.verifyLicense(args[0], args[1], key);
    }

  }

  /**
   * Proceeds only when the text after the last dot is "pdf" in any case; /in/jan.PDF gives
   * /in/jan.csv and /in/jan.log. With no dot, extPos is -1, so ext is the whole absolute path and
   * the check fails.
   */
  private static TransactionSummary convertFile(final String product, final String key, File input, OptionsPDF options) {
    FileOutputStream outstream;
    TransactionSummary sum = null;
    HtmlLog logStream;

    
    String inPath = input.getAbsolutePath();
    int extPos = inPath.lastIndexOf(".");
    String ext = inPath.substring(extPos + 1);
    if (!ext.equalsIgnoreCase("pdf"))
      return null;
    String logPath = inPath.substring(0, extPos) + ".log";
    File logFile = new File(logPath);
    logStream = new HtmlLog(logFile);
    File output = new File(inPath.substring(0, extPos) + ".csv");
    OptionsPDF cleanOptions = new OptionsPDF();
    cleanOptions.debugMode = true;
    boolean fileLocked = false;
    try {
      // createNewFile returns false without error for an existing file, and FileOutputStream then
      // truncates it; only an IOException closes the log and returns null.
      output.createNewFile();
      outstream = new FileOutputStream(output);
    }
    catch (IOException ioe) {
      logStream.appendln("File cannot be opened, perhaps it is locked by a different application");
      System.out.println("File cannot be opened, perhaps it is locked by a different application");
      fileLocked = true;
      outstream = null;
    }
    
    if (fileLocked) {
      logStream.close();
      return null;
    }
    
    QTInput QTInput = new QTInput(input, logStream);
    
    // sum is null if conversion threw; the log is closed either way.
    sum = convertStream(product, key, QTInput, outstream, logStream, options);
    
    new File(inPath.substring(0, extPos) + ".log").getPath();
    output.getPath();
    logStream.close();
    return sum;
  }

  private static TransactionSummary convertStream(final String product, final String key, QTInput input, OutputStream output, QTStatusText logWindow, OptionsPDF options) {
    PdfStatementConverter pc;
    TransactionSummary sum;
    CsvWriter qw;
    boolean ofxHeader = true;
    String accountLabel = "Hosted";
    sum = null;
    // Forces debug mode on the caller's options object, then writes with the header flag set and
    // the label "Hosted".
    options.debugMode = true;
    try {
      pc = new PdfStatementConverter(input, BuildInfo.version, product, key, options, ofxHeader, null, "");
      sum = new TransactionSummary(0);
      qw = new CsvWriter(accountLabel, output, ofxHeader, "test file", false, false, false);
      // Replaces the empty summary with the converter's result; on an exception, sum keeps
      // whichever value it last held, and the stack trace goes to the log line by line and to
      // stderr.
      sum = pc.Convert(qw, null);
    }
    catch (Exception ex) {
      logWindow.appendln("ERORR");
      for (StackTraceElement trace: ex.getStackTrace()) {
        logWindow.appendln(trace.toString());
      }
      ex.printStackTrace();
    }
    return sum;
  }

}
