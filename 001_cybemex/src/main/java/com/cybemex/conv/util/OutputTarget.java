/*
 * Holds where converted output goes: either a file beside the input, named from it plus a suffix,
 * or a stream the caller supplies; the fields for the unused form stay null.
 */
package com.cybemex.conv.util;

import com.cybemex.util.DebugFlags;

import java.io.File;
import java.io.OutputStream;

public class OutputTarget {
	public String fileName;
	public File outputFile;
	public OutputStream outputStream;
	public boolean testMode;

	// Create output file that is derived from input filename
	protected OutputTarget(QTInput input, String suffix) {
		testMode = false;
		File ifile;
		if ((ifile = input.ifile) == null)
			return;
		fileName = input.getFilename() + "." + suffix;
		outputFile = new File(ifile.getParentFile(), fileName);
		testMode = DebugFlags.isDebug() && input.ifile.toString().contains("testfiles");
	}

	// Create output stream
	public OutputTarget(OutputStream stream, String suffix)  {
		outputStream = stream;
	}

	final public String getBaseName() {
		String fname = outputFile.getName();
		// Strips only the last extension, so "jan.txt.qif" gives "jan.txt"; outputFile must have
		// been set by the file-based constructor.
		int p = fname.lastIndexOf(".");		
		return fname.substring(0, p);
	}
}
