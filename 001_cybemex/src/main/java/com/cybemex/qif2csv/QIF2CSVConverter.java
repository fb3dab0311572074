package com.cybemex.qif2csv;

import com.cybemex.conv.CsvWriter;
import com.cybemex.conv.QifImporter;
import com.cybemex.conv.gui.Converter;
import com.cybemex.conv.gui.ConvertWorker;
import com.cybemex.conv.gui.ConverterWindow;
import com.cybemex.conv.gui.ImportRunner;
import com.cybemex.conv.gui.ImportStatus;
import com.cybemex.conv.gui.OutputFileWriter;
import com.cybemex.conv.gui.TextAreaOutputStream;
import com.cybemex.conv.util.OutputTarget;
import com.cybemex.conv.util.QTInput;
import com.cybemex.util.PrefStore;

import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JTextArea;

/** Converter methods for QIF to CSV conversion */
public final class QIF2CSVConverter {
	private PrefStore settings;
	private ImportStatus log;
	private String frameTitle;
	private Container parentWindow;

	public QIF2CSVConverter(String frameTitle, Container parentWindow, PrefStore settings, ImportStatus log) {
		this.frameTitle = frameTitle;
		this.log = log;
		this.parentWindow = parentWindow;
		this.settings = settings;
	}

	/** read user options and apply them just before converting one file */
	public final File convertFile(ConverterWindow s, File t, boolean seeResults) {
		//Get User options
		boolean readUsDates = true;
		boolean writeUsDates = true;
		boolean decomposeSplits = false;
		if (settings!=null) {
			// Each option keeps its default when no preferences exist.
			readUsDates = settings.getBoolean("readusdates", true);
		}
		if (settings!=null) {
			writeUsDates = settings.getBoolean("writeusdates", true);
		}
		if (settings!=null) {
			decomposeSplits = settings.getBoolean("decomposesplits", false);
		}
		// Output names are not the simple form here, unlike convertPath.
		File z = convertSource(t, false, readUsDates, decomposeSplits, writeUsDates, seeResults);
		// The window is told about the input after the output is prepared.
		s.convert(t);
		return z;
	}

	/**
	 * Start processing from file name (not a URL)
	 * @param inFileName
	 * @param readUsDates Date format to read
	 * @param decomposeSplits true to decompose split transactions
	 * @param writeUsDates Date format to write
	 * @param seeResults true to run the conversion through to its result
	 */
	public final File convertPath(String inFileName, boolean readUsDates, boolean decomposeSplits, boolean writeUsDates, boolean seeResults) {
		File t = new File(inFileName);
		// A missing file only logs; the caller gets null.
		if (t.exists()) {
			return convertSource(t, true, readUsDates, decomposeSplits, writeUsDates, seeResults);
		} else {
			log.append("Input file " + inFileName + " not found\n");
		}
		return null;
	}

	/**
	 * Start processing
	 * @param t input file
	 * @param readUsDates
	 * @param decomposeSplits
	 * @param writeUsDates
	 * @param seeResults true to run the conversion through to its result
	 */
	private File convertSource(File t, boolean simpleFilenames, boolean readUsDates, boolean decomposeSplits, boolean writeUsDates, boolean seeResults) {
		//Open input file;
		QTInput input = new QTInput(t, log);
		if (input.is==null) return null;
		//Open output file;
		OutputFileWriter report = new OutputFileWriter(input, ".csv", parentWindow, log, simpleFilenames, true);
		// The input is not closed when no output can be opened.
		if (report.outputStream==null) return null;
		//Input and output files open.  Convert the data!
		writeCsv(input, report, readUsDates, writeUsDates, parentWindow, input.getFilename(), seeResults);
		return report.outputFile;
	}

	/**
	 * Convert data from a URL.
	 * @param inFileName
	 */
	public final void convertUrl(String inFileName, JTextArea console) {
		//Open input stream
		InputStream hostInput = null;
		URL url;
		try {
			url = new URL(inFileName);
			// On failure hostInput stays null and writeCsv still runs with it.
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
		writeCsv(new QTInput(hostInput, 0L, log), new OutputTarget(filterOutput, "csv"), true, true, null, "Host file", true);
		try {
			filterOutput.flush();
		} catch (IOException ie) {
			System.out.println("IOException: " + ie.getMessage());
			ie.printStackTrace();
		}
	}

	/** output step of convert.  Reused for URL and file conversion */
	private void writeCsv(QTInput input, OutputTarget target, boolean readUsDates, boolean writeUsDates, Container parent, String inputName, boolean seeResults) {
		// The XOR is true only when read and write date orders differ, which warrants a warning.
		if (readUsDates ^ writeUsDates) log.append("WARNING - Reading dates in " + ConverterWindow.describeDateFormat(readUsDates) + " and writing dates in " + ConverterWindow.describeDateFormat(writeUsDates) + ".\n");
		else log.append("Reading and writing dates in " + ConverterWindow.describeDateFormat(readUsDates) + ".\n");
		//Filter qif input to CSV format
		CsvWriter csvWriter = new CsvWriter(frameTitle, target.outputStream, writeUsDates, inputName, true, false, false);
		QifImporter importer = new QifImporter(input, frameTitle, readUsDates, null);
		ConvertWorker runner = new ConvertWorker(importer);
    ImportRunner si = new ImportRunner(parent, runner, csvWriter, log,
    		new Converter(input, frameTitle, "csv", true, parentWindow));
    // Only with seeResults does the conversion actually run here.
    if (seeResults) {
    	si.run();
    }
	}


}
