/*
 * Holds one page region to be re-read by OCR: the row it belongs to, the words it would replace
 * and their joined text, the page and rectangle to scan, and the character set, pattern and
 * validator that constrain and check the new reading.
 */
package com.cybemex.conv;

import java.awt.geom.Rectangle2D;
import java.util.TreeSet;
import java.util.regex.Pattern;

final class PinPoint
{
	Row2 row;
	String text;
	TreeSet candidates;
	int pageNumber;
	Rectangle2D.Float bounds;
	Pattern validator;
	String charset;
	String patternText;

	PinPoint(PinPointRecognizer recognizer, Row2 row, TreeSet candidates, String text,
			Pattern validator, int pageNumber, Rectangle2D.Float bounds, String charset,
			String patternText)
	{
		this.row = row;
		this.candidates = candidates;
		this.text = text;
		this.validator = validator;
		this.pageNumber = pageNumber;
		this.bounds = bounds;
		this.charset = charset;
		this.patternText = patternText;
	}

	@Override
	public final String toString()
	{
		// Prints the box as left, top : right, bottom, adding width and height to the origin.
		return (new StringBuilder("PinPoint on '")).append(text).append("' inside ")
				.append(bounds.x).append(", ").append(bounds.y).append(" : ")
				.append(bounds.x + bounds.width).append(",").append(bounds.y + bounds.height)
				.append(" in row ").append(row.toString()).toString();
	}
}
