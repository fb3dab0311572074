/*
 * Lines up column positions across the pages of a parsed statement. A first pass takes as
 * reference the first page with a long, densely marked date column, and gathers the columns that
 * fall in that column's row span. A second pass matches each other page's columns to that set and
 * collects their horizontal offsets. When the offsets agree, it shifts the page's rows, or only
 * the matched columns' cells, in place. Column.lastScore serves as per-page scratch state during
 * matching.
 */
package com.cybemex.conv;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

public final class ColumnAligner
{
	private BaseConverter logger;
	/**
	 * A date column becomes the reference when it has at least this many rows on one page and one
	 * fewer marked rows within their span.
	 */
	private static int minColumnRows = 7;
	/**
	 * Tolerance, in character widths, for matching column positions.
	 */
	private static float snapTolerance = 8f;

	public ColumnAligner(BaseConverter logger)
	{
		this.logger = logger;
	}

	/**
	 * Returns true once any page or group of cells is shifted. rows must hold every Row2 found in
	 * Column.rows, since spans are taken as indexes from indexOf.
	 */
	public final boolean alignColumns(ArrayList rows, TreeSet columns, int pageCount)
	{
		// PASS 1
		// Figure out most likely set of columns numbers and total those in column set
		TreeSet referenceSet = new TreeSet();
		int referencePage = -1;
		boolean aligned = false;

		for (int i = 0; i < pageCount; i++)
		{
			Column c;
			for (Iterator j = columns.iterator(); j.hasNext();)
			{
				c = (Column) j.next();
				if(!c.isDate || !c.pages.contains(i)) continue;
	
				int count = 0, dateCount = 0, top = 99999, bottom = -1;
				for (Iterator k = c.rows.iterator(); k.hasNext();)
				{
					Row2 r = (Row2) k.next();
					if (r.pageNo == i)
					{
						// top and bottom are indexes into rows, so the marker count below covers
						// every row in the column's span, not only the column's own rows.
						top = Math.min(top, rows.indexOf(r));
						bottom = Math.max(bottom, rows.indexOf(r));
						count++;
					}
				}

				if (count >= minColumnRows)
				{
					for(int k= top;k<=bottom;k++){
						Row2 r = (Row2) rows.get(k);
						if(r.hasMarker) dateCount++;
					}

					if(dateCount >= (minColumnRows-1))
					{
						referencePage = i;
						boolean isStmt = false;
	
						for (Iterator aj = columns.iterator(); aj.hasNext();)
						{
							Column ac = (Column) aj.next();
							// Once one description column is in the set, later description columns
							// with fewer than three quarters of count rows are left out.
							if (ac.isDescription && isStmt && ac.rows.size() < count * .75)
							{
								continue;
							}
							if (ac.rowsInRange(rows, top, bottom))
							{
								referenceSet.add(ac);
								if (ac.isDescription) isStmt = true;
							}
						}
						break;
					}
				}
			}
			// Stop at the first page that yields a reference set
			if (referencePage >= 0) break;
		}

		if (referencePage < 0) return aligned;

		// PASS 2
		// Align remaining pages by looking for columns on same horizontal band
		ArrayList rcx = new ArrayList(referenceSet);
		for (int i = 0; i < pageCount; i++)
		{
			if (i == referencePage) continue;

			int top = 99999, bottom = -1, cnt = 0;
			ArrayList currCols = new ArrayList();
			for (Iterator j = rcx.iterator(); j.hasNext();)
			{
				Column c = (Column) j.next();
				// NaN marks a reference column as unmatched on this page, and a match sets it to
				// 0.
				c.lastScore = Float.NaN;
				if(!(c.isCurrency || c.isDate)) continue;

				for (Iterator k = columns.iterator(); k.hasNext();)
				{
                    Column c2 = (Column) k.next();

                    // Example: a reference currency right edge of 400, a candidate at 420 and a
                    // charWidth of 5 give a score of 4, under 8, so the candidate counts. A
                    // different kind or date format never counts.
                    float score = (c2.isDate ^ c.isDate || c2.isCurrency ^ c.isCurrency)
								? Float.MAX_VALUE
								:  (c.isDate && !c2.format.equals(c.format))
									? Float.MAX_VALUE // Fail if date columns have non-matching format
									: (c.isCurrency)	
										? Math.abs(c.right-c2.right)/c.charWidth
										: Math.abs(c.left-c2.left)/c.charWidth;

					if (score < snapTolerance) currCols.add(c2);
				}
			}

			// Candidates may come from any page, but only their rows on page i set the band. With
			// fewer than two candidates, bottom stays -1 and the page is skipped.
			if(currCols.size() >= 2)
			{
				for (Iterator j = currCols.iterator(); j.hasNext();)
				{
					Column c = (Column) j.next();
					for (Iterator k = c.rows.iterator(); k.hasNext();)
					{
						Row2 r = (Row2) k.next();
						if (r.pageNo == i)
						{
							top = Math.min(top, rows.indexOf(r));
							bottom = Math.max(bottom, rows.indexOf(r));
							cnt++;
						}
					}
				}
			}
			
			if (bottom >= 0)
			{
				ArrayList deltas = new ArrayList();
				Column[] colsAdded = new Column[rcx.size()];
				Column c, c2;
				boolean alignDesc = false;
				boolean containsDate = false;
				boolean containsCurr = false;
				float maxWidth = 0f;
				float dx = 0f;

				for (Iterator j = columns.iterator(); j.hasNext();)
				{
					c2 = (Column) j.next();
					if (!(c2.pages.contains(i) && c2.rowsInRange(rows, top, bottom) && (10 * c2.headerCount >= cnt))) continue;

					for (Iterator k = rcx.iterator(); k.hasNext();)
					{
						c = (Column) k.next();
						if (!Float.isNaN(c.lastScore)) continue;

						// A reference column present on this page needs no shift. A description
						// among them ends description and refno matching.
						if (c.equals(c2))
						{
							if (c2.isDescription) alignDesc = true;
							continue;
						}

						// Skip columns sharing a row on this page
						boolean sharesRow = false;
						for(Iterator rit = c.rows.iterator(); rit.hasNext();)
						{
							Row2 r = (Row2) rit.next();
							if(r.pageNo == i && c2.rows.contains(r))
							{
								sharesRow = true;
								break;
							}
						}
						if(sharesRow) continue;
						
						// Only pairs of the same type are compared, and description or refno
						// candidates only until one description has aligned.
						if(c.dataType() != c2.dataType() || !((c2.isDate || c2.isCurrency ||((c2.isDescription || c2.isRefno) && !alignDesc))))
							continue;

						maxWidth = Math.max(maxWidth, c.spaceWidth);
						float delta;
						// Amount columns match on decimalX and the others on their left edge. A
						// delta of 0.1 or less counts as already aligned and is not recorded.
						if (!c2.isDescription && !c2.isDate && !c2.isRefno)
						{
							if (Math.abs((delta = c.decimalX - c2.decimalX)) < (snapTolerance * c2.charWidth) && Math.abs(delta) > 0.1)
							{
								c2.lastScore = delta;
								deltas.add(new Float(delta));
								colsAdded[rcx.indexOf(c)] = c2;
								if (c2.isCurrency) containsCurr = true;
								c.lastScore = 0f;
								break;
							}
						}
						else if(c2.isDate && (!c2.format.equals(c.format) || (alignDesc && containsDate)))
						{
							continue;
						}
						else
						{
							if (c2.isDescription || c2.isRefno) alignDesc = true;
							if (Math.abs((delta = c.left - c2.left)) < (snapTolerance * c2.charWidth) && Math.abs(delta) > 0.1)
							{
								c2.lastScore = delta;
								deltas.add(new Float(delta));
								colsAdded[rcx.indexOf(c)] = c2;
								if (c2.isDate) containsDate = true;
								c.lastScore = 0f;
								break;
							}
						}
					}
				}

        		if(deltas.size() > 0)
				{
					logger.loga("Deltas: ");
					for(Iterator dit = deltas.iterator(); dit.hasNext(); )
						logger.loga(StatementParser.oneDecimalFormat.format(((Float) dit.next()).floatValue())+"  ");
					logger.log(" ");

					// Give up if the deltas differ in sign
					float m = ((Float) deltas.get(0)).floatValue(); 
					boolean signChange = false;
					for(Iterator dit = deltas.iterator(); dit.hasNext() && !signChange;)
					{
						float n = ((Float) dit.next()).floatValue();
						if(m*n < 0) signChange = true;
					}
					if(signChange) continue;

					// ... or if they are too far apart
					boolean spread = false;
					for(Iterator dit = deltas.iterator(); dit.hasNext() && !spread;)
					{
						float n = ((Float) dit.next()).floatValue();
						if(Math.abs(n-m) > 3.5*maxWidth) spread = true;
					}
					if(spread) continue;

					// Check whether all the delta's are about the same
					boolean allTheSame = true;
					// Example: deltas of 4.0, 4.5 and 3.5 with a maxWidth of 2 pass the 7.0 spread
					// limit and stay within 3.2 of 4.0. They average to a dx of 4.0 and, being
					// three, shift the whole page.
					for(Iterator dit = deltas.iterator(); dit.hasNext(); )
					{
						float n = ((Float) dit.next()).floatValue();
						if(Math.abs(n-m) > 1.6*maxWidth) allTheSame = false;
					}

					// Compute average distance
					for(Iterator dit = deltas.iterator(); dit.hasNext(); )
					{
						float delta = ((Float) dit.next()).floatValue();
						dx += delta;
					}
					dx = dx / deltas.size();

					if(allTheSame && deltas.size() >= 3)
					{
						// This is reached only when the reference page came later. The reference
						// page is then shifted by -dx instead, and page 0's matched columns become
						// the reference for the pages after it.
						if(i == 0)
						{
							// .. invert delta's for item's on the reference page
							rcx = new ArrayList();
							for(int k=0;k<colsAdded.length;k++)
							{
								c = (Column) colsAdded[k];
								if(c == null) continue;
								rcx.add(c);
							}
							i = referencePage; referencePage = 0;
							dx = -dx;
						}

						logger.log("Shifting page "+ i + " by " + dx);
						aligned = true;
						for (Iterator it = rows.iterator(); it.hasNext();)
						{
							Row2 r = (Row2) it.next();
							if (r.pageNo == i)
							{
								r.shiftHorizontal(dx);
							}
						}
					}
					else if(containsDate || containsCurr)
					{
						// Some columns are still aligned, so only shift the cells of the re-aligned columns

						int min = -1;
						ArrayList lengths = new ArrayList();

						// min is the largest row count of an unmatched reference column, or -1 if
						// all matched. A partial shift needs min above 0 and every matched pair's
						// combined rows to reach it.
						for(int k=0;k<rcx.size();k++)
						{
							if((c2 = colsAdded[k]) != null)
							{
								c = (Column) rcx.get(k);
								lengths.add(new Integer(c2.rows.size()+c.rows.size()));
							} else {
								c = (Column) rcx.get(k);
								min = Math.max(min, c.rows.size());
							}
						}
						if(min > 0)
						{
							boolean shortColumn = false;
							for(Iterator lit = lengths.iterator(); lit.hasNext() && !shortColumn;)
							{
								int length = ((Integer) lit.next()).intValue();
								if(length < min) shortColumn = true;
							}
							if(shortColumn) continue;
						}
						else
							continue;

						logger.log("Shifting some columns on page "+ i + " by " + (allTheSame ? dx + "" : "unequal amounts"));
						aligned = true;
						for (Iterator rit = rows.iterator(); rit.hasNext();)
						{
							Row2 r = (Row2) rit.next();
							if (r.pageNo == i)
							{
								for (Iterator text = r.cells.iterator(); text.hasNext();)
								{
									TextCell curText = (TextCell) text.next();
									for(int k=0;k<colsAdded.length;k++)
									{
										// A cell moves by dx when the deltas agreed, otherwise by
										// its column's own delta kept in lastScore.
										c = (Column) colsAdded[k]; 
										if(c == null) continue;
										else if(c.accepts(curText, false))
											curText.shiftX(allTheSame ? dx : c.lastScore);
									}
								}
							}
						}
					}
				}
			}
		}
		return aligned;
	}

}
