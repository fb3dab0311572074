package com.cybemex.pdf2qif;

import com.cybemex.conv.ColumnDef;
import com.cybemex.conv.CsvWriter;
import com.cybemex.conv.DelimitedConverter;
import com.cybemex.conv.PdfStatementConverter;
import com.cybemex.conv.QifWriter;
import com.cybemex.conv.gui.ColumnPreviewDialog;
import com.cybemex.conv.gui.ConversionJob;
import com.cybemex.conv.gui.ConvertWorker;
import com.cybemex.conv.gui.ConverterWindow;
import com.cybemex.conv.gui.ImportStatus;
import com.cybemex.conv.gui.OutputFileWriter;
import com.cybemex.conv.gui.PreviewConverter;
import com.cybemex.conv.gui.ImportRunner;
import com.cybemex.conv.gui.PdfReaderTask;
import com.cybemex.conv.gui.TextAreaOutputStream;
import com.cybemex.conv.util.AccountInfo;
import com.cybemex.conv.util.OptionsPDF;
import com.cybemex.conv.util.QTInput;
import com.cybemex.conv.util.SummaryListener;
import com.cybemex.conv.util.TextCleaner;
import com.cybemex.conv.util.OutputTarget;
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

/** Converter methods for PDF to QIF conversion */
public final class PDF2QIFConverter implements SummaryListener {
	private PrefStore settings;
	private ImportStatus log;
	private String frameTitle;
	private String title;					//title of converter box
	private String programName;
	private Container parentWindow;
	private ConvertWorker pipeline;				//bkg pipeline for background execution
	private ConversionJob job;			//job for completing the background execution

	/** Creates a new PDF to QIF converter */
	public PDF2QIFConverter(String frameTitle, Container parentWindow, String title, String programName, PrefStore settings, ImportStatus log) {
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
	public final File convertFile(boolean forceVerbose, BaseFrame e1, ConverterWindow s2, File t) {
		// The job is kept in a field because onSummary, called after the read phase, continues the
		// same conversion.
		job = new ConversionJob(forceVerbose, e1, s2, title, programName, t, settings, false);
		job.statement = s2.getConvertOptions();
		job.pdfOptions = s2.getPdfOptions();
		// The PDF options take their account type from the convert options so both phases write
		// the same type.
		job.pdfOptions.accountType = job.statement.getAccountType();
		job.strict = true;
		job.dryRun = false;
		job.overwrite = true;
		if (settings!=null) {
			if (job.statement.getAccountId()!=null) settings.putString("AccountID", job.statement.getAccountId());
			if (job.statement.getAccountType()!=null) settings.putString("AccountType", job.statement.getAccountType());
			// Saved settings override the defaults set just above; with no settings, strict, not
			// dryRun, and overwrite stay in force.
			job.strict = settings.getBoolean("writeusdates", true);
			job.dryRun = settings.getBoolean("switchsign", false);
			// With settings present the template defaults to "" rather than null.
			job.outputFormat = settings.getString("Template", "");
			job.overwrite  = settings.getBoolean("doQIFaccountname", true);
			job.pdfOptions.save(settings);
		}
		// Outside verbose mode an unaccepted FID check cancels before any file is opened; in
		// verbose mode the check runs after the preview instead.
		if (!job.verbose && !OutputFileWriter.checkFid(parentWindow, "qif", job.statement.getFid())) return null;
		//Open input file;
		QTInput input = new QTInput(t, log);
		if (input.is==null) return null;
		//Open output file;
		job.report = new OutputFileWriter(input, "qif", parentWindow, log, false, false);
		// The input is closed here only because no output exists to carry the conversion on.
		if (job.report.outputStream==null) {
			input.close();
			return null;
		}
		//Input and output files open.  Convert the data!
		job.outputBuffer = new ByteArrayOutputStream();
		// monitor is false, so the read runs in the background and results reach onSummary instead
		// of a returned summary.
		analyzeColumns(input, job.outputBuffer, job.pdfOptions, s2.getAccountName(), job.strict, job.outputFormat, parentWindow, false);
		return job.report.outputFile;
	}

	/** Listener for transaction summary after read phase */
	@Override
	public void onSummary(TransactionSummary summary) {
		// Nothing is written when the read found no transactions.
		if (summary.transactionCount<=0) return;
		byte[] csv = job.outputBuffer.toByteArray();
		boolean mappingRead = false;

		// Preview is forced in verbose mode or when the read found no debit column, so the user
		// can fix the mapping first.
		if (job.verbose || !summary.includeDebits) {
			//Do automatic processing if dubious columns or debug mode
			if (!job.verbose) log.appendlnWarnEvenIfBlocked("Column names need to be verified or reconfigured. Launching Preview mode to do that.");
			job.statement.setSwitchSign(summary.includeCredits);
			ColumnPreviewDialog colDialog = new ColumnPreviewDialog(job.description, job.outputName, job.inputFile.getPath(), job.progress, job.settings, new ByteArrayInputStream(csv), job.outputFormat, job.statement, true, false, "qif", job.pdfOptions.debugMode, summary);
			colDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			colDialog.setModal(true);
			// Cancelling the dialog drops the conversion with no QIF written.
			if (colDialog.showDialog()==null) {
				return;
			}
			csv = colDialog.toCsvBytes();
			// Marks that the mapping came from the preview, which makes writeTransactions skip the
			// text cleaner.
			mappingRead = true;
			job.outputFormat = colDialog.getMappingSpec();
			// The chosen mapping is saved as the template so the next run reuses it.
			if (job.settings!=null) job.settings.putString("Template", job.outputFormat);
			job.statement = colDialog.getSettings();
			job.statement.save(job.settings);

			// After a manual mapping the sign is not flipped again in the write phase.
			job.dryRun = false;
			if (job.verbose && !OutputFileWriter.checkFid(parentWindow, "qif", job.statement.getFid())) return;
		}
		//Open input file;
		QTInput csvInput = new QTInput(csv, job.inputFile, log);
		// The account type comes from the output writer, not from the user's options.
		writeTransactions(csvInput, job.report.outputStream, job.report.getAccountType(), job.strict, job.overwrite, job.dryRun, job.statement, null, job.outputFormat, parentWindow, mappingRead);
		job.format.convert(job.inputFile);
	}

	/**
	 * Start processing
	 * @param inFileName
	 */
	public final File convertPath(String inFileName, OptionsPDF pdfOptions, String acctName, boolean strict, boolean overwrite, boolean swapSign, AccountInfo accountInfo, String outputFormat) {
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
		convertTwoPass(input, report.outputStream, report.getAccountType(), pdfOptions, acctName, strict, overwrite, swapSign, accountInfo, null, outputFormat, parentWindow);
		return report.outputFile;
	}

	/**
	 * Convert data from a URL.
	 * @param inFileName
	 * @param console log pane
	 */
	public final void convertUrl(String inFileName, JTextArea console, AccountInfo accountInfo) {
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
	private void convertTwoPass(QTInput input, OutputStream output, String accountType, OptionsPDF pdfOptions, String acctName, boolean strict, boolean overwrite, boolean swapSign, AccountInfo accountInfo, ArrayList fieldSet, String outputFormat, Container parent) {
		//Step 1: Convert input to stage .csv form
		ByteArrayOutputStream intermediate = new ByteArrayOutputStream();
		TransactionSummary summary = analyzeColumns(input, intermediate, pdfOptions, acctName, strict, outputFormat, parent, true);
		// An empty read stops here before any QIF is written.
		if (summary.transactionCount<=0) return;								//Before continuing let's make sure there is some output
		// Without a header or a debit column the columns can't be trusted, so nothing is written.
		if (!summary.hasHeader && !summary.includeDebits) {
			log.appendlnError("Column configuration must be reconfigured.\nRun with Preview Mode to configure columns.\nNo Transactions were created.");
			// The pause keeps the error visible before a command-line run exits.
			ColumnDef.pause(3000);
		} else {
			byte[] csv = intermediate.toByteArray();
			//Open input file;
			QTInput csvInput = new QTInput(csv, log);
			//Open output file;
			OutputTarget outputTarget = new OutputTarget(output, "qif");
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
	private TransactionSummary analyzeColumns(QTInput input, OutputStream output, OptionsPDF pdfOptions, String acctName, boolean strict, String outputFormat, Container parent, boolean monitor) {

		// The message reports the date order used for reading, so mismatched dates can be traced
		// in the log.
		log.append("Reading dates in " + ConverterWindow.describeDateFormat(pdfOptions.readUsDates)+".\n");
		PdfStatementConverter readerFilter = new PdfStatementConverter(input, frameTitle, pdfOptions, strict, outputFormat, acctName);
		CsvWriter csvWriter = new CsvWriter(frameTitle, output, strict, "PDF", false, false, false);
		ConvertWorker runner1 = new ConvertWorker(readerFilter);
    ImportRunner si = new ImportRunner(parent, runner1, csvWriter, log, new PdfReaderTask(runner1, frameTitle, input, parent, this, settings));
		// The runner is set up either way; only in monitor mode is it run here and its summary
		// returned.
		if (monitor) {
			TransactionSummary summary = si.run();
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
	private void writeTransactions(QTInput input, OutputStream output, String accountType, boolean strict, boolean doAccountName, boolean swapSign, AccountInfo accountInfo, ArrayList fieldSet, String outputFormat, Container parent, boolean forceOcr) {
		//Open input file;
		DelimitedConverter readerFilter = new DelimitedConverter(input, frameTitle, ',', strict, swapSign, fieldSet, outputFormat, (forceOcr ? null : new TextCleaner(settings)));
		QifWriter qifWriter = new QifWriter(frameTitle, output, strict, doAccountName, true, accountInfo.getAccountId(), accountInfo.getAccountType(), accountType, false, false);
		// The log is blocked while the writer runs; warnings meant to show anyway use
		// appendlnWarnEvenIfBlocked.
		log.block(true);
		pipeline = new ConvertWorker(readerFilter);
    ImportRunner si2 = new ImportRunner(parent, pipeline, qifWriter, log,
    		new PreviewConverter(pipeline, input, frameTitle, "qif", parentWindow, log, forceOcr));

		// The writer runs and the output closes here only when the job flag is set; job is null on
		// command-line runs.
		if (job!=null && job.forceOcr) {
			si2.run();
			try {
				output.close();
			} catch (IOException e) {
				//ignore close failure
			}
		}
	}
}
