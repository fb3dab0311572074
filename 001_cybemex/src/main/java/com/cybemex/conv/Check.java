package com.cybemex.conv;

import com.cybemex.util.FileImporter;

import java.util.regex.Pattern;

/**
 * A check of a transaction row component: the source cell, the cell found
 * for it and the expected cell.
 */
final class Check {

	public Check(YearResolver resolver, TextRow row, Cell2 sourceCell, Cell2 destCell, Cell2 expectedType) {
		this.expected = expectedType;
		this.found = destCell;
		this.source = sourceCell;
		this.page = row;
		int y;
		// The year is matched as a standalone token with whitespace around it and any leading
		// zeros allowed.
		if (this.source != null && (y = FileImporter.parseYear(this.source.text)) > 0)
				this.yearPattern = Pattern.compile("\\s0*"+y+"\\s");
	}
	
	Pattern yearPattern;

	Cell2 expected, found, source;
	
	boolean strict;
	
	TextRow page;

	@Override
	public final String toString() { 
		return "Check: " + (source != null ? source.getText() : "") + (found != null ? " on " + found.getText() : "") + " for " + expected.getText();
	}

}
