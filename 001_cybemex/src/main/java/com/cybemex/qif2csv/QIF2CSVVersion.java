package com.cybemex.qif2csv;

/** Provide global QIF2CSV version number, pull from one place */
public final class QIF2CSVVersion {
	/**
	 * Shown in the window through ConverterWindow; change the version only here.
	 */
	public static String version = "10.0.03 02/15/17";
}
