/*
 * A Section is one typed run of statement rows: a type label, the rows gathered into it, a start
 * row, an alternate start row and an end row, plus the account section it is matched to. Sections
 * are grouped and sorted by their builder.
 */
package com.cybemex.conv;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Ordering is by startRow topY. Only start rows at exactly the same topY compare equal, and one
 * of the two sections is dropped when both go into a set.
 */
final class Section implements Comparable, Comparator {

	/**
	 * Rows arrive in call order through addRow and come back sorted only after a merge.
	 */
	ArrayList rows = new ArrayList();

	Row2 startRow;

	Row2 altStartRow;

	Section matchedSection;

	String type;

	Row2 endRow;

	public Section(SectionBuilder builder, Row2 startRow, String type2) {
		this.startRow = startRow;
		type = type2;
	}

	/**
	 * Unions both row lists in a TreeSet, so rows that Row2's ordering calls equal are kept once
	 * and the result is sorted. endRow becomes the last row in that order, or null when both lists
	 * are empty. Each start row keeps whichever of the two has the smaller lineNumber.
	 */
	public final void merge(Section other) {
		TreeSet mergeSet = new TreeSet(rows);
		Iterator iter = other.rows.iterator();
		do {
			if (!iter.hasNext())
				break;
			Row2 row = (Row2) iter.next();
			mergeSet.add(row);
		} while (true);
		rows = new ArrayList(mergeSet);
		endRow = mergeSet.size() > 0 ? (Row2) mergeSet.last() : null;
		if (other.startRow != null
				&& (startRow == null || other.startRow.lineNumber < startRow.lineNumber))
			startRow = other.startRow;
		if (other.altStartRow != null
				&& (altStartRow == null || other.altStartRow.lineNumber < altStartRow.lineNumber))
			altStartRow = other.altStartRow;
	}

	/**
	 * endRow follows the largest lineNumber seen, not the last row added.
	 */
	public final void addRow(Row2 row) {
		if (endRow == null || row.lineNumber > endRow.lineNumber)
			endRow = row;
		rows.add(row);
	}

	@Override
	public final int compareTo(Object o) {
		return Double.compare(startRow.topY, ((Section) o).startRow.topY);
	}

	@Override
	public final int compare(Object o1, Object o2) {
		return Double.compare(((Section) o1).startRow.topY, ((Section) o2).startRow.topY);
	}

	@Override
	public final String toString() {
		return (new StringBuilder("Section [")).append(rows.size())
				.append("] ")
				.append(type).append(", at ").append(StatementParser.oneDecimalFormat.format(startRow.topY))
				.append(", ").append(startRow.text)
				.append(endRow != null ? (new StringBuilder("\n      to ")).append(endRow).toString() : "\n").toString();
	}
}
