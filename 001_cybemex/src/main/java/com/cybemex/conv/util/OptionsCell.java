/*
 * Holds wrap-text and border flags for spreadsheet cells, set by the constructor.
 */
package com.cybemex.conv.util;

/**
 * Spreadsheet cell conversion options.
 */

public class OptionsCell {
	public boolean wrapText, bordered;

	public OptionsCell(boolean t, boolean w, boolean b) {
		wrapText = w;
		bordered = b;
	}
}
