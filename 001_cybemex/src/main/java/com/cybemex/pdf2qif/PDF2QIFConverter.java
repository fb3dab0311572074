package com.cybemex.pdf2qif;

import com.cybemex.conv.ColumnSpec;
import com.cybemex.conv.CsvWriter;
import com.cybemex.conv.ColumnNames;
import com.cybemex.conv.PdfStatementConverter;
import com.cybemex.conv.QifWriter;
import com.cybemex.conv.ui.ColumnPreviewDialog;
import com.cybemex.conv.ui.RunOptions;
import com.cybemex.conv.ui.ConvertWorker;
import com.cybemex.conv.ui.ConverterWindow;
import com.cybemex.conv.ui.LogTextPane;
import com.cybemex.conv.ui.OutputFileWriter;
import com.cybemex.conv.ui.EmptyResultNotice;
import com.cybemex.conv.ui.ReadProgressPanel;
import com.cybemex.conv.ui.CsvResultNotice;
import com.cybemex.conv.ui.TextAreaOutputStream;
import com.cybemex.conv.util.AccountSettings;
import com.cybemex.conv.util.OptionsPDF;
import com.cybemex.conv.util.QTInput;
import com.cybemex.conv.util.ResultListener;
import com.cybemex.conv.util.TextCleaner;
import com.cybemex.util.Settings;
import com.cybemex.util.store.WindowFrame;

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

/** Converter methods for PDF to QIF conversion */
public final class PDF2QIFConverter implements ResultListener {
	private Settings settings;
	private LogTextPane log;
	private String frameTitle;
	private String title;					//title of converter box
	private String programName;
	private Container parentWindow;
	private ConvertWorker pipeline;				//bkg pipeline for background execution
	private RunOptions job;			//job for completing the background execution
	private boolean writeUsDates, doAccountName;	//write options of the job

	/** Creates a new PDF to QIF converter */
	public PDF2QIFConverter(String frameTitle, Container parentWindow, String title, String programName, Settings settings, LogTextPane log) {
		this.frameTitle = frameTitle;
		this.log = log;
		this.parentWindow = parentWindow;
		this.settings = settings;
		this.title = title;
		this.programName = programName;
	}

	/**
	 * Start processing when input file has been identified.
	 * @param forceVerbose
	 * @param e1 JFrame to use for dialog boxes
	 * @param s2 calling object
	 * @param t inputfile
	 */
	public final File convertFile(boolean forceVerbose, WindowFrame e1, ConverterWindow s2, File t) {
		// The job is kept in a field because onSummary, called after the read phase, continues the
		// same conversion.
		job = new RunOptions(forceVerbose, e1, s2, title, programName, t, settings, false);
		job.profile = s2.getOptions();
		job.pdfOptions = s2.getPdfOptions();
		// The PDF options take their account type from the convert options so both phases write
		// the same type.
		job.pdfOptions.accountType = job.profile.getAccountType();
		writeUsDates = true;
		job.ignoreErrors = false;
		doAccountName = true;
		if (settings!=null) {
			if (job.profile.getAccountId()!=null) settings.getStringOrDefault("AccountID", job.profile.getAccountId());
			if (job.profile.getAccountType()!=null) settings.getStringOrDefault("AccountType", job.profile.getAccountType());
			// Saved settings override the defaults set just above; with no settings, strict, not
			// dryRun, and overwrite stay in force.
			writeUsDates = settings.getBoolean("writeusdates", true);
			job.ignoreErrors = settings.getBoolean("switchsign", false);
			// With settings present the template defaults to "" rather than null.
			job.inputPath = settings.getString("Template", "");
			doAccountName  = settings.getBoolean("doQIFaccountname", true);
			job.pdfOptions.save(settings);
		}
		// Outside verbose mode an unaccepted FID check cancels before any file is opened; in
		// verbose mode the check runs after the preview instead.
		if (!job.overwrite && !OutputFileWriter.checkFid(parentWindow, "qif", job.profile.getFid())) return null;
		//Open input file;
		QTInput input = new QTInput(t, log);
		if (input.is==null) return null;
		//Open output file;
		job.reportSettings = new OutputFileWriter(input, "qif", parentWindow, log, false, false);
		// The input is closed here only because no output exists to carry the conversion on.
		if (job.reportSettings.outputStream==null) {
			input.close();
			return null;
		}
		//Input and output files open.  Convert the data!
		job.logStream = new ByteArrayOutputStream();
		// monitor is false, so the read runs in the background and results reach onSummary instead
		// of a returned summary.
		analyzeColumns(input, job.logStream, job.pdfOptions, s2.getTemplate(), writeUsDates, job.inputPath, parentWindow, false);
		return job.reportSettings.file;
	}

	/** Listener for transaction summary after read phase */
	@Override
	public void setResults(Integer[] results) {
		// Nothing is written when the read found no transactions.
		if (results[0].intValue()<=0) return;
		byte[] csv = job.logStream.toByteArray();
		boolean mappingRead = false;

		// Preview is forced in verbose mode or when the read found no debit column, so the user
		// can fix the mapping first.
		if (job.overwrite || results[3].intValue() == 0) {
			//Do automatic processing if dubious columns or debug mode
			if (!job.overwrite) log.appendlnWarnEvenIfBlocked("Column names need to be verified or reconfigured. Launching Preview mode to do that.");
			job.profile.setSwitchSign(results[2].intValue() > 0);
			ColumnPreviewDialog colDialog = new ColumnPreviewDialog(job.accountNumber, job.outputPath, job.inputFile.getPath(), job.parentWindow, job.settings, new ByteArrayInputStream(csv), job.inputPath, job.profile, true, false, "qif", results[4], job.pdfOptions.enabled, new Integer[] {results[5], results[6], results[7], results[8], results[9], results[10]});
			colDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			colDialog.setModal(true);
			// Cancelling the dialog drops the conversion with no QIF written.
			if (colDialog.showAndGetResult()==null) {
				return;
			}
			csv = colDialog.getOutputBytes();
			// Marks that the mapping came from the preview, which makes writeTransactions skip the
			// text cleaner.
			mappingRead = true;
			job.inputPath = colDialog.getColumnSpec();
			// The chosen mapping is saved as the template so the next run reuses it.
			if (job.settings!=null) job.settings.getStringOrDefault("Template", job.inputPath);
			job.profile = colDialog.getFileInfo();
			job.profile.save(job.settings);

			// After a manual mapping the sign is not flipped again in the write phase.
			job.ignoreErrors = false;
			if (job.overwrite && !OutputFileWriter.checkFid(parentWindow, "qif", job.profile.getFid())) return;
		}
		//Open input file;
		QTInput csvInput = new QTInput(csv, job.inputFile, log);
		// The output's base name and the run's date and account-name choices go to the writer.
		writeTransactions(csvInput, job.reportSettings.outputStream, job.reportSettings.getBaseName(), writeUsDates, doAccountName, job.ignoreErrors, job.profile, null, job.inputPath, parentWindow, mappingRead);
		((ConverterWindow) job.converter).setLastFile(job.inputFile);
	}

	/**
	 * Start processing
	 * @param inFileName
	 */
	public final File convertPath(String inFileName, OptionsPDF pdfOptions, String acctName, boolean strict, boolean overwrite, boolean swapSign, AccountSettings accountInfo, String outputFormat) {
		File t = new File(inFileName);
		if (!t.exists()) {
			log.append("Input file " + inFileName + " not found\n");
			return null;
		}
		//Open input file;
		QTInput input = new QTInput(t, log);
		if (input.is==null) return null;
		//Open output file;
		OutputFileWriter report = new OutputFileWriter(input, "qif", parentWindow, log, true, true);
		// Unlike convertFile, the opened input is not closed on this return.
		if (report.outputStream==null) return null;
		//Input and output files open.  Convert the data!
		convertTwoPass(input, report.outputStream, report.getBaseName(), pdfOptions, acctName, strict, overwrite, swapSign, accountInfo, null, outputFormat, parentWindow);
		return report.file;
	}

	/**
	 * Convert data from a URL.
	 * @param inFileName
	 * @param console log pane
	 */
	public final void convertUrl(String inFileName, JTextArea console, AccountSettings accountInfo) {
		//Open input stream
		InputStream hostInput = null;
		URL url;
		try {
			url = new URL(inFileName);
			// On failure hostInput stays null and the conversion below still runs with it.
			hostInput = url.openStream();
		} catch (MalformedURLException mue) {
			mue.printStackTrace();
			System.err.println("URL not valid");
		} catch (IOException ie) {
			ie.printStackTrace();
			System.err.println("Cannot open URL");
		}
		//Open output (result) stream;
		OutputStream filterOutput = new TextAreaOutputStream(console);
		//Input and output streams open.  Convert the data!
		convertTwoPass(new QTInput(hostInput, 0L, log), filterOutput, "Credit Card", new OptionsPDF(), "", true, true, false, accountInfo, null, null, null);
		try {
			filterOutput.flush();
		} catch (IOException ie) {
			System.out.println("IOException: " + ie.getMessage());
			ie.printStackTrace();
		}
	}

	/** Convert a file, presumably in tabular format, with 2-pass algorithm:
	 *  the input is first read into an intermediate .csv buffer, which is then converted to .qif.
	 * @param input Filtered reader for left-margin input
	 * @param output Output to which coverted result is written
	 * @param accountType Account type code to use on result
	 * @param accountInfo information for finding account
	 * @param outputFormat specification for table layout
	 */
	private void convertTwoPass(QTInput input, OutputStream output, String accountType, OptionsPDF pdfOptions, String acctName, boolean strict, boolean overwrite, boolean swapSign, AccountSettings accountInfo, ArrayList fieldSet, String outputFormat, Container parent) {
		//Step 1: Convert input to stage .csv form
		ByteArrayOutputStream intermediate = new ByteArrayOutputStream();
		Integer[] summary = analyzeColumns(input, intermediate, pdfOptions, acctName, strict, outputFormat, parent, true);
		// An empty read stops here before any QIF is written.
		if (summary[0].intValue()<=0) return;								//Before continuing let's make sure there is some output
		// Without a header or a debit column the columns can't be trusted, so nothing is written.
		if (!(summary[1].intValue() > 0) && summary[3].intValue() == 0) {
			log.appendlnError("Column configuration must be reconfigured.\nRun with Preview Mode to configure columns.\nNo Transactions were created.");
			// The pause keeps the error visible before a command-line run exits.
			ColumnSpec.sleepMillis(3000);
		} else {
			byte[] csv = intermediate.toByteArray();
			//Open input file;
			QTInput csvInput = new QTInput(csv, log);
			//Open output file;
			OutputFileWriter outputTarget = new OutputFileWriter(output);
			//Step 2: Convert intermediate .csv format to .qif output
			writeTransactions(csvInput, outputTarget.outputStream, accountType, strict, overwrite, swapSign, accountInfo, null, outputFormat, parent, false);
		}
	}

	/** Scan documents and analyze columns. This is the first phase of converting a PDF.
	 *  @param input Filtered reader for left-margin input
	 *  @param output Output to which stage 1 result is written
	 *  @param acctName Fallback in case not found in document
	 *  @param outputFormat specification for table layout
	 *  @param monitor run the conversion and return its summary if true
	 *  @return Caller should stop if transactionCount <= 0 returned; null if monitor is false
	 */
	private Integer[] analyzeColumns(QTInput input, OutputStream output, OptionsPDF pdfOptions, String acctName, boolean strict, String outputFormat, Container parent, boolean monitor) {

		// The message reports the date order used for reading, so mismatched dates can be traced
		// in the log.
		log.append("Reading dates in " + ConverterWindow.dateFormatName(pdfOptions.readUsDates)+".\n");
		PdfStatementConverter readerFilter = new PdfStatementConverter(input, frameTitle, pdfOptions, strict, outputFormat, acctName);
		CsvWriter csvWriter = new CsvWriter(frameTitle, output, strict, "PDF", false, false, false);
		ConvertWorker runner1 = new ConvertWorker(readerFilter);
    ReadProgressPanel si = new ReadProgressPanel(parent, runner1, csvWriter, log, new CsvResultNotice(runner1, frameTitle, input, parent, monitor ? null : this, settings));
		// The runner is set up either way; only in monitor mode is it run here and its summary
		// returned.
		if (monitor) {
			Integer[] summary = si.awaitResult();
			return summary;
		}
		// Returns null when monitor is false, so callers must not use the result in that case.
		return null;
	}

	/** Convert an input that is in cleaned up column format (intermediate .csv) to .QIF.
	 * @param input Filtered reader for left-margin input
	 * @param output Output to which coverted result is written
	 * @param accountType Account type code to use on result
	 * @param doAccountName True => use accountName instead of account ID
	 * @param swapSign TRUE to flip sign of all sums
	 * @param accountInfo information for finding account
	 * @param outputFormat specification for table layout
	 * @param forceOcr TRUE when the column mapping comes from the preview dialog; skips the text cleaner
	 */
	private void writeTransactions(QTInput input, OutputStream output, String accountType, boolean strict, boolean doAccountName, boolean swapSign, AccountSettings accountInfo, ArrayList fieldSet, String outputFormat, Container parent, boolean forceOcr) {
		//Open input file;
		ColumnNames readerFilter = new ColumnNames(input, frameTitle, ',', strict, swapSign, fieldSet, outputFormat, (forceOcr ? null : new TextCleaner(settings)));
		QifWriter qifWriter = new QifWriter(frameTitle, output, strict, doAccountName, true, accountInfo.getAccountId(), accountInfo.getAccountType(), accountType, false, false);
		// The log is blocked while the writer runs; warnings meant to show anyway use
		// appendlnWarnEvenIfBlocked.
		log.block(true);
		pipeline = new ConvertWorker(readerFilter);
    ReadProgressPanel si2 = new ReadProgressPanel(parent, pipeline, qifWriter, log,
    		new EmptyResultNotice(pipeline, input, frameTitle, "qif", parentWindow, log, forceOcr));

		// The writer is waited for and the output closed here when the job flag is set, and on
		// command-line runs (job is null), which exit next.
		if (job==null || job.debug) {
			si2.awaitResult();
			try {
				output.close();
			} catch (IOException e) {
				//ignore close failure
			}
		}
	}
}
