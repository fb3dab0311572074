package com.cybemex.pdf2ofx;

import com.cybemex.conv.ColumnDef;
import com.cybemex.conv.CsvWriter;
import com.cybemex.conv.DelimitedConverter;
import com.cybemex.conv.OfxWriter;
import com.cybemex.conv.PdfStatementConverter;
import com.cybemex.conv.QTWriter;
import com.cybemex.conv.gui.ColumnPreviewDialog;
import com.cybemex.conv.gui.ConvertWorker;
import com.cybemex.conv.gui.ConverterWindow;
import com.cybemex.conv.gui.ConversionJob;
import com.cybemex.conv.gui.ImportStatus;
import com.cybemex.conv.gui.OutputFileWriter;
import com.cybemex.conv.gui.PdfStageHandler;
import com.cybemex.conv.gui.PreviewConverter;
import com.cybemex.conv.gui.ProgressWindow;
import com.cybemex.conv.gui.TextAreaOutputStream;
import com.cybemex.conv.util.AccountInfo;
import com.cybemex.conv.util.OptionsPDF;
import com.cybemex.conv.util.QTInput;
import com.cybemex.conv.util.SummaryListener;
import com.cybemex.conv.util.TextCleaner;
import com.cybemex.conv.util.TransactionSummary;
import com.cybemex.util.PrefStore;
import com.cybemex.util.gui.BaseFrame;

import java.awt.Container;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/**
 * This class is the format-specific driver for the PDF to OFX application. It
 * is called when the Preview button or the Convert button is pressed, and from
 * the command line. The conversion runs in two stages: the PDF statement is
 * first parsed into an in-memory CSV version (parseColumns()), and that CSV is
 * then written in the destination format (writeOutput()). <br><br>
 *
 * When the column parse is not run immediately, this object is passed as the
 * listener, and onSummary() is called with the parse results. There the
 * ColumnPreviewDialog is shown when the columns need to be verified or
 * reconfigured, before the final output is written.
 */

public final class StatementConverter implements SummaryListener {

    private ImportStatus log;
    private PrefStore settings;
    private String format;
    private String windowTitle;
    private String convertTitle;
    private String productName;
    private Container parent;
    private ConvertWorker reader;
    private ConversionJob job;

    /**
     * Construct the driver object
     * 
     * @param winTitle Complete window title passed to output sub-objects
     * @param owner Owner parent window
     * @param productFormat destination format, such as "qfx" or "qbo"
     * @param convertInfo Product title for window captions
     * @param name Short name (with destination appended)
     * @param prefs Saved application preferences
     * @param previewMessages Output window for messages to the user
     */
    public StatementConverter(String winTitle, Container owner, String productFormat,
            String convertInfo, String name,
            PrefStore prefs, ImportStatus previewMessages) {

        windowTitle = winTitle;
        log = previewMessages;
        parent = owner;
        settings = prefs;
        convertTitle = convertInfo;
        productName = name;
        // The format is lower-cased once here, so later equals checks against "csv" do not depend
        // on how the caller wrote it.
        format = productFormat.toLowerCase();
    }

    /**
     * Begin the conversion process of a statement file.
     *
     * @param isPreview              TRUE if this is a preview otherwise false
     * @param parent                 parent frame
     * @param setup                  main gui interface
     * @param file                   input statement file to open
     * @param forceOcrMode           TRUE to run the column parse immediately instead of through the listener
     * @return                       output file, or null if the conversion did not start
     */
    public File convert(boolean isPreview, BaseFrame parent,
            ConverterWindow setup, File file, boolean forceOcrMode) {

        // The job holds the state shared between convert() and the later onSummary() call. It is
        // overwritten on each call, so one driver runs one conversion at a time.
        job = new ConversionJob(isPreview, parent, setup, convertTitle,
                productName, file, settings, forceOcrMode);

        // CSV output uses a fresh "csv" account record instead of the window's account settings.
        job.statement = (format.equals("csv")) ? new AccountInfo("csv") : setup.getConvertOptions();
        job.pdfOptions = setup.getPdfOptions();
        job.pdfOptions.accountType = job.statement.getAccountType();

        // These preference values are copied onto the job before the current settings are saved
        // back, so the saved store matches what this run uses.
        if (settings != null) {
            job.dryRun = settings.getBoolean("switchsign", false);
            job.keepSource = settings.getBoolean("csvstruct", false);
            job.outputFormat = settings.getString("Template", "");

            job.statement.save(settings);
            job.pdfOptions.save(settings);
        }

        // The Fid is validated only for a real conversion. Preview skips this check.
        if (!isPreview && !OutputFileWriter.checkFid(this.parent, format, job.statement.getFid())) {
            return null;
        }

        // Open the source input file
        QTInput qtIn;

        // A null stream means the input could not be opened. Nothing else has been opened yet, so
        // nothing needs closing.
        if ((qtIn = new QTInput(file, log)).is == null) {
            return null;
        }

        // Open the output; stop if it could not be opened
        job.report = new OutputFileWriter(qtIn, format, this.parent, log, false, false);

        // The input is closed here because no later stage will take ownership of it.
        if (job.report.outputStream == null) {
            qtIn.close();
            return null;
        }

        // Do the intermediate CSV build
        job.outputBuffer = new ByteArrayOutputStream();
        TransactionSummary summ;

        // When forceOcrMode is false, parseColumns returns null and the handler calls onSummary
        // later. When it is true, onSummary runs inline here.
        if ((summ = parseColumns(qtIn, job.outputBuffer, job.pdfOptions, setup.getAccountName(),
                job.outputFormat, this.parent, forceOcrMode)) != null) {
            onSummary(summ);
        }
        // The file is returned before a deferred parse finishes, so it may not be written yet.
        return job.report.outputFile;
    }

    /**
     * Called when the source statement has been read into an in-memory
     * "CSV" version of the data. Shows the column preview when the columns
     * need to be verified or reconfigured, then writes the final output.
     *
     * @param summary TransactionSummary - summary of the parsed transactions
     */
    @Override
    public final void onSummary(final TransactionSummary summary) {

        // The buffer is copied before the checks, because the preview dialog may later replace it
        // with edited CSV.
        byte[] zBuffer = job.outputBuffer.toByteArray();
        ColumnPreviewDialog cpd;
        double beginningBalance;
        final String driverFormat = this.format;

        // An empty parse writes nothing and logs no conversion.
        if (summary.transactionCount <= 0) {
            return;
        }

        boolean iterate = true;
        beginningBalance = summary.startBalance;

        // The preview dialog is shown when the user asked for preview (verbose), or when no debit
        // column was recognized. In the second case the user is also warned.
        if ((job.verbose || !summary.includeDebits)) {
            if (!job.verbose) {
                log.appendlnWarnEvenIfBlocked("Column names need to be verified "
                        + "or reconfigured. Launching Preview mode to do that.");
            }
            // The switch-sign setting follows whether credits were found in the parse.
            job.statement.setSwitchSign(summary.includeCredits);
            cpd = new ColumnPreviewDialog(job.description, job.outputName,
                    job.inputFile.getPath(), job.progress, job.settings,
                    new ByteArrayInputStream(zBuffer), job.outputFormat, job.statement,
                    true, false, format, job.pdfOptions.debugMode, summary);
            cpd.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            cpd.setModal(true);

            String action;

            // A null result means the dialog was dismissed, so nothing is written.
            if ((action = cpd.showDialog()) == null) {
                return;
            }

            zBuffer = cpd.toCsvBytes();
            // A "save" action writes the edited CSV directly and stops here, unless keepSource is
            // set. In that case the format becomes "csv" and the normal output path writes it.
            if (action.toLowerCase().startsWith("save")) {
                job.report = cpd.getOutput();

                if (job.keepSource) {
                    this.format = "csv";
                } else {
                    writeBytes(zBuffer, job.report.outputStream);
                    return;
                }
            }

            // The mapping spec from the dialog becomes the template, and it is saved for the next
            // run.
            job.outputFormat = cpd.getMappingSpec();

            if (job.settings != null) {
                job.settings.putString("Template", job.outputFormat);
            }

            // Redo the account settings
            job.statement = cpd.getSettings();
            job.statement.save(job.settings);
            // Once the columns have been confirmed in the dialog, the sign switch from the
            // preferences is not applied again.
            job.dryRun = false;
            beginningBalance = cpd.getStartingBalance();

            if (job.verbose) {
                // Preview skipped the Fid check in convert(), so it is done here, before any
                // output is written.
                if (!OutputFileWriter.checkFid(parent, this.format, job.statement.getFid())) {
                    this.format = driverFormat;
                    return;
                }
            }
        } else {
            // Without the dialog, iterate is false. writeOutput then passes a TextCleaner to the
            // CSV stage, and the handler gets a non-nested flag.
            iterate = false;
        }

        // Output processing. Convert from internal CSV engine to desired OFX
        writeOutput(new QTInput(zBuffer, job.inputFile, log), job.report.outputStream, job.report.getAccountName(),
                job.pdfOptions.readUsDates, job.dryRun, job.statement, job.outputFormat,
                parent, iterate, beginningBalance);
        this.format = driverFormat;

        // Record the input and output files
        job.format.logConversion(job.inputFile, job.report.outputFile);
    }

    /**
     * Drive a conversion from the command line. The options are passed in. This
     * is a one-step conversion that drives without a need for a GUI interface.
     *
     * @param inName                 input file pdf name to convert
     * @param pdfOptions             PDF extract options determined by caller
     * @param accountName            name of the account used in the conversion
     * @param switchSign             if true then flip all sign values
     * @param options                account settings used to create output
     * @param template               optional template for stuffing output
     * @return                       file object if output file was written
     */

    public final File convertFilePath(String inName, OptionsPDF pdfOptions,
            String accountName, boolean switchSign,
            AccountInfo options, String template) {

        File in;
        // A missing input file is reported in the log instead of throwing.
        if ((in = new File(inName)).exists()) {
            File outFile;
            if (!OutputFileWriter.checkFid(parent, this.format, options.getFid())) {
                return null;
            }

            final QTInput qtIn = new QTInput(in, log);

            if (qtIn.is == null) {
                return null;
            }

            // Open the output
            OutputFileWriter o = new OutputFileWriter(qtIn, this.format, parent, log, true, false);

            // The input is not closed on this path, unlike in convert().
            if (o.outputStream == null) {
                return null;
            }

            convertInput(qtIn, o.outputStream, o.getAccountName(), pdfOptions, accountName,
                    switchSign, options, template, parent);
            outFile = o.outputFile;

            return outFile;
        } else {
            log.append("Input file " + inName + " not found\n");

            return null;
        }
    }

    /**
     * Convert a statement read from a URL, printing the output into the text area.
     *
     * @param inName                 URL of the statement
     * @param printArea              text area that receives the output
     * @param options                account settings used to create output
     */
    public final void convertUrl(final String inName, final JTextArea printArea, final AccountInfo options) {
        URL inUrl;
        InputStream is;

        try {
            inUrl = new URL(inName);
            is = inUrl.openStream();
        } catch (final MalformedURLException e2) {
            e2.printStackTrace();
            System.err.println("URL not valid");

            return;
        } catch (final IOException e3) {
            e3.printStackTrace();
            System.err.println("Cannot open URL");

            return;
        }

        OutputStream o = new TextAreaOutputStream(printArea);

        // URL input has no known length, so 0 is passed. The account name "Credit Card" and the
        // default PDF options are fixed for this path.
        convertInput(new QTInput(is, 0L, log), o, "Credit Card", new OptionsPDF(), "", false, options, null, null);
        
        try {
            o.flush();
        } catch (final IOException e) {
            System.out.println("IOException: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Synchronous (no GUI) conversion of source to output. <br>
     * There is no ColumnPreviewDialog here: the parsed columns are accepted
     * as they are, and if they need to be reconfigured no transactions are
     * written.
     *
     * @param qtIn Input with parsed source file from source
     * @param oStream Output stream that receives converted statement
     * @param accountName Account name passed to the output writer
     * @param options PDF extract options
     * @param accountName2 Account name passed to the PDF parse
     * @param switchSign Flag to switch value sign
     * @param statement Account settings used to create output
     * @param template Optional template for stuffing
     * @param parent2 Parent window for the output stage
     */
    private void convertInput(QTInput qtIn, OutputStream oStream,
            String accountName, OptionsPDF options,
            String accountName2, boolean switchSign, AccountInfo statement,
            String template, Container parent2) {

        boolean iterate = false;
        byte[] zBuffer;
        double beginningBalance;

        final ByteArrayOutputStream zOutput = new ByteArrayOutputStream();
        TransactionSummary summ;

        // Do the intermediate CSV build
        if ((summ = parseColumns(qtIn, zOutput, options, accountName2, template,
                this.parent, true)).transactionCount <= 0) {
            return;
        }

        // Without a header row or debit column there is no dialog to fix the mapping, so the run
        // stops, and the pause keeps the message visible.
        if (!summ.hasHeader && !summ.includeDebits) {
            log.appendlnError("Column configuration must be reconfigured.\n"
                    + "Run with Preview Mode to configure columns.\nNo Transactions were created.");
            ColumnDef.pause(3000);

            return;
        }

        zBuffer = zOutput.toByteArray();
        beginningBalance = summ.startBalance;

        // Output processing. Convert from internal CSV engine to desired OFX
        writeOutput(new QTInput(zBuffer, log), oStream,
                accountName, options.readUsDates, switchSign, statement, template, parent2,
                iterate, beginningBalance);
    }

    /**
     * The basic pdf to csv parser routine used for all "pdf-capable" products.
     * It sets up the CSV conversion process for the ProgressWindow object.
     *
     * @param qtIn                   QTInput wrapper for source
     * @param oStream                Output stream that receives the CSV data
     * @param options                PDF options structure
     * @param accountName            account name passed to the PDF parse
     * @param template               template passed to the PDF parse
     * @param parent                 parent object (window) for modal dialogs
     * @param isTest                 TRUE to run the parse immediately and return its summary
     * @return TransactionSummary object, or null when not run immediately
     */
    private TransactionSummary parseColumns(final QTInput qtIn, final OutputStream oStream,
            final OptionsPDF options, final String accountName,
            final String template, final Container parent, boolean isTest) {

        // The date order is logged first, because a wrong US/non-US setting is a common cause of
        // bad dates.
        log.append("Reading dates in " + ConverterWindow.describeDateOrder(options.readUsDates) + ".\n");

        // Do the intermediate CSV build
        final CsvWriter csv = new CsvWriter(windowTitle, oStream,
                options.readUsDates, "PDF", false, false, false);
        final PdfStatementConverter pdfdriver = new PdfStatementConverter(qtIn,
                windowTitle, options, options.readUsDates, template, accountName);
        final ConvertWorker reader = new ConvertWorker(pdfdriver);
        final ProgressWindow cont = new ProgressWindow(parent,
                reader, csv, log, new PdfStageHandler(reader,
                windowTitle, qtIn, parent, isTest ? null : this, settings));
        TransactionSummary summ = null;

        // In the non-test case the window runs the task itself, and this method returns null.
        if (isTest) {
            summ = cont.runTask();
        }
        return summ;
    }

    /**
     * Do the stage 2 parse - This is the convert from Common CSV format to the
     * final convert format for this specific product.
     *
     * @param qtIn                   input file handle
     * @param oStream                output stream
     * @param accountName            account name passed to the output writer
     * @param readUsDates            TRUE if strict US dates are expected
     * @param switchSign             TRUE if final disposition needs negated sign
     * @param statement              account settings used to create output
     * @param template               template name if template processor used
     * @param parent                 window parent
     * @param isNested               flag passed to driver opening function
     * @param beginningBalance       starting balance of the statement
     */
    private void writeOutput(final QTInput qtIn, final OutputStream oStream,
            final String accountName, final boolean readUsDates, final boolean switchSign,
            final AccountInfo statement, final String template, final Container parent,
            boolean isNested, final double beginningBalance) {

        // Create the second step (from CSV) writers
        final QTWriter ofx = format.equals("csv")
                ? new CsvWriter(windowTitle, oStream, true, accountName, false, false, false)
                : new OfxWriter(windowTitle, oStream, statement, accountName,
                format, new ArrayList(), false, beginningBalance, false, false);
        // The intermediate data is always comma-separated (0x2c), matching the CsvWriter used in
        // stage one.
        DelimitedConverter csv = new DelimitedConverter(qtIn, windowTitle, (char) 0x2c, readUsDates,
                switchSign, new ArrayList(), template, isNested ? null : new TextCleaner(settings));
        // Log blocking is turned on around stage two. Messages sent with appendlnWarnEvenIfBlocked
        // still appear.
        log.block(true);
        reader = new ConvertWorker(csv);

        final ProgressWindow cont = new ProgressWindow(parent,
                reader, ofx, log, new PreviewConverter(reader, qtIn, windowTitle, format, this.parent, log, isNested));

        // The task is run and the stream closed here only when the job forces a synchronous run.
        // Otherwise the ProgressWindow drives it.
        if (job != null && job.forceOcr) {
            cont.runTask();
            try {
                oStream.close();
            } catch (IOException ex) {}
        }
        log.block(false);
    }

    /**
     * Write a file containing converted csv values
     * @param csv                    the file CSV data
     * @param oStream                the file output stream
     * @return                       TRUE if the file write succeeded
     */
    private static boolean writeBytes(final byte[] csv, final OutputStream oStream) {
        try {
            oStream.write(csv, 0, csv.length);
            oStream.close();
        } catch (IOException ex) {
            ex.printStackTrace();

            return false;
        }
        return true;
    }
}
