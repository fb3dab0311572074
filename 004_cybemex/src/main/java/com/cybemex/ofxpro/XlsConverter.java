package com.cybemex.ofxpro;

import com.cybemex.conv.ExcelImporter;
import com.cybemex.conv.OfxWriter;
import com.cybemex.conv.ui.ConvertWorker;
import com.cybemex.conv.ui.ConverterWindow;
import com.cybemex.conv.ui.LogTextPane;
import com.cybemex.conv.ui.OutputFileWriter;
import com.cybemex.conv.ui.ReadProgressPanel;
import com.cybemex.conv.ui.TextAreaOutputStream;
import com.cybemex.conv.ui.TrialNotice;
import com.cybemex.conv.util.AccountSettings;
import com.cybemex.conv.util.QTInput;
import com.cybemex.util.Settings;
import com.cybemex.util.store.WindowFrame;

import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JTextArea;

/**
 *	Container class for conversion of selected Excel files.
 */

public final class XlsConverter {
	// Message panel for errors/warnings
	private LogTextPane messageLog;
	private String title;						// Title of this product
	private String productType;					// One of ofx, qfx or qbo
	private Container parent;					// Invoking object
	private Settings options;

	public XlsConverter (final String title, final Container parent,
			final String productType, final Settings options, final LogTextPane messages) {
		this.title = title;
		messageLog = messages;
		this.parent = parent;
		// Stored in lower case, so "QBO" from the launcher and "qbo" give the same output type.
		this.productType = productType.toLowerCase();
		this.options = options;
	}

	/**
	 * Converts selected worksheet to the product's output format.
	 * @param frame			Top-level container
	 * @param session		Main GUI panel 
	 * @param inputFile		To process
	 * @return				File if created, else null
	 */
	public final File convertWorkbook(final WindowFrame frame,
			final ConverterWindow session, final File inputFile) {
		File qfxfile;
		
		// Prompt user to select a worksheet
		final int chosen = ExcelImporter.chooseSheet(inputFile, frame, messageLog);
		// A negative result from chooseSheet is taken to mean there is no usable worksheet.
		if (chosen < 0) {
			messageLog.appendlnError("No worksheets found in Excel file");
			System.out.println("No worksheets found in Excel file");
			return null;
		}
		
		String template = null;
		final AccountSettings options = session.getOptions();
		
		boolean readUsDates = true;
		boolean switchSign = false;
		boolean decomposeSplits = false;
		if (this.options != null) {
			// The current account settings are written into the stored preferences before they are
			// read back.
			options.save(this.options);
			readUsDates = this.options.getBoolean("readusdates", true);
			switchSign = this.options.getBoolean("switchsign", false);
			template = this.options.getString("Template", null);
			decomposeSplits = this.options.getBoolean("decomposesplits", false);
		}
		
		// Sheets chosen in the GUI are read without a header row; the command line passes true.
		qfxfile = convertSheets(inputFile, false, chosen, readUsDates,
				switchSign, decomposeSplits, options, template);
		session.setLastFile(inputFile);
		return qfxfile;
	}

	/**
	 * <p>Converts a spreadsheet file from a URL.
	 * @param urlPath		Source path
	 * @param accountOptions Settings to apply
	 * @param messages	Status/error panel
	 */
	public final void convertUrl(final String urlPath, final AccountSettings accountOptions,
			final JTextArea messages) {
		InputStream is = null;

		try {
			final URL url = new URL(urlPath);
			is = url.openStream();
		}
		catch (final MalformedURLException mue) {
			mue.printStackTrace();
			System.err.println("URL not valid");
			return;
		}
		catch (final IOException ioe) {
			ioe.printStackTrace();
			System.err.println("Cannot open URL");
			return;		}
		
		final TextAreaOutputStream logStream = new TextAreaOutputStream(messages);		
		final QTInput infile = new QTInput(is, 0, messageLog);
		final OutputFileWriter outStream = new OutputFileWriter(logStream);
		// Output goes to the message area instead of a file: sheet 0, US dates, no sign switch or
		// splits, empty template.
		// Only the command line converts a URL, and the program exits next, so this waits.
		runConversion(infile, outStream, "url file", 0, true, false, false, accountOptions, "", null).awaitResult();
	}
	
	/** Converts a Microsoft Excel workbook to the product's output format.
	 * (Already checked to ensure this is an XLS or XLSX file).
	 * @param infile			Source file
	 * @param hasHeader			Has header row
	 * @param chosen 			Sheet to process
	 * @param readUsDates		Dates in US order?
	 * @param switchSign		Reverse sign?
	 * @param decomposeSplits	Enumerate split transactions
	 * @param options			Settings to apply
	 * @param template			Name of template to apply
	 * 
	 * @return 					Reference to output file
	 */
	public final File convertSheets(final File infile, final boolean hasHeader, final int chosen,
			final boolean readUsDates, final boolean switchSign, final boolean decomposeSplits,
			final AccountSettings options, final String template) {
		// If attempting to create OFX or QFX, check that FID exists, else quit
		if (OutputFileWriter.checkFid(parent, productType, options.getFid()) == false)
			return null;
		
	 	// A null stream means the file could not be opened and nothing is written.
	 	final QTInput inFile = new QTInput(infile, messageLog);
	 	if (inFile.is == null)
	 		return null;
	 	
		String filename = infile.getName();
		// ".xls" also matches inside ".xlsx", so the fallback only runs when neither is present;
		// pos is then -1 and substring throws.
		int pos = filename.toLowerCase().lastIndexOf(".xls");
		if (pos < 0)
			pos = filename.toLowerCase().lastIndexOf(".xlsx");
		// For example, "march.xlsx" gives the base name "march" for output and labels.
		final String freeformat = filename.substring(0, pos);
		OutputFileWriter outFile = new OutputFileWriter(inFile, freeformat, productType, parent, messageLog,
				hasHeader, false);
		// A null stream means no output file could be created, so the method returns before
		// converting.
		if (outFile.outputStream == null)
			return null;
		
		final ReadProgressPanel runner = runConversion(inFile, outFile, freeformat, chosen, readUsDates,
				switchSign, decomposeSplits, options, template, parent);
		// The command line waits for the worker, as the program exits next.
		if (hasHeader)
			runner.awaitResult();
		// Without a wait the worker may still be writing the returned file.
		return outFile.file;
	}

	/**
	 * <p>Executes a conversion of a worksheet.
	 * 
	 * @param infile 		Input file data
	 * @param outFile 		Output file
	 * @param freeformat	Label for transactions
	 * @param chosen 		Selected worksheet
	 * @param readUsDates	US sequence for input dates?
	 * @param switchSign	Reverse debit/credit?
	 * @param decomposeSplits Enumerate split transactions?
	 * @param options		Settings to apply
	 * @param template      Name of template to apply
	 * @param panel			Parent container for the progress panel
	 */
	private ReadProgressPanel runConversion(final QTInput infile, final OutputFileWriter outFile,
				final String freeformat, final int chosen, final boolean readUsDates,
				final boolean switchSign, final boolean decomposeSplits,
				final AccountSettings options, final String template, final Container panel) {

		final OfxWriter converter =
				new OfxWriter(title, outFile.outputStream, options, freeformat,
						productType, null, decomposeSplits, 0.0, false, false);
		final ExcelImporter process =
				new ExcelImporter(infile, chosen, title, readUsDates, switchSign, template);
		
		final ConvertWorker worker = new ConvertWorker(process);
		// The trial notice gets the worker, so it can act on the conversion before or while it
		// runs.
		final TrialNotice trial = new TrialNotice(worker, messageLog, infile, title, productType, false, parent);
		// Builds the progress panel, which runs the conversion; the caller may wait on it.
		return new ReadProgressPanel(panel, worker, converter, messageLog, trial);
	}
}
