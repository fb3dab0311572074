/*
 * Sets legacy merge sort before any class loads, applies the color theme, then hands command-line
 * arguments to the launcher.
 */
package com.cybemex.ofxpro;

import com.cybemex.conv.ui.ColorTheme;

/**
 * <p>Starts Convert Pro program.
 */

public class OFXProMain {
	static {
		try {
			System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");		 
		} catch (Exception ignore) {}
	}
	
	public static void main(final String[] args) {
		ColorTheme.applyTheme();
		new OFXProLauncher(args);
	}
}
