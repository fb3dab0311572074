/*
 * Builds the pdf2qif window, restores saved account, date and PDF options into it, and listens for
 * its conversion actions. When a first argument is given and is not "-console", the constructor
 * converts that one URL or file at once, saves the log and exits. Otherwise the window stays open,
 * and each action picks a file and passes it to a fresh PDF2QIFConverter, which reads its options
 * back from the same window.
 */
package com.cybemex.pdf2qif;

import com.cybemex.conv.ui.ConverterWindow;
import com.cybemex.conv.ui.LogPanel;
import com.cybemex.conv.util.AccountSettings;
import com.cybemex.conv.util.OptionsClean;
import com.cybemex.conv.util.OptionsPDF;
import com.cybemex.conv.util.UiSettings;
import com.cybemex.util.Settings;
import com.cybemex.util.store.WindowFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;

/** Window to convert Pdf to Qif format */
public final class PDF2QIFWindow implements ActionListener {
	private WindowFrame parentWindow;
	private LogPanel log;

	private ConverterWindow converter;
	private Settings settings;

//=== Options
	private String windowTitle;
	private String appName = "pdf2qif";
	private OptionsPDF pdfOptions;
	private String templateName;

	/* Creates window for main class */
	public PDF2QIFWindow(String[] args) {
		windowTitle = appName + " Convert";
		settings = UiSettings.openPreferences(appName);
		converter = new ConverterWindow(args,
				windowTitle, appName, PDF2QIFVersion.version,
				"pdf", "qif", true, true, true, "Quicken Name", settings,
				this);
		log = converter.getLogPanel();
		parentWindow = converter.getFrame();
		converter.getInputChooser();

		

		//=== Get previous settings or defaults
		boolean writeUsDates = true;
		boolean switchSign = false;
		boolean doAccountName = true;
		pdfOptions = new OptionsPDF();
		OptionsClean oclean = new OptionsClean();
		if (settings!=null) {
			writeUsDates = settings.getBoolean("writeusdates", true);
			switchSign = settings.getBoolean("switchsign", false);
			doAccountName = settings.getBoolean("doQIFaccountname", true);
			String savedAccountID = settings.getString("AccountID", "");
			// An unset account type falls back to "CCard", and the same value is copied into the
			// PDF options below so both agree.
			String savedAccountType = settings.getString("AccountType", "CCard");
			AccountSettings account = converter.getOptions();
			account.setAccountId(savedAccountID);
			account.setAccountType(savedAccountType);
			account.setSwitchSign(switchSign);
			// Null when no template has been saved; convertPath receives it as the table layout
			// specification.
			templateName = settings.getString("Template", null);
			pdfOptions.load(settings);
			pdfOptions.accountType = savedAccountType;
		}
		// Runs even when no settings store was opened, so the window then shows the defaults built
		// above.
		converter.applyOptions(pdfOptions, oclean);

		//Process command-line switches
    if (args.length>0 && !args[0].equals("-console")) {
    	File t = null;
    	PDF2QIFConverter pdfQifConverter = new PDF2QIFConverter(parentWindow.getTitle(), parentWindow, windowTitle, appName, settings, log.logPane);
    	// Any http or https address is read as a URL, with its result written into the results
    	// area; anything else is treated as a file path.
    	if (args[0].matches("https?://.*")) {
    		pdfQifConverter.convertUrl(args[0], log.resultsArea, converter.getOptions());
    	} else {
    		t = pdfQifConverter.convertPath(args[0], pdfOptions, converter.getTemplate(), writeUsDates, doAccountName, switchSign, converter.getOptions(), templateName);
    	}
    	if (args.length>1) log.logPane.append("WARNING: Only one file name may be input./n  Additional argments will be ignored.");
    	//Copy logpanel events to log file
    	String s = null;
    	if (t!=null) {
    		String p = t.getPath();
				// Drops the last four characters, the output extension, so "stmt.qif" becomes
				// "stmt" and the log is saved as "stmt.log".
				s = p.substring(0, (p.length()-4));
    	}
			converter.saveLog(new File((s==null?"ERROR":s+".log")), true);
      System.exit(0);
    }
	}

//--- Actions to carry out if an event occurs (Action Listener)
	@Override
	public final void actionPerformed(ActionEvent ae1) {
    // A new converter per action keeps the run state it stores, such as its job and pipeline, from
    // carrying over between files.
    PDF2QIFConverter pdfQifConverter = new PDF2QIFConverter(parentWindow.getTitle(), parentWindow, windowTitle, appName, settings, log.logPane);
		//Get file name
    WindowFrame e1 = parentWindow;
    ActionEvent ae = ae1;
    PDF2QIFConverter di = pdfQifConverter;
    ConverterWindow s2 = converter;
    JFileChooser chooser = converter.getInputChooser();
    int returnVal = chooser.showOpenDialog(e1);
    //A return value of 2 from the chooser also requests preview mode
    if((returnVal == JFileChooser.APPROVE_OPTION) || returnVal== 2) {
      File t = chooser.getSelectedFile();
			// Preview is requested when the button's command starts with "Preview" or when the
			// chooser returned 2.
			di.convertFile(ae.getActionCommand().startsWith("Preview") || returnVal==2, e1, s2, t);
    }
	}
	
	
}// class PDF2QIFWindow
