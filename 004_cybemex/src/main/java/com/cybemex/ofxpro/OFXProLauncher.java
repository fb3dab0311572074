/*
 * Builds the converter window, loads saved preferences into fields and option objects, and then
 * works in one of two modes. With a conversion name and a path or URL on the command line, it runs
 * that single conversion, saves the log and exits the program. Otherwise it stays open and handles
 * the "Convert" command: each chosen file is routed by extension to a converter, and the output
 * files are merged by type. The preference-derived fields are set once in the constructor and read
 * by both paths.
 */
package com.cybemex.ofxpro;

import com.cybemex.conv.ColumnSpec;
import com.cybemex.conv.ui.ButtonFileChooser;
import com.cybemex.conv.ui.ConverterWindow;
import com.cybemex.conv.ui.LogPanel;
import com.cybemex.conv.util.OptionsClean;
import com.cybemex.conv.util.OptionsPDF;
import com.cybemex.conv.util.UiSettings;
import com.cybemex.csv2ofx.CSV2OFXConverter;
import com.cybemex.ofx2csv.OFX2CSVConverter;
import com.cybemex.pdf2csv.FileConverter;
import com.cybemex.pdf2ofx.PdfStatementConverter;
import com.cybemex.qif2csv.Qif2csvConverter;
import com.cybemex.qif2ofx.Qif2ofxConverter;
import com.cybemex.util.Settings;
import com.cybemex.util.store.WindowFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

/**
 * <p>Controller class for Convert Pro app.
 */

public final class OFXProLauncher implements ActionListener {
	private WindowFrame	frame;
	private LogPanel output;
	private ConverterWindow session;				// Main GUI panel
	private Settings options;			// GUI configuration settings
	private String title;				// Title of this product
	private String productCode;			// Product ID string
	private boolean readUsDates = true;			// Should dates use US conventions?
	private boolean switchSign = false;
	private boolean writeUsDates;		// Should output dates use US conventions?
	private boolean decomposeSplits = false;
	private boolean csvStruct = false;
	private String template= null;		// User-selected template to use
	private static String productType = "ofx";	// ofx|qfx|qbo

	public OFXProLauncher(final String[] args) {
		// Set options based on the target product extension
		/* If running OFXPro class and QTQBO class is present,
		 * this is a QBOPro app.
		 */
		try {
			// The mere presence of this class on the classpath switches the product type to "qbo";
			// a missing class leaves "ofx".
			final Class<?> qboClass = Class.forName("com.cybemex.include.QTQBO");
			if (qboClass != null)
				productType = "qbo";
		} catch (final ClassNotFoundException e) {}
		
		/* If running OFXPro class and environment variable QTPRODUCTDEST is set,
		 * use this as the product type.
		 */
		try {
			// The environment variable overrides the class check, lowercased, so "QFX" becomes
			// "qfx"; any failure reading it is ignored.
			if (System.getenv("QTPRODUCTDEST") != null)
				productType = System.getenv("QTPRODUCTDEST").toLowerCase();
		} catch (final Exception e) {}
		
		// For example, productType "qbo" gives the title "2qbo Convert Pro" and the product code
		// "2qbopro", which is also the key for the preferences.
		title = "2" + productType + " Convert Pro";
		productCode = "2" + productType + "pro";
	
		// The result may be null; the block below checks for that before reading any preference.
		options = UiSettings.openPreferences(productCode);
		
		// Set destination string (Quicken vs. QuickBooks) based on file type
		String destination = "Destination";
    	if (productType.equals("qfx"))
    		destination = "Quicken";
    	else if (productType.equals("qbo"))
    		destination = "QuickBooks";
    	
		// This launcher is passed as the listener, so its actionPerformed receives the window's
		// commands.
		session = new ConverterWindow(args, title, productCode, VersionInfo.VERSION,
			"xxx", productType, true, true, true,
			destination + " Account Info",
			options, this);
		output = session.getLogPanel();
		frame = session.getFrame();
		
		// Adjust settings as per configuration/preference object
		final OptionsPDF pdfOptions = new OptionsPDF();
		final OptionsClean optionsClean = new OptionsClean();
		// Without preferences the field initializers stand: US input dates, no sign switch, no
		// split decomposition, and writeUsDates false.
		if (options != null) {
			readUsDates = options.getBoolean("readusdates", true);
			writeUsDates = options.getBoolean("writeusdates", true);
			decomposeSplits = options.getBoolean("decomposesplits", false);
			switchSign = options.getBoolean("switchsign", false);
			session.getOptions().load(options);
			template = options.getString("Template", null);
			pdfOptions.load(options);
			// The PDF options take their account type from the session's account settings loaded
			// just above, so the load must come first.
			pdfOptions.accountType = session.getOptions().getAccountType();
			csvStruct = options.getBoolean("csvstruct", false);
		}
		session.applyOptions(pdfOptions, optionsClean);
		
		// Support command-line arguments
		if (args.length > 1 && !args[0].equals("-console")) {
			// Command-line mode needs at least two arguments, with a first one other than
			// "-console": args[0] names the conversion and args[1] a path or URL. outputFile stays
			// null for URLs or an unmatched name.
			File outputFile = null;	
			// Conversion names are compared case-insensitively against the product type, so with
			// "qfx" both "pdf2qfx" and "PDF2QFX" match.
			final String typeUC = productType.toUpperCase();
			
			// PDF2CSV is taken here only when csvStruct is set, giving structured CSV from the
			// statement converter. Otherwise it falls through to the plain FileConverter branch at
			// the end, since only the first matching branch runs.
			if (args[0].equalsIgnoreCase("PDF2" + typeUC) || (args[0].equalsIgnoreCase("PDF2CSV") && csvStruct)) {
				pdfOptions.readUsDates = readUsDates;
				final String toType = args[0].equalsIgnoreCase("PDF2CSV")? "csv" : productType;
				final PdfStatementConverter pdfConverter =
						new PdfStatementConverter(frame.getTitle(), frame, toType, title, productCode,
								options, output.logPane);
				// A URL source writes its result into the results area instead of a file, so no
				// output file is recorded.
				if (args[1].matches("https?://.*"))
					pdfConverter.convertUrl(args[1], session.getOptions(), output.resultsArea);
				else
					outputFile = pdfConverter.convertPath(args[1], pdfOptions, session.getTemplate(),
							switchSign, session.getOptions(), template);
			}
			else if (args[0].equalsIgnoreCase("CSV2" + typeUC)) {
				final CSV2OFXConverter csvConverter =
						new CSV2OFXConverter(frame.getTitle(), frame,
								productType, title, productCode, options, output.logPane);
				if (args[1].matches("https?://.*"))
					csvConverter.convertUrl(args[1], session.getOptions(), null, output.resultsArea);
				else
					outputFile = csvConverter.convertPath(args[1], ',', readUsDates, switchSign,
							decomposeSplits, session.getOptions(), null, template, true);
			}
			else if (args[0].equalsIgnoreCase("QIF2" + typeUC)) {
				final Qif2ofxConverter qifConverter =
						new Qif2ofxConverter(frame.getTitle(), frame, productType,
								options, output.logPane);
				if (args[1].matches("https?://.*"))
					qifConverter.convertUrl(args[1], session.getOptions(), output.resultsArea);
				else
					outputFile = qifConverter.convertPath(args[1], readUsDates, session.getOptions());
			}
			else if (args[0].equalsIgnoreCase("QIF2CSV")) {
				final Qif2csvConverter qifConverter =
						new Qif2csvConverter(frame.getTitle(), frame, options, output.logPane);
				if (args[1].matches("https?://.*"))
					qifConverter.convertUrl(args[1], output.resultsArea);
				else
					outputFile = qifConverter.convertPath(args[1], readUsDates, decomposeSplits, writeUsDates, true);
			}
			else if (args[0].equalsIgnoreCase(typeUC + "2CSV")) {
				final OFX2CSVConverter csvConverter =
						new OFX2CSVConverter(frame.getTitle(), frame, productType, options, output.logPane);
				if (args[1].matches("https?://.*"))
					csvConverter.convertUrl(args[1], output.resultsArea);
				else
					outputFile = csvConverter.convertPath(args[1], writeUsDates, true);
			}
			else if (args[0].equalsIgnoreCase("XLS2" + typeUC)) {
				final XlsConverter xlsConverter =
						new XlsConverter(frame.getTitle(), frame, productType, options, output.logPane);
				// The sheet index is the third argument; without it only an error is logged.
				if (args[1].matches("https?://.*"))
					xlsConverter.convertUrl(args[1], session.getOptions(), output.resultsArea);
				else if (args.length < 3)
					output.logPane.append("ERROR: A sheet index must be given after the file name.\n");
				else
					outputFile = xlsConverter.convertSheets(new File(args[1]), true, Integer.parseInt(args[2]), readUsDates,
							switchSign, decomposeSplits, session.getOptions(), template);
			}
			else if (args[0].equalsIgnoreCase("PDF2CSV")) {
				final FileConverter pdfConverter =
						new FileConverter(frame.getTitle(), frame, options, output.logPane);
				if (args[1].matches("https?://.*"))
					pdfConverter.convertUrl(args[1], output.resultsArea);
				else
					outputFile = pdfConverter.convertPath(args[1], pdfOptions, writeUsDates, session.getTemplate(), true);
			}

			// Extra arguments are only warned about after the conversion has already used the
			// first two.
			if (args.length > 2)
				output.logPane.append("WARNING: Only one file name may be input.\n  Additional argments will be ignored.");
			// The log is saved beside the output (or with null when none was produced), and the
			// exit keeps the window from being used.
			session.saveLog(outputFile, true);
			System.exit(0);
		}
	}

	/**
	 * <p>Responds to "Convert" button press.
	 * Opens file chooser to get the input files, then converts them.
	 * Handles converting multiple input files. 
	 * 
	 * @param event The event
	 */
	@Override
	public final void actionPerformed(final ActionEvent event) {
		File outputFile;

		// Only the "Convert" command is handled; any other action does nothing.
		String action = event.getActionCommand();
		if (action.equals("Convert")) {
			final ButtonFileChooser fileChooser = session.getPreviewChooser();
			final int returnVal = fileChooser.showOpenDialog(frame);
			// 0: approve, 2: preview, 3: convert to CSV
			if (returnVal == 0
					||returnVal == 2
					||returnVal == 3) {
				
				File file;
				// Each selected file is converted separately, and a flag telling converters
				// whether several files were picked is passed on.
				final File[] infiles = fileChooser.getSelectedFiles();
				final ArrayList<File> outFiles = new ArrayList<File>();
				
				for (final File infile : infiles) {
					file = infile;
					final String inputFilePath = file.getName();
					outputFile = null;
		    		final String typeL = productType.toLowerCase();
					// The extension is the text after the last dot, lowercased, so "Stmt.QFX"
					// gives "qfx"; a name with no dot yields the whole name.
					final String extension = inputFilePath.substring(inputFilePath.lastIndexOf(".") + 1).toLowerCase();
					
					// Some files are handled differently depending on the button page
					if (extension.equals("csv")) {
						final CSV2OFXConverter csvConverter =
								new CSV2OFXConverter(frame.getTitle(), frame, productType.toUpperCase(), title,
										productCode, options, output.logPane);
						outputFile = csvConverter
								.convertFile(returnVal == 2, frame,
										session, file, new ArrayList<>(), true, infiles.length > 1);
					}
					// QIF goes to CSV only on choice 3; approve and preview both produce the
					// product type.
					if (extension.equals("qif")) {
						if (returnVal == 3) {
							final Qif2csvConverter qifConverter =
									new Qif2csvConverter(frame.getTitle(), frame, options, output.logPane);
							outputFile = qifConverter.convertFile(session, file, infiles.length > 1);
						}
						else {
							final Qif2ofxConverter qifConverter =
									new Qif2ofxConverter(frame.getTitle(), frame,
											productType.toUpperCase(), options, output.logPane);							
							outputFile = qifConverter.convertFile(session, file, infiles.length > 1);
						}
					}
					// A file already in the product format is converted only on preview or CSV; on
					// approve it is skipped. The pdf and Excel tests below are reached only when
					// the extension is not the product type.
					if (extension.equals(typeL)) {
						if (returnVal == 2 || returnVal == 3) {
							final OFX2CSVConverter csvConverter =
									new OFX2CSVConverter(frame.getTitle(), frame, productType.toUpperCase(),
											options, output.logPane);							
							outputFile = csvConverter.convertFile(session, file, infiles.length > 1);
						}
					}

					else if (extension.equals("pdf")) {
						// The csvstruct preference is reread for every file, so a change made
						// while the window is open takes effect.
						if (options != null)
							csvStruct = options.getBoolean("csvstruct", false);
						// The statement converter handles every choice except CSV without
						// csvStruct, which goes to the plain PDF-to-CSV converter.
						if (returnVal != 3 || csvStruct) {
							final String toType = returnVal == 3? "csv" : productType;
							final PdfStatementConverter pdfConverter = new PdfStatementConverter(frame.getTitle(),
									frame, toType, title, productCode, options, output.logPane);
							outputFile = pdfConverter.convertFile(returnVal == 2,
									frame, session, file, infiles.length > 1);									
						}
						else {
							final FileConverter pdfConverter =
									new FileConverter(frame.getTitle(), frame, options, output.logPane);
							outputFile = pdfConverter.convertFile(session, file, infiles.length > 1);
						}
					}

					else if (extension.equals("xls") || extension.equals("xlsx")) {
						final XlsConverter xlsConverter =
								new XlsConverter(frame.getTitle(), frame, productType.toUpperCase(), options, output.logPane);
						outputFile = xlsConverter.convertWorkbook(frame, session, file);
					}
					
					// Outputs of 100 bytes or less are left out of the merge list.
					if (outputFile != null && outputFile.length() > 100)
						outFiles.add(outputFile);
				}

				// Outputs are counted by extension; anything that is neither CSV nor the product
				// type is not counted.
				int cSVcount = 0, oFXcount = 0;
				for (final File outFile : outFiles) {
					if (outFile.getAbsolutePath().toLowerCase().endsWith(".csv"))
						cSVcount++;
					else if (outFile.getAbsolutePath().toLowerCase().endsWith("." + productType.toLowerCase()))
						oFXcount++;
				}
				// Merging happens only when more than one file of a type was produced, with CSV
				// and product-type files concatenated separately.
				if (cSVcount > 1)
		    		ColumnSpec.concatenateFiles(output.logPane, ".csv", outFiles);
				if (oFXcount > 1)
		    		ColumnSpec.concatenateFiles(output.logPane, "." + productType.toLowerCase(), outFiles);
			}
		}
	}
}
