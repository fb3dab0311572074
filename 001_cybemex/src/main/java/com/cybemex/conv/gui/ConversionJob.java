/*
 * Holds the inputs, output name, options and sinks for one conversion run as public mutable fields
 * that callers read and set directly. The constructor fills only the verbose flag, progress frame,
 * exporter, description, output name, input file, preferences and forced-OCR flag. The other
 * fields stay null, false or empty until someone assigns them.
 */
package com.cybemex.conv.gui;

import com.cybemex.conv.util.AccountInfo;
import com.cybemex.conv.util.Exporter;
import com.cybemex.conv.util.OptionsPDF;
import com.cybemex.conv.util.OutputTarget;
import com.cybemex.util.PrefStore;
import com.cybemex.util.gui.BaseFrame;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Settings and state of one conversion.
 */

public final class ConversionJob {
	public File inputFile;
	public Exporter format;
	public String outputFormat = "";
	public BaseFrame progress;
	public OutputTarget report;
	public AccountInfo statement;
	public String description = "";
	public String outputName = "";
	public ByteArrayOutputStream outputBuffer;
	public boolean overwrite, dryRun, verbose, strict, keepSource;
	public OptionsPDF pdfOptions;
	public PrefStore settings;
	public boolean forceOcr;

	public ConversionJob(boolean v, BaseFrame p, ConverterWindow fmt, String d, String o, File fi, PrefStore js, boolean ocrrerun) {
		verbose = v;
		progress = p;
		// fmt is declared as ConverterWindow, so this assignment compiles only because
		// ConverterWindow is an Exporter.
		format = fmt;
		description = d;
		outputName = o;
		inputFile = fi;
		settings = js;
		forceOcr = ocrrerun;
	}
}
