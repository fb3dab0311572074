/*
 * Runs a PDF bank statement through two passes. The first pass reads the PDF into CSV bytes held
 * in memory. The second pass parses those bytes by column and writes CSV or OFX-style output to
 * the chosen file. convertFile serves the window and keeps per-run state in context, which
 * setResults relies on; convertPath and convertUrl serve the command line, leave context null and
 * go through convertStream. When the first pass reports no usable column names, or
 * context.overwrite is set, setResults opens a column preview dialog before writing.
 */
package com.cybemex.pdf2ofx;

import com.cybemex.conv.ColumnNames;
import com.cybemex.conv.ColumnSpec;
import com.cybemex.conv.CsvWriter;
import com.cybemex.conv.OfxWriter;
import com.cybemex.conv.QTWriter;
import com.cybemex.conv.ui.ColumnPreviewDialog;
import com.cybemex.conv.ui.ConverterWindow;
import com.cybemex.conv.ui.ConvertWorker;
import com.cybemex.conv.ui.CsvResultNotice;
import com.cybemex.conv.ui.EmptyResultNotice;
import com.cybemex.conv.ui.LogTextPane;
import com.cybemex.conv.ui.OutputFileWriter;
import com.cybemex.conv.ui.ReadProgressPanel;
import com.cybemex.conv.ui.RunOptions;
import com.cybemex.conv.ui.TextAreaOutputStream;
import com.cybemex.conv.util.OptionsPDF;
import com.cybemex.conv.util.QTInput;
import com.cybemex.conv.util.ResultListener;
import com.cybemex.conv.util.TextCleaner;
import com.cybemex.conv.util.AccountSettings;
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

public final class PdfStatementConverter implements ResultListener {
	private LogTextPane logger;
	private String fileType;
	private String title;
	private String programName;
	private String appName;
	private Container parent;
	/**
	 * Worker for the second pass, kept from the last writeOutput call.
	 */
	private ConvertWorker reader;
	/**
	 * Per-run state for the window path; it stays null on the command-line paths, and writeOutput
	 * checks that to decide whether to wait and close the stream.
	 */
	private RunOptions context;
	private Settings options;

	public PdfStatementConverter(String title, Container parent, String outputFormat, String programName, String appName,
		Settings options, LogTextPane logger) {
		this.title = title;
		this.logger = logger;
		this.parent = parent;
		this.options = options;
		this.programName = programName;
		this.appName = appName;
		this.fileType = outputFormat.toLowerCase();
	}


	/**
	 * Its preconditions are checked in order: the identifier check (skipped in preview), a
	 * readable input, then an open output stream. Any failure returns null, and only the last
	 * failure closes the input first. The profile is a fresh csv profile when the output type is
	 * csv, and the window's own otherwise. When existingInput is true, the first pass is waited
	 * for and its results go straight to setResults; otherwise null comes back and this object is
	 * handed to the result notice.
	 */
	public final File convertFile(boolean previewMode, WindowFrame frame, ConverterWindow window, File inputFile, boolean existingInput) {
		context = new RunOptions(previewMode, frame, window, programName, appName, inputFile, options, existingInput);
		context.profile = fileType.equals("csv") ? new AccountSettings("csv") :window.getOptions();
		context.pdfOptions = window.getPdfOptions();
		context.pdfOptions.accountType = context.profile.getAccountType();
		// Stored preference keys map onto run flags: switchsign to ignoreErrors, csvstruct to
		// showProgress, and Template to the column spec kept in inputPath.
		if (options != null) {
			context.ignoreErrors = options.getBoolean("switchsign", false);
			context.showProgress = options.getBoolean("csvstruct", false);
			context.inputPath = options.getString("Template", "");
			context.profile.save(options);
			context.pdfOptions.save(options);
		}
		if (!previewMode && !OutputFileWriter.checkFid(parent, fileType, context.profile.getFid()))
			return null;

		QTInput input;
		if ((input = new QTInput(inputFile, logger)).is == null)
			return null;

		context.reportSettings = new OutputFileWriter(input, fileType, parent, logger, false, false);
		if ((context.reportSettings).outputStream == null) {
			input.close();
			return null;
		}

		context.logStream = new ByteArrayOutputStream();
		Integer[] results;
		if ((results = scanDates(input, context.logStream, context.pdfOptions, window.getTemplate(), context.inputPath, parent,
				existingInput)) != null)
			setResults(results);	
				
		// The chosen output file is returned even if setResults wrote nothing, and outside debug
		// mode the second pass is not waited for.
		return (context.reportSettings).file;
	}

	/**
	 * The results array is read as follows. Index 0 must be positive, or nothing is written. Index
	 * 3 equal to zero means the column names need checking. Index 2 above zero turns on sign
	 * switching. Indices 4 to 10 feed the preview. Index 9 is the starting balance in cents, so
	 * 12345 becomes 123.45.
	 */
	@Override
	public final void setResults(Integer[] results) {
		byte[] outputBytes = (context.logStream).toByteArray();
		if (results[0].intValue() <= 0)
			return;

		boolean overwrite = false;
		double startingBalance = results[9].intValue() / 100.0;
		
		// The preview path replaces the column spec, profile and balance with what the dialog
		// returns, then writes without text cleaning because overwrite becomes true.
		if (context.overwrite || results[3].intValue() == 0) {
			if (!context.overwrite)
				logger.appendlnWarnEvenIfBlocked("Column names need to be verified or reconfigured. Launching Preview mode to do that.");
			context.profile.setSwitchSign(results[2].intValue() > 0);
			ColumnPreviewDialog preview = new ColumnPreviewDialog(context.accountNumber, context.outputPath, context.inputFile.getPath(), context.parentWindow,
					context.settings, new ByteArrayInputStream(outputBytes), context.inputPath, context.profile, true, false, fileType,
					results[4], context.pdfOptions.enabled, new Integer[] {results[5], results[6], results[7], results[8], results[9], results[10]});
			preview.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
			preview.setModal(true);
			String btnPressed;
			// Closing the dialog without a button gives null and abandons the run with nothing
			// written.
			if ((btnPressed = preview.showAndGetResult()) == null)
				return;
			outputBytes = preview.getOutputBytes();
			// A save button opens a new csv output for the previewed bytes. Without the csvstruct
			// preference, the raw bytes go there and the run ends. Otherwise fileType switches to
			// csv on this object, so the write below and any later run on it produce CSV.
			if (btnPressed.toLowerCase().startsWith("save")) {
				context.reportSettings = new OutputFileWriter(new QTInput(outputBytes, context.inputFile, logger), "csv", parent, logger, false, true);
				if (!context.showProgress) {
					writeBytes(outputBytes, (context.reportSettings).outputStream);
					return;
				}
				fileType = "csv";
			}

			context.inputPath = preview.getColumnSpec();
			if (context.settings != null)
				context.settings.getStringOrDefault("Template", context.inputPath);
			context.profile = preview.getFileInfo();
			context.profile.save(context.settings);
			context.ignoreErrors = false;
			startingBalance =  preview.getStartingBalance();
			// The identifier is checked again on overwrite runs because the profile was just
			// replaced by the dialog's result.
			if (context.overwrite && !OutputFileWriter.checkFid(parent, fileType, context.profile.getFid()))
				return;
			overwrite = true;
		}
		
		writeOutput(new QTInput(outputBytes, context.inputFile, logger), (context.reportSettings).outputStream, (context.reportSettings).getBaseName(),
			context.pdfOptions.readUsDates, context.ignoreErrors,
			context.profile,
			context.inputPath, parent, overwrite
			, startingBalance
			);
		context.converter.copyLicense(context.inputFile, (context.reportSettings).file);
	}

	/**
	 * Does a command-line conversion of a local file. Unlike convertFile, it always checks the
	 * identifier and always waits for the first pass through convertStream. A missing file is
	 * logged and gives null.
	 */
	public final File convertPath(String inputPath, OptionsPDF pdfOptions, String template, boolean ignoreErrors, AccountSettings profile,
					String columnSpec) {
		File inputFile;
		if ((inputFile = new File(inputPath)).exists()) {
			if (!OutputFileWriter.checkFid(parent, fileType, profile.getFid()))
				return null;
			QTInput input;
			if ((input = new QTInput(inputFile, logger)).is == null)
				return null;
			OutputFileWriter reportSettings;
			if ((reportSettings = new OutputFileWriter(input, fileType, parent, logger, true, false)).outputStream == null) {
				return null;
			}

			convertStream(input, reportSettings.outputStream, reportSettings.getBaseName(), pdfOptions, template, ignoreErrors, profile,
					columnSpec, parent);
			return reportSettings.file;
		}

		logger.append(new StringBuilder("Input file ").append(inputPath).append(" not found\n").toString());

		return null;
	}

	/**
	 * Converts a statement fetched from a URL and writes the output into the given text area
	 * instead of a file. A malformed URL or a failed open prints a stack trace and returns without
	 * converting.
	 */
	public final void convertUrl(String urlAddress, AccountSettings profile, JTextArea outputField) {
		InputStream urlStream;

		try {
			URL url;

			urlStream = (url = new URL(urlAddress)).openStream();
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
			System.err.println("URL not valid");
			return;
		} catch (IOException ex) {
			ex.printStackTrace();
			System.err.println("Cannot open URL");
			return;
		}
		OutputStream outputStream = new TextAreaOutputStream(outputField);
		// Uses default PDF options, the fixed base name Credit Card, no template, no column spec
		// and a null parent for the writing pass.
		convertStream(
			new QTInput(urlStream, 0L, logger), outputStream, "Credit Card", new OptionsPDF(), "", false,
				profile,
				null, null);

		// The text-area stream is flushed but not closed once conversion returns.
		try {
			outputStream.flush();
		} catch (IOException ex) {
			System.out.println(new StringBuilder("IOException: ").append(ex.getMessage()).toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Both command-line paths share this method. It waits for the first pass, then writes only if
	 * index 0 is positive and either index 1 or index 3 is positive; if index 0 is positive but
	 * both of those are zero, the user is told to use Preview mode.
	 */
	private void convertStream(QTInput input, OutputStream outputStream, String handlerName, OptionsPDF pdfOptions, String handlerQname, boolean ignoreErrors, AccountSettings profile, String inputPath,
		Container parent) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Integer[] results;
		// The first pass gets this.parent rather than the parent argument, so it still has a
		// window when convertUrl passes null.
		if ((results = scanDates(input, baos, pdfOptions, handlerQname, inputPath, this.parent, true))[0].intValue() > 0) {
			if (results[1].intValue() > 0 || results[3].intValue() > 0) {
				byte[] outputBytes = baos.toByteArray();
				double startingBalance = 0;
				// The length check keeps a short results array from throwing; the balance then
				// stays 0.
				if (results.length > 9)
					startingBalance = results[9].intValue() / 100.0;
				writeOutput(new QTInput(outputBytes, logger), outputStream, handlerName, pdfOptions.readUsDates, ignoreErrors,
						profile,
						inputPath, parent, false, startingBalance);
			} else {
				logger.appendlnError("Column configuration must be reconfigured.\nRun with Preview Mode to configure columns.\nNo Transactions were created.");
				// Pauses three seconds after the error, since on the command line ConverterApp
				// exits right after this returns.
				ColumnSpec.sleepMillis(3000);
			}
		}
	}

	/**
	 * In the first pass, the PDF reader feeds a CsvWriter that fills outputStream with CSV. With
	 * reportResults true, it blocks and returns the result counts. With false, it returns null at
	 * once and gives this object to the CsvResultNotice instead of null.
	 */
	private Integer[] scanDates(QTInput input, OutputStream outputStream, OptionsPDF pdfOptions, String handlerName, String inputPath, Container parent,
			boolean reportResults) {
		logger.append(new StringBuilder("Reading dates in ").append(ConverterWindow.dateFormatName(pdfOptions.readUsDates)).append(
			".\n").toString());
		CsvWriter writer = new CsvWriter(title, outputStream, pdfOptions.readUsDates, "PDF", false, false, false);
		// The reader class shares this class's simple name, so it is written fully qualified.
		com.cybemex.conv.PdfStatementConverter reader;
		reader = new com.cybemex.conv.PdfStatementConverter(input, title, pdfOptions, pdfOptions.readUsDates, inputPath, handlerName);
		ConvertWorker worker = new ConvertWorker(reader);
		ReadProgressPanel progress = new ReadProgressPanel(parent, worker, writer, logger, new CsvResultNotice(worker, title, input, parent,
				reportResults ? null : this, options));
		return reportResults ? progress.awaitResult() : null;
	}

	private void writeOutput(QTInput input, OutputStream outputStream, String inputName, boolean readUsDates, boolean ignoreErrors, AccountSettings profile,
		String columnSpec, Container parent, boolean skipCleanTrans, double startingBalance) {
		// In the second pass, ColumnNames parses the comma-separated bytes with the given column
		// spec. The writer is a CsvWriter when fileType is csv; otherwise it is an OfxWriter given
		// fileType as its output type and the starting balance.
		QTWriter writer = fileType.equals("csv") ? new CsvWriter(title, outputStream, true, inputName, false, false, false) 
				: new OfxWriter(title, outputStream, profile, inputName, fileType, new ArrayList<>(), false, startingBalance, false, false);
		ColumnNames columnNames = new ColumnNames(input, title, ',', readUsDates, ignoreErrors, new ArrayList<>(), columnSpec,
				skipCleanTrans ? null : new TextCleaner(options));
		// The log is blocked while the writing pass is set up and unblocked at the end, whether or
		// not that pass is waited for.
		logger.block(true);
		reader = new ConvertWorker(columnNames);
		ReadProgressPanel progress = new ReadProgressPanel(parent, reader, writer, logger, 
				new EmptyResultNotice(reader, input, title, fileType, this.parent, logger, skipCleanTrans));
		// In debug mode, and on the command line (no context) where the program exits next, this
		// waits for the writer and closes the stream itself.
		if (context == null || context.debug) {
			progress.awaitResult();
			try {
				outputStream.close();
			} catch (IOException ignore) {
			}
		}
		logger.block(false);
	}

	/**
	 * Writes the whole array and closes the stream; an IOException is printed and gives false.
	 */
	private static boolean writeBytes(byte[] bytes, OutputStream outputStream) {
		try {
			outputStream.write(bytes, 0, bytes.length);
			outputStream.close();
			return true;
		} catch (IOException ex) {
			ex.printStackTrace();
			return false;
		}
	}
}
