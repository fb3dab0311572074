/*
 * Turns on the legacy merge sort for java.util.Arrays, applies the colour theme, then starts
 * ConverterApp.
 */
package com.cybemex.pdf2ofx;

import com.cybemex.conv.ui.ColorTheme;

public class PDF2OFXMain {
	static {
		try {
			System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
		} catch (Exception ignore) {
		}
	}

	public static void main(String[] args) {
		ColorTheme.applyTheme();
		new ConverterApp(args);
	}

}
