/*
 * Builds a column out of horizontally aligned cells gathered over many text rows. The constructor
 * takes its type flags, its pattern and, for currency, its decimal positions from one seed cell.
 * fitsCell and fitsRow then decide whether later cells join, and addCell widens the bounds, sizes
 * and counters. overlapsColumn, nearColumn and merge let whole columns be compared and combined.
 * computeDensity scores how scattered the column's rows are, and sorting is handed to
 * PageBuilder.columnComparator.
 */
package com.cybemex.conv;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.regex.Pattern;

final class TextColumn implements Comparable, Comparator {
	float left;
	float right;
	ArrayList cells;
	TreeSet pageIndexes;
	private float height;
	boolean hasDate;
	boolean hasCurrency;
	boolean hasDescription;
	boolean hasQuantity;
	boolean hasRefno;
	boolean hasItem;
	/**
	 * Set from the seed cell only when that cell is currency; fitsCell compares it with each new
	 * cell's decimalX to test centered alignment.
	 */
	float decimalX;
	private float decimalRight;
	boolean hasOther;
	Pattern pattern;
	float spacing;
	int cellCount;
	int matchCount;
	float spaceWidth;
	float charWidth;
	boolean positive;
	boolean negative;
	boolean cr;
	float density;

	private PageBuilder parent;
	private int prevLength;
	/**
	 * Alignment mode, 0 until fixed: 1 means cells line up on decimalX, -1 means they share a left
	 * edge and currencyX. While it is 0, fitsCell still demands centered cells.
	 */
	private int leading;

	public TextColumn(PageBuilder parent, TextRow sourceRow, Cell2 cell, String name) {
		super();
		this.parent = parent;
		// Start at the extremes so the first addCell replaces both with the seed cell's edges.
		left = Float.MAX_VALUE;
		right = -Float.MAX_VALUE;
		cells = new ArrayList();
		pageIndexes = new TreeSet();
		spacing = Float.NaN;

		hasDate = cell.isDate;
		hasCurrency = cell.isCurrency;

		if (hasCurrency) {
			this.decimalX = cell.decimalX;
			this.decimalRight = cell.currencyX;
		}

		hasDescription = cell.description;
		hasRefno = cell.isRefno;
		hasQuantity = cell.isQuantity;
		hasItem = cell.special;

		if (hasDate) pattern = cell.datePattern;
		// When the seed cell is both date and currency, the currency pattern replaces the date
		// pattern.
		if (hasCurrency) pattern = parent.currencyPattern;

		// The seed cell is added at once, so a new column always holds at least one row.
		addCell(sourceRow, cell, name);
	}

	/**
	 * Tests whether a cell belongs in this column; strict also requires the same
	 * type and a similar font height.
	 */
	public boolean fitsCell(Cell2 cell, boolean strict) {
		if (strict) {
			if (hasDate ^ cell.isDate) return false;
			if (hasCurrency ^ cell.isCurrency) return false;
			// Heights count as similar when they differ by less than a quarter of the larger one,
			// e.g. 10 and 12 (difference 2 < 3).
			if (similarWidth(cell.fontSize) == false) return false;
		}
		// Tolerance is 1.4 times spaceWidth, which addCell takes from the largest cell.maxHeight
		// seen.
		float space = spaceWidth * 1.4f;

		if (cell.isCurrency) {
			if (fitsRow(cell, -1)) {
				// A currency cell that starts more than 15 character widths left of the column's
				// right edge is refused; with right 300 and charWidth 5, any left below 225 fails.
				if (cell.left < right - charWidth * 15) return false;

				boolean centered = (Math.abs(decimalX - cell.decimalX) < space);
				boolean rightAligned = (Math.abs(left - cell.left) < spaceWidth) && (Float.isNaN(decimalRight) && Float.isNaN(cell.currencyX) ||
						(!Float.isNaN(decimalRight - cell.currencyX) && Math.abs(decimalRight - cell.currencyX) < charWidth * 1.5));

				// the alignment is fixed once cells of different lengths have been seen
				if ((leading == 0) && (cell.text.length() != prevLength) && (prevLength >= 3)) {
					if (centered) leading = 1;
					else if (rightAligned) leading = -1;
				}

				// prevLength is updated for every overlapping currency cell, even one refused just
				// below, so the next length comparison uses it.
				prevLength = cell.text.length();

				if (leading < 0 && rightAligned == false) {
					return false;
				}
				if (leading >= 0 && centered == false) {
					return false;
				}
			} else {
				return false;
			}
		} else if (cell.isDate) {
			// java.util.regex.Pattern does not override equals, so this only passes when the cell
			// holds the same Pattern instance as the column.
			if (cell.datePattern.equals(pattern) == false) return false;
			// A date cell ending more than 20 character widths right of the column's left edge is
			// refused.
			if (cell.right > left + charWidth * 20) return false;

			// A date cell must line up with the column on its left edge or its right edge, within
			// the space tolerance.
			if ((Math.abs(left - cell.left) < space) || (Math.abs(right - cell.right) < space)) {
			} else {
				return false;
			}
		} else {
			if (strict) {
				// Strict text cells must start within half a character width of the column's left
				// edge.
				if (Math.abs(left - cell.left) > charWidth * .5) return false;
			} else {
				// A loose text cell that overlaps the column is accepted. Otherwise it is refused
				// only when it starts more than 3 character widths to the right, so cells starting
				// to the left still fall through to true.
				if (fitsRow(cell, 1)) {
					return true;
				} else if (cell.left - left > charWidth * 3) {
					return false;
				}
			}
		}

		return true;
	}

	public void addCell(TextRow row, Cell2 cell, String name) {
		// The list stores the TextRow, not the cell, so cells.size() counts rows, and a row that
		// adds two cells appears twice.
		cells.add(row);
		left = Math.min(left, cell.left);
		right = Math.max(right, cell.right);
		height = Math.max(height, cell.fontSize);
		spaceWidth = Math.max(spaceWidth, cell.maxHeight);
		charWidth = Math.max(charWidth, cell.charWidth);

		hasDescription |= cell.description;
		hasRefno |= cell.isRefno;
		hasQuantity |= cell.isQuantity;

		// The page index is boxed into a TreeSet, so each page is listed once and in order.
		pageIndexes.add(row.page2);

		// This counter only counts cells added under these three names; cellCount() returns the
		// number of stored rows instead.
		if (name.equals("debits") || name.equals("credits") || name.equals("trans")) cellCount++;
		if (hasCurrency && (cell.text.contains("CR") || cell.text.contains("Cr") || cell.text.contains("+"))) cr = true;
		// "(12.50)" sets negative. "12.50 CR" sets cr and, because it has no DB, '-' or leading
		// '(', also sets positive.
		if (hasCurrency && (cell.text.contains("DB") || cell.text.contains("-") || cell.text.startsWith("("))) negative = true;
		else if (hasCurrency) positive = true;
		// Counts the cells whose lowercase text contains a match of debitCreditPattern.
		if (TextPatterns.debitCreditPattern.matcher(cell.lowerText).find()) matchCount++;
	}

	/**
	 * Tests whether a cell overlaps this column enough; a negative origin accepts any
	 * overlap wider than a space, zero accepts an overlap of more than half the cell.
	 */
	public boolean fitsRow(Cell2 cell, int origin) {
		// Columns and cells that do not touch are rejected before any ratio is computed.
		if (right < cell.left) return false;
		if (cell.right < left) return false;
		float overlap = overlapWith(cell);
		if (origin < 0 && overlap > spaceWidth) return true;
		// The ratio is taken against the cell's own width. For column 100 to 200 and cell 180 to
		// 240 the overlap is 20 and the ratio is 20/60 = 0.33. With spaceWidth 8 an origin of -1
		// already returned true (20 > 8); otherwise, with charWidth 5, the tests below all fail
		// unless an edge lines up.
		float overlapRatio = overlap / (cell.right - cell.left);
		if (origin == 0 && overlapRatio > .5) return true;
		if (overlapRatio > .7) return true;
		if (overlap > 10 * charWidth) return true;
		// Ratios above 0.7 have already returned, so this edge-alignment test only adds cells
		// whose ratio is between 0.66 and 0.7.
		if (((Math.abs(left - cell.left) <= spaceWidth) || (Math.abs(right - cell.right) <= spaceWidth))) {
			if (overlapRatio > .66) return true;
		}
		return false;
	}

	public boolean overlapsColumn(TextColumn other) {
		if (right < other.left) return false;
		if (other.right < left) return false;
		float overlap = overlapWidth(other);
		if (hasDate || hasCurrency) {
			if (hasCurrency) {
				// Currency columns whose decimal positions are less than 2.5 character widths
				// apart overlap whatever their widths.
				if (Math.abs(decimalX - other.decimalX) < charWidth * 2.5) return true;
			}
			// For date or currency columns, the overlap must cover more than 85% of the narrower
			// column. Only this column's flags choose the branch.
			float overlapRatio = overlap / Math.min(right - left, other.right - other.left);
			return overlapRatio > .85;
		} else {
			// Text columns overlap when they share more than one character width.
			if (overlap > charWidth) return true;
		}
		return false;
	}

	public float overlapIf(Cell2 cell, boolean hasDate, boolean hasCurrency) {
		// Returns 0 when the requested date or currency type differs from this column's type, so
		// such cells never score an overlap.
		if (hasDate ^ this.hasDate) return 0;
		if (hasCurrency ^ this.hasCurrency) return 0;

		return overlapWith(cell);
	}

	public boolean nearColumn(TextColumn other, boolean includeGap) {
		if (similarWidth(other.height)) {
		} else return false;
		// Overlapping columns only count as near when this column is currency and the decimal
		// positions are within 3 character widths; any other overlap returns false.
		if (overlapsColumn(other)) {
			if (hasCurrency) {
				if (Math.abs(decimalX - other.decimalX) < 3.0* charWidth) return true;
			}
			return false;
		}
		// Date columns allow 14 character widths. Other columns scale with page height: a page
		// height of 560 gives 25 widths and 1120 gives 50, and includeGap multiplies either by
		// 1.5.
		float padding = charWidth * (hasDate ? 14 : parent.pageHeight / 560f * 25);
		if (includeGap) padding *= 1.5;
		// The gap is measured between the facing edges, in either order.
		if (Math.abs(left - other.right) < padding) return true;
		if (Math.abs(other.left - right) < padding) return true;
		return false;
	}

	private boolean similarWidth(float otherHeight) {
		if (Math.abs(height - otherHeight) < Math.max(height, otherHeight) * .25f) return true;
		return false;
	}

	public boolean containsColumn(TextColumn other) {
		// Containment is strict on both sides, so shared edges do not count.
		if (left < other.left && right > other.right) return true;
		return false;
	}

	public float overlapWidth(TextColumn other) {
		// The result is negative when the columns are apart, and it is the gap between them.
		return Math.min(right, other.right) - Math.max(left, other.left);
	}

	public float overlapWith(Cell2 cell) {
		return Math.min(right, cell.right) - Math.max(left, cell.left);
	}

	public boolean hasCellInRange(ArrayList textRows, int start, int end) {
		for (Iterator iterator = cells.iterator(); iterator.hasNext();) {
			TextRow r = (TextRow) iterator.next();
			// indexOf scans textRows for each row; a row missing from the list gives -1 and is
			// skipped for any start of zero or more.
			if (textRows.indexOf(r) < start) continue;
			if (textRows.indexOf(r) > end) continue;
			return true;
		}
		return false;
	}

	public void merge(TextColumn current) {
		// Takes current's pages, sizes, rows, extent, counters and sign flags. Its date, currency,
		// description and cr flags are not copied, and its cells list is replaced with an empty
		// one, so current holds no rows afterwards.
		parent.logger.loga("Merging column " + toString() + " with " + current.toString());
		for (Iterator iterator2 = current.pageIndexes.iterator(); iterator2.hasNext();) {
			Integer r = (Integer) iterator2.next();
			pageIndexes.add(r);
		}
		height = Math.max(height, current.height);
		spaceWidth = Math.max(spaceWidth, current.spaceWidth);
		charWidth = Math.max(charWidth, current.charWidth);

		for (Iterator iterator2 = current.cells.iterator(); iterator2.hasNext();) {
			TextRow r = (TextRow) iterator2.next();
			if (cells.contains(r)) continue;
			cells.add(r);
		}
		left = Math.min(left, current.left);
		right = Math.max(right, current.right);
		current.cells = new ArrayList();

		cellCount += current.cellCount;
		matchCount += current.matchCount;
		positive |= current.positive;
		negative |= current.negative;
		// density keeps the smaller of the two values; it is 0 for a column whose computeDensity
		// has not run.
		density = Math.min(density, current.density);
	}

	public int cellCount() {
		return cells.size();
	}

	public float width() {
		return right - left;
	}

	public int columnType() {
		// When several flags are set, the first one wins in this order: date, currency,
		// description, quantity, refno, item.
		if (hasDate) return PageBuilder.FLAG_1;
		else if (hasCurrency) return PageBuilder.FLAG_2;
		else if (hasDescription) return PageBuilder.FLAG_4;
		else if (hasQuantity) return PageBuilder.FLAG_8;
		else if (hasRefno) return PageBuilder.FLAG_32;
		else if (hasItem) return PageBuilder.FLAG_128;
		return 0;
	}

	/**
	 * Measures how scattered the rows of this column are in the list of text rows;
	 * a page jump starts a new run and gaps between row indexes are added.
	 */
	public float computeDensity(ArrayList textRows) {
		// Only columns of 25 rows or fewer are measured; larger ones get 1. For rows at list
		// indexes 4, 8 and 9 on page 0, the count is 1 + 4 + 1 = 6 and the density is 2. Rows at
		// 4, 5 and 6 give 3/3 = 1. A first row on page 0 does not add a run, because -1 + 1 equals
		// 0.
		if (cells.size() <= 25) {
			int numRuns = 1;
			int prevpg = -1, prevTxIndx = -1;

			for (Iterator iterator = cells.iterator(); iterator.hasNext();) {
				TextRow r = (TextRow) iterator.next();
				int indx = textRows.indexOf(r);
				int pg = r.page2;
				// A jump of more than one page, or a step back, resets the index gap and adds one
				// run.
				if (pg != prevpg && pg != prevpg + 1) {
					prevTxIndx = -1;
					numRuns++;
				}
				if (prevTxIndx >= 0) {
					numRuns += (indx - prevTxIndx);
				}
				prevTxIndx = indx;
				prevpg = pg;
			}
			this.density = numRuns / (float) cells.size();
		} else {
			this.density = 1;
		}
		return density;
	}

	@Override
	public int compareTo(Object textRow) {
		// Both orderings go to PageBuilder.columnComparator, so compareTo and compare always
		// agree.
		return compare(this, textRow);
	}

	@Override
	public int compare(Object currow, Object textRow) {
		return PageBuilder.columnComparator.compare((TextColumn) currow, (TextColumn) textRow);
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		String nm = "none";
		if (hasDate) nm = "Date";
		else if (hasCurrency) nm = "Currency";
		else if (hasDescription) nm = "Description";
		else if (hasRefno) nm = "Refno";
		else if (hasItem) nm = "Item";

		String pgs = "";
		for (Iterator iterator2 = pageIndexes.iterator(); iterator2.hasNext();) {
			Integer r = (Integer) iterator2.next();
			pgs += r + ",";
		}

		s.append("Col [ " + cells.size() + ":" + cellCount + "]  " + nm + " @ " + PageBuilder.numberFormat.format(left) + "->" + PageBuilder.numberFormat.format(right)
				+ (hasCurrency ? ", xdec " + PageBuilder.numberFormat.format(decimalX) : "")
				+ ", Height:" + PageBuilder.numberFormat.format(height)
				+ " Char Width:" + PageBuilder.numberFormat.format(charWidth)
				+ " Space width:" + PageBuilder.numberFormat.format(spaceWidth)
				+ ", Just: " + leading
				+ ", Pages:" + pgs
				+ ", Density:" + PageBuilder.numberFormat.format(density)
				+ "\n");

		return s.toString();
	}
}
