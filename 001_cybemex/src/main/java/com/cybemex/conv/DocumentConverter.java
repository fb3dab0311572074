/*
 * Reads a parsed tax return page by page, finds where each Form or Schedule starts, locates the
 * column of line numbers and letters, pairs the markers on each row and builds line items holding
 * a description and currency values, then writes a summary of every form to the status text.
 * convert is the only entry point: it stores the parser in a field that findColumns needs, and
 * findColumns refills the allColumns and popularColumns fields that convert reads right after each
 * call. Line numbering state carries from page to page and is reset only when a new form begins.
 * The results reach the caller through log and status output.
 */
package com.cybemex.conv;

import com.cybemex.conv.util.BKProgressUpdate;
import com.cybemex.conv.util.OptionsPDF;
import com.cybemex.conv.util.TransactionSummary;
import com.cybemex.util.FileImporter;
import com.cybemex.util.QTStatusText;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

public final class DocumentConverter
{
    /**
     * Receives every log line, and maps a marker cell's index to the column number and name used
     * in the sync messages.
     */
    private Converter context;
    private QTStatusText status;
    /**
     * Shared by all instances; formats line-item values for the status output in the default
     * locale's currency style.
     */
    private static NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
    /**
     * Parser of the current convert call; findColumns uses it for adjacent-cell lookups and new
     * columns, so it must be set before findColumns runs.
     */
    private CheckNumberParser document;
    /**
     * Item-bearing columns from the latest findColumns pass, ordered by PageBuilder.SIZE_ORDER;
     * convert takes the first one lying in the left 30% of the page as the marker column.
     */
    private TreeSet popularColumns;
    /**
     * Every currency or marker column from the latest findColumns pass; rebuilt from scratch on
     * each pass.
     */
    private TreeSet allColumns;

    public DocumentConverter(Converter converter, BKProgressUpdate progress, QTStatusText status, OptionsPDF op)
    {
        context = converter;
        this.status = status;
    }

    /**
     * For each page it detects a form start or a continuation, runs column pass 1, isolates line
     * markers in the item column, reruns the pass if markers changed, pairs the markers, and then
     * attaches descriptions and values to items; after all pages it prints every form.
     */
    public final TransactionSummary convert(CheckNumberParser parser)
    {
        document = parser;
        // Dumps every parsed row to the log before any analysis.
        for (Iterator iterator = parser.getRows().iterator(); iterator.hasNext();)
        {
            TextRow textrow = (TextRow) iterator.next();
            context.loga(textrow.toString());
        }

        allColumns = null;
        ArrayList pages = parser.getPages();
        // Only forms whose number equals this get the social security number search.
        String pattern = "1040";
        ArrayList forms = new ArrayList();
        TaxForm form = null;
        // These live outside the page loop so line numbering continues across the pages of one
        // form; -1 makes column 0 the expected column for the first marker.
        int lastnumber = 0;
        int lastcolumn = -1;
        for (Iterator iterator = pages.iterator(); iterator.hasNext();)
        {
            PageInfo pageinfo = (PageInfo) iterator.next();
            // These flags restart on every page; until startedDocument turns true, each row is
            // tested as a possible header.
            boolean startedDocument = false;
            boolean foundNumber = false;
            boolean isNewPage = false;
            for (Iterator iterator1 = pageinfo.rows.iterator(); iterator1.hasNext();)
            {
                TextRow thisrow = (TextRow) iterator1.next();
                if (!startedDocument)
                {
                    // Once a form exists, a row ending in "page" followed by a number (e.g.
                    // "page", "2") marks a continuation page of that form: no new form is started
                    // and line numbering is kept.
                    if (form != null && thisrow.textCells.size() >= 2)
                    {
                        Cell2 lastcell = (Cell2) thisrow.textCells.last();
                        Cell2 beforelast = (Cell2) thisrow.textCells.lower(lastcell);
                        if (lastcell.isQuantity && beforelast.lowerText.equals("page"))
                        {
                            isNewPage = true;
                            foundNumber = true;
                            startedDocument = true;
                        }
                    }
                    // A header's first cell must be "form" or "schedule"; a Form needs a numeric
                    // second cell (e.g. "Form 1040") and a Schedule a one-character second cell
                    // (e.g. "Schedule B"). On a continuation page this is skipped, so no new
                    // TaxForm is made.
                    if (thisrow.normalizedText.contains("form") || thisrow.normalizedText.contains("schedule"))
                    {
                        boolean started1040 = false;
                        boolean startedSchedule = false;
                        Cell2 firstcell = (Cell2) thisrow.textCells.first();
                        if (firstcell.lowerText.equals("form"))
                        {
                            started1040 = true;
                        }
                        else
                        if (firstcell.lowerText.equals("schedule"))
                            startedSchedule = true;
                        Cell2 nextcell;
                        if ((started1040 || startedSchedule)
                            && (nextcell = (Cell2) thisrow.textCells.higher(firstcell)) != null && !isNewPage)
                        {
                            if (started1040 && nextcell.isQuantity)
                            {
                                // The new form becomes the target of every later item until
                                // another header is found.
                                forms.add(form = new TaxForm("Form", nextcell.text));
                                context.log((new StringBuilder("Started form ")).append(nextcell.text).toString());
                                startedDocument = true;
                            }
                            if (startedSchedule && nextcell.text.length() == 1)
                            {
                                forms.add(form = new TaxForm("Schedule", nextcell.text));
                                context.log((new StringBuilder("Started schedule ")).append(nextcell.text).toString());
                                startedDocument = true;
                            }
                        }
                    }
                    // Any cell shaped like a year from 1900 to 2099 sets the current form's year,
                    // with later matches overwriting earlier ones; rows after the start row are no
                    // longer scanned.
                    if (!foundNumber)
                    {
                        Cell2 cell;
                        for (Iterator iterator2 = thisrow.textCells.iterator(); iterator2.hasNext();)
                            if ((cell = (Cell2) iterator2.next()).text.matches("((19|20)\\d{2})"))
                            {
                                if (isNewPage)
                                {
                                    if (form.year != FileImporter.parseInt(cell.text))
                                        context.log((new StringBuilder("Year ")).append(cell.text).append(
                                            " does not match tax form year of ").append(form.year).toString());
                                } else
                                if (form != null)
                                {
                                    form.year = FileImporter.parseInt(cell.text);
                                }
                            }

                    }
                    // A new form restarts item numbering at 0, while a continuation page keeps the
                    // last number so its first line is checked against the previous page.
                    if (startedDocument)
                    {
                        allColumns = new TreeSet();
                        if (!isNewPage)
                            lastnumber = 0;
                    }
                }
                // For Form 1040 rows mentioning the social security number, the cell adjacent to
                // the label (offset 1) is only logged.
                if (form != null && form.getNumber().equals(pattern)
                    && thisrow.normalizedText.contains("social security number"))
                {
                    for (Iterator iterator3 = thisrow.textCells.iterator(); iterator3.hasNext();)
                    {
                        Cell2 cell;
                        if ((cell = (Cell2) iterator3.next()).lowerText.contains("social security number"))
                        {
                            Cell2 cell1;
                            if ((cell1 = parser.adjacentCell(cell, thisrow, 1)) != null)
                                context.log((new StringBuilder("Found ss as ")).append(cell1.toString()).toString());
                        }
                    }

                }
            }

            // Pass 1 groups this page's currency and marker cells into columns and refreshes
            // allColumns and popularColumns.
            findColumns(pageinfo.rows, "1");
            // splitat starts at Float.MIN_NORMAL and splitend at Float.MAX_VALUE, leaving the
            // marker range effectively unbounded when no item or currency column is found.
            float splitat = 1.1754944E-38F;
            float splitend = Float.MAX_VALUE;
            boolean redo = false;
            TextColumn nextcol = null;
            TextColumn itemcolumn = null;
            // The first item column near the left edge holds the line numbers and letters
            for (Iterator iterator4 = popularColumns.iterator(); iterator4.hasNext();)
                if ((itemcolumn = (TextColumn) iterator4.next()).left < (double)pageinfo.right * 0.29999999999999999D)
                {
                    nextcol = itemcolumn;
                    for (Iterator iterator5 = pageinfo.rows.iterator(); iterator5.hasNext();)
                    {
                        TextRow thisrow = (TextRow) iterator5.next();
                        Cell2 newcell = null;
                        Cell2 thiscell;
                        for (Iterator iterator6 = thisrow.textCells.iterator(); iterator6.hasNext();)
                        {
                            if ((thiscell = (Cell2) iterator6.next()).special)
                                continue;
                            if (!nextcol.fitsRow(thiscell, -1))
                                continue;
                            // Within the item column, a lone capital letter cell is marked as a
                            // marker as it stands. A cell starting with a lowercase letter and a
                            // space, such as "b Taxable interest", is split at its first word and
                            // the returned cell becomes the marker. Only the first such cell per
                            // row is handled.
                            if (thiscell.text.matches("[A-Z]"))
                            {
                                redo = true;
                                thiscell.special = true;
                                break;
                            }
                            if (thiscell.text.matches("^[a-z] .*"))
                            {
                                newcell = thiscell.splitAt((Word) thiscell.words.first());
                                redo = true;
                                newcell.special = true;
                                newcell.analyze();
                                break;
                            }
                        }

                        // The split-off cell is added after the cell loop, and the row is
                        // recalculated so that its derived values cover the new cell.
                        if (newcell != null)
                        {
                            thisrow.addCell(newcell);
                            thisrow.recalculate();
                        }
                    }

                    // Markers whose right edge lies left of this column are later treated as
                    // ordinary text.
                    splitat = nextcol.left;
                    break;
                }

            // Each currency column overwrites splitend, so it ends at the left edge of the last
            // currency column in allColumns order; markers starting beyond it are later cleared.
            for (Iterator iterator7 = allColumns.iterator(); iterator7.hasNext();)
            {
                TextColumn column;
                if ((column = (TextColumn) iterator7.next()).hasCurrency)
                    splitend = column.left;
            }

            // The second pass is needed because pass 1 ignored cells that only now became markers;
            // splitend keeps its pass-1 value.
            if (redo)
            {
                status.appendln("Redoing Pass 1");
                findColumns(pageinfo.rows, "1A");
            }
            TextRow prevrow = null;
            Cell2 prevcell = null;
            for (Iterator iterator8 = pageinfo.rows.iterator(); iterator8.hasNext();)
            {
                TextRow thisrow;
                // Markers are paired within a row: the first opens a line and is checked against
                // the running number, the next closes it if it has the same number and column, and
                // the pair then resets so a third marker opens again.
                if ((thisrow = (TextRow) iterator8.next()).hasItem)
                {
                    prevrow = thisrow;
                    prevcell = null;
                    for (Iterator iterator9 = prevrow.textCells.iterator(); iterator9.hasNext();)
                    {
                        Cell2 thiscell = (Cell2) iterator9.next();
                        // A marker outside splitat..splitend loses its marker status here and for
                        // the item building below.
                        if (thiscell.special && (thiscell.right < splitat || thiscell.left > splitend))
                            thiscell.special = false;
                        if (thiscell.special)
                        {
                            int thiscol = context.colNumber(thiscell.index);
                            if (prevcell == null)
                            {
                                if (thiscell.kind == 0)
                                    thiscell.kind = lastnumber;
                                // Sync example: after 8 in column 0, an 8 in column 1 (8b) or a
                                // new 9 is in sync, while 11 is reported out of sync. Only log
                                // messages depend on this; the running number and column advance
                                // to this marker in every case.
                                if (thiscell.kind == lastnumber && thiscol == lastcolumn + 1)
                                    context.log((new StringBuilder("Got line letter in sync ")).append(thiscell.kind).append(
                                        context.colName(thiscol)).toString());
                                if (thiscell.kind == lastnumber + 1 || thiscell.kind == lastnumber
                                    && thiscol == lastcolumn + 1)
                                    context.log((new StringBuilder("Got item number/letter in sync ")).append(thiscell.kind).append(
                                        context.colName(thiscol)).toString());
                                else
                                    context.log((new StringBuilder("Item number ")).append(thiscell.kind).append(
                                        " is out of sync with ").append(lastnumber).toString());
                                context.log((new StringBuilder("Got item number ")).append(thiscell.kind).append(
                                    context.colName(thiscol)).toString());
                                lastnumber = thiscell.kind;
                                lastcolumn = thiscol;
                                prevcell = thiscell;
                            } else
                            {
                                // With a matching number and column, the text cells between the
                                // two markers that are neither currency nor quantity are merged
                                // into the first of them with single spaces, e.g. "Taxable" and
                                // "interest" become "Taxable interest"; once a merge has happened,
                                // the row is recalculated.
                                if (thiscell.kind == lastnumber && thiscol == lastcolumn)
                                {
                                    context.log((new StringBuilder("Line ")).append(thiscell.kind).append(
                                        context.colName(thiscol)).append(" matched up").toString());
                                    boolean log = true;
                                    Cell2 nextcell = null;
                                    // Join the text cells between the two matching line markers
                                    for (Iterator iterator10 = prevrow.textCells.tailSet(prevcell, false).iterator(); iterator10.hasNext();)
                                    {
                                        Cell2 lastcell;
                                        if (thiscell.equals(lastcell = (Cell2) iterator10.next()))
                                            break;
                                        if (!lastcell.isCurrency && !lastcell.isQuantity)
                                            if (nextcell == null)
                                                nextcell = lastcell;
                                            else
                                            {
                                                nextcell.appendCell(lastcell, " ");
                                                log = false;
                                            }
                                        if (!log)
                                            prevrow.recalculate();
                                    }

                                } else
                                {
                                    // A mismatched closing marker only logs; the cells between the
                                    // markers stay separate.
                                    context.log((new StringBuilder("Line number ")).append(thiscell.kind).append(
                                        context.colName(thiscol)).append(" does not match line number ").append(lastnumber).append(
                                        context.colName(lastcolumn)).toString());
                                }
                                // Reset in either case so the next marker in the row opens a new
                                // pair.
                                prevcell = null;
                            }
                        }
                    }

                }
            }

            for (Iterator iterator11 = pageinfo.rows.iterator(); iterator11.hasNext();) {
                TextRow thisrow;
                // The first marker in a row creates a LineItem on the current form; currency cells
                // after it add values, and the first description cell becomes its description.
                // Cells before the first marker, and all rows seen while no form exists, add
                // nothing.
                if ((thisrow = (TextRow) iterator11.next()).hasItem)
                {
                    Cell2 cell = null;
                    LineItem lastitem = null;
                    for (Iterator iterator12 = thisrow.textCells.iterator(); iterator12.hasNext();)
                    {
                        Cell2 thiscell;
                        if ((thiscell = (Cell2) iterator12.next()).special)
                        {
                            if (lastitem == null)
                            {
                                if (form == null)
                                    continue;
                                lastitem = new LineItem(form, thiscell);
                                form.items.add(lastitem);
                                continue;
                            }
                            // Later markers in the row never start a new item: a different number
                            // or index only logs the item as finished, and values after it still
                            // go to the first item.
                            if (lastitem.number != thiscell.kind || !lastitem.index.equals(thiscell.index))
                            {
                                context.log((new StringBuilder("Finished item ")).append(cell).append(" with description of '").append(
                                    lastitem.description).append("' and first value of ").append(
                                    lastitem.values.size() <= 0 ? ((Comparable) ("none")) : ((Comparable) (lastitem.values.get(0)))).toString());
                                continue;
                            }
                            if (lastitem.description == null || lastitem.description.length() == 0)
                                context.log((new StringBuilder("No description for item ")).append(lastitem.name).toString());
                            continue;
                        }
                        if (lastitem == null)
                            continue;
                        if (thiscell.isCurrency)
                            lastitem.values.add(Double.valueOf(thiscell.getValue()));
                        else
                        if ((lastitem.description == null || lastitem.description.length() == 0) && thiscell.isDescription)
                            lastitem.description = thiscell.text;
                    }

                } else
                if (thisrow.hasCurrency)
                    context.log((new StringBuilder("Need to add currency items from ")).append(thisrow.toString()).toString());
            }

        }

        // After all pages, each form and its items are written to the status text: one value after
        // " - ", or several values run together on a line of their own.
        for (Iterator iterator13 = forms.iterator(); iterator13.hasNext();)
        {
            TaxForm taxform = (TaxForm)iterator13.next();
            status.appendln((new StringBuilder("Finished ")).append(taxform.getName()).toString());
            for (Iterator iterator14 = taxform.items.iterator(); iterator14.hasNext();)
            {
                LineItem lastitem = (LineItem) iterator14.next();
                status.append((new StringBuilder("Line item ")).append(lastitem.name).append(" ").append(
                    lastitem.description).toString());
                if (lastitem.values.size() > 1)
                {
                    status.appendln("");
                    double value;
                    for (Iterator iterator15 = lastitem.values.iterator(); iterator15.hasNext(); status.append(currencyFormat.format(value)))
                        value = ((Double) iterator15.next()).doubleValue();

                    status.appendln("");
                } else
                {
                    status.appendln(lastitem.values.size() <= 0 ? "" : (new StringBuilder(" - ")).append(
                        currencyFormat.format(lastitem.values.get(0))).toString());
                }
            }

        }

        // The summary is built with 0 whatever was parsed.
        TransactionSummary summary = new TransactionSummary(0);
        return summary;
    }

    /**
     * Each currency or marker cell joins the first existing column that fitsCell accepts;
     * otherwise it starts a new column. The label s appears only in the log. Afterwards
     * popularColumns holds the columns that have items, ordered by PageBuilder.SIZE_ORDER.
     */
    private void findColumns(TreeSet set, String s)
    {
        context.log((new StringBuilder("Getting columns on pass")).append(s).toString());
        // Replacing allColumns discards the previous pass's columns, including the empty set
        // convert made when a form started.
        allColumns = new TreeSet();
        String columntype = "tax";
        boolean columnfound = false;
        for (Iterator iterator = set.iterator(); iterator.hasNext();)
        {
            TextRow thisrow;
            for (Iterator iterator1 = (thisrow = (TextRow) iterator.next()).textCells.iterator(); iterator1.hasNext();)
            {
                Cell2 thiscell;
                if (!(thiscell = (Cell2) iterator1.next()).isCurrency && !thiscell.special)
                    continue;
                columnfound = false;
                TextColumn thiscolumn;
                for (Iterator iterator3 = allColumns.iterator(); iterator3.hasNext();)
                    if ((thiscolumn = (TextColumn) iterator3.next()).fitsCell(thiscell, true))
                    {
                        columnfound = true;
                        thiscolumn.addCell(thisrow, thiscell, columntype);
                        break;
                    }

                // A lone item letter takes the line number of the item above it
                if (thiscell.special && thiscell.kind == 0 && thiscell.index.matches("[a-z]"))
                {
                    Cell2 lastitemcell;
                    // This runs after the column matching, so the cell was added to its column
                    // while its kind was still 0.
                    if ((lastitemcell = document.adjacentCell(thiscell, thisrow, -1)) != null)
                        thiscell.kind = lastitemcell.kind;
                }
                if (!columnfound)
                    allColumns.add(new TextColumn(document, thisrow, thiscell, columntype));
            }

        }

        context.log((new StringBuilder("\n====> All columns found on pass ")).append(s).append(" (by position)").toString());
        for (Iterator iterator2 = allColumns.iterator(); iterator2.hasNext();)
        {
            TextColumn thiscolumn = (TextColumn) iterator2.next();
            if (thiscolumn.cells.size() > 0)
                context.loga(thiscolumn.toString());
        }

        // Only columns flagged hasItem qualify; convert picks its marker column from this set.
        popularColumns = new TreeSet(PageBuilder.SIZE_ORDER);
        for (Iterator iterator3 = allColumns.iterator(); iterator3.hasNext();)
        {
            TextColumn thiscolumn;
            if ((thiscolumn = (TextColumn) iterator3.next()).hasItem)
                popularColumns.add(thiscolumn);
        }

        context.log((new StringBuilder("\n====> Item columns found on pass ")).append(s).append(" (by popularity)").toString());
        for (Iterator iterator4 = popularColumns.iterator(); iterator4.hasNext();)
        {
            TextColumn thiscolumn = (TextColumn) iterator4.next();
            if (thiscolumn.cells.size() > 0)
                context.loga(thiscolumn.toString());
        }

    }
}
