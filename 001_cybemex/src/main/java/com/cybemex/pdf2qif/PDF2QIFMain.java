package com.cybemex.pdf2qif;

import com.cybemex.conv.ui.ColorTheme;

/**
 * main program for pdf2qif
 */
public class PDF2QIFMain {

	static {
		//Use the legacy merge sort in java.util.Arrays
		try {
			// The property is read when java.util.Arrays first loads its legacy sort setting, so
			// it must be set here, before any sorting runs; a SecurityException is swallowed and
			// the default sort stays.
			System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
		} catch (Exception ex) {
			//do nothing;
		}
	}

	/** Applies the theme and creates the pdf2qif window, converting directly when arguments are given. */
	public static void main(String[] args) {
		// The theme is applied before any window is built so every Swing component picks up the
		// same look.
		ColorTheme.applyTheme();
		new PDF2QIFWindow(args);
	}
}
