/*
 * Holds six package-visible boolean flags; the constructor ignores the window, so all six start
 * false.
 */
package com.cybemex.conv.ui;

public final class OptionFlags {
	boolean
		optionA,
		optionB,
		optionC,
		optionD,
		optionE,
		optionF;
	
	public OptionFlags(ConverterWindow w) {
	}
}
