package com.cybemex.ofxpro;

/** Version and release date of this program.
 */

public final class VersionInfo {
	
	/**
	 * Shown in the window and passed to ConverterWindow as the version string.
	 */
	public static String VERSION = "9.0.24 10/18/16";
}
