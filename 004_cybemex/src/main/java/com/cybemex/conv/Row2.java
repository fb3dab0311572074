package com.cybemex.conv;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NavigableSet;
import java.util.TreeSet;

/**
 * A row is a set of cells sorted by TextCell order; rows themselves sort top to bottom by topY.
 */
final class Row2 implements Comparable, Comparator {

    // Constructor creating an empty Row. Cells are added later.
    Row2(final StatementParser parent) {
        this.context       = parent;
        // The leading "| " is only temporary; finishRow rebuilds the text from the cells.
        this.text          = "| ";
        this.normalizedText = "";      // Gets set in finishRow()
        this.lowerText     = "";
        this.label         = "";
        this.topY          = Float.MAX_VALUE;
        this.bottomY       = -Float.MAX_VALUE;
        this.startX        = Float.MAX_VALUE;
        this.endX          = -Float.MAX_VALUE;
        this.spaceWidth    = 0F;
        this.fontSize      = 0F;
        this.charWidth     = 0F;
        this.cells         = new TreeSet<TextCell>();
        this.lastCell      = null;
    }


    // Returns the first cell
    public final TextCell firstCell() {
        // Throws on an empty row; callers must add a cell first.
        return this.cells.first();
    }


    // Returns the second cell
    public final TextCell secondCell() {
        // Throws when the row has fewer than two cells.
        return this.cells.tailSet(this.cells.first(), false).first();
    }


    // Adds a single cell to a row.
    final void addCell(final TextCell cell) {
        // A cell starting left of the row start is logged and its text is put in front of the row text.
        if ((this.cells.size() > 0 && cell.start < this.startX)) {
            // The log reads the current column's text, so currentColumn must be set even when
            // this row is unrelated to it.
            this.context.conversionLog.log("Out of sequence cell '" + cell.text + "'. Starts at " + cell.start +
                                           " while row '" +
                                           this.context.currentColumn.text + "' starts at " + this.startX);
            this.text = cell.text + " | " + this.text;
        } else {
            this.text = this.text + (this.cells.size() == 0 ? "" : " | ") + cell.text;
        }

        // The text is extended even when the cell is already present, so re-adding a cell
        // duplicates its text.
        if (!this.cells.contains(cell)) {
            this.cells.add(cell);
        }

        // Take the line number from the OCR data of the cell's first word
        if (this.lineNumber == 0 && cell.words.first().ocrWord != null) {
            this.lineNumber = cell.words.first().ocrWord.linenum;
        }
        this.updateBounds(cell);
    }

    // Any addition of new cells should call this method to update the row bounding box
    final void updateBounds(final TextCell cell) {
        this.spaceWidth = Math.max(this.spaceWidth, cell.height);
        this.fontSize   = Math.max(this.fontSize, cell.fontSize);
        // charWidth is taken from the cell baseline, and spaceWidth from its height.
        this.charWidth  = Math.max(this.charWidth, cell.baseline);
        this.topY       = Math.min(this.topY, cell.top);
        this.bottomY    = Math.max(this.bottomY, cell.bottom);
        this.midY       = this.topY + (this.bottomY - this.topY) / 2F;
        this.startX     = Math.min(this.startX, cell.start);
        this.endX       = Math.max(this.endX, cell.end);
        this.hasCurrency |= cell.isCurrencyCell;
        this.hasMarker |= cell.hasDigit;
        this.hasDate |= cell.isDateCell;
        this.hasDescription |= cell.isDescription;
        this.hasQuantity |= cell.isQuantityCell;
        this.hasRefno |= cell.isRefno;
    }


    // Once the cells for a row have been added, we compute the bounds, cell counts and other boolean values.
    // This method may be invoked multiple times, whenever cells have been added to a row or removed from it.
    public final void finishRow() {

        // Initialize row metadata
        this.currencyCount = 0;
        // descriptionCount and longestCell are not reset here, so repeated calls keep growing
        // them.
        this.quantityCount = 0;
        this.dateCount     = 0;
        this.hasQuantity   = false;
        this.text          = "|";
        this.totalLength   = 0;
        this.weightedAvg   = 0F;
        float baseline1 = 99999F;

        // Gather quantity cells, currency and date cell count. Extract the real text for the row.
        for (final TextCell cl : this.cells) {
            if (cl.hasQuantity) {
                this.hasQuantity = true;
            }
            if (cl.isCurrencyCell) {
                this.currencyCount++;
            }
            if (cl.isDateCell) {
                this.dateCount++;
            }
            if (cl.isQuantityCell) {
                this.quantityCount++;
            }
            if (cl.isDescription) {
                this.descriptionCount++;
            }
            // Example: cells "a" and "b" give "| a | b |".
            this.text = this.text + " " + cl.text + " |";
            this.totalLength += cl.text.length();
            this.weightedAvg += cl.charWidth * cl.text.length();
            if (cl.isDescription && cl.text.length() > this.longestCell) {
                this.longestCell = cl.text.length();
            }

            // Track the smallest word baseline of the row
            if (this.lineNumber > 0) {
                for (final Word wc : cl.words) {
                    baseline1 = Math.min(wc.maxBaseline, baseline1);
                }
            }
        }

        // If the smallest baseline lies beyond the reference value, align all cells to that level.
        if (this.lineNumber > 0 && baseline1 > this.context.currentColumn.topY) {
            for (final TextCell cl : this.cells) {
                for (final Word wc : cl.words) {
                    wc.maxBaseline = wc.minBaseline = baseline1;
                };
                cl.top = baseline1;
            }
        }

        // Rows of up to ten plain text cells without a date get merged back into a single text cell.
        if (this.cells.size() > 1 && this.cells.size() <= 10 && !this.hasDate && this.text.matches("^[A-Za-z\\-| /*]+$")) {
            this.mergeCells();
        }

        // Prepare the _lowercase_ and _normalized_ versions for string comparison
        this.lowerText = this.text.toLowerCase();
        // Replacing double and triple spaces once shortens wider runs without collapsing them
        // fully.
        this.normalizedText = this.lowerText.replaceAll("\\|", "").replaceAll("(   |  )", " ").trim();
        // Letter-spaced OCR words are rejoined so keyword searches match.
        this.normalizedText = this.normalizedText.replace("a c c o u n t", "account");
        this.normalizedText = this.normalizedText.replace("c r e d i t", "credit");
        this.normalizedText = this.normalizedText.replace("d e b i t", "debit");
        this.normalizedText = this.normalizedText.replace("t r a n s a c t i o n s",
                                                          "transactions");

        // A label is the lowercase text of the first cell, with separators, prefix words
        // and account type words replaced by spaces.
        if (this.cells.size() > 0) {
            this.label = this.cells.first().lowerText.
                         replaceAll(StatementExtractor.payeeSeparatorRegex, " ").
                         replaceAll(StatementExtractor.prefixWords, " ").
                         replaceAll(StatementExtractor.accountTypeWords, " ").
                         replaceAll("cheque", "check").
                         replaceAll("\\|", "").
                         replaceAll("(   |  )", " ").
                         trim();
        }

        // Strip a leading or trailing 'j'
        if (this.label.startsWith("j")) {
            this.label = this.label.substring(1);
        }
        if (this.label.endsWith("j")) {
            this.label = this.label.substring(0, this.label.length() - 1);
        }

        // A row without text gives 0/0, which is NaN.
        this.weightedAvg   /= this.totalLength;   // normalize the char count
        // Y positions encode the page as multiples of 1000, so topY 2350 means page 2.
        this.pageNo     = (int)(this.topY / 1000F);
    }


    // For rows that get merges after the table structure has been determined, we reset all row metadata.
    public final boolean rebuild() {
        // Bounds and flags are cleared before recomputing; top and bottom Y are not reset, so they
        // can only grow.
        this.hasRefno       = false;
        this.hasQuantity    = false;
        this.hasDescription = false;
        this.hasCurrency    = false;
        this.hasDate        = false;
        this.startX     = Float.MAX_VALUE;
        this.endX       = -Float.MAX_VALUE;

        for (final TextCell cl : this.cells) {
            this.startX = Math.min(this.startX, cl.start);
            this.updateBounds(cl);
        }
        this.finishRow();
        // False tells the caller the row has become empty.
        return (this.cells.size() > 0);
    }


    // Returns true if any cell of the row overlaps the given cell enough.
    // 'cell' can be an entire header or a reference
    final boolean overlapsCell(final TextCell cell) {
        for (final TextCell cl : this.cells) {
            if (cell.overlapsEnough(cl)) {
                return true;
            }
        }
        return false;
    }

    // Returns a cell with the longest horizontal overlap (above the average character width)
    final TextCell findNearestCell(final TextCell cell, final int flags) {
        TextCell cell0 = null;
        // A cell must overlap by more than the row's average char width to be returned; otherwise
        // null.
        float    maxoverlap = this.weightedAvg;

        for (final TextCell cl : this.cells) {
            // The flags filter only when exactly one of the three type flags is passed; any other
            // value accepts all cells.
            if (flags == StatementParser.FLAG_ONE && !cl.isDateCell) {
                continue;
            }
            if (flags == StatementParser.FLAG_TWO && !cl.isCurrencyCell) {
                continue;
            }
            if (flags == StatementParser.FLAG_FOUR && !cl.isDescription) {
                continue;
            }
            float lapwidth = cell.overlapWidth(cl);
            if (lapwidth > maxoverlap) {
                maxoverlap = lapwidth;
                cell0 = cl;
            }
        }
        return cell0;
    }


    // Shift cell text horizontally.
    public final void shiftHorizontal(final float offset) {
        for (final TextCell cl : this.cells) {
            cl.shiftX(offset);
        }
        this.startX += offset;
        this.endX += offset;
    }


    // Shift cell text vertically.
    public final void shiftVertical(final float offset) {
        for (final TextCell cl : this.cells) {
            cl.shiftY(offset);
        }
        this.topY += offset;
        this.bottomY += offset;
        this.midY += offset;
        // Keeps the page number consistent with the 1000-per-page Y encoding.
        this.pageNo = (int)(this.topY / 1000F);
    }


    // If all neighboring cells are only separated by normal spacing, merge them into the first cell.
    public final TextCell mergeCells() {
        final ArrayList<TextCell> ce = new ArrayList<TextCell>(this.cells);

        boolean probablytext = true;
        for (int n = 0; n < ce.size() - 1; n++) {
            final TextCell prev = ce.get(n);
            final TextCell next = ce.get(n + 1);
            // Cells count as one text run when each gap is under 5 heights times the parser scale.
            probablytext &= (next.start - prev.end < prev.height * prev.parser.scale * 5F);
        }
        if (probablytext) {
            final TextCell cell0 = this.cells.first();
            final TextCell cell1 = this.cells.last();
            this.text = this.text.replaceAll(" \\| ", " ");
            cell0.text = this.text.replaceAll("\\|", "").trim();
            cell0.lowerText = cell0.text.toLowerCase();
            cell0.isDescription = true;
            // Only the first and last cells' extents are used; the merged cell takes the last
            // cell's right edge.
            this.endX = cell0.end = cell1.end;
            // Replacing the set drops all other cells.
            this.cells = new TreeSet<TextCell>();  // Only the merged cell remains
            this.cells.add(cell0);
            this.context.conversionLog.log("Merging cells back into single text row " + this.context.currentColumn.text);
        }
        return this.cells.first();
    }


    // Split off all cells starting after the threshold and return them, shifted, as new row.
    public final Row2 splitAt(final float threshold, final float shiftleft, final float shiftdown) {
        Row2 newrow = null;
        final Iterator iter = this.cells.iterator();
        while (iter.hasNext()) {
            final TextCell ce = (TextCell)iter.next();
            if (newrow == null && ce.start > threshold)  {
                // The tail set is taken once, at the first cell beyond the threshold; every later
                // cell goes to the new row and is removed here.
                final NavigableSet<TextCell> subset0 = this.cells.tailSet(ce, true);
                newrow = new Row2(this.context);
                for (final TextCell cl : subset0) {
                    cl.shiftX(-shiftleft);
                    // Moved cells are shifted before adding, so the new row's bounds reflect their
                    // new positions.
                    cl.shiftY(+shiftdown);
                    newrow.addCell(cl);
                }
            }
            if (newrow != null) {
                iter.remove();
            }
        }
        if (newrow != null) {
            newrow.finishRow();
            this.rebuild();
            this.context.conversionLog.loga("Split: " + newrow.toString());
        }

        return newrow;
    }


    // Return true if the first cell starts within two average character widths of the page's minimum
    public final boolean isNearPageStart() {
        // Needs a page and at least one cell.
        return this.cells.first().start - this.page.minY < 2 * this.weightedAvg;
    }


    // Returns the first date cell of the row, or null
    public final TextCell firstDateCell() {
        for (final TextCell cl : this.cells) {
            if (cl.isDateCell) {
                return cl;
            }
        }
        return null;
    }


    // Returns the first description or quantity cell; a pick of up to three characters gets replaced by the next one.
    public final TextCell findLabelCell() {
        TextCell result = null;

        for (final TextCell cl : this.cells) {
            if (!cl.isDescription && !cl.isQuantityCell) {
                continue;
            }
            // A short first pick of up to 3 characters is replaced by the next label cell; once
            // longer, it stays.
            if (result == null || result.text.length() <= 3) {
                result = cl;
            }
        }
        return result;
    }


    // Collapse labels. Just merge all tokens following the description or quantity cell.
    // Break on currency or date cells, or on gaps wider than 6 average character widths.
    public final TextCell collapseLabel() {

        final TextCell cell0 = this.findLabelCell();
        if (cell0 == null) {
            return null;
        }

        final NavigableSet<TextCell> subset0 = this.cells.tailSet(cell0, false);
        // The label is built on a copy, so the row's cells stay unchanged.
        final TextCell group = cell0.copy();

        for (final TextCell cl : subset0) {
            // Gaps are measured from the growing group's end, so each joined cell moves the
            // reference right.
            if (cl.isCurrencyCell || cl.isDateCell || (cl.start - group.end) > 6 * this.weightedAvg) {
                break;
            }
            group.joinCell(cl, null);
        }
        return group;
    }


    // Implements Comparable to sort rows
    @Override
    public final int compareTo(final Object other) {
        // Rows on the same Y compare as equal, so a sorted set keeps only one of them.
        return Float.compare(this.topY, ((Row2) other).topY);
    }
    // Implements Comparator to sort rows
    @Override
    public final int compare(final Object other1, final Object other2) {
        return Float.compare(((Row2) other1).topY, ((Row2) other2).topY);
    }


    @Override
    public final String toString() {

        String str = "";
        String str1 = "";

        for (final TextCell cl : this.cells) {
            if (cl.isDateCell && str.equals("")) {
                str = " Date at " + StatementParser.oneDecimalFormat.format(cl.start) + "-> " +
                      StatementParser.oneDecimalFormat.format(cl.end) + ".";
            }
            if (cl.isCurrencyCell && str1.equals("")) {
                str1 = " Curr at " + StatementParser.oneDecimalFormat.format(cl.value) + ".";
            }
        }
        return "Row:" + this.lineNumber + " \"" + this.text + "\"" + "  @  " +
               StatementParser.oneDecimalFormat.format(this.startX)  + "->" + StatementParser.oneDecimalFormat.format(this.endX) + "," +
               StatementParser.oneDecimalFormat.format(this.topY) + " Fontsize:" + StatementParser.oneDecimalFormat.format(this.fontSize) + " widthofsp:" +
               StatementParser.oneDecimalFormat.format(this.spaceWidth) + ", Description:" + this.hasDescription + ", Date:" + this.hasDate +
               ", Currency:" + this.hasCurrency + ", Quantity:" + this.hasQuantity + ", Refno:" + this.hasRefno +str +str1 + "\n";
    }


    private StatementParser context;

    Page      page;                         // Rows get assigned to the page they belong
    int       pageNo;
    int       lineNumber;                   // The line number in the document.
    private float     midY;                 // Vertical center of the row
    float     topY, bottomY;
    float     startX, endX;
    private float     spaceWidth;
    float     fontSize;
    float     charWidth;
    int       longestCell;
    String    text;                         // The cell texts, joined by separators.
    String    normalizedText;               // Normalized, Trimmed and separator replaced by space.
    String    lowerText;                    // Lowercase form of this.text.
    String    label;                        // Lowercase form of the first cell's text, without the typical prefix words.
    TreeSet<TextCell> cells;                // The cells in this row, sorted.
    TextCell  lastCell;
    private int       totalLength;          // Total length of text in the row
    float     weightedAvg;                  // The character width averaged over the row's text
    boolean   hasDate, hasCurrency, hasMarker, hasDescription, hasQuantity, hasRefno, hasFlag, hasOther;
    boolean   hasBold;
    boolean   hasSign;
    boolean   hasHeader;
    int       dateCount, quantityCount, currencyCount;
    private int descriptionCount;
}
