/*
 * Keeps the geometry of one page. trackRow records the row with the smallest leftX, the row with
 * the largest rightX and the smallest left edge it has seen. setIndexes then turns those two rows
 * into positions in a row list, so it must run after trackRow; if trackRow was never called it
 * returns and both indexes stay 0. computeBounds widens left and right over the rows given to
 * addRow.
 */
package com.cybemex.conv;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

final class PageInfo {
	public PageInfo(PageBuilder parent, int pageIndex) {
		this.number = pageIndex;
	}
	int number;
	float left = Float.MAX_VALUE;
	float minStart = Float.MAX_VALUE;
	float right;
	private TextRow firstRow;
	private TextRow lastRow;
	int index;
	private int firstIndex;
	private int lastIndex;
	int top;
	int bottom;
	/**
	 * Raw TreeSet ordered by TextRow.compareTo, which compares leftX only, so a second row with
	 * the same leftX counts as a duplicate and is not added.
	 */
	TreeSet rows = new TreeSet();

	@Override
	public String toString() {
		return "Page " + number + " - width: " + PageBuilder.numberFormat.format(right) + ",  row indexes: " + this.firstIndex + ", " + this.lastIndex;
	}

	public void trackRow(TextRow row) {
		if (this.firstRow == null || row.leftX < this.firstRow.leftX) this.firstRow = row;
		if (this.lastRow == null || row.rightX > this.lastRow.rightX) this.lastRow = row;
		this.minStart = Math.min(this.minStart, row.left);
	}

	public void setIndexes(ArrayList textRows) {
		if (this.firstRow == null || this.lastRow == null) return;
		this.firstIndex = textRows.indexOf(this.firstRow);
		this.lastIndex = textRows.indexOf(this.lastRow);
	}

	public void addRow(TextRow row) {
		rows.add(row);
	}

	public void computeBounds() {
		for (Iterator iterator = rows.iterator(); iterator.hasNext();) {
			TextRow r = (TextRow) iterator.next();
			right = Math.max(right, r.right);
			left = Math.min(left, r.left);
		}
	}
}
