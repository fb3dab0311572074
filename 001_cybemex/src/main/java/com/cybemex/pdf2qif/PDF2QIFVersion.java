package com.cybemex.pdf2qif;

/** Provide global PDF2QIF version number, pull from one place */
public final class PDF2QIFVersion {
	/**
	 * Shown in the window title bar and about box through ConverterWindow; change the version only
	 * here.
	 */
	public static String version = "10.1.01 04/22/17";
}
