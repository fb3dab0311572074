/*
 * Mutable bundle of public settings for one conversion run, filled partly by the constructor and
 * partly by direct field assignment.
 */
package com.cybemex.conv.ui;

import com.cybemex.conv.util.AccountSettings;
import com.cybemex.conv.util.LicenseSource;
import com.cybemex.conv.util.OptionsPDF;
import com.cybemex.util.Settings;
import com.cybemex.util.store.WindowFrame;

import java.io.ByteArrayOutputStream;
import java.io.File;

public final class RunOptions {

	public boolean		overwrite;
	public boolean		ignoreErrors;
	public boolean		showProgress;
	public boolean		debug;
	public Settings	settings;
	public OptionsPDF pdfOptions;
	public String	inputPath = "";
	public String	accountNumber = "";
	public String	outputPath = "";
	public File		inputFile;
	public AccountSettings profile;
	public LicenseSource converter;
	public WindowFrame parentWindow;
	public OutputFileWriter reportSettings;
	public ByteArrayOutputStream logStream;

	/**
	 * Sets only eight fields; ignoreErrors and showProgress stay false, pdfOptions, profile,
	 * reportSettings and logStream stay null, and inputPath stays empty. The window argument goes
	 * into the LicenseSource field, so ConverterWindow must be a LicenseSource.
	 */
	public RunOptions(boolean overwrite, WindowFrame parentFrame, ConverterWindow converter, String accountNumber, String outputPath,
					  File inputFile, Settings settings, boolean debug) {
		super();
		this.overwrite = overwrite;
		this.parentWindow = parentFrame;
		this.converter = converter;
		this.accountNumber = accountNumber;
		this.outputPath = outputPath;
		this.inputFile = inputFile;
		this.settings = settings;
		this.debug = debug;
	}

}
