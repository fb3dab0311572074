/*
 * Turns classified transaction rows into vertical TextColumns and then chooses which of them carry
 * amounts and headers. buildColumns scans rows between the start and end patterns, skips
 * dual-column rows, and lends a dated row's date to dateless rows beneath it. It files each cell
 * into the first accepting column or a new one, and leaves firstRow and rowCount for the getters.
 * selectBestColumns and selectHeaderColumns pick a seed column with the most rows and add
 * neighbours that adjoin it, while collectUsedRows keeps the rows those picks share with support
 * columns. mergeColumnsByType and mergeOverlapping fold columns together, and buildColumns only
 * changes row flags when pass is above 0.
 */
package com.cybemex.conv;

import com.cybemex.conv.util.OptionsPDF;
import com.cybemex.util.QTStatusText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NavigableSet;
import java.util.TreeSet;

public final class ColumnBuilder
{
    
    /**
     * Used here only for log output, through log, loga and isLog.
     */
    private Converter       logger;
    private OptionsPDF   options;
    /**
     * When true, the dual-column test never runs, so every row goes through normal column filing.
     */
    private boolean             strict;
    
    /**
     * First row accepted by the last buildColumns call, either a dual-column row or the first
     * counted transaction row; null when neither occurred.
     */
    private TextRow                 firstRow;
    /**
     * Number of rows filed into columns by the last buildColumns call; reset to 0 at the start of
     * each call.
     */
    int             rowCount;
    /**
     * Starts at -1 and is never reset, so it sums over every pass-0 call; it rises for each
     * counted row whose text has more than ten lowercase letters.
     */
    private int             uppercaseRows = -1;
    
    ColumnBuilder(QTStatusText qstgArg, Converter converterArg, OptionsPDF optionsArg, boolean strictArg)
    {
        logger = converterArg;
        options = optionsArg;
        strict = strictArg;
    }
    
    /**
     * Returns a new set of columns built from rowsArg, with density computed for amount and header
     * columns. Pass 0 leaves row flags alone and may admit rows without amounts through the
     * date/number fix. Later passes mark leading payees, consume dual-column credit rows, attach
     * implied dates and log. meanRowHeightArg only picks the log marker, and pageWidthArg only
     * feeds the pass-0 fix. options.end, checkPattern, total and other must be non-null, since
     * String.matches throws on a null pattern.
     */
    public final TreeSet/*<TextColumn>*/buildColumns(PageBuilder pageBuilderArg, Classifier classifierArg, ArrayList/*<TextRow>*/rowsArg, boolean allowPreSplitArg, float meanRowHeightArg, float pageWidthArg,
        int pass)
    {
        TreeSet/*<TextColumn>*/ cols = new TreeSet/*<TextColumn>*/();
        
        rowCount = 0;
        int pageFirstFound = 9999;
        
        firstRow = null;
        
        boolean fTransactionPresent = false;
        boolean fCreditsFound = false;
        boolean fDebitsFound = false;
        
        boolean fLeadingPayeePending = false;
        
        // Scanning starts at once when pass is above 1, or when options.start is null or five
        // characters or shorter. Otherwise rows are skipped up to the first one matching
        // options.start, and that row itself is processed.
        boolean fFoundFirstSpecial = (pass > 1 || options.start == null || options.start.length() <= 5) ? true : false;
        
        Cell2 dateCell = null;
        Cell2 dateOwnerCell = null;
        
        TextRow rowPrev = null;
        TextRow rowPrevDD = null;
        
        int iOffsetLastDate = 0;
        int iPageLast = 0;
        String sPreviousKind = "";
        
        // Each call starts every Section of the classifier with an empty row list.
        for (Iterator iter = classifierArg.iterator(); iter.hasNext(); ((Section)iter.next()).rows = new ArrayList/*<TextRow>*/());
        
        for (TextRow row : (ArrayList<TextRow>)rowsArg)
        {
            if (!fFoundFirstSpecial && row.content.matches(options.start))
            {
                fFoundFirstSpecial = true;
            }
            
            if (    (!fFoundFirstSpecial) ||
                    (row.ignored) ||
                    (row.consumed))
                continue;
            
            // The first unskipped row matching options.end stops the scan before it is classified.
            if (row.content.matches(options.end))
                break;
            
            Cell2 dateRecent = null;
            String sKind = classifierArg.classify("trans", row);
            
            // Once credits, debits or a trans row has been seen, a row classified sav or brok ends
            // the scan.
            if (fTransactionPresent && ("sav".equals(sKind) || "brok".equals(sKind)))
                break;
            
            // On a new page the offset drops to -8. The overlap check below then waits for it to
            // reach 0, and the expiry after more than 11 needs 20 rows, unless a new or implied
            // date resets it to 0.
            if (row.page != iPageLast)
            {
                iPageLast = row.page;
                iOffsetLastDate = -8;
            }
            
            // With the offset at -8 after a page change, the first eight rows reaching the counter
            // cannot drop the remembered date by overlapping it.
            if (dateCell != null && iOffsetLastDate >= 0 && row.overlaps(dateCell))
                dateCell = null;
            
            // A dated row with an amount that follows a rejected text-only row becomes a leading
            // payee. The pending flag is cleared by whichever row reaches this point next.
            if (pass > 0 && row.hasDate && row.hasAmount && fLeadingPayeePending)
                row.leadingPayee = true;
            
            fLeadingPayeePending = false;
            
            boolean fDD = false; // 2-col PDF with debits & credits
            
            // Dual-column candidates need a date and an amount, no number, as many columns as
            // gaps, at most 18 words and a non-strict builder.
            if (!row.consumed && row.hasDate && row.hasAmount && !row.hasNumber &&
                    row.columnCount == row.gapCount &&
                    row.wordCount <= 18 && !strict
            )
            {
                boolean fTransPattern = true;
                
                // Any textual cell that is unmarked, not ignored and not exactly "credits" breaks
                // the pattern; a row without text breaks it when it has an odd number of cells.
                if (row.hasText)
                {
                    for (Cell2 cell : (TreeSet<Cell2>)row.cells)
                    {
                        if (cell.textual && !cell.marked && !cell.ignored && !cell.content.equals("credits"))
                            fTransPattern = false;
                    }
                }
                else if (row.cells.size() % 2 != 0)
                    fTransPattern = false;
                
                if (fTransPattern)
                {                
                    // The row counts as dual-column when the split fills the fourth field. A row
                    // with exactly half the gaps and columns of the dual-column row just before it
                    // also counts, e.g. 3 and 3 after 6 and 6.
                    Cell2[] acells = splitRowByWidths(row, TransactionExtractor.dualColumnLayout);
                    
                    fDD = acells[3] != null;
                    
                    if (rowPrevDD != null && row.gapCount << 1 == rowPrevDD.gapCount && row.columnCount << 1 == rowPrevDD.columnCount)
                        fDD = true;
                }
            }
            
            // Cleared for every row, so the half-size rule only reaches the row straight after a
            // consumed credits row.
            rowPrevDD = null;
            
            // Dual-column rows never feed columns or rowCount; in later passes those classified
            // credits are consumed so they are not read again.
            if (fDD)
            {
                if (firstRow == null)
                    firstRow = row;
                
                if (pass > 0)
                {
                    if ("credits".equals(sKind))
                    {
                        row.consumed = true;
                        logger.loga("DD Row " + row.toString());
                        rowPrevDD = row;
                    }
                }
                
                continue;
            }
            else
            {
                // Non-dual rows age the remembered date, which is dropped once the offset passes
                // 11, e.g. on the twelfth row after a reset to 0.
                if (++iOffsetLastDate > 11)
                    dateCell = null;
            }
            
            // A row is kept if it has an amount (any row qualifies in pass 0) and also has some
            // text, a reference or a leading payee.
            boolean fRowOK = (row.hasAmount || pass == 0) && (row.hasText || row.hasReference || row.leadingPayee);
            boolean fDateNumberFix = false;
            
            // Pass 0 also keeps three other kinds of row. The first is a two-column dated row
            // whose numeric main cell is wider than 30% of the page, under a previous row narrower
            // than 10%: on a 600-wide page, over 180 and under 60. The second is a dateless row
            // with a number. The third is a textless row whose top lies above the previous text
            // row's bottom.
            if (!fRowOK && pass == 0)
            {
                fDateNumberFix = (row.getMainCell().numeric && row.hasDate && row.columnCount == 2 && rowPrev != null && rowPrev.width < (pageWidthArg * 0.1f) && row.getMainCell().width > (pageWidthArg * 0.3f))
                ||  (!row.hasDate && row.hasNumber || rowPrev != null && !row.hasText && rowPrev.hasText && row.top < rowPrev.bottom);
            }
            
            // Rejected rows break the chain: rowPrev is cleared, and when pre-split is allowed a
            // text row without an amount arms the leading-payee flag.
            if (!(fRowOK || fDateNumberFix))
            {
                fLeadingPayeePending = (allowPreSplitArg) && row.hasText && !row.hasAmount;
                rowPrev = null;
                continue;
            }
            else
            {
                // Set before the skip checks below, so skipped totals and dateless rows still act
                // as the previous row for the next one.
                rowPrev = row;
                
                // A row with its own date drops the remembered date, so the cell loop below takes
                // this row's date instead.
                if (row.hasDate && row.impliedDate == null)
                    dateCell = null;
                
                // A change of classification also drops the date; the reference test is only a
                // shortcut before equals.
                if (sPreviousKind != sKind && !sPreviousKind.equals(sKind))
                {
                    dateCell = null; sPreviousKind = sKind;
                }
                
                // Skipped rows are not counted, yet they have already updated rowPrev and the date
                // state.
                if (hasSkippableText(row))
                    continue;
                
                if (!row.hasDate)
                {
                    // a dateless row below a dated one may inherit that date
                    boolean fImplicitDate = false;
                    
                    // Only rows overlapping the last dated row's owner cell can inherit. The row
                    // is rejected if any cell holds a total or subtotal word, aligns with the date
                    // cell, or is a whole number alone in a one-column row.
                    if (dateCell != null && dateOwnerCell != null && row.overlaps(dateOwnerCell))
                    {
                        Cell2 cellFirst = null;
                        boolean fRejected = false;
                        
                        for (Iterator iter = row.cells.iterator(); iter.hasNext(); )
                        {
                            Cell2 tmpCombinedCell = (Cell2)iter.next();
                            
                            if (cellFirst == null)
                                cellFirst = tmpCombinedCell;
                            
                            boolean ffail = false;
                            for (Iterator iterCell = tmpCombinedCell.words.iterator(); iterCell.hasNext(); )
                            {
                                Word tmpWord = (Word)iterCell.next();
                                
                                // a total as first word or a subtotal anywhere rejects the row
                                if (tmpWord.equals(tmpCombinedCell.words.first()) && TransactionExtractor.totalPattern.matcher(tmpWord.text).find()
                                        || TransactionExtractor.subtotalPattern.matcher(tmpWord.text).find())
                                {
                                    ffail = true;
                                    break;
                                }
                            }
                            
                            if (ffail || row.columnCount == 1 && tmpCombinedCell.numeric && !tmpCombinedCell.decimal || tmpCombinedCell.alignsWith(dateCell))
                            {
                                fRejected = true;
                                break;
                            }
                        }
                        
                        // An unrejected row still passes on when its first cell's size differs
                        // from the owner's by more than MEDIUM_TOLERANCE of the larger size; it
                        // then carries no date.
                        if (!fRejected)
                        {
                            fImplicitDate = true;
                            
                            if (Math.abs(dateOwnerCell.size - cellFirst.size) <= (Math.max(cellFirst.size, dateOwnerCell.size) * PageBuilder.MEDIUM_TOLERANCE))
                            {
                                dateRecent = dateCell;
                                
                                // Only passes above 0 write the date into the row; pass 0 still
                                // files it through dateRecent and restarts the date's age.
                                if (pass > 0)
                                {
                                    row.impliedDate = dateCell;
                                    row.hasDate = true;
                                }
                                
                                iOffsetLastDate = 0;
                                
                                if (pass > 0)
                                    logger.loga("Adding implicit date of " + dateCell.text + " to row: " + row.toString());
                            }
                        }
                    }
                    
                    // Dateless rows that inherited nothing stop here.
                    if (!fImplicitDate)
                        continue;
                }
                else
                {
                    // The owner cell is what later dateless rows must overlap: the first cell in
                    // pass 0, the date cell in later passes.
                    if (pass == 0)
                        dateOwnerCell = row.getFirstCell();
                    else dateOwnerCell = row.getDateCell();
                }
                
                if ("credits".equals(sKind))
                    fCreditsFound = true;
                
                if ("debits".equals(sKind))
                    fDebitsFound = true;
                
                // Stays set once credits or debits were seen or this row is trans; it arms the
                // sav/brok and balance stops.
                if (fCreditsFound || fDebitsFound || "trans".equals(sKind))
                    fTransactionPresent = true;
                
                // Rows classified checks, balance or pos are never filed; a checks row after
                // debits, or a balance row after any transaction, ends the scan.
                if (sKind.equals("checks") || sKind.equals("balance") || sKind.equals("pos"))
                {
                    if (sKind.equals("checks") && fDebitsFound || sKind.equals("balance") && fTransactionPresent)
                        break;
                    continue;
                }
                
                rowCount++;
                pageFirstFound = Math.min(pageFirstFound, row.page);
                
                if (firstRow == null)
                    firstRow = row;
                
                // Counts lowercase letters by comparing the text's length before and after
                // removing them.
                if (pass == 0 && row.text.length() - row.text.replaceAll("[a-z]", "").length() > 10)
                    uppercaseRows++;
                
                // The marker compares the row height with meanRowHeightArg as =, < or >.
                if (pass > 0)
                    logger.loga(sKind + ((row.height == meanRowHeightArg) ? "=" : (row.height < meanRowHeightArg) ? "<" : ">") + " " + row.toString());
                
                // Reloaded from the row in later passes, so a row given an implied date in an
                // earlier pass, and now reporting hasDate, still files that date cell.
                if (pass > 0)
                    dateRecent = row.impliedDate;
                
                // file each cell into an existing column or start a new one
                for (Cell2 cellThis : (TreeSet<Cell2>)row.cells)
                {
                    // The first dated cell seen while no date is remembered becomes the date for
                    // later dateless rows and resets its age.
                    if (dateCell == null && cellThis.dated)
                    {
                        dateCell = cellThis;
                        iOffsetLastDate = 0;
                    }
                    
                    boolean fMatched = false;
                    
                    // Each cell goes to the first accepting column in set order.
                    for (TextColumn col : (TreeSet<TextColumn>)cols)
                    {
                        if (col.accepts(cellThis, true))
                        {
                            col.add(row, cellThis, sKind);
                            fMatched = true; break;
                        }
                    }
                    
                    // A new column is started only outside nsf and fees rows. When the row has an
                    // implied date, only numeric cells containing a digit 1 to 9 start one, so
                    // "0.00" starts nothing but "12.50" does.
                    if (!fMatched && (dateRecent == null || (cellThis.numeric && cellThis.text.matches(".*[1-9].*"))) && !sKind.equals("nsf") && !sKind.equals("fees"))
                    {
                        cols.add(new TextColumn(pageBuilderArg, row, cellThis, sKind));
                    }
                }
                
                // also file the row's date cell
                if (dateRecent != null)
                {
                    // The inherited date joins the first column accepting it, but never starts a
                    // column.
                    for (TextColumn col : (TreeSet<TextColumn>)cols)
                    {
                        if (col.accepts(dateRecent, true))
                        {
                            col.add(row, dateRecent, sKind);
                            break;
                        }
                    }
                }
                
                // Recorded in every pass, including pass 0.
                classifierArg.record(row);
                
                if (row.leadingPayee)
                    logger.loga("     Leading payee for " + row.toString());
            }
        }
        
        TreeSet/*<TextColumn>*/ colsRet = new TreeSet/*<TextColumn>*/();
        
        for (TextColumn col : (TreeSet<TextColumn>)cols)
        {
            if (col.isAmount || col.isHeader)
            {
                // Density is measured against all of rowsArg, not only the counted rows.
                col.computeDensity(rowsArg);
            }
            
            colsRet.add(col);
        }
        
        return colsRet;
    }   
    
    
    /**
     * Picks the amount column with the most rows, optionally with one adjoining partner. With
     * fMergeCols, overlapping amount columns with equal patterns are merged first and empty ones
     * removed. Candidates are amount columns with density at most 12 and at least one row not
     * classified balance. A column of at most one row qualifies only when rowCountArg does not
     * exceed its row count. The first column with strictly the most rows becomes the seed.
     */
    public static ArrayList selectBestColumns(TreeSet/*<TextColumn>*/colsArg, final int rowCountArg, 
            float pageWidthArg,
            boolean fMergeCols)
    {
        ArrayList/*<TextColumn>*/ colsRet = new ArrayList/*<TextColumn>*/();
        
        int iMostEntriesSeen = 0;
        float fDensitySeen = 9999;
        
        TextColumn mostDense = null;
        
        if (fMergeCols)
        {
            for (TextColumn col1 : (TreeSet<TextColumn>)colsArg)
            {
                if (col1.isAmount)
                {
                    for (Iterator iterCol2 = colsArg.tailSet(col1, false).iterator(); iterCol2.hasNext(); )
                    {
                        TextColumn col2 = (TextColumn)iterCol2.next();
                        if (col2.isAmount && col1.overlaps(col2) && col1.pattern.equals(col2.pattern))
                        {
                            col1.merge(col2);
                        }
                    }
                }
            }
            
            removeEmptyColumns(colsArg);
        }
        
        for (TextColumn alpha : (TreeSet<TextColumn>)colsArg)
        {
            if (!alpha.isAmount || alpha.rows.size() <= 1 && alpha.rows.size() < rowCountArg)
                continue;      
            
            boolean fWildcard = alpha.density > 12;
            
            if (!fWildcard)
            {
                Boolean fNonBalanceColSeen = false;
                
                for (TextRow row : (ArrayList<TextRow>)alpha.rows)
                {
                    if (!row.classification.contains("balance"))
                        fNonBalanceColSeen = true;
                }
                
                if (fNonBalanceColSeen)
                {
                    colsRet.add(alpha);
                    
                    if (alpha.rows.size() > iMostEntriesSeen)
                    {
                        iMostEntriesSeen = alpha.rows.size(); mostDense = alpha;
                    }
                    
                    if (alpha.density < fDensitySeen || (alpha == mostDense && (alpha.density <= fDensitySeen || alpha.rows.size() > 20)))
                    {
                        fDensitySeen = alpha.density;
                    }
                }
            }
        }
        
        // With no candidate or one candidate, the list is returned as it is, before the seed is
        // used.
        if (colsRet.size() <= 1)
            return colsRet;
        else if (mostDense.left > (pageWidthArg * 0.3))
        {
            for (TextColumn col1 : (ArrayList<TextColumn>)colsRet)
            {
                int iIntersections = 0;
                
                for (Iterator iter = colsArg.iterator(); iter.hasNext(); )
                {
                    TextColumn col2 = (TextColumn)iter.next();
                    
                    if (col2.isSupport && col2.overlaps(col1))
                    {
                        iIntersections++;
                    }
                }
                
                boolean fDisqualifyFrivolousColumn = iIntersections > 1 || col1.left >= (pageWidthArg * 0.2)
                            || (col1.rows.size() <= 1 && col1.rows.size() < rowCountArg);
                
                if (fDisqualifyFrivolousColumn)
                    continue;
                
                if (!col1.equals(mostDense) && col1.rows.size() >= mostDense.rows.size() * 0.4)
                {
                    mostDense = col1;
                }
            }
        }
        
        // count the rows each adjoining column shares with the densest one
        int[] bonus = new int[colsRet.size()];
        
        for (TextColumn colEligible : (ArrayList<TextColumn>)colsRet)
        {            
            if (colEligible.equals(mostDense))
                continue;
            
            // Only columns adjoining the seed are scored, each shared row adding one, with rows
            // compared by equals.
            if (colEligible.adjoins(mostDense, false))
            {
                int iColsIndex = colsRet.indexOf(colEligible);
                
                for(Iterator iterRowNarrow = mostDense.rows.iterator(); iterRowNarrow.hasNext(); )
                {
                    TextRow rowSubset = (TextRow)iterRowNarrow.next();
                    
                    for(Iterator iterRowWide = colEligible.rows.iterator(); iterRowWide.hasNext(); )
                    {
                        TextRow rowIntersect = (TextRow)iterRowWide.next();
                            
                        if (rowIntersect.equals(rowSubset))
                            bonus[iColsIndex]++;
                    }
                }
            }
        }
        // iEligible becomes the first column with the largest nonzero shared count, or stays -1
        // when no adjoining column shares a row.
        int iBonus = 0;
        
        int iCursor = 0;
        int iEligible = -1;
        
        for (int in : bonus)
        {
            if (in > iBonus)
            {
                iBonus = in;
                iEligible = iCursor;
            }
            iCursor++;
        }
        
        // A seed holding every counted row stands alone unless a partner shares more than 75% of
        // them. E.g. with 40 rows, a partner sharing 29 is dropped, while one sharing 30 goes on
        // to the next step.
        if (rowCountArg > 0 && mostDense.rows.size() == rowCountArg && (rowCountArg - iBonus) > rowCountArg * 0.25)
        {
            ArrayList arrayList = new ArrayList(1);
            
            arrayList.add(mostDense);
            
            return arrayList;
        }
        else if (rowCountArg > 0
       && iEligible < 0)
        {
            for (TextColumn colEligible : (ArrayList<TextColumn>)colsRet)
            {
                if (!mostDense.equals(colEligible)
                        && mostDense.pattern.equals(colEligible.pattern)
                        && mostDense.overlapWidth(colEligible) > mostDense.getWidth() * 0.55f)
                {
                    mostDense.merge(colEligible);
                    return new ArrayList/*<TextColumn>*/(Arrays.asList(new TextColumn[] {mostDense}));
                }
            }
        }
        
        // The result follows TreeSet order. The partner joins only if its shared count is at least
        // a third of the largest candidate row count found earlier, e.g. 10 of 30.
        TreeSet tsetMostDense = new TreeSet();
        
        tsetMostDense.add(mostDense);
        
        if (iEligible >= 0 && iBonus * 3 >= iMostEntriesSeen)
        {
          tsetMostDense.add(colsRet.get(iEligible));
        }
            
        return new ArrayList/*<TextColumn>*/(tsetMostDense);        
    }
    
    /**
     * Chooses a chain of adjoining header columns around a seed; with fMergeCols, overlapping
     * header columns are merged first. In round one, a header column with fewer than 10 rows is
     * dropped when its overlaps score above 10, each selected body column giving 11 and each
     * support column its row count. If round one keeps nothing, round two keeps every header
     * column. The seed is the kept column with the most rows, the last one on ties.
     */
    static ArrayList selectHeaderColumns(TreeSet/*<TextColumn>*/colsArg, ArrayList/*<TextRow>*/rowsBody, 
        ArrayList/*<TextColumn>*/ selectedColsBody, 
        String sKindCurrent, TextRow rowScope,
        boolean fMergeCols
        )
    {
        TreeSet tsetMax = new TreeSet();
        
        if (fMergeCols)
        {
            for (TextColumn col1 : (TreeSet<TextColumn>)colsArg)
            {
                if (col1.isHeader)
                {
                    for (Iterator iterCol2 = colsArg.tailSet(col1, false).iterator(); iterCol2.hasNext(); )
                    {
                        TextColumn col2 = (TextColumn)iterCol2.next();
                        if (col2.isHeader && col1.overlaps(col2))
                        {
                            col1.merge(col2);
                        }
                    }
                }
            }
            
            removeEmptyColumns(colsArg);
        }
        
        int iMax = 0;
        
        TextColumn colOuterUnionSeed = null;
        
        for (int i2 = 1; i2 <= 2; i2++)
        {
            for (TextColumn col1 : (TreeSet<TextColumn>)colsArg)
            {
                if (col1.isHeader)
                {   
                    int iMaxTail = 0;
                
                    for (TextColumn  col2 : (TreeSet<TextColumn>)colsArg)
                    {
                        if (!col1.equals(col2) && col1.overlaps(col2))
                        {
                            if (selectedColsBody.contains(col2))
                                iMaxTail += 11;

                            if (col2.isSupport)
                            {
                                iMaxTail += col2.rows.size();
                            }
                        }
                    }
                    
                    if (i2 == 1 && iMaxTail > 10 && col1.rows.size() < 10)
                        continue;
                    
                    tsetMax.add(col1);
                    
                    if (col1.rows.size() >= iMax)
                    {
                        iMax = col1.rows.size();
                        colOuterUnionSeed = col1;
                    }
                }
            }
            
            if (colOuterUnionSeed != null)
            {
                break;
            }
        }
        
        // With at most one column there is nothing to chain.
        if (tsetMax.size() <= 1)
        {
            return new ArrayList(tsetMax);
        }
        
        // Without a given scope row, up to five rows above the seed's first row are searched for
        // one with three or more cells and no date, amount or number. If that first row is not in
        // rowsBody, nothing is searched.
        if (rowScope == null)
        {
            int iRowOffsetScoped = rowsBody.indexOf(colOuterUnionSeed.rows.get(0));
            
            for (int i1 = iRowOffsetScoped - 1; i1 >= 0; i1--)
            {
                if (iRowOffsetScoped - i1 > 5)
                    break;
                
                TextRow rowCandidate = (TextRow)rowsBody.get(i1);
                
                if (rowCandidate.cells.size() < 3 || rowCandidate.hasDate || rowCandidate.hasAmount || rowCandidate.hasNumber)
                    continue;
                
                {
                    rowScope = rowCandidate; break;
                }
            }
        }
        
        // Any scope cell the seed covers that matches balancePattern marks the seed as
        // balance-labelled.
        if (rowScope != null)
        {
            for (Cell2 cellScope : (TreeSet<Cell2>)rowScope.cells)
            {
                if (colOuterUnionSeed.covers(cellScope, 0) && TransactionExtractor.balancePattern.matcher(cellScope.content).find())
                {
                    colOuterUnionSeed.hasBalanceLabel = true;
                }
            }
        }
        
        // This applies outside Invst kinds, with exactly three columns and the seed last. The seed
        // moves to the first column when it is balance-labelled or its rows equal the other two
        // combined, to within 5%. E.g. with 20 and 15 rows, a seed of 35 or 36 rows moves.
        if (!"Invst".equalsIgnoreCase(sKindCurrent) && tsetMax.size() == 3 && colOuterUnionSeed.equals(tsetMax.last()))
        {
            int iBalanceMatchThreshold = ((TextColumn)tsetMax.first()).rows.size()
                + ((TextColumn)tsetMax.tailSet(tsetMax.first(), false).first()).rows.size();
            
            if (colOuterUnionSeed.hasBalanceLabel || (colOuterUnionSeed.rows.size() >= iBalanceMatchThreshold 
                && 
                colOuterUnionSeed.rows.size() < iBalanceMatchThreshold * 1.05
                ))
                colOuterUnionSeed = (TextColumn)tsetMax.first();
        }        
        
        // Columns before the seed are walked from the nearest outward, and each is added if it
        // adjoins the last one added; a non-adjoining column is passed over without ending the
        // walk. The looser adjoin test applies only with fewer than three columns and a
        // balance-labelled seed.
        TreeSet tsetHtead = new TreeSet();
        
        tsetHtead.add(colOuterUnionSeed);
        
        TextColumn columnCandidate = colOuterUnionSeed;
        NavigableSet nssLeftHeadersColumnCandidates = tsetMax.descendingSet().tailSet(colOuterUnionSeed, false);

        for (Iterator iter = nssLeftHeadersColumnCandidates.iterator(); iter.hasNext(); )
        {
            TextColumn col = (TextColumn)iter.next();
            if (columnCandidate.adjoins(col, tsetMax.size() < 3 && colOuterUnionSeed.hasBalanceLabel))
            {
                tsetHtead.add(col);
                columnCandidate = col;
            }
        }
        
        // The same walk then runs over the columns after the seed, always with the strict test.
        nssLeftHeadersColumnCandidates = tsetMax.tailSet(colOuterUnionSeed, false);
        
        columnCandidate = colOuterUnionSeed;

        for (Iterator iter = nssLeftHeadersColumnCandidates.iterator(); iter.hasNext(); )
        {
            TextColumn col = (TextColumn)iter.next();
            if (columnCandidate.adjoins(col, false))
            {
                tsetHtead.add(col);
                columnCandidate = col;
            }
        }
        
        return new ArrayList(tsetHtead);
    }        
    
    
    /**
     * Collects, without duplicates and in TreeSet order, the unconsumed rows of the chosen columns
     * that also belong to some support frame column, and marks each as used. A textless row is
     * left out when its columns plus gaps exceed the chosen and frame columns plus one. E.g. with
     * two chosen and one frame, a row of 3 columns and 2 gaps is dropped. An empty frame list
     * gives an empty result.
     */
    static ArrayList collectUsedRows(ArrayList/*<TextColumn>*/ rcolsArg, 
        ArrayList rcolsSupportFramesArg
        )
    {
        TreeSet/*<TextRow>*/rowsRet = new TreeSet();
        
        for (TextColumn col1 : (ArrayList<TextColumn>)rcolsArg)
        {
            for (Iterator iteratorQHome = col1.rows.iterator(); iteratorQHome.hasNext();)
            {
                TextRow rowCandidate = (TextRow)iteratorQHome.next();
                
                if (rowCandidate.consumed || rowsRet.contains(rowCandidate))
                    continue;
                
                if (!rowCandidate.hasText && rowCandidate.columnCount + rowCandidate.gapCount > rcolsArg.size() + rcolsSupportFramesArg.size() + 1)
                    continue;
                
                {
                    for (Iterator iterFrame = rcolsSupportFramesArg
                        .iterator(); iterFrame.hasNext();) 
                    {
                        TextColumn colFrame = (TextColumn)iterFrame.next();
                        {
                            if (colFrame.rows.contains(rowCandidate))
                            {
                                rowCandidate.used = true;
                                rowsRet.add(rowCandidate);
                                break;
                            }
                        }
                    }
                }
            }
        }
        
        return new ArrayList(rowsRet);
    }
    
    
    /**
     * Folds into colArg, in place, each other column that overlaps it, has a different type, has
     * fewer than a quarter of its rows and has a width within three character widths. E.g. with 40
     * rows and charWidth 6, a column of up to 9 rows whose width differs by under 18 is absorbed
     * and removed through the iterator.
     */
    static TreeSet mergeOverlapping(final TreeSet colsArg, TextColumn colArg)
    {
        for (Iterator iterCols = colsArg.iterator(); iterCols.hasNext(); )
        {
            TextColumn colOverlap = (TextColumn)iterCols.next();
            
            boolean fWarrantsJoin = false;
            
            if (!colArg.equals(colOverlap))
            {
                fWarrantsJoin = 
                            colArg.overlaps(colOverlap)
                    && colOverlap.getType() != colArg.getType()
                    && colOverlap.rows.size() < (colArg.rows.size() * 0.25)
                    && Math.abs(colArg.getWidth() - colOverlap.getWidth()) < (colArg.charWidth * 3);
            }
            
            if (fWarrantsJoin)
            {
                colArg.merge(colOverlap);            
                iterCols.remove();
            }     
        }
        
        return colsArg;
    }
    
    /**
     * Removes columns left with no rows, through the iterator so the set can change during the
     * walk.
     */
    private static void removeEmptyColumns(TreeSet colsArg)
    {
        for (Iterator iterCols = colsArg.iterator(); iterCols.hasNext(); )
        {
            TextColumn col = (TextColumn)iterCols.next();
            if (col.rows.size() == 0)
                iterCols.remove();
        }
    }
    
    
    /**
     * Each column with rows whose type shares a bit with iTypeArg absorbs later columns that
     * overlap or enclose it. Before that, columns lying wholly left of refColsRight[0] are
     * emptied. refColsRight is a one-element holder that moves to the absorbing column when its
     * own column is merged. rcolsfLeadingPayeeArg must be non-empty when an enclosing pair meets a
     * col1 that is neither header nor amount.
     */
    final TreeSet mergeColumnsByType(TreeSet/*<TextColumn>*/ colsArg, final int iTypeArg, 
        ArrayList rcolsfLeadingPayeeArg,
        ArrayList/*<TextColumn>*/rcolsSurviving,
        TextColumn[] refColsRight
        )
    {
        // merge columns of the requested type into their left neighbours
        for (TextColumn col1 : (TreeSet<TextColumn>)colsArg)
        {
            // Emptied columns fail the row check as col1, are passed over as partners, and are
            // removed at the end.
            if (col1.right < refColsRight[0].left)
                col1.rows = new ArrayList/*<TextRow>*/();
            
            if (col1.rows.size() != 0 && (col1.getType() & iTypeArg) != 0)
            {
                for (TextColumn col2 : (NavigableSet<TextColumn>)colsArg.tailSet(col1, false))
                {
                    // When col1 has FLAG_1 or FLAG_2, only partners of the requested type are
                    // considered.
                    if (col2.rows.size() == 0
                            || (col1.getType() & (PageBuilder.FLAG_1 | PageBuilder.FLAG_2)) != 0 && (col2.getType() & iTypeArg) == 0)
                        continue;
                    
                    if (!col1.encloses(col2) && !col2.encloses(col1))
                    {
                        // A narrow partner that is neither header nor amount is absorbed even
                        // without overlap. It must be under 10 character widths wide and start
                        // within 3 character widths of a support or compact column's right edge.
                        if ((col1.isSupport || col1.isCompact)
                                && !col2.isHeader && !col2.isAmount
                                && col1.right > (col2.left - (3 * col2.charWidth))
                                && col2.right - col2.left < (10 * col2.charWidth))
                        { 
                            col1.merge(col2);
                        }
                        if (!col1.overlaps(col2))
                            continue;
                        
                        // A surviving partner is spared unless col1 is a header, and a
                        // leading-payee partner is spared unless col1 is an amount column.
                        if ((col1.isHeader || !rcolsSurviving.contains(col2))
                                && (col1.isAmount || !rcolsfLeadingPayeeArg.contains(col2)))
                        {
                            col1.merge(col2);
                            if (col2.equals(refColsRight[0]))
                                refColsRight[0] = col1;
                        }
                        continue;
                    }
                    
                    // For enclosing pairs, a col1 that is neither header nor amount spares the
                    // first leading-payee column and surviving columns. Otherwise it strips the
                    // partner's header and amount flags before merging. Mixed header/amount pairs
                    // lose all four flags.
                    if (!col1.isHeader && !col1.isAmount)
                    {
                        if (((TextColumn)rcolsfLeadingPayeeArg.get(0)).equals(col2) || rcolsSurviving.contains(col2))
                            continue;
                        
                        col2.isAmount = false; col2.isHeader = false;
                    }
                    else if (col1.isHeader ^ col2.isHeader || col1.isAmount ^ col2.isAmount)
                    {
                        col2.isAmount = false; col2.isHeader = false; col1.isAmount = false; col1.isHeader = false; logger.log(
                            "***************** MERGING COLUMNS OF DIFFERENT TYPE, BAD THINGS AHEAD"
                        );
                    }
                    
                    col1.merge(col2);
                    
                    if (col2.equals(refColsRight[0]))
                        refColsRight[0] = col1;
                }
            }
        }
        
        removeEmptyColumns(colsArg);
        
        // The log names iTypeArg as Date for FLAG_1, Curr for FLAG_2 and Desc/Quant for anything
        // else.
        logger.log("\n====> Columns after merge of type " + (iTypeArg == PageBuilder.FLAG_1 ? "Date" : (iTypeArg == PageBuilder.FLAG_2) ? "Curr" : "Desc/Quant"));
        
        if (logger.isLog())
        {
            for (TextColumn col : (TreeSet<TextColumn>)colsArg)
            {
                if (col.rows.size() > 0)
                    logger.loga(col.toString());
            }
        }
        
        return colsArg;
    }       
    
    /**
     * True when any textual cell contains a balance-label, ending-total or payment-due match, or
     * matches the options' check, total or other pattern as a whole.
     */
    final boolean hasSkippableText(TextRow rowArg)
    {
        for (Iterator iter = rowArg.cells.iterator(); iter.hasNext(); )
        {
            Cell2 cell = (Cell2)iter.next();
            
            if (!cell.textual)
                continue;
            
            if (TransactionExtractor.balanceLabelPattern.matcher(cell.content).find() || TransactionExtractor.endingTotalsPattern.matcher(cell.content).find() || TransactionExtractor.paymentDuePattern.matcher(cell.content).find()
                            || cell.content.matches(options.checkPattern) || cell.content.matches(options.total) || cell.content.matches(options.other)
                    )
            
                return true;
        }
        
        return false;
    }      
    
    /**
     * Assigns the row's cells in order to fixed-width fields, leaving unfilled fields null. A zero
     * size skips one field per cell, and a cell fitting the current field's absolute size fills
     * it. Under a negative size, a misfit may fill the next field instead, advancing two.
     * Otherwise the cell is dropped and the field waits for the next cell. When two dated cells
     * follow each other, the later one also replaces field i-1. E.g. with sizes {5, -3, 7}, a cell
     * fitting 5 fills field 0, and a following cell too wide for 3 but fitting 7 fills field 2.
     */
    static Cell2[] splitRowByWidths(TextRow rowArg, int[] aiFieldSizes)
    {
        Cell2[] aCohortKernel = new Cell2[aiFieldSizes.length];
        
        int i = 0;
        Cell2 cell2Root = null;
        
        for (Cell2 cell2Child : (TreeSet<Cell2>)rowArg.cells)
        {
            if (i > 0 && cell2Root != null && cell2Child.dated && cell2Root.dated)
            {
                aCohortKernel[i - 1] = cell2Child;
            }
            
            if (aiFieldSizes[i] == 0)
                i++;
            
            if (i >= aiFieldSizes.length)
                break;
            
            if (cell2Child.fitsWidth(Math.abs(aiFieldSizes[i])))
            {
                aCohortKernel[i++] = cell2Child;
            }
            else if (aiFieldSizes[i] < 0)
            {
                // a negative size lets the cell fall through to the next field
                if (i < aiFieldSizes.length - 1 && cell2Child.fitsWidth(aiFieldSizes[i + 1]))
                {
                    aCohortKernel[i + 1] = cell2Child;
                    i += 2;
                }
            }
            
            cell2Root = cell2Child;
            
            if (i >= aiFieldSizes.length)
                break;
        }
        
        return aCohortKernel;
    }    
    
    /**
     * Null before any buildColumns call, and when the last call accepted no row.
     */
    final TextRow getFirstRow()
    {
        return firstRow;
    }
    
    final int getRowCount()
    {
        return rowCount;
    }
}
