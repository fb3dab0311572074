/*
 * Converts a CSV bank export into the lowercased target format (ofx, qfx, qbo and so on) held by
 * this converter. Three entry points feed one pipeline: convertFile serves the window, either
 * through a modal column preview or straight from saved settings; convertPath serves command-line
 * paths; convertUrl reads a web resource and prints into a text area. Each ends in runConversion,
 * which pairs a column reader over the input with an OfxWriter over the output under a
 * ReadProgressPanel. The shared Settings store supplies the delimiter, date order, sign flip,
 * split handling and the remembered column template.
 */
package com.cybemex.csv2ofx;

import com.cybemex.conv.ColumnNames;
import com.cybemex.conv.OfxWriter;
import com.cybemex.conv.ui.ColumnPreviewDialog;
import com.cybemex.conv.ui.ConvertWorker;
import com.cybemex.conv.ui.ConverterWindow;
import com.cybemex.conv.ui.LogTextPane;
import com.cybemex.conv.ui.OutputFileWriter;
import com.cybemex.conv.ui.ReadProgressPanel;
import com.cybemex.conv.ui.TextAreaOutputStream;
import com.cybemex.conv.ui.TrialNotice;
import com.cybemex.conv.util.AccountSettings;
import com.cybemex.conv.util.QTInput;
import com.cybemex.conv.util.TextCleaner;
import com.cybemex.util.Settings;
import com.cybemex.util.store.WindowFrame;

import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.JTextArea;
import javax.swing.WindowConstants;

public final class CSV2OFXConverter {
    private LogTextPane outputArea;
    private String format;
    private String convertTitle;
    private String appName;
    private String title;
    private Container parent;
    private Settings settings;

    public CSV2OFXConverter(String title, Container parent, String format, String convertTitle, String appName,
                            Settings settings, LogTextPane outputArea) {
        this.title = title;
        this.outputArea = outputArea;
        this.parent = parent;
        this.settings = settings;
        this.convertTitle = convertTitle;
        this.appName = appName;
        this.format = format.toLowerCase();
    }


    /**
     * When fexistsDialog is set, the user picks columns in a preview first; otherwise the file is
     * converted at once with the stored template and session options, and is never overwritten.
     * Returns the written file, or null when the input cannot be opened, the preview is cancelled
     * or the FID check fails.
     */
    public final File convertFile(boolean fexistsDialog, WindowFrame frame, ConverterWindow session,
                                  File file, ArrayList records, boolean testMode, boolean silent)  {
        String reuseTemplate = null;
        AccountSettings acctSettings = session.getOptions();
        boolean readUsTemp = true, switchSign = false;
        boolean decomposeSplits = false;
        String splitter = ",";
        File outputFile = null;
        if (settings != null) {
            // The session's current options are written to the settings before the flags are read,
            // so both paths see what the window last showed.
            session.getOptions().save(settings);
            readUsTemp = settings.getBoolean("readusdates", true);
            switchSign = settings.getBoolean("switchsign", false);
            reuseTemplate = settings.getString("Template", null);
            splitter = settings.getString("CSVterminator", ",");
            decomposeSplits = settings.getBoolean("decomposesplits", false);
        }
        // Only the first character of the stored terminator becomes the field separator; for
        // example ";" gives ';'.
        final char[] fieldDelimiter = splitter.toCharArray();

        if (fexistsDialog) {
            FileInputStream csvBufferedReader;
            try {
                csvBufferedReader = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                return null;
            }
            if (settings != null) {
                reuseTemplate = settings.getString("Template", null);
                decomposeSplits = settings.getBoolean("decomposesplits", false);
            }
            final ColumnPreviewDialog previewDialog = new ColumnPreviewDialog(convertTitle, appName, file
                    .getPath(), frame, settings, csvBufferedReader, reuseTemplate, acctSettings, testMode, decomposeSplits, "Create " + format, 0, false, null);

            previewDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            previewDialog.setModal(true);
            // The modal dialog blocks until closed; a null result means no template was chosen, so
            // nothing is written.
            final String templateSelected = previewDialog.showAndGetResult();
            if (templateSelected == null) return null;

            // The input is built from the bytes the dialog hands back, not by reopening the file.
            final byte[] outputBuffer = previewDialog.getOutputBytes();
            final QTInput inputRecord = new QTInput(outputBuffer, file, outputArea);

            final String template = previewDialog.getColumnSpec();
            final double startBalance = previewDialog.getStartingBalance();

            if (settings != null)
                settings.getStringOrDefault("Template", template);
            final AccountSettings options = previewDialog.getFileInfo();
            options.save(settings);
            // The FID check runs only after the dialog's options are saved, so a rejected FID
            // still leaves them stored.
            if (!isFormatValid(options)) return null;
            final OutputFileWriter os = new OutputFileWriter(inputRecord,
                    this.format, this.parent, this.outputArea, false, false);
            // The dialog's template and starting balance are used, and skipTemplateApply is true,
            // so no TextCleaner is built for this run; silent decides whether the call waits for
            // the worker.
            runConversion(inputRecord, os, os.getBaseName(), fieldDelimiter[0], readUsTemp, switchSign,
                    decomposeSplits, options, records, template, this.parent, startBalance, silent,
                    true);
            outputFile = os.file;

        } else {
            outputFile = convertSingle(file, false, fieldDelimiter[0], readUsTemp, switchSign, decomposeSplits, session.getOptions(), records, reuseTemplate, 0.0, silent, false);
            session.copyLicense(file, outputFile);
        }

        return outputFile;
    }

    /**
     * Command-line path: a missing file only logs a line and returns null. Otherwise the output
     * may replace an existing file, and pendingMode decides whether the call waits.
     */
    public final File convertPath(String filePath, char splitPattern, boolean useUsDates,
                                    boolean flipSign, boolean flattenTransactions, AccountSettings settings,
                                    ArrayList docs, String recordTemplate, boolean pendingMode) {
        File csvSource = new File(filePath);

        if (csvSource.exists())
            return convertSingle(csvSource, true,  splitPattern, useUsDates, flipSign,
                                   flattenTransactions, settings, docs, recordTemplate, 0.0, pendingMode, false);

        outputArea.append("Input file " + filePath + " not found\n");
        return null;
    }

    /**
     * Checks the FID before opening anything, then derives the output name from the input name. It
     * returns null if either stream cannot be opened.
     */
    private File convertSingle(File file, boolean override, char fieldSep, boolean convertDates, boolean correctInverseSign,
                                      boolean convertSplits, AccountSettings options, ArrayList entries,
                                      String template, double openingBalance, boolean isTest, boolean skipTemplateApply)  {

        // Verify FID is valid before converting
        if (!isFormatValid(options))
            return null;

        final QTInput input = new QTInput(file, outputArea);
        if (input.is == null) return null;

        String fileLabel = file.getName();
        // The base name drops everything from the last ".csv", in any letter case. A name without
        // ".csv" is used whole; for example "Bank.CSV" gives "Bank".
        final int extIndex = fileLabel.toLowerCase().lastIndexOf(".csv");
        final String baseName = extIndex < 0 ? fileLabel : fileLabel.substring(0, extIndex);

        final OutputFileWriter outputFile = new OutputFileWriter(input, baseName, this.format, this.parent, this.outputArea, override, false);
        if (outputFile.outputStream == null) return null;

        runConversion(input, outputFile, baseName, fieldSep, convertDates, correctInverseSign, convertSplits, options, entries, template, this.parent, 0.0, isTest, false);

        return outputFile.file;
    }

    /**
     * Delegates the FID rule for this format to OutputFileWriter, which also receives the parent
     * container.
     */
    private boolean isFormatValid(AccountSettings opts) {
        return OutputFileWriter.checkFid(this.parent, this.format, opts.getFid());
    }

    /**
     * A malformed address or a failed open prints to standard error and returns with no
     * conversion. Otherwise the output goes to resultsArea rather than a file, with a comma
     * separator, US dates and no template.
     */
    public final void convertUrl(final String url, AccountSettings settings, ArrayList entries, JTextArea resultsArea) {
        InputStream urlIs;
        try {
            final URL myurl = new URL(url);
            urlIs = myurl.openStream();
        } catch (final MalformedURLException e) {
            e.printStackTrace();
            System.err.println("URL not valid");
            return;
        } catch (final IOException e) {
            e.printStackTrace();
            System.err.println("Cannot open URL");
            return;
        }

        TextAreaOutputStream outputStream = new TextAreaOutputStream(resultsArea);
        // The parent passed in is null, so runConversion logs no date-order line, and the trailing
        // true makes the call wait for the worker.
        runConversion(new QTInput(urlIs, 0L, this.outputArea), new OutputFileWriter(outputStream), "url file", ',', true,
                false, false, settings, entries, null, null, 0.0, true, false);

    }

    private void runConversion(QTInput inputFile, OutputFileWriter outputFile, String baseName, char fieldSep,
                               boolean readUsDates, boolean correctInverseSign, boolean flattenTransactions,
                               AccountSettings options, ArrayList entries, String template, Container parent,
                               double openingBalance, boolean isTest, boolean skipTemplateApply) {

        // The date-order line is logged only when a parent container is given, which leaves it out
        // for URL runs.
        if (parent != null) this.outputArea.append("Reading dates in " + ConverterWindow.dateFormatName(readUsDates) + ".\n");

        // The writer takes the output stream, account options, base name, shared entry list and
        // opening balance.
        OfxWriter ofxutil = new OfxWriter(this.title, outputFile.outputStream, options, baseName, this.format, entries, flattenTransactions, openingBalance, false, false);

        // The reader splits each line on fieldSep and applies the date order, sign flip and
        // template; a TextCleaner built from this converter's settings is added unless
        // skipTemplateApply is set.
        ColumnNames colnames = new ColumnNames(inputFile, this.title, fieldSep, readUsDates, correctInverseSign, entries, template, skipTemplateApply ? null : new TextCleaner(this.settings));

        ConvertWorker reader = new ConvertWorker(colnames);

        // The panel receives the worker, the writer and a TrialNotice built from the same worker
        // and input. runConversion does not wait unless told to.
        ReadProgressPanel c = new ReadProgressPanel(parent, reader, ofxutil, this.outputArea, new TrialNotice(reader, this.outputArea, inputFile, this.title, this.format, false, this.parent));

        // Blocking here lets batch callers rely on the output being complete when the call
        // returns; interactive calls return while the worker is still running.
        if (isTest) c.awaitResult();
    }
}
