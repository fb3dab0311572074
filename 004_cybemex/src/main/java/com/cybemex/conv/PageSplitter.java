/*
 * Detects page regions laid out as two side-by-side statement columns and splits their rows at a
 * computed x, pushing the following rows down to make room. splitPages scans each page's rows and
 * collects left and right date, description and amount positions into leftSplits and rightSplits
 * while a region is open. It hands each closed region to trySplit, which checks those positions
 * for a steady two-column layout and derives the offsets. applySplit then moves rows, cuts each
 * row and adds a page box. The split lists, the held page-0 region and the modified flag are
 * shared across these calls.
 */
package com.cybemex.conv;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;
import com.cybemex.util.Statistics;

public final class PageSplitter
{
	private BaseConverter logger;
	private StatementParser config;
	private ArrayList pageBoxes;
	private int pageCount;
	private float midX;
	private ArrayList leftSplits;
	private ArrayList rightSplits;
	private TreeSet rows;
	/**
	 * A page-0 region with too few left rows, held so that page 1's split geometry can be applied
	 * to it.
	 */
	private Row2 pendingStart;
	private Row2 pendingEnd;
	private boolean modified = false;

	public PageSplitter(BaseConverter logger, StatementParser config, ArrayList pageBoxes)
	{
		this.logger = logger;
		this.pageBoxes = pageBoxes;
		this.pageCount = pageBoxes.size();
		this.config = config;
	}

	/**
	 * Returns source, re-sorted through a TreeSet when any split was applied.
	 */
	public final ArrayList splitPages(ArrayList source)
	{
		Pattern dpat = config.preferredDatePattern();
		rows = new TreeSet(source);
		float lastY = 0f;

		for (int i = 0; i < pageCount; i++)
		{
			if (i < pageBoxes.size())
			{
				Page pg = (Page) pageBoxes.get(i);
				// midX is halfway between the box's minTop and width. w, eight times the row's
				// weightedAvg, is the margin used around it.
				midX = pg.minTop + (pg.width - pg.minTop) / 2f;
			}

			boolean hasBrk = false, breakDone = false;
			leftSplits = new ArrayList();
			rightSplits = new ArrayList();
			Row2 splitFrom = null, splitTo = null;
			TextCell prv, A = null, C = null;
			Float amt = null, amt1 = null, cols = null, cols1 = null, dt = null, dt1 = null, stmt = null, stmt1 = null, n = null, n1 = null;
			prv = null;

			for (Iterator j = rows.iterator(); j.hasNext();)
			{
				Row2 r = (Row2) j.next();
				if (breakDone)
					break;

				float w = r.weightedAvg * 8f;
				// The first row of a later page closes an open region, and that region is then
				// tried after the loop.
				if (r.pageNo > i && splitTo == null)
				{
					breakDone = true;
					splitTo = r;
				}

				if (r.pageNo == i)
				{
					// Check for portrait page
					if ((splitFrom != null && splitTo == null && (r.topY - lastY) > (r.fontSize * 1.2)) || (r.cells.size() == 1 && (r.startX + 2 * r.weightedAvg) < midX && (r.endX - 2
							* r.weightedAvg) > midX))
					{
						hasBrk = trySplit(source, i, splitFrom, r, hasBrk);
						splitTo = splitFrom = null;
						continue;
					}

					lastY = r.bottomY;
					if(splitFrom != null)
						for(Iterator it = r.cells.iterator();it.hasNext();)
						{
							TextCell c = (TextCell) it.next();
							if((c.start < midX-w) && c.end > midX+w)
							{
								splitTo = r;
							}
						}
					
					if (splitTo == null && (r.hasCurrency && r.hasDate && r.hasDescription))
					{
						dt = null; dt1 = null; cols = null; cols1 = null; amt = null; amt1 = null; stmt = null;
						stmt1 = null; n = null; n1 = null; A = null; C = null; prv = null;

						for (Iterator k = r.cells.iterator(); k.hasNext();)
						{
							TextCell c = (TextCell) k.next();

							if (c.isDateCell && c.keyPattern.equals(dpat))
							{
								// A left-side date that comes after an amount, does not directly
								// follow another date, and starts more than 2 weightedAvg from the
								// last left date ends the region.
								if(dt != null && amt != null && !prv.isDateCell && ((c.start < midX-w) && Math.abs(c.start-dt.floatValue()) > 2*r.weightedAvg))
								{
									splitTo = r; break;
								}
								// A side takes a date when it has none yet or when the date
								// directly follows its last one. The earlier start then moves to
								// dt1 or stmt1.
								if ((A == null || A.equals(prv)) && (c.end < midX-w)) { A = c; if (dt != null) dt1 = dt; dt = new Float(c.start); }
								if ((C == null || C.equals(prv)) && (c.start > midX-w)) { C = c; if(stmt != null) stmt1 = stmt; stmt = new Float(c.start); }
							}

							if (c.isDescription && !c.isTotal && !c.isRefno)
							{
								// Description column will start before mid-way point and end the same
								if (cols == null && (c.start < midX+w) && (c.end < midX+w))
								{
									cols = new Float(c.start);
									n = new Float(c.end);
								}
								// Description column will start after mid-way point and end after the mid-way point
								if (cols1 == null && (c.start > midX-w) && (c.end > midX-w))
								{
									cols1 = new Float(c.start);
									n1 = new Float(c.end);
								}

							}

							if (c.isCurrencyCell)
							{
								// Amount column will start and end before mid-way point
								if (c.start < midX+w && c.end < midX+w)
									amt = new Float(c.end);
								// Amount column will start and end after the mid-way point
								else if (c.start > midX-w && c.end > midX-w)
									amt1 = new Float(c.end);
							}

							prv = c;
						}

						if (dt != null && cols != null && amt != null)
						{
							// A side gets a RowDef only when it has a date, a description and an
							// amount. A missing second date is passed as 0.
							leftSplits.add(new RowDef(config, dt.floatValue(), (dt1 != null ? dt1.floatValue() : 0f), cols.floatValue(), n.floatValue(), amt.floatValue()));
						}

						if (stmt != null && cols1 != null && amt1 != null)
						{
							rightSplits.add(new RowDef(config, stmt.floatValue(), (stmt1 != null ? stmt1.floatValue() : 0f), cols1.floatValue(), n1.floatValue(), amt1.floatValue()));
						}

						if(splitFrom == null && (leftSplits.size() == 1 || rightSplits.size() == 1))
						{
							splitFrom = r;
							splitTo = null;
						}
					}

					if (splitFrom != null && splitTo != null)
					{
						hasBrk = trySplit(source, i, splitFrom, splitTo, hasBrk);
						splitTo = splitFrom = null;
					}
				}
			}

			if (splitFrom != null)
			{
				// A region still open at the end of the page is tried anyway. splitTo is null if
				// no row from a later page came.
				trySplit(source, i, splitFrom, splitTo, hasBrk);
			}
		}

		if (modified)
		{
			rows = new TreeSet(source);
			source = new ArrayList(rows);
		}
		return source;
	}

	private boolean trySplit(ArrayList source, int i, Row2 splitFrom, Row2 splitTo, boolean hasBrk)
	{
		// Needs rows on both sides, with more than 0.75 left rows per right row. For example, 4
		// left and 5 right passes because 4 > 3.75.
		if (leftSplits.size() > 0 && rightSplits.size() > 0 && leftSplits.size() > 0.75 * rightSplits.size())
		{
			float rightStdMarker;
			ArrayList A = new ArrayList();
			ArrayList B = new ArrayList();
			ArrayList C = new ArrayList();
			ArrayList X = new ArrayList();
			ArrayList Y = new ArrayList();
			ArrayList Z = new ArrayList();

			for (Iterator it = leftSplits.iterator(); it.hasNext();)
			{
				RowDef rd = (RowDef) it.next();
				A.add(new Float(rd.dateMin));
				B.add(new Float(rd.currencyMax));
				C.add(new Float(rd.descMin));
			}

			for (Iterator it = rightSplits.iterator(); it.hasNext();)
			{
				RowDef rd = (RowDef) it.next();
				X.add(new Float(rd.dateMin));
				rightStdMarker = rd.currencyMin;
				if (rightStdMarker > 0f)
					Y.add(new Float(rightStdMarker));
				Z.add(new Float(rd.currencyMax));
			}

			Statistics dlStatsA = new Statistics(A);
			Statistics dlStatsB = new Statistics(X);
			Statistics ulStatsA = new Statistics(B);
			Statistics ulStatsB = new Statistics(Z);
			Statistics cleft = new Statistics(C);
			logger.log("Page " + i + " StdDev's is L dates: " + dlStatsA.standardDeviation() + ", curr:  " + ulStatsA.standardDeviation() + ",  R dates: " + dlStatsB.standardDeviation() + ", curr: " + ulStatsB.standardDeviation());
			logger.log("Medians L dates: " + dlStatsA.mean() + ", curr: " + ulStatsA.mean() + ", R: dates " + dlStatsB.mean() + ", curr: " + ulStatsB.mean());

			// Looks like a two column layout?
		    if (dlStatsA.standardDeviation() < 0.5 && dlStatsB.standardDeviation() < 0.5 &&
		    	ulStatsA.standardDeviation() < 1.5 && ulStatsB.standardDeviation() < 2 &&
		    	dlStatsB.mean() > ulStatsA.mean() && 
		    	Math.abs((ulStatsA.mean() - dlStatsA.mean()) - (ulStatsB.mean() - dlStatsB.mean())) < 35)
			{
				// dxL is the distance between the two halves' dates, and dxC is how far the right
				// amounts differ from that. Example: left dates at 40, right at 340, left amounts
				// at 280 and right at 590 give a dxL of 300 and a dxC of -10.
				float dxL = (float) (dlStatsB.mean() - dlStatsA.mean());
				float dxC = dxL - (float) (ulStatsB.mean() - ulStatsA.mean());
				float h = (splitTo == null) ? 1000 : splitTo.topY - splitFrom.topY;
				// sx lies halfway between the end of the left half (the larger of the amount and
				// description means) and the start of the right half. The right start is the
				// currencyMin mean when more than two are positive, otherwise the right date mean.
				double cx = (Y.size() > 2) ? new Statistics(Y).mean() : dlStatsB.mean();
				float sx = (float) ((Math.max(ulStatsA.mean(), cleft.mean()) + cx) / 2);
				hasBrk = applySplit(source, i, dxL, h, dxC, sx, splitFrom, splitTo, hasBrk);
				// A held page-0 region gets page 1's geometry once page 1 splits.
				if(hasBrk && i==1 && pendingStart != null)
				{
					applySplit(source, 0, dxL, h, dxC, sx, pendingStart, pendingEnd, false);
					pendingStart = null;
				}
			}
		}
		else
		{
			if(i == 0 && leftSplits.size() <= 2 && rightSplits.size() >= 2)
			{
				if(pendingStart == null) pendingStart = splitFrom;
				pendingEnd = splitTo;
			}
		}
		leftSplits = new ArrayList();
		rightSplits = new ArrayList();
		return hasBrk;
	}

	private boolean applySplit(ArrayList source, int i, float dxL, float h, float dxC, float sx, Row2 splitFrom, Row2 splitTo, boolean hasBrk)
	{
		// The region runs from splitFrom up to but excluding splitTo, or to the end of rows when
		// splitTo is null.
		SortedSet t = (splitTo == null) ? rows.tailSet(splitFrom) : rows.subSet(splitFrom, splitTo);
		logger.log("Page " + i + " has two columns, delta's are " + dxL + ", " + h + ", splitting " + t.size() + " rows");

		if (!hasBrk)
		{
			// Mark page breaks to be placed at end of document
			for (Iterator it = source.iterator(); it.hasNext();)
			{
				Row2 r = (Row2) it.next();
				if (r.pageNo > i)
					r.shiftVertical(1000f);
			}
			hasBrk = true;
		}

		if (splitTo != null)
		{
			// Rows at or below the region's end, on this page and the next, move down by h, the
			// region height.
			float toY = splitTo.topY;
			for (Iterator it = source.iterator(); it.hasNext();)
			{
				Row2 r = (Row2) it.next();
				if ((r.pageNo == i || r.pageNo == i + 1) && r.topY >= toY)
				{
					r.shiftVertical(h);
				}
			}
		}

		ArrayList l = new ArrayList();
		for (Iterator it = t.iterator(); it.hasNext();)
		{
			Row2 r = (Row2) it.next();
			// A non-null splitAt result is added as a new row after the loop. Its currency cells
			// take dxC when that exceeds 2 weightedAvg.
			Row2 s = r.splitAt(sx, dxL, h);
			if (s != null && Math.abs(dxC) > 2 * r.weightedAvg)
			{
				for (Iterator txt = s.cells.iterator(); txt.hasNext();)
				{
					TextCell t1 = (TextCell) txt.next();
					if (t1.isCurrencyCell)
						t1.shiftX(dxC);
				}
			}

			if (s != null)
			{
				if(r.cells.size() == 0) source.remove(r);
				l.add(s);
			}
		}
		for (Iterator it = l.iterator(); it.hasNext();)
			source.add(it.next());

		pageBoxes.add(i, pageBoxes.get(i));
		pageCount++;
		modified = true;
		return hasBrk;
	}

	public final int getPageCount()
	{
		return pageCount;
	}

}
