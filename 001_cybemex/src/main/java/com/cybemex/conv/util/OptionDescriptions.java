/*
 * Help texts for two options, held in public static strings.
 */
package com.cybemex.conv.util;

public final class OptionDescriptions {
	public static String singleCurrencyHelp = "Process statement as a single currency column";
	public static String ocrHelp = "Always run PDF+ text recognition (OCR)";
}
