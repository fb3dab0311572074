/*
 * Gathers the cells of one line and derives its text, counters and label. addCell and updateBounds
 * take each cell as it arrives, using the cell's top and bottom for leftX and rightX and its left
 * and right for left and right. finishRow then rebuilds text, counts, normalized text and label
 * from the cell set and recomputes page2 from leftX; recalculate repeats this after cells change.
 * splitAt moves trailing cells into a new row, moveBy and shiftX translate the row, and rows sort
 * by leftX alone.
 */
package com.cybemex.conv;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NavigableSet;
import java.util.TreeSet;

final class TextRow implements Comparable, Comparator {
	String text = "| ";
	String normalizedText = "";
	String lowerText = "";
	String label = "";
	/**
	 * leftX and rightX take the smallest cell top and largest cell bottom, so they hold a vertical
	 * extent, and page2 is derived from leftX.
	 */
	float leftX = Float.MAX_VALUE;
	float rightX = -Float.MAX_VALUE;
	float left = Float.MAX_VALUE;
	float right = -Float.MAX_VALUE;
	boolean hasDate;
	boolean hasCurrency;
	boolean hasSpan;
	boolean hasDescription;
	boolean hasQuantity;
	boolean hasRefno;
	boolean hasItem;
	boolean hasOther;
	boolean hasHeader;
	boolean hasLongText;
	boolean hasNote;
	boolean hasCurrencyCell;
	private int itemCells;
	int currencyCells;
	int amountCells;
	int dateCells;
	private int textCells;

	private int charCount;
	float avgCharWidth;
	int cellCount;
	private float spaceWidth = 0;
	float maxFontSize = 0;
	float spacing = 0;
	TreeSet cells = new TreeSet();
	int page2;
	int lineNumber;
	Cell2 lastCell = null;
	int maxFieldLength;
	PageInfo page;
	private float middle;

	final PageBuilder parent;

	public TextRow(PageBuilder parent, int currentPage2) {
		super();
		this.parent = parent;
		this.page2 = currentPage2;
	}

	void addCell(Cell2 cell) {
		// A cell starting left of the row is put in front of the text rather than appended; the
		// log line reads parent.currentColumn.text.
		if (cells.size() > 0 && cell.left < left) {
			parent.logger.log("Out of sequence cell '" + cell.text + "'. Starts at " + cell.left + " while row '" + parent.currentColumn.text + "' starts at " + left);
			this.text = cell.text + " | " + this.text;
		} else {
			this.text = this.text + (cells.size() == 0 ? "" : " | ") + cell.text;
		}
		// contains and add rely on Cell2's ordering, so a cell that compares equal to one already
		// present is not stored twice.
		if (cells.contains(cell) == false) cells.add(cell);
		// The line number is taken once, from the first word's ocrWord, and only while it is still
		// 0.
		if (lineNumber == 0) {
			if (cell.words.size() > 0 && ((Word) cell.words.first()).ocrWord != null) this.lineNumber = ((Word) cell.words.first()).ocrWord.linenum;
		}
		updateBounds(cell);
	}

	void updateBounds(Cell2 cell) {
		spaceWidth = Math.max(spaceWidth, cell.maxHeight);
		maxFontSize = Math.max(maxFontSize, cell.fontSize);
		spacing = Math.max(spacing, cell.baseline);
		leftX = Math.min(leftX, cell.top);
		rightX = Math.max(rightX, cell.bottom);
		// middle is recomputed on every call because leftX or rightX may have changed.
		middle = leftX + (rightX - leftX) / 2f;
		left = Math.min(left, cell.left);
		right = Math.max(right, cell.right);
		hasCurrency |= cell.isCurrency;
		hasSpan |= cell.hasDigit;
		hasDate |= cell.isDate;
		hasDescription |= cell.description;
		hasQuantity |= cell.isQuantity;
		hasRefno |= cell.isRefno;
		hasItem |= cell.special;
	}

	public void finishRow() {
		// minTop starts at 99999 and is only lowered for rows that carry a line number.
		float minTop = 99999;
		cellCount = 0;
		// Counters are reset so that finishRow, when called again through recalculate, recounts
		// from the current cells.
		itemCells = currencyCells = amountCells = dateCells = 0;
		hasQuantity = false;
		// Text is rebuilt in the form "| a | b |"; cells "01/02" and "5.00" give "| 01/02 | 5.00
		// |".
		this.text = "|";
		charCount = 0;
		avgCharWidth = 0;
		for (Iterator iterator = cells.iterator(); iterator.hasNext();) {
			Cell2 cell = (Cell2) iterator.next();
			cellCount += cell.words.size();
			if (cell.hasQuantity) hasQuantity = true;
			if (cell.description) textCells++;
			if (cell.isCurrency) currencyCells++;
			if (cell.isDate) dateCells++;
			if (cell.isQuantity) amountCells++;
			if (cell.special) itemCells++;

			this.text = this.text + " " + cell.text + " |";
			this.charCount += cell.text.length();
			this.avgCharWidth += cell.charWidth * cell.text.length();

			// maxFieldLength is not reset here, so it keeps the longest description length ever
			// seen for this row.
			if (cell.description && cell.text.length() > maxFieldLength) maxFieldLength = cell.text.length();

			if (lineNumber > 0) {
				for (Iterator iterator2 = cell.words.iterator(); iterator2.hasNext();) {
					Word w = (Word) iterator2.next();
					minTop = Math.min(w.maxTop, minTop);
				}
			}
		}

		// rows from recognized lines get one common top for all words
		if (lineNumber > 0 && minTop > parent.currentColumn.leftX) {
			for (Iterator iterator = cells.iterator(); iterator.hasNext();) {
				Cell2 cell = (Cell2) iterator.next();
				for (Iterator iterator2 = cell.words.iterator(); iterator2.hasNext();) {
					Word w = (Word) iterator2.next();
					w.minTop = w.maxTop = minTop;
				}
				cell.top = minTop;
			}
		}

		// Rows of 2 to 10 cells without a date, whose text has only letters, hyphens, spaces,
		// pipes, slashes and asterisks, may collapse into one cell; "| Opening | Balance |"
		// qualifies.
		if (cells.size() > 1 && cells.size() <= 10 && !hasDate) {
			if (text.matches("^[A-Za-z\\-| /*]+$")) mergeIntoSingle();
		}

		lowerText = text.toLowerCase();
		// Pipes are removed and each run of two or three spaces becomes one, so "| opening |
		// balance |" becomes "opening balance".
		normalizedText = lowerText.replaceAll("\\|", "").replaceAll("(   |  )", " ").trim();
		// Letter-spaced words are joined again, e.g. "c r e d i t" becomes "credit".
		normalizedText = normalizedText.replace("a c c o u n t", "account").replace("c r e d i t", "credit").replace("d e b i t", "debit").replace("t r a n s a c t i o n s", "transactions");

		if (cells.size() > 0) {
			// The label comes from the first cell's lowercase text, with the TextPatterns
			// expressions removed and "cheque" replaced by "check".
			label = ((Cell2) cells.first()).lowerText;
			label = label.replaceAll(TextPatterns.separatorRegex, " ").replaceAll(TextPatterns.prefixWordsRegex, " ").replaceAll(TextPatterns.accountTypeRegex, " ").replaceAll("cheque", "check")
					.replaceAll("\\|", "").replaceAll("(   |  )", " ").trim();
		}
		// A single leading or trailing "j" is stripped from the label.
		if (label.startsWith("j")) label = label.substring(1);
		if (label.endsWith("j")) label = label.substring(0, label.length() - 1);
		// Character widths are weighted by text length: "abc" at width 5 and "de" at width 8 give
		// (15 + 16) / 5 = 6.2. With no characters this is 0/0, which is NaN.
		avgCharWidth /= (float) charCount;
		// Truncating division; a leftX of 2.5 times PAGE_OFFSET gives page 2.
		page2 = (int) (leftX / PageBuilder.PAGE_OFFSET);
	}

	public boolean recalculate() {
		// The flags and the horizontal extent are cleared before the rebuild, but leftX and rightX
		// keep their old values, so the vertical extent can only widen.
		hasRefno = hasQuantity = hasDescription = hasCurrency = hasDate = false;
		this.left = Float.MAX_VALUE;
		this.right = -Float.MAX_VALUE;
		for (Iterator iterator = cells.iterator(); iterator.hasNext();) {
			Cell2 cell = (Cell2) iterator.next();
			left = Math.min(left, cell.left);
			updateBounds(cell);
		}
		finishRow();
		// Returns false once every cell has been removed, e.g. after splitAt moved them all away.
		if (cells.size() > 0) return true;
		return false;
	}

	final boolean overlapsAnyCell(Cell2 check) {
		for (Iterator iterator = cells.iterator(); iterator.hasNext();) {
			Cell2 cell = (Cell2) iterator.next();
			if (check.overlaps(cell)) return true;
		}
		return false;
	}

	final Cell2 findNearestCell(Cell2 check, int type) {
		// A cell must overlap check by more than avgCharWidth to be found, and the cell with the
		// widest overlap wins. FLAG_1, FLAG_2 and FLAG_4 limit the search to date, currency or
		// description cells; any other type searches all cells.
		float maxOverlap = avgCharWidth;
		Cell2 found = null;
		for (Iterator iterator = cells.iterator(); iterator.hasNext();) {
			Cell2 cell = (Cell2) iterator.next();
			if (type == PageBuilder.FLAG_1 && !cell.isDate) continue;
			if (type == PageBuilder.FLAG_2 && !cell.isCurrency) continue;
			if (type == PageBuilder.FLAG_4 && !cell.description) continue;
			float overlap = check.overlapWidth(cell);
			if (overlap > maxOverlap) {
				found = cell;
				maxOverlap = overlap;
			}
		}
		return found;
	}

	public void shiftX(float x) {
		for (Iterator iterator2 = cells.iterator(); iterator2.hasNext();) {
			Cell2 c = (Cell2) iterator2.next();
			c.shiftX(x);
		}
		// Only the horizontal edges move; leftX, rightX and page2 stay as they were.
		left += x;
		right += x;
	}

	/**
	 * shifts this textrow and all cells by specified y
	 * @param y
	 */
	public void moveBy(float y) {
		this.leftX += y;
		this.rightX += y;
		middle += y;
		// page2 is recomputed from the moved leftX, and each cell gets that page through
		// setColumn.
		this.page2 = (int) (this.leftX / PageBuilder.PAGE_OFFSET);
		for (Iterator iterator2 = cells.iterator(); iterator2.hasNext();) {
			Cell2 c = (Cell2) iterator2.next();
			c.shiftY(y);
			c.setColumn(page2);
		}
	}

	public Cell2 mergeIntoSingle() {
		boolean merge = true;
		ArrayList cell2 = new ArrayList(cells);

		// The merge happens only if every neighbouring pair of cells passes isNear; one gap
		// cancels it.
		for (int i = 0; i < cell2.size() - 1; i++) {
			if (((Cell2) cell2.get(i)).isNear((Cell2) cell2.get(i + 1)) == false) merge = false;
		}

		if (merge) {
			Cell2 fst = (Cell2) cells.first();
			Cell2 lst = (Cell2) cells.last();
			// "| Opening | Balance |" becomes "| Opening Balance |", and the cell text then
			// becomes "Opening Balance".
			text = text.replaceAll(" \\| ", " ");
			fst.text = text.replaceAll("\\|", "").trim();
			fst.lowerText = fst.text.toLowerCase();
			fst.description = true;
			// The first cell absorbs the text and the right edge of the last cell, and the set is
			// replaced so it holds that cell alone.
			right = fst.right = lst.right;
			cells = new TreeSet();
			cells.add(fst);

			parent.logger.log("Merging cells back into single text row " + parent.currentColumn.text);
		}
		// The first cell is returned whether or not a merge happened; an empty set makes
		// TreeSet.first throw NoSuchElementException.
		return (Cell2) cells.first();
	}

	public TextRow splitAt(float pageWidth, float x, float y) {
		TextRow tr = null;
		for (Iterator iterator = cells.iterator(); iterator.hasNext();) {
			Cell2 cell = (Cell2) iterator.next();
			// The first cell starting beyond pageWidth, and every cell after it, moves to the new
			// row, shifted left by x and down by y.
			if (tr == null && cell.left > pageWidth) {
				NavigableSet subSet = cells.tailSet(cell, true);
				// The new page comes from the row's page origin plus y; a y of exactly one
				// PAGE_OFFSET gives page2 + 1.
				int currentPage2 = (int) ((this.page2 * PageBuilder.PAGE_OFFSET + y) / PageBuilder.PAGE_OFFSET);
				tr = new TextRow(parent, currentPage2);
				for (Iterator iterator2 = subSet.iterator(); iterator2.hasNext();) {
					Cell2 c = (Cell2) iterator2.next();
					c.shiftX(-x);
					c.shiftY(y);
					c.setColumn(currentPage2);
					tr.addCell(c);
				}
			}
			// tr is set before this test, so the splitting cell itself is removed as well as the
			// ones after it.
			if (tr != null) iterator.remove();
		}
		if (tr != null) {
			tr.finishRow();
			// The new row is finished and this row is recomputed without the moved cells.
			recalculate();
			parent.logger.loga("Split: " + tr.toString());
		}
		// Returns null when no cell starts beyond pageWidth, and then the row is left unchanged.
		return tr;
	}

	public boolean startsNearPage() {
		Cell2 start = (Cell2) cells.first();
		// page must be assigned first. The row counts as near when its first cell starts within
		// two average character widths of the page's smallest start.
		if (start.left - page.minStart < 2 * avgCharWidth) return true;
		return false;
	}

	public Cell2 findDateCell() {
		for (Iterator iterator = cells.iterator(); iterator.hasNext();) {
			Cell2 cell2 = (Cell2) iterator.next();
			if (cell2.isDate) return cell2;
		}
		return null;
	}

	public Cell2 findLabelCell() {
		Cell2 labelCell = null;
		for (Iterator iterator = cells.iterator(); iterator.hasNext();) {
			Cell2 cell2 = (Cell2) iterator.next();
			if (cell2.description || cell2.isQuantity) {
				// Takes the first description or quantity cell, but replaces it while its text is
				// 3 characters or fewer. For "Dr", "Rent", "Office" the result is "Rent": "Dr" is
				// replaced and "Rent" is kept.
				if (labelCell == null || labelCell.text.length() <= 3) labelCell = cell2;
			}
		}
		return labelCell;
	}

	public Cell2 extractLabel() {
		Cell2 labelCell = findLabelCell();
		if (labelCell == null) return null;

		Cell2 tmp = labelCell.copy();
		NavigableSet ss = cells.headSet(labelCell, false);
		if (ss.size() > 0) {
			Cell2 tmp2 = (Cell2) ss.last();
			// A short preceding cell of at most 3 characters that is not currency or quantity
			// becomes the start of the label, followed by the label cell.
			if (!tmp2.isCurrency && !tmp2.isQuantity && tmp2.text.length() <= 3) {
				tmp = tmp2.copy();
				tmp.appendCell(labelCell, null);
			}
		}
		NavigableSet tailSet = cells.tailSet(labelCell, false);
		for (Iterator iterator = tailSet.iterator(); iterator.hasNext();) {
			Cell2 cell2 = (Cell2) iterator.next();
			// Following cells are appended until a currency or date cell appears, or a gap wider
			// than 6 average character widths.
			if (cell2.isCurrency || cell2.isDate || cell2.left - tmp.right > avgCharWidth * 6) break;
			else tmp.appendCell(cell2, null);
		}
		return tmp;
	}

	public Cell2 firstCellOf() {
		return (Cell2) cells.first();
	}

	public Cell2 secondCell() {
		// TreeSet.first throws NoSuchElementException when the row has fewer than two cells.
		return (Cell2) cells.tailSet(cells.first(), false).first();
	}

	@Override
	public int compareTo(Object textRow) {
		// Only leftX is compared, so rows at the same vertical position compare as equal.
		return Float.compare(leftX, ((TextRow) textRow).leftX);
	}

	@Override
	public int compare(Object currow, Object textRow) {
		return Float.compare(((TextRow) currow).leftX, ((TextRow) textRow).leftX);
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		String date = "";
		String curr = "";
		for (Iterator iterator = cells.iterator(); iterator.hasNext();) {
			Cell2 cell2 = (Cell2) iterator.next();
			if (cell2.isDate && date.equals("")) {
				date = " Date at " + PageBuilder.numberFormat.format(cell2.left) + "-> " + PageBuilder.numberFormat.format(cell2.right) + ".";
			}
			if (cell2.isCurrency && curr.equals("")) {
				curr = " Curr at " + PageBuilder.numberFormat.format(cell2.decimalX) + ".";
			}
		}
		s.append("Row:" + lineNumber + " \"" + text + "\"  [P" + page2 + "] " + PageBuilder.numberFormat.format(left) + "->" + PageBuilder.numberFormat.format(right) 
				+ ", " + PageBuilder.numberFormat.format(leftX) 
				+ ", Fontsize:" + PageBuilder.numberFormat.format(maxFontSize) + " widthofsp:" + PageBuilder.numberFormat.format(spaceWidth) 
				+ ", Description:" + hasDescription 
				+ ", Date:" + hasDate 
				+ ", Currency:" + hasCurrency 
				+ ", Quantity:" + hasQuantity
				+ ", Refno:" + hasRefno
				+ date + curr 
				+ "\n");
		return s.toString();
	}
}
