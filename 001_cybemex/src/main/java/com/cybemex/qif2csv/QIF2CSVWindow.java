/*
 * Builds the qif2csv window and reads the saved date and split options, which keep their field
 * defaults when no preferences store was opened. A first argument other than "-console" is
 * converted at once, as a URL or a file, and then the log is saved and the program exits.
 * Otherwise each window action picks a QIF file and passes it to a new QIF2CSVConverter.
 */
package com.cybemex.qif2csv;

import com.cybemex.conv.gui.ConverterWindow;
import com.cybemex.conv.gui.LogPanel;
import com.cybemex.conv.util.SessionPrefs;
import com.cybemex.util.PrefStore;
import com.cybemex.util.gui.BaseFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;

/** Main window of qif2csv Java Program */
public final class QIF2CSVWindow implements ActionListener {
	private BaseFrame parentWindow;
	private LogPanel log;
	private ConverterWindow converter;

//=== Options
	private PrefStore settings;
	private boolean readUsDates = true;
	private boolean writeUsDates = true;
	private boolean decomposeSplits = false;

	/** Creates the qif2csv window; converts directly when a file or URL argument is given */
	public QIF2CSVWindow(String[] args) {
		//Get User options
		settings = SessionPrefs.openPrefs("qif2csv");
		converter = new ConverterWindow(args, "qif2csv Convert", "qif2csv", QIF2CSVVersion.version, "qif", "csv", false, true, true, null, settings, this);
		log = converter.getLogPanel();
		parentWindow = converter.getFrame();
		converter.getFileChooser();
		if (settings!=null) {
			readUsDates = settings.getBoolean("readusdates", true);
			writeUsDates = settings.getBoolean("writeusdates", true);
			decomposeSplits = settings.getBoolean("decomposesplits", false);
		}
    //Process arguments
    if (args.length>0 && !args[0].equals("-console")) {
    	QIF2CSVConverter qifcsvConverter = new QIF2CSVConverter(parentWindow.getTitle(), parentWindow, settings, log.status);
    	File t = null;
    	// http and https addresses go to convertUrl, whose output is written into the log panel's
    	// text area; t then stays null.
    	if (args[0].matches("https?://.*")) {
    		qifcsvConverter.convertUrl(args[0], log.textArea);
    	} else {
    		// With seeResults false, writeCsv sets up the import runner but does not call its run
    		// method.
    		t = qifcsvConverter.convertPath(args[0], readUsDates, decomposeSplits, writeUsDates, false);
    	}
			if (args.length>1) log.status.append("WARNING: Only one file name may be input./n  Additional argments will be ignored.");
			converter.saveLog(t, true);
      System.exit(0);
    }
	}

	/** Get file name to convert it */
	@Override
	public final void actionPerformed(ActionEvent ae) {
		QIF2CSVConverter qifcsvConverter = new QIF2CSVConverter(parentWindow.getTitle(), parentWindow, settings, log.status);
		//Get file name
    JFileChooser chooser = converter.getFileChooser();
    int returnVal = chooser.showOpenDialog(parentWindow);
    if((returnVal == JFileChooser.APPROVE_OPTION)) {
			// Passing false here has the same effect, and convertFile then also calls the window's
			// convert with the chosen file.
			qifcsvConverter.convertFile(converter, chooser.getSelectedFile(), false);
    }
	}
}
