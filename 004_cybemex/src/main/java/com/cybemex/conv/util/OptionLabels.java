/*
 * Holds the label text of two processing options as public static strings.
 */
package com.cybemex.conv.util;

public final class OptionLabels {
	
	public static String statementColumnOption = "Process statement as a single currency column";
	
	public static String ocrOption = "Always run PDF+ text recognition (OCR)"; 
	
}
