/*
 * Parses amount strings into ints and opens an output stream for writing a file next to an input
 * file. The file constructor checks whether the target exists, asks before overwriting it, and
 * reports progress and errors to a status text. When it returns early, stream stays null and the
 * input file has been closed in the decline and failure paths, so callers must check stream before
 * writing.
 */
package com.cybemex.util;

import com.cybemex.conv.util.QTInput;

import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class OutputFile {

	public File outputFile; // full path to output file
	public OutputStream stream;
	
	public static int parseAmount(String numstr) {
		return parseAmount(numstr,0);
	}
	
	/**
	 * Parse amount ignoring $, commas and asterisks, supporting an
	 * abbreviation suffix
	 * 
	 * @param numstr
	 * @return int amount parsed (0 if not a number)
	 */
	private static int parseAmount(String numstr, int placeholderIfNull ) {
		// A null input becomes "", which matches no number and so yields 0.
		if (numstr == null || numstr.length() < 0) {
			numstr = "";
		} else
			numstr = numstr.replaceAll("[$,\\*]", "").trim();
		// A suffixed amount is multiplied by the factor for its last character, and the remaining
		// text goes through NumberParser, so parentheses and a trailing % are also handled there;
		// the cast to int truncates the product.
		if (numstr.matches(AbbreviatedDecimalFormat.SUFFIX_PATTERN)) {

			int mult = (int) AbbreviatedDecimalFormat
					.suffixMultiplier(numstr.charAt(numstr.length() - 1));
			String undecored = numstr.substring(0, numstr.length() - 1).trim();
			double basenumber = NumberParser.parseNumber(undecored);
			basenumber *= mult;
			return (int) basenumber;
		} else {
			// A plain amount must be a whole number: "1,234" becomes "1234" and gives 1234, while
			// "12.5" or "abc" gives 0.
			try {
				return Integer.parseInt(numstr.replaceAll("[$,\\*]", ""));
			} catch (NumberFormatException nfe) {
				return 0;
			}
		}
	}
	
	public boolean testing = false;
		   
	public OutputFile( QTInput forInputFile, String outname, String ext, Container parentComponent, QTStatusText statusout, 
			boolean autoAccept, boolean alertOnIOEx ) {
		
		// With no input file, the constructor returns at once and leaves outputFile and stream
		// null.
		File inputFile = forInputFile.ifile;
		if(inputFile==null)
			return;
		outname = outname.concat( new StringBuilder(".").append(ext).toString() );
		// The output goes into the input file's own directory, named outname plus "." plus ext.
		outputFile = new File(inputFile.getParentFile(),outname);
		
		// Test runs, where the marker path exists and the input lies under "testfiles", skip the
		// overwrite prompt.
		testing = CodeLocation.markerPathExists() && inputFile.toString().contains("testfiles");
		
		if(!autoAccept && !testing) {
            if ( outputFile.exists() ) {
                JDialog.setDefaultLookAndFeelDecorated(true);
                int response = JOptionPane.showConfirmDialog(parentComponent,
                    "Are you sure you want to override " + outname + "?", "Confirm",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE);
                // Declining closes the input and leaves stream null.
                if ( response != JOptionPane.YES_OPTION) {
                  forInputFile.close();
                  return;
                }
            }
		}
		
		statusout.appendlnImpt("Writing " + outputFile.getPath());
        
        // Only an IOException is caught here; the input is then closed and stream stays null.
        try {
            outputFile.createNewFile();
            stream = new FileOutputStream(outputFile);
    		outputFile.setLastModified( new Date().getTime() );
        } catch (IOException excp) {
            if(alertOnIOEx) { 
    			JOptionPane.showMessageDialog(parentComponent,
            			"Check that .csv file is not open by another application such as Excel",
            			"File Creation Error",
            			JOptionPane.ERROR_MESSAGE);
    			statusout.append("File Creation Failed!\n  Check that .csv file is not open by another application such as Excel\n");
            } else
            	statusout.append("ERROR - file could not be created: " + outputFile.getPath() + "\n");
            System.out.println("IOException: " + excp.getMessage() );
            forInputFile.close();
            return;
        }
	}
		
	/**
	 * Wraps an existing stream; outputFile stays null.
	 */
	public OutputFile(final OutputStream os) {
		stream = os;
	}
	
}
