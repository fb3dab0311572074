package com.cybemex.conv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.TreeSet;

/** 
 * This class identifies sections of a statement which are likely to be tables in which cell content is apparently misaligned vertically with its row. 
 * Where it finds them, the class moves the cells into the row in which they should be. 
 */
public final class CellAligner {

	/**
	 * Represents the number of rows that we will look back up to before finding a date
	 */
	private static int maxRun = 4;
		
	/**
	 * Stores dy value data
	 */
	private ArrayList gapSamples = new ArrayList();
	
	/**
	 * Holds each distinct gap once, in ascending order, so the frequency table below gets one
	 * entry per value.
	 */
	private TreeSet distinctGaps = new TreeSet();
	
	/**
	 * When shifting words to align them, allow them up to this size unit to be added to the previous row (if one exists) 
	 */
	private static float wideFactor = 1.52f;
	
	/**
	 * Gaps from wideFactor up to this many font heights count as a row spanning two lines.
	 */
	private static float spanFactor = 2.0f;

	/**
	 * Gaps from spanFactor up to this many font heights count as large; anything beyond counts as
	 * huge.
	 */
	private static float largeFactor = 3.5f;
	
	/**
	 * This method may repair misaligned rows in which a date field is not lined up with its transaction
	 * @param logRow2 receives the log messages
	 * @param detector tells whether a row has a skippable item
	 * @param validRows the rows to examine; cells may be moved between them
	 * @param fontHeight the typical font height of the rows
	 * @return the same list of rows
	 */
	final ArrayList alignCells(BaseConverter logRow2, ColumnDetector detector, ArrayList validRows, float fontHeight) {
	
		// A countdown, reset to maxRun by each currency row and lowered by one on other rows, so a
		// row counts while it lies within maxRun rows of the last currency row.
		int currencyRuns = 0;
		int dateRuns = 0;
		int currencyRows = 0;
		int i = 0;

		int wideGapCount = 0, spanGapCount = 0, largeGapCount = 0, hugeGapCount = 0;
		
		int prevPage = 0;
		
		for (Row2 next : (ArrayList<Row2>) validRows) {
			// Rows more than 10% off the typical font height break both runs, so headings and
			// footnotes never link table rows.
			if (next.fontSize < fontHeight * 0.9 || next.fontSize > fontHeight * 1.1) {
				currencyRuns = 0;
				dateRuns = 0;
			} else {
				// Runs do not carry across a page break, since topY is not comparable between
				// pages.
				if (next.pageNo != prevPage) { 
					currencyRuns = dateRuns = 0;
				}
				
				// Both runs must be live together: a date within the last maxRun rows and a
				// currency within the last maxRun rows.
				dateRuns = (next.hasDate ? maxRun : Math.max(0, dateRuns - 1) );			
				currencyRuns = (next.hasCurrency ? maxRun : Math.max(0, currencyRuns - 1) );			
				
				if (dateRuns > 0 && currencyRuns > 0) {
					/** We can have a new row of interest */
					if (next.hasCurrency) currencyRows++;
					
					/** Find the nearest preceding row with a cell that this row's cells mostly overlap */
					Row2 targetRow = null;
					// The labelled break leaves all three loops at the first overlapping cell, so
					// the nearest earlier row wins.
					search:
					for (int j = 1; j <= maxRun && (i - j ) >= 0; j++) {
						Row2 testRow = (Row2) validRows.get(i - j );
						
						for (TextCell nextNewCell : (TreeSet<TextCell>) next.cells) {
							for (TextCell nextOldCell : (TreeSet<TextCell>) testRow.cells) {
								if (nextNewCell.overlapsMostly(nextOldCell)) {
									targetRow = testRow;
									break search;
								}
							}
						}
					}
								
					if (targetRow != null) {
						/** Found a matching element, so lets add this gap to the list */
						float dy = next.topY - targetRow.topY;
						
						/** Exclude big gaps */
						if (dy < 4 * next.fontSize) {
							// Gaps are kept in tenths of a unit so close values share a bucket,
							// for example dy 14.37 becomes 144.
							int dyInt = Math.round(10 * dy);
							gapSamples.add(dyInt);
							distinctGaps.add(dyInt);
						}
					}
				}
			}
			i++;
			prevPage = next.pageNo;
		}

		/** Now populate the dy frequencies */
		ArrayList frequency = new ArrayList();
		for (Integer nextNo : (TreeSet<Integer>) distinctGaps) {
			// Counts how many samples equal this gap; the list holds boxed Integers, so equals()
			// matches by value.
			int count = Collections.frequency(gapSamples, nextNo);
			DyFrequency nextFreq = new DyFrequency(this, nextNo, count);
			frequency.add(nextFreq);
		}
		
		// DyFrequency.compareTo sorts by descending frequency, so the loop below can stop at the
		// first rare gap.
		Collections.sort(frequency);
		
		for (Iterator it = frequency.iterator(); it.hasNext();) {
			DyFrequency dyf = (DyFrequency) it.next();
			
			/** Just look at DY's that have a broad enough representation
			 * to be interesting */
			if (dyf.frequency <= 1  || dyf.frequency <  (currencyRows / 10) ) break;
			
			// Converts the tenths back to units, for example 144 becomes 14.4.
			float frequencyScaledDY = ((float)dyf.dy) / 10;
			
			// Gaps of 0.9 font heights or less are not counted in any class.
			if (frequencyScaledDY > fontHeight * 0.9 && frequencyScaledDY < fontHeight * wideFactor) {
				wideGapCount += dyf.frequency;
			} else if (frequencyScaledDY >= fontHeight * wideFactor && frequencyScaledDY < fontHeight * spanFactor ) {
				spanGapCount += dyf.frequency;
			} else if (frequencyScaledDY >= fontHeight * spanFactor && frequencyScaledDY < fontHeight * largeFactor ) {
				largeGapCount += dyf.frequency;
			} else if (frequencyScaledDY >= fontHeight * largeFactor) {
				hugeGapCount += dyf.frequency;
			}			
		} 
			
		// Order in the log is wide, span, large, huge.
		logRow2.log("Align cells - DY counts: " + wideGapCount + ", " + spanGapCount + ", " + largeGapCount + ", " + hugeGapCount + ", out of " + currencyRows + " currency rows");
		
		/** Either we have a gap sufficient to span two lines, or if we have a big enough number of perfect matches and a smaller number if we have a large gap */
		if (spanGapCount == 0 && largeGapCount > (currencyRows * .75) && hugeGapCount > (currencyRows * .5) ) {
			// With no span gaps but many large and huge gaps, each class is moved down one step,
			// which treats the spacing as scaled up.
			spanGapCount = largeGapCount;
			largeGapCount = hugeGapCount;
			hugeGapCount = 0;
		}
		
		// prevPage now holds the page number of the last row; together with spanGapCount it can
		// meet the row threshold on multi-page statements.
		if (wideGapCount >= (0.3 * currencyRows)
			&& 
			( spanGapCount > (currencyRows * .9) ||
				(spanGapCount > (currencyRows * .75) && (spanGapCount + largeGapCount + hugeGapCount > currencyRows || (spanGapCount + prevPage + 1) >= currencyRows - 1) 
				)
			)
			&& spanGapCount < 1.5 * currencyRows
			) {
			// From here on, cells are moved between rows in place, so validRows is changed for the
			// caller.
			logRow2.log("Have cells that need to be aligned");
			
			// Now, find all rows more than 1.5 font heights below the prior row on the same page, and move up
			// into them the cells of the following rows that do not overlap one of their own cells.
			
			Row2 priorRow = null;
			// j tracks the index of nextRow in validRows, so rows after it can be read by index.
			int j =0, prevPageNo = 0;
			
			for (Row2 nextRow : (ArrayList<Row2>) validRows) {
				if (priorRow != null && nextRow.pageNo == prevPageNo) {
					float dy = nextRow.topY - priorRow.topY;
					if (dy > fontHeight * 1.5) {
						
						// Found a row which might need to be repaired. 
						// Look at up to 4 further rows ahead.
						// If we reach a row that is >= wideFactor font sizes below the last one examined, we'll stop. 
						// This will also stop at any skippable rows, such as section totals, etc. 
						
						Row2 useRow = nextRow;
						boolean bAdded = false, bRequiredCurrencyAlign = nextRow.hasCurrency, bRequiredDateAlign = nextRow.hasDate;
						// Looks at up to 4 rows after nextRow and stays within the list.
						for (int k = 1; k < 5 && j + k < validRows.size(); k++) {
							Row2 testRow = (Row2) validRows.get(j + k);
						
							// Each gap is measured from the last row examined, not from nextRow,
							// so a chain of tightly spaced rows can be followed.
							float dy2 = testRow.topY - useRow.topY;
							boolean bFound = (dy2 >= fontHeight * wideFactor);
							
							// Have to be bit careful is slightly avoiding technically skippable rows, 
							// given that in preceding code we do not exclude rows where a cell has 
							// a skippable value.  
							if (! bFound) {
								if (detector.hasSkippableItem(nextRow) || detector.hasSkippableItem(testRow)) {
									// Next to skippable rows a smaller threshold of 0.75 font
									// heights, measured from nextRow, ends the scan sooner.
									bFound = (testRow.topY - nextRow.topY >= fontHeight * .75f);
								}
							}							
							
							if (bFound) {
								break;
							}
					
							/** Move the cells of testRow that may belong to nextRow up into it */
							boolean bRemoved = false, bMovedCurrency = false, bMovedDate = false;
							for (Iterator<TextCell> it = testRow.cells.iterator(); it.hasNext();) {
								TextCell next = (TextCell) it.next();
								
								// This flag depends only on the two rows, so if neither has a date
								// or currency no cell is moved.
								boolean bMightMoveCell =  (nextRow.hasCurrency || nextRow.hasDate || testRow.hasCurrency || testRow.hasDate);
								
								if (!bMightMoveCell) continue;
								
								// Might just be that date/currency has been cross-aligned in nextRow; so just accept.
								if (bRequiredCurrencyAlign && next.isCurrencyCell) continue;
								if (bRequiredDateAlign && next.isDateCell) continue;
								
								// Leave cells without currency or date that lie too far below nextRow.
								if (!(next.hasCurrency || next.isDate) && ( (testRow.topY - nextRow.topY) > fontHeight * wideFactor) ) {
									continue;
								}

								// A cell is moved only if it overlaps none of nextRow's cells, so
								// no column gets two values.
								boolean bHaveOverlap = false;
								for (TextCell nextUseCell : (TreeSet<TextCell>) nextRow.cells) {
									if (next.overlapsEnough(nextUseCell)) {
										bHaveOverlap = true;
										break;
									}
								}
									
								/** Add this cell to nextRow */
								if (bHaveOverlap == false) {
									logRow2.loga("Aligning " + next.text + " to row " + nextRow.toString());
									// The cell is removed through the iterator before the row
									// changes; removing it from testRow.cells directly would make
									// the iterator fail.
									it.remove();
									// The cell is shifted up to nextRow's top before it is added,
									// so its position agrees with its new row.
									next.shiftY(nextRow.topY - next.top);
									nextRow.addCell(next);
									bAdded = true;
									bRemoved = true;
									
									if (next.isCurrencyCell) bMovedCurrency = true;
									if (next.isDateCell) bMovedDate = true;
								}
							}
							// testRow is rebuilt only once, after all its moves are done.
							if (bRemoved) {
								testRow.rebuild();
							}
							useRow = testRow;
							// Any moved currency or date now blocks further cells of that kind in
							// later rows.
							bRequiredCurrencyAlign |= bMovedCurrency;
							bRequiredDateAlign |= bMovedDate;
						}
						
						/** Finish the row */
						if (bAdded) nextRow.finishRow();
					}
				}
				// priorRow always advances to the next row in list order, including rows that had
				// cells taken from them.
				priorRow = nextRow;	
				prevPageNo = nextRow.pageNo;
				j++;
			}
		}
		
		return validRows;
	}

}
