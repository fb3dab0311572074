/*
 * Builds the converter window, loads saved date and PDF options, then either converts what the
 * command line names and exits, or waits for the Open action. The fields set in the constructor
 * (window, log panel, chooser, preferences, write-date flag) are shared with actionPerformed,
 * which builds a FileConverter for each click. In batch mode each PDF in a directory is converted
 * in turn, and the log pane's text is copied to a log file and cleared after each one.
 */
package com.cybemex.pdf2csv;

import com.cybemex.conv.ColumnSpec;
import com.cybemex.conv.ui.ConverterWindow;
import com.cybemex.conv.ui.ExtensionFileFilter;
import com.cybemex.conv.ui.LogPanel;
import com.cybemex.conv.util.OptionsClean;
import com.cybemex.conv.util.OptionsPDF;
import com.cybemex.conv.util.UiSettings;
import com.cybemex.util.Settings;
import com.cybemex.util.store.WindowFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.swing.JFileChooser;

/**
 * User Interface to choose the file to convert, parse it, and save the results.
 */
public final class Pdf2CsvApp implements ActionListener {

    static {
        // Runs at class load, before any sorting, so the older merge sort is used; a failure to
        // set the property is ignored.
        try {
            System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        } catch (Exception e) {
        }
    }
    private JFileChooser chooser;
    /**
     * The converter's frame; it supplies the title and is the parent for dialogs and conversion
     * progress.
     */
    private WindowFrame settings;
    private LogPanel output;
    private ConverterWindow frame;
    /**
     * Stored preferences; may be null, in which case the defaults below are kept.
     */
    private Settings settings2;
    private boolean writeUsDates = true;

    /**
     * Set up the converter window and, when a file, directory or URL is given on the command line, convert it and exit.
     */
    public Pdf2CsvApp(String[] args) {
        settings2 = UiSettings.openPreferences("pdf2csv");

        frame = new ConverterWindow(args, "pdf2csv Convert", "pdf2csv", BuildInfo.version, "pdf", "csv", false, true, true, null, settings2, this);

        output = frame.getLogPanel();
        settings = frame.getFrame();
        chooser = frame.getInputChooser();
        try {
            // When qt.debug is unset, getProperty returns null and equals throws; the catch
            // ignores that, so the filter is only set when the property is "true".
            if (System.getProperty("qt.debug").equals("true")) {
                chooser.setFileFilter(new ExtensionFileFilter(new String[]{"pdf", "xml"}));
            }
        } catch (Exception e) {
        }
        OptionsPDF pdfOptions = new OptionsPDF();
        OptionsClean cleanOptions = new OptionsClean();

        if (settings2 != null) {
            settings2.getBoolean("readusdates", true);
            writeUsDates = settings2.getBoolean("writeusdates", true);
            pdfOptions.load(settings2);
        }
        // Runs after load so a saved account type never carries into a new run.
        pdfOptions.accountType = "";   // don't reuse account type from last instance of application

        frame.applyOptions(pdfOptions, cleanOptions);

        // Kept before the loop below can replace pdfOptions, so fresh test-file options still get
        // the loaded enabled flag.
        boolean enabled = pdfOptions.enabled;    // Just for command line applications

        // A first argument of "-console", or no arguments, leaves the window open for interactive
        // use.
        if (args.length > 0 && !args[0].equals("-console")) {
            OutputStream log = null;
            try {
                boolean oneFileOnly = false;
                FileConverter converter = new FileConverter(settings.getTitle(), settings, settings2, output.logPane);

                if (args[0].matches("https?://.*")) {
                    converter.convertUrl(args[0], output.resultsArea);
                } else if (args[0].toLowerCase().endsWith(".dir")) {
                    // The ".dir" suffix is stripped: "stmts.dir" reads folder "stmts" and logs to
                    // "stmts.log".
                    File dir = new File(args[0].substring(0, args[0].length() - 4));
                    File[] files = dir.listFiles();
                    log = new FileOutputStream(new StringBuilder(dir.getPath()).append(".log").toString());
                    ArrayList<File> outFiles = new ArrayList<File>();
                    if (files != null) {
                        for (int idx = 0; idx < files.length; idx++) {
                            File file = files[idx];
                            if (file.isFile()) {
                                String path = file.getPath();
                                if (path.toLowerCase().endsWith(".pdf")) {
                                    // Paths inside a specific testfiles folder switch to test
                                    // mode: default options, a 100-line log limit, and joined
                                    // outputs at the end.
                                    if (path.matches(".+\\\\Jordan\\\\Dvlp\\\\Java\\\\\\S+\\\\testfiles.+")) {
                                        oneFileOnly = true;
                                        output.logPane.setLimit(100);
                                        pdfOptions = new OptionsPDF(enabled);
                                        System.out.println("*****  " + path);
                                    }
                                    File outf = converter.convertFileWithOptions(file, true, pdfOptions, writeUsDates, frame.getTemplate(), true);
                                    outFiles.add(outf);
                                    System.out.println("------  Finished " + path);
                                    output.logPane.appendlnEvenIfBlocked("Finished " + path + '\n');
                                    output.logPane.setCaretPositionEnd();
                                    // Each file's log text is appended once, then the pane is
                                    // cleared so the next file starts empty.
                                    log.write(output.logPane.getText().getBytes());
                                    output.logPane.setText("");
                                }
                            }
                        }
                    }
                    if (oneFileOnly)
                        ColumnSpec.concatenateFiles(output.logPane, ".csv", outFiles);
                } else {
                    // Returns null when the path does not exist; the result is passed straight to
                    // saveLog.
                    File outf = converter.convertPath(args[0], pdfOptions, writeUsDates, frame.getTemplate(), true);
                    frame.saveLog(outf, true);
                }
                // Only args[0] is converted; any further arguments only trigger this warning.
                if (args.length > 1) {
                    output.logPane.append("WARNING: Only one file name may be input.\n  Additional argments will be ignored.");
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (log != null) {
                    try {
                        log.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Command-line runs always end the process here, even after an exception, so the
            // window is never used interactively.
            java.lang.System.exit(0);
        }
    }

    /**
     * Action performed handler when user clicks on open.
     */
    @Override
    public final void actionPerformed(ActionEvent evt) {
        // A new converter per click picks up the current title and preferences; convertFile then
        // saves the window's options and records the chosen file as last used.
        FileConverter converter = new FileConverter(settings.getTitle(), settings, settings2, output.logPane);
        JFileChooser fileChooser = frame.getInputChooser();
        int result = fileChooser.showOpenDialog(settings);
        if (result == JFileChooser.APPROVE_OPTION || result == JFileChooser.ERROR_OPTION) {
            converter.convertFile(frame, fileChooser.getSelectedFile(), false);
        }
    }
}
