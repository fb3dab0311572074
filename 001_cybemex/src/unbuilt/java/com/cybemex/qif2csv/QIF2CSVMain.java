package com.cybemex.qif2csv;

import com.cybemex.conv.gui.Theme;

/**
 * <br/>CSV Converter Program
 * <br/> Includes:
 * main program for qif2csv
 */
public class QIF2CSVMain {

	/** Applies the theme and creates the qif2csv window */
	public static void main(String[] args) {
		// The theme must be set before the window exists so its components use it.
		Theme.applyTheme();
		new QIF2CSVWindow(args);
	}
}
