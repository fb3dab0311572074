/*
 * Opens the output file for a conversion and offers a check on QuickBooks and Quicken targets. The
 * constructor asks before replacing an existing file outside test mode. It creates and opens the
 * stream, and on decline or failure it closes the input and leaves the stream unset. checkFid asks
 * the user whether to go on when the FID looks absent.
 */
package com.cybemex.conv.gui;

import com.cybemex.conv.util.OutputTarget;
import com.cybemex.conv.util.QTInput;
import com.cybemex.util.QTStatusText;

import java.awt.Container;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Output target that creates the output file, confirming before an existing file is overwritten.
 */
public final class OutputFileWriter extends OutputTarget {
	
	/**
	 * fileOverwrite skips the confirmation; showErrorDialog chooses between a message box and a
	 * console-only error line.
	 */
	public OutputFileWriter(QTInput intStream, String fName, Container display, 
			QTStatusText console, boolean fileOverwrite, boolean showErrorDialog) {
		super(intStream, fName);

		// confirm against non-test data
		if (!fileOverwrite && !testMode && outputFile.exists()) {
			JDialog.setDefaultLookAndFeelDecorated(true);
			// JOptionPane.YES_OPTION has the same value as YES_NO_OPTION, so the dialog offers Yes
			// and No; anything but Yes, including closing it, counts as a refusal.
			if (JOptionPane.showConfirmDialog(
					display,
					"Are you sure you want to override "+ fileName + "?",
					"Confirm",
					JOptionPane.YES_OPTION,
					JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) 
			{
				// On refusal the input stream is closed and outputStream is not assigned.
				intStream.close();
				return;  //don't overwrite output file
			}
		}
		if (console != null) console.appendlnImpt("Writing " + outputFile.getPath());
		try {
	    	outputFile.createNewFile();
			// FileOutputStream truncates an existing file, so the old content is lost from here
			// on.
			outputStream = new FileOutputStream(outputFile);
			outputFile.setLastModified(new Date().getTime());
		} catch (IOException e) {
			// The first argument after the title is YES_OPTION, whose value equals ERROR_MESSAGE,
			// so the box shows as an error.
			if (showErrorDialog){
				JOptionPane.showMessageDialog(display, 
					"Check that .csv file is not open by another application such as Excel",
		    		"File Creation Error", JOptionPane.YES_OPTION);
				if (console != null) console.append("File Creation Failed!\n  Check that .csv file is not open by another application such as Excel\n");
			} else if (console != null) console.append("ERROR - file could not be created: "+ outputFile.getPath()+ "\n");
			intStream.close();
			return;
		}
		return;
	}
	
	/** warn if target is QFX or QBO and no valid FID is set; returns false if the user declines to continue */
	public static boolean checkFid(Container display, String fileOption, String fid) {
		// The extension is compared case-insensitively; any other target returns true at once.
		if (fileOption.equalsIgnoreCase("QBO") || fileOption.equalsIgnoreCase("QFX")) {
			String pgm = fileOption.equalsIgnoreCase("QBO") ? "QuickBooks" : "Quicken";
			// An FID shorter than four characters triggers the warning: "123" warns, while "1234"
			// passes.
			if (fid == null || fid.length() < 4) {
				JDialog.setDefaultLookAndFeelDecorated(true);
				if (JOptionPane.showConfirmDialog(
						display,
						pgm +" will not process the file without a valid FID.\n(Use the Set " + pgm + " Account Info menu to select an FID)\n" +
						"\nDo you wish to continue?",
						"Warning",
						JOptionPane.YES_OPTION,
						JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) 
				{
					return false;
				}
			}
		}
		return true;
	}
}
