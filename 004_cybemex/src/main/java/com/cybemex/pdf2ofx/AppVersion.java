/*
 * Holds the version string that ConverterApp passes to the converter window.
 */
package com.cybemex.pdf2ofx;

public final class AppVersion {
	public static String version = "9.0.24 10/18/16";
}
