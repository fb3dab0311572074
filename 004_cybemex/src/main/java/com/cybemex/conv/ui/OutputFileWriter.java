package com.cybemex.conv.ui;

import com.cybemex.conv.util.QTInput;
import com.cybemex.util.AppPaths;
import com.cybemex.util.QTStatusText;

import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * 
 * Output file writer
 *
 */
public final class OutputFileWriter {

	/**
	 * Null when the input has no file, the user declines to overwrite, or the file cannot be
	 * created.
	 */
	public OutputStream outputStream;
	public File file;
	public boolean testFile = false;

	public OutputFileWriter(QTInput input, String filetype, Container owner, QTStatusText err,
			boolean defaultYes, boolean throwexception) {
		
		this(input, input.getFilename(), filetype, owner, err,
				defaultYes, throwexception);
	}

	/**
	 * Creates the output file next to the input file, asking before an existing file is overwritten
	 */
	public OutputFileWriter(QTInput input, String  filename, String filetype, Container owner, QTStatusText err,
			boolean defaultYes, boolean throwexception) {
		// Without an input file nothing is set up, and file and outputStream both stay null.
		File qiffile = input.ifile;
		if (qiffile == null)
			return;
		
		// For example, filename "bank" and filetype "csv" give "bank.csv", placed in the input
		// file's directory.
		String filename_ext = filename+"."+filetype;
		this.file = new File(qiffile.getParentFile(), filename_ext);
		
		// if storing data test file in Testfiles dir, assume test run and always write
		testFile = AppPaths.dataFileExists() && qiffile.toString().contains("testfiles") ;

		// The prompt is shown only for an existing file, and only when neither defaultYes nor a
		// test run applies.
		if (!defaultYes && !testFile) {

			if (file.exists()) {
				JDialog.setDefaultLookAndFeelDecorated(true);
				int response = JOptionPane.showConfirmDialog(
						owner,
						"Are you sure you want to override "+filename_ext+"?",
						"Confirm", JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE);
				// Any answer but Yes, including closing the dialog, closes the input and leaves
				// outputStream null.
				if (response != JOptionPane.YES_OPTION) {
					input.close();
					return;
				}
			}
		}
		err.appendlnImpt("Writing " + file.getPath());
		try {
			file.createNewFile();
			outputStream = new FileOutputStream(file);
			file.setLastModified(new Date().getTime());
		} catch (IOException ex) {
			if (throwexception) {
				JOptionPane.showMessageDialog(owner,
						"Check that .csv file is not open by another application such as Excel",
						"File Creation Error", JOptionPane.ERROR_MESSAGE);
				err.append("File Creation Failed!\n"
						+ "  Check that .csv file is not open by another application such as Excel\n");
			} else {
				err.append("ERROR - file could not be created: "
						+ file.getPath() + "\n");
			}
			System.out.println("IOException: " + ex.getMessage());
			input.close();
		}
	}
	

	/**
	 * Constructor specifying OutputStream explicitly
	 */
	public OutputFileWriter(OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	/**
	 * Needs file, which the stream-only constructor leaves null, and a dot in the name:
	 * "bank.csv" gives "bank".
	 */
	public final String getBaseName() {
		String name = this.file.getName();
		int idx = name.lastIndexOf(".");
		String basename = name.substring(0, idx);
		return basename;
	}

	/** check for valid FID if user plans to use .QBO or .QFX file */
	public static boolean checkFid(Container owner, String filetype, String fid) {
		// Other file types need no FID and always pass.
		if (filetype.equalsIgnoreCase("QBO")
				|| filetype.equalsIgnoreCase("QFX")) {
			String fidName = filetype.equalsIgnoreCase("QBO") ? "QuickBooks"
					: "Quicken";
			// A null FID or one under 4 characters triggers a warning; false is returned only if
			// the user does not answer Yes.
			if (fid == null || fid.length() < 4) {
				JDialog.setDefaultLookAndFeelDecorated(true);
				int response = JOptionPane
						.showConfirmDialog(
								owner,
								fidName
										+ " will not process the file without a valid FID.\n"
										+ "(Use the Set " + fidName
										+ " Account Info menu to select an FID)\n\n"
										+ "Do you wish to continue?",
								"Warning", JOptionPane.YES_NO_OPTION,
								JOptionPane.QUESTION_MESSAGE);
				if (response != JOptionPane.YES_OPTION) {
					return false;
				}
			}
		}
		return true;
	}
}
