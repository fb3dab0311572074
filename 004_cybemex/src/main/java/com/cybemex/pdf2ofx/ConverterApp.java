/*
 * Starts the converter. It picks the output format from which optional classes are on the
 * classpath or from an environment variable, then loads saved preferences under a name built from
 * that format. It builds the converter window with itself as the window's action listener. With a
 * first argument other than -console, it converts that one path or URL at once, saves the log and
 * exits the JVM. Otherwise each window action opens the input chooser and hands the chosen file to
 * a new PdfStatementConverter.
 */
package com.cybemex.pdf2ofx;

import com.cybemex.conv.ui.ConverterWindow;
import com.cybemex.conv.ui.LogPanel;
import com.cybemex.conv.util.OptionsClean;
import com.cybemex.conv.util.OptionsPDF;
import com.cybemex.conv.util.UiSettings;
import com.cybemex.util.Settings;
import com.cybemex.util.store.WindowFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;

public final class ConverterApp implements ActionListener {
	private WindowFrame frame;
	private LogPanel status;

	private ConverterWindow converter;
	private Settings options;
	private String outputFormat = "ofx";
	private String appTitle;
	private String appName;
	
	private boolean signSwitch = false;
	private String template = null;

	public ConverterApp(String[] args) {
		Class qfxClass = null;
		try {
			// The QTQFX class gives qfx, or else the QTQBO class gives qbo, or else the default
			// ofx stays; a missing class only leaves the format unchanged.
			if ((qfxClass = Class.forName("com.cybemex.include.QTQFX")) != null) {
				outputFormat = "qfx";
			}
		} catch (ClassNotFoundException ex) {

		}
		try {
			if (qfxClass == null) {
				Class qboClass = Class.forName("com.cybemex.include.QTQBO");
				if (qboClass != null)
					outputFormat = "qbo";
			}
		} catch (ClassNotFoundException ex) {
			
		}
		// A set QTPRODUCTDEST variable overrides the class-based choice after lowercasing, so QBO
		// becomes qbo.
		try {
			if (System.getenv("QTPRODUCTDEST") != null)
				outputFormat = System.getenv("QTPRODUCTDEST").toLowerCase();
		} catch (Exception ignore) {
		}

		// For qfx this gives the preferences name pdf2qfx and the title pdf2qfx Convert.
		appName = "pdf2" + outputFormat;
		appTitle = appName + " Convert";
		options = UiSettings.openPreferences(appName);
		String destination = "Destination";
		if (outputFormat.equals("qfx"))
			destination = "Quicken";
		else if (outputFormat.equals("qbo"))
			destination = "QuickBooks";
		converter = new ConverterWindow(args, appTitle, appName, AppVersion.version, "pdf", outputFormat, true, true,
				false, destination + " Account Info", options, this);
		status = converter.getLogPanel();
		frame = converter.getFrame();
		converter.getInputChooser();
			
		OptionsPDF pdfOptions = new OptionsPDF();
		OptionsClean clean = new OptionsClean();

		// With no stored preferences, the sign switch stays false, the template stays null and
		// both option objects keep their defaults.
		if (options != null) {
			signSwitch = options.getBoolean("switchsign", false);

			converter.getOptions().load(options);
			template = options.getString("Template", null);

			pdfOptions.load(options);
			pdfOptions.accountType = converter.getOptions().getAccountType();
		}
		converter.applyOptions(pdfOptions, clean);

		// This is batch mode: the program exits at the end of this block, so the window is never
		// used interactively.
		if (args.length > 0 && !args[0].equals("-console")) {
			File file = null;
			PdfStatementConverter runner = new PdfStatementConverter(frame.getTitle(), frame, outputFormat, appTitle, appName, options, status.logPane);
			// A URL converts into the results area and leaves file null, so the log is saved with
			// no output file.
			if (args[0].matches("https?://.*"))
				runner.convertUrl(args[0], converter.getOptions(), status.resultsArea);
			else
				file = runner.convertPath(args[0], pdfOptions, converter.getTemplate(), signSwitch, converter.getOptions(), template);
			if (args.length > 1)
				status.logPane.append("WARNING: Only one file name may be input.\n  Additional argments will be ignored.");
			converter.saveLog(file, true);
			System.exit(0);
		}
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// A new converter is built for each action, so no run state carries over between
		// conversions.
		PdfStatementConverter runner = new PdfStatementConverter(frame.getTitle(), frame, outputFormat, appTitle, appName, options, status.logPane);

		JFileChooser chooser = converter.getInputChooser();
		int result;
		// A chooser result of 2 also runs in preview mode
		if ((result = chooser.showOpenDialog(frame)) == JFileChooser.APPROVE_OPTION || result == 2) {
			File file = chooser.getSelectedFile();
			runner.convertFile(e.getActionCommand().startsWith("Preview") || result == 2, frame, converter, file, false);
		}
	}
}
