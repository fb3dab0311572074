/*
 * Starts the pdf2csv converter. The constructor opens the "pdf2csv" preference store, builds a
 * ConverterWindow and loads the saved PDF options. If a command-line argument other than
 * "-console" is given, it converts that URL, directory or file through PdfConverter and exits.
 * Otherwise the window stays up, and this object is its ActionListener, so actionPerformed picks a
 * file and hands it to PdfConverter.convertAndSave. The frame, log panel and settings kept in
 * fields are shared by both paths and are set by the constructor before any action can fire.
 */
package com.cybemex.pdf2csv;

import com.cybemex.conv.TestOutputChecker;
import com.cybemex.conv.gui.ConverterWindow;
import com.cybemex.conv.gui.LogPanel;
import com.cybemex.conv.util.OptionsClean;
import com.cybemex.conv.util.OptionsPDF;
import com.cybemex.conv.util.SessionPrefs;
import com.cybemex.util.PrefStore;
import com.cybemex.util.ui.BaseFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.swing.JFileChooser;

/**
 * This class combines the gui functionality with the logic of converting pdf files to csv.
 */
public final class Pdf2csvApp
    implements ActionListener
{
  static {
      // Runs once when the class loads, before the constructor, so the property is already set
      // when conversion code runs; if setting it throws (for example a SecurityException), the
      // exception is swallowed and the default sort stays.
      try {
          final String mySortFix = "java.util.Arrays.useLegacyMergeSort";
          System.setProperty(mySortFix, "true");
      } catch (final Exception e) {
      }
  }

  private LogPanel panel;
  private ConverterWindow app;
  private BaseFrame frame;
  private PrefStore settings;

  /**
   * Date format passed on as the writing format; it stays true (US order) unless a preference
   * store exists and holds "writeusdates".
   */
  private boolean writeUsDates = true;

  /** Sets up the converter window.
   * <p>When the first argument is a file, a directory (ending in ".dir") or a URL
   * rather than "-console", it is converted directly and the program exits.
   */
  public Pdf2csvApp(String[] args)
  {
    String idString = "pdf2csv";
    String storeName = idString;
    String menuName = "pdf2csv Convert";
    String programName = "pdf2csv";
    String programVersion = BuildInfo.version;
    String outputExtension = "csv";
    String fileExtension = "pdf";
    boolean special = false;
    boolean schedulable = true;
    boolean outputDir = true;

    // settings may be null; the read below checks for that, and with no store the defaults stay in
    // force.
    settings = SessionPrefs.openPrefs(storeName);
    app = new ConverterWindow(args, menuName, programName, programVersion,
        fileExtension, outputExtension, special, outputDir, schedulable, null,
        settings, this);
    panel = this.app.getLogPanel();

    frame = this.app.getFrame();

    JFileChooser chooser = this.app.getFileChooser();

    OptionsPDF pdfOptions = new OptionsPDF();
    OptionsClean fixDescriptions = new OptionsClean();
    if (settings != null) {
      settings.getBoolean("readusdates", true);
      writeUsDates = settings.getBoolean("writeusdates", true);
      pdfOptions.load(settings);
    }
    // Clears the account type after loading, so a run starts without one unless test-mode file
    // name tokens in PdfConverter set it.
    pdfOptions.accountType = "";
    this.app.setPdfOptions(pdfOptions, fixDescriptions);

    boolean testFiles = false;
    // Taken before the directory loop because a test file replaces pdfOptions with a fresh
    // OptionsPDF built from this flag.
    boolean debug = pdfOptions.debugMode;
    // Any first argument other than "-console" means batch mode: it is converted without user
    // interaction, and the process exits at the end whether or not conversion threw.
    if ((args.length > 0) && (!args[0].equals("-console"))) {
      OutputStream logFile = null;
      try {
        PdfConverter c = new PdfConverter(frame.getTitle(), frame, settings, panel.status);
        // An http or https URL is converted straight into the panel's text area; no CSV file is
        // written.
        if (args[0].matches("https?://.*")) {
          c.convertUrl(args[0], panel.textArea);
        } else if (args[0].toLowerCase().endsWith(".dir")) {
          // An argument such as "C:\stmts.dir" converts each .pdf file directly inside C:\stmts
          // (subdirectories fail isFile) and writes the log to C:\stmts.log.
          File dir = new File(args[0].substring(0, args[0].length() - 4));
          File[] children = dir.listFiles();
          logFile = new FileOutputStream(dir.getPath() + ".log");
          ArrayList<File> output = new ArrayList<File>();
          // listFiles returns null for a missing or unreadable directory; then nothing is
          // converted, though the log file has already been created.
          if (children != null) {
            for (int i = 0; i < children.length; i++) {
              if ((children[i].isFile())
                  && (children[i].getPath().toLowerCase().endsWith(".pdf"))) {
                // A path matching the test-files pattern lifts the status limit, resets options to
                // a debug-only OptionsPDF and marks the run so outputs are compared after the
                // loop.
                if (children[i].getPath().matches(
                    ".+\\\\DevUser\\\\Dvlp\\\\Java\\\\\\S+\\\\testfiles.+")) {
                  testFiles = true;
                  panel.status.setLimit(100);
                  pdfOptions = new OptionsPDF(debug);
                  System.out.println("*****  " + children[i].getPath());
                }
                File file = c.convertFileToCsv(children[i], true,
                    pdfOptions, writeUsDates,
                    this.app.getAccountName(), true);
                output.add(file);
                System.out.println("------  Finished " + children[i].getPath());
                panel.status.appendlnEvenIfBlocked("Finished " + children[i].getPath()
                    + "\n");
                panel.status.setCaretPositionEnd();
                // After each file the status text is appended to the log file and then cleared, so
                // the log gathers every file's messages in order while the panel holds only the
                // current file's.
                byte[] bbb = panel.status.getText().getBytes();
                logFile.write(bbb);
                panel.status.setText("");
              }
            }
          }
          if (testFiles) {
            TestOutputChecker.compareOutputs(panel.status, ".csv", output);
          }
        } else {
          File outputFile = c.convertPath(args[0], pdfOptions,
              writeUsDates, this.app.getAccountName(), true);
          this.app.saveLog(outputFile, true);
        }
        // Only args[0] is used; any further arguments just trigger this warning.
        if (args.length > 1) {
          panel.status
              .append("WARNING: Only one file name may be input./n  Additional argments will be ignored.");
        }
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        if (logFile != null) {
          try {
            logFile.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
      // Reached after success and after a caught exception alike, so batch mode never leaves the
      // window running.
      System.exit(0);
    }
  }

  /**
   * Builds a new PdfConverter on each action from the current frame title; an approve or error
   * result converts the chooser's selected file, and cancel does nothing.
   */
  @Override
  public final void actionPerformed(ActionEvent e) {
    PdfConverter c = new PdfConverter(frame.getTitle(), frame, settings, panel.status);
    JFileChooser chooser = app.getFileChooser();
    int returnVal = chooser.showOpenDialog(frame);
    if ((returnVal == JFileChooser.APPROVE_OPTION)
        || (returnVal == JFileChooser.ERROR_OPTION)) {
      c.convertAndSave(app, chooser.getSelectedFile(), false);
    }

  }

}
