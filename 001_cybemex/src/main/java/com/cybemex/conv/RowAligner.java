/*
 * Finds and repairs rows on a page whose date or currency cells were placed on a neighbouring row.
 * alignCells makes two passes over page_rows. The first pass finds rows near the median font size
 * that fall within windowSize rows after both a date row and a currency row. For each such row it
 * records the leftX gap to the nearest earlier row with a largely overlapping cell. Those gaps are
 * grouped into bands by their ratio to the median font size, and the band counts, compared against
 * the number of currency rows, decide whether the page needs aligning. If it does, the second pass
 * moves date, currency and other cells from up to four following rows into a row whose gap from
 * the previous row is too large, and changes the TextRow objects in place.
 */
package com.cybemex.conv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Moves text cells that ended up on neighbouring rows back onto the row they belong to.
 */
public final class RowAligner {

	/**
	 * How many rows a date or currency flag stays active in the first pass, and how many earlier
	 * rows are searched for an overlapping cell.
	 */
	private static int windowSize = 4;
    /**
     * Band limits as multiples of the median font size; with median 10 the bands are (9, 15.2),
     * [15.2, 20), [20, 35) and 35 or more.
     */
    private static float lowRatio = 1.52f;
    private static float midRatio = 2f;
    private static float highRatio = 3.5f;

    /**
     * Each recorded gap times ten, duplicates kept, beside its sorted distinct values; both are
     * instance fields that alignCells adds to but never clears, so counts carry over between calls
     * on the same instance.
     */
    private ArrayList deltas = new ArrayList();
    private TreeSet distinctDeltas = new TreeSet();

    final ArrayList alignCells(
            Converter converter, ColumnBuilder columnBldr, ArrayList page_rows, float medianFontSize, 
            
            final ArrayList leftColumns, final ArrayList rightColumns) {
        
        // The page2 value of the row before; a change resets both windows, and after the loop it
        // holds the last row's value, which the decision below uses.
        int prevpage2=0;
        
        // dy0 counts every gap in the lowest band, and dylt counts only its non-rare gaps; dymed,
        // dyhi and dyou count the higher bands.
        int dtcnt_dy0=0, dtcnt_dylt=0, dtcnt_dymed=0, dtcnt_dyhi=0, dtcnt_dyou=0;
        // Currency rows that fell within both windows; each threshold below is a fraction of this
        // count.
        int narrowrows=0;
        
        int dtcnt=0;
        int i=0;
        int dtmax=0;
        // collect distances between date/currency rows and the earlier rows whose cells they overlap
        for (TextRow row : (ArrayList<TextRow>)page_rows) {

        	// Rows whose largest font differs from the median by more than 10% close both windows,
        	// but they still advance i, so indexes stay in step with page_rows.
        	if (row.maxFontSize < medianFontSize*0.9 ||
        			row.maxFontSize > medianFontSize*1.1 ) {
        		dtcnt=0;
        		dtmax=0;
        	} else {
	        	if (row.page2 != prevpage2) {
	        		dtcnt=0;
	        		dtmax=0;
	        	}
	        		
	        	// A date or currency row resets its window to 4, and every other qualifying row
	        	// takes one off it; a currency row two rows after a date row has dtmax 2 and
	        	// qualifies.
	        	dtmax = row.hasDate? windowSize: Math.max(0, dtmax-1);
	        	dtcnt = row.hasCurrency? windowSize: Math.max(0, dtcnt-1);
	        
	            if (dtcnt > 0 && dtmax > 0) {
	            	if (row.hasCurrency) {
	            		narrowrows++;
	            	}

	            	TextRow dy_row=null;
	                // Looks back from the nearest row, at most windowSize rows, and does not go
	                // before the start of the list.
	                for (int j=1; j<=windowSize && i-j >= 0; j++) {
	                    TextRow h = (TextRow) page_rows.get(i - j);

out:	                for (Cell2 dt_tc : (TreeSet<Cell2>)row.textCells) {
		                    for (Cell2 tc : (TreeSet<Cell2>)h.textCells) {
		                        // The first large overlap settles which row is used and leaves
		                        // both cell loops.
		                        if (dt_tc.hasLargeOverlap(tc)) {
		                            dy_row = h;
		                            break out;
		                        }
		                    }
	                    }
	                    if (dy_row != null)
	                    	break;
	                }

	                if (dy_row != null) {
	                    float dy = row.leftX - dy_row.leftX;
	                    
	                    // Only gaps under four times the row's font size are kept; with font 10, a
	                    // gap of 45 is dropped.
	                    if (dy < 4*row.maxFontSize) {
	                    	
			                // Rounding the gap times ten keeps one decimal as an int, so 12.34 is
			                // stored as 123.
			                int idy = Math.round(dy*10f);
			                deltas.add(idy);
			                distinctDeltas.add(idy);
	                    }
	                }
	            }
        	}

            i++;
            prevpage2 = row.page2;
        }

        ArrayList ll = new ArrayList();
        // One DeltaBucket is made for each distinct gap, holding how often that gap occurred.
        for(Iterator dts = distinctDeltas.iterator(); dts.hasNext(); ) {
            Integer val = (Integer)dts.next();
            int cnt = Collections.frequency(deltas, val);
            ll.add(new DeltaBucket(this, val.intValue(), cnt));
        }
        
        // Sorted by DeltaBucket's own ordering; order matters because the high bands skip a rare
        // bucket only while nothing has been counted in them yet.
        Collections.sort(ll);
        for(Iterator dts = ll.iterator(); dts.hasNext(); ) {
        	
        	DeltaBucket row = (DeltaBucket) dts.next();
        	
        	// A bucket is rare if it occurs once or less than a tenth of narrowrows times; the
        	// integer division means 25 currency rows give a limit of 2, and fewer than 10 give 0.
        	boolean doit = row.count <=1 || row.count < (narrowrows/10);
        	
        	// Back to points; negative gaps and gaps of 0.9 font sizes or less fall in no band.
        	float df = row.delta/10f;
        	
        	if (df > medianFontSize*.9 && df < medianFontSize*lowRatio) {
        		if (!doit)
        			dtcnt_dylt += row.count;
        		dtcnt_dy0 += row.count;

        	} else if (df >= medianFontSize*lowRatio  && df < medianFontSize*midRatio) {
        		if (!doit)
        			dtcnt_dymed += row.count;
            
        	} else if (df >= medianFontSize*midRatio  && df < medianFontSize*highRatio) {
        		if (doit && dtcnt_dyhi == 0) {
            		
        		} else {
        			dtcnt_dyhi += row.count;
        		}
        		
        	} else if (df >= medianFontSize*highRatio) {
        		if (doit && dtcnt_dyou == 0) {
            		
        		} else {
        			dtcnt_dyou += row.count;
        		}
        	}
        }

        converter.log("Align cells - DY counts: "+dtcnt_dylt + ", "+dtcnt_dymed + ", "+
        		dtcnt_dyhi + ", "+dtcnt_dyou + ", out of "+narrowrows + " currency rows");

        boolean aligned=false;
        // With no middle-band gaps but many high and outer gaps, the bands are treated as shifted
        // up by one: high counts become middle, and outer counts become high.
        if (dtcnt_dymed == 0 && dtcnt_dyhi > narrowrows*.75f && dtcnt_dyou > narrowrows*.5f) {
        	dtcnt_dymed = dtcnt_dyhi;
        	dtcnt_dyhi = dtcnt_dyou;
        	dtcnt_dyou = 0;
        	aligned=true;
        }
        // With the middle band still empty, high and outer gaps that cover more than 75% of
        // currency rows are merged into it.
        if (dtcnt_dymed == 0 && (dtcnt_dyhi+dtcnt_dyou) > narrowrows*.75f) {
        	dtcnt_dymed = dtcnt_dyhi+dtcnt_dyou;
        	dtcnt_dyhi = 0;
        	dtcnt_dyou = 0;
        	aligned=true;
        }
        

        // Alignment needs enough low-band gaps, or any after a band shift, together with a middle
        // band covering most currency rows but fewer than 1.5 times their number. For example,
        // with 20 currency rows, dylt 6 and dymed 19, we get 6 ≥ 6, 19 > 18 and 19 < 30, so the
        // rows are aligned.
        if ( (dtcnt_dylt >= .3*narrowrows ||
        		(aligned && dtcnt_dy0 > 0)) 
      		&&
            (dtcnt_dymed > .9*narrowrows ||
      		   (dtcnt_dymed > .75*narrowrows
      			&&
    			(dtcnt_dymed+dtcnt_dyhi+dtcnt_dyou > narrowrows
      				||
      			 dtcnt_dymed+prevpage2+1 >= narrowrows-1
    			)
      		   )
      		)
    		&& dtcnt_dymed < 1.5*narrowrows) {
            
        	converter.log("Have cells that need to be aligned");
            
          	prevpage2=0;
          	TextRow prevrow=null;
            i = 0;
          	for (TextRow row : (ArrayList<TextRow>)page_rows) {

                boolean needsCellAlignment=false;

                // Rows are compared only with the row before them on the same page; the first row
                // of each page is never changed.
                if (prevpage2 == row.page2 && prevrow != null) {
                    
                    if (row.spacing < 800) {
	                    
                		float docco = row.leftX-prevrow.leftX;
                		
                        // A row is a candidate when its gap from the previous row is more than
                        // lowRatio font sizes, and when its spacing is under 800.
                        if (docco > lowRatio*medianFontSize) {
                        	
		                	// Stays true unless a cell of a description row fits one of the given
		                	// left or right columns; rows without a description always stay
		                	// candidates.
		                	boolean alljns=true;

	                    	for(Cell2 cell: (TreeSet<Cell2>)row.textCells) {
								if (row.hasDescription) {
									
									for (TextColumn col : (ArrayList<TextColumn>)leftColumns) {
		            					
		            					if (col.fitsRow(cell, -1)) {
		            						
		            						alljns=false;
		            					}
									}
		            				if (alljns) {
			            				for (TextColumn col : (ArrayList<TextColumn>)rightColumns) {
									
			            					if (col.fitsRow(cell, -1)) {
		            						
			            						alljns=false;
			            					}
			            				}
		            				}
								}
	                    	}
                        	if (alljns)
                        		needsCellAlignment=true;
                        }
                    }
                }

                if (needsCellAlignment) {
                    
                    boolean movedCell = false;
                    boolean rowHasCurrency = row.hasCurrency;
                    boolean rowHasDate = row.hasDate;
                    TextRow prevrow2=row;
                    
                    // Takes cells from up to four following rows, stopping at the end of the list.
                    for (int j=1; j<5 && i+j < page_rows.size(); j++) {
                    
                    	TextRow row2 = (TextRow) page_rows.get(i+j);

                    	// stop at a row that is too far below the previous one
                    	if (row2.leftX - prevrow2.leftX >= medianFontSize*lowRatio
                    			||
                    			(
                    			(
                    					columnBldr.hasSkippableText(row)
                    					||
                    					columnBldr.hasSkippableText(row2)
                    			) 
                    			&& row2.leftX - row.leftX >= medianFontSize*.75f
                    			))
                    		break;
                        
                    	boolean moved = false;                    	
                    	boolean has$ = false;
                    	boolean hasd = false;
                    	for (Iterator cells = row2.textCells.iterator(); cells.hasNext(); ) {
                    		Cell2 cell = (Cell2) cells.next();

                        	// A cell is left where it is when neither row has a date or currency,
                        	// when the row already has that kind of cell, or when a plain cell
                        	// lies more than lowRatio font sizes below.
                        	if ((!row.hasCurrency && !row.hasDate && !row2.hasCurrency && !row2.hasDate)
                        			|| (rowHasCurrency && cell.isCurrency)
                        			|| (rowHasDate && cell.isDate)
                        			|| (!cell.hasCurrency && !cell.hasDate && row2.leftX-row.leftX > medianFontSize*lowRatio)) {
                        		continue;	
                        	}
                        	
                        	boolean overlaps = false; 
                            // A cell is moved only if it overlaps no cell already in the row, so
                            // existing text is never covered.
                            for (Cell2 celli: (TreeSet<Cell2>)row.textCells)
                                if (cell.overlaps(celli)) {
                                	overlaps = true;
                                	break;
                                }
                            
                            if (!overlaps) {
	                            converter.loga("Aligning "+cell.text + " to row "+row.toString());

                            	// Removed through the iterator because row2.textCells is being
                            	// walked; the cell is shifted so its top matches row.leftX, then
                            	// added to the row.
                            	cells.remove();
                            	cell.shiftY(row.leftX-cell.top);
                            	row.addCell(cell);

                            	movedCell = true;                            	
                            	moved = true;                            	
                            	
                               	if (cell.isCurrency)
                            		has$=true;
                            	if (cell.isDate)
                            		hasd=true;
                            }
                        }
                        
                        if (moved) {
                        	// Recalculated once per source row, and only if something left it.
                        	row2.recalculate();
                        }

                        prevrow2 = row2;
                        // The flags add up so that a later row cannot add a second currency or
                        // date cell.
                        rowHasCurrency |= has$;
                        rowHasDate |= hasd;
                    }

                    if (movedCell) {
                    	// finishRow runs once, after every source row has been scanned.
                    	row.finishRow();
                    }
                }

	            prevrow = row;
	            ++i;
	            prevpage2 = row.page2;
            }
        }
        
        // The same list is returned; only the rows inside it have changed.
        return page_rows;
    }

}
