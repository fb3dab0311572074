package com.cybemex.conv;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * A column is grown cell by cell from a seed cell; left starts at MAX_VALUE and right at
 * -MAX_VALUE so the first addRow sets both bounds exactly.
 */
final class Column implements Comparable, Comparator {

    // Defines a single column in the output.
    // A column is defined by its X boundaries and by the kind of data its cells hold.
    //

    public Column(final StatementParser parent, final Row2 row, final TextCell cell0, final String provenance) {

        this.context    = parent;
        this.left       = Float.MAX_VALUE;
        this.right      = -Float.MAX_VALUE;
        this.rows       = new ArrayList<Row2>();
        this.pages      = new TreeSet<Integer>();
        this.lastScore  = Float.NaN;

        // The seed cell fixes the column's data type; later cells only widen the description,
        // refno and quantity flags, never the date or currency flags.
        this.isDate     = cell0.isDateCell;
        this.isCurrency = cell0.isCurrencyCell;
        if (this.isCurrency) {
            this.decimalX    = cell0.value;
            this.decimalPos  = cell0.currency;    // Position of the currency symbol in the cell.
        }
        this.isDescription = cell0.isDescription;
        this.isRefno       = cell0.isRefno;
        this.isQuantity    = cell0.isQuantityCell;

        if (this.isDate) {
            // Date columns keep the seed's pattern so accepts() can reject dates written in a
            // different format.
            this.format = cell0.keyPattern;
        }
        if (this.isCurrency) {
            // A currency check runs after the date check, so a cell flagged as both ends with the
            // parser's currency pattern.
            this.format = parent.currencyFormatPattern;
        }
        this.addRow(row, cell0, provenance);
    }


    // Check if this Column will accept a particular cell.
    // This method can create false positives, because it only looks at the cell, not at the clashes.
    // To determine if a column accepts a cell, we compare its alignment (X boundaries)
    // and its characteristics (date, currency, etc) resp. the spacing.
    // When Xaligned is set, the cell also has to match the column's date and currency flags and font height.
    public final boolean accepts(final TextCell cell, final boolean Xaligned) {

        if (Xaligned) {
            // XOR is true when exactly one side has the flag, so a date cell never joins a
            // non-date column and vice versa.
            if (this.isDate ^ cell.isDateCell) {
                return false;
            }
            if (this.isCurrency ^ cell.isCurrencyCell) {
                return false;
            }
            if (!this.similarHeight(cell.fontSize)) {
                return false;
            }
        }
        // Tolerance is 1.4 of the widest recorded space; addRow takes that width from cell
        // heights, so it scales with font size.
        final float tolerance = this.spaceWidth * 1.4F;

        if (cell.isCurrencyCell) {
            // A currency cell starting more than 15 character widths left of the column's right
            // edge is too far left to share the amount column.
            if (cell.start < this.right - 15 * this.charWidth) {
                return false;
            }

            // Match on the decimal point X position resp. on the left edge and currency symbol position
            final boolean decimalMatch = Math.abs(this.decimalX - cell.value) < tolerance;
            // The NaN check rejects the symbol match when either side has no currency symbol
            // position.
            final boolean currMatch = Math.abs(this.left - cell.start) < this.spaceWidth &&
                                      !Float.isNaN(this.decimalPos - cell.currency) &&
                                      Math.abs(this.decimalPos - cell.currency) <
                                      1.5 * this.charWidth;

            // If we have evidence for left or right alignment, set the flag.
            if (this.justify == 0 && cell.text.length() != this.prevLength) {
                // Alignment is only decided once a previous amount had at least 3 characters and
                // the length differs, because equal lengths align on both edges and prove nothing.
                if (this.prevLength >= 3) {
                    if (decimalMatch) {
                        this.justify = +1;
                    } else if (currMatch) {
                        this.justify = -1;
                    }
                }
            }
            // If we have evidence for left or right alignment, go with that.
            this.prevLength = cell.text.length();
            // Until left alignment is proven (justify 0 or +1) decimal alignment is what counts;
            // once justify is -1 only the left edge and symbol match.
            if ((this.justify >= 0 && decimalMatch) || (this.justify < 0 && currMatch)) {
                return true;
            }
            return false;
        } else if (cell.isDateCell) {
            // A date ending more than 20 character widths right of the column's left edge is
            // treated as a different column, even with the same format.
            if (!cell.keyPattern.equals(this.format) ||
                cell.end > this.left + 20 * this.charWidth) {
                return false;
            }
            return Math.abs(this.left - cell.start) < tolerance ||
                   Math.abs(this.right - cell.end) < tolerance;
        } else {
            // There should be a good left alignment, or the cell has to fit the column.
            if (Xaligned) {
                // Aligned text cells must start within half a character of the column's left edge.
                if (Math.abs(this.left - cell.start) > 0.5 *
                    this.charWidth) {
                    return false;
                }
            } else {
                // Unaligned text cells are accepted if they overlap enough; otherwise they may
                // start at most 3 characters right of the column, and any start further left is
                // accepted.
                if (this.fitsCell(cell, +1)) {
                    return true;
                }
                if (cell.start - this.left > 3 * this.charWidth) {
                    return false;
                }
            }
        }
        return true;
    }


    // Add a row and all its cells to this column, and update the metadata defining the column
    public final void addRow(final Row2 row, final TextCell cell, final String provenance) {
        this.rows.add(row);
        this.left       = Math.min(this.left, cell.start);
        this.right      = Math.max(this.right, cell.end);
        this.height     = Math.max(this.height, cell.fontSize);
        // The space width is taken from the cell height, not a measured space.
        this.spaceWidth = Math.max(this.spaceWidth, cell.height);
        this.charWidth  = Math.max(this.charWidth, cell.charWidth);
        this.isDescription |= cell.isDescription;
        this.isRefno |= cell.isRefno;
        this.isQuantity |= cell.isQuantityCell;
        this.pages.add(row.pageNo);

        // headerCount counts rows whose source was one of the three transaction sections.
        if (provenance.equals("debits") || provenance.equals("credits") ||
            provenance.equals("trans")) {
            this.headerCount++;
        }
        if (this.isCurrency) {
            // A single amount can set both hasCredit and hasNegative, or hasCredit and
            // hasPositive; the three flags are not exclusive.
            if (cell.text.contains("CR") || cell.text.contains("Cr") || cell.text.contains("+")) {
                this.hasCredit = true;
            }
            // Parentheses count as negative only at the very start of the text.
            if (cell.text.contains("DB") || cell.text.contains("-") || cell.text.startsWith("(")) {
                this.hasNegative = true;
            } else {
                this.hasPositive = true;
            }
        }
        // Despite its name, amountCount counts cells whose lowercase text contains a type word.
        if (StatementExtractor.typeWordPattern.matcher(cell.lowerText).find()) {
            this.amountCount++;
        }
    }

    // Returns true if the cell overlaps this column horizontally by enough.
    // A negative margin accepts any overlap wider than a space, a zero margin accepts more than half the cell.
    public final boolean fitsCell(final TextCell cell0, final int margin) {
        // Disjoint extents are rejected before computing the fraction, so overlap is positive
        // below.
        if (this.right < cell0.start) {
            return false;
        }
        if (cell0.end < this.left) {
            return false;
        }

        final float overlap = this.overlapWithCell(cell0);
        if (margin < 0 && overlap > this.spaceWidth) {
            return true;
        }

        // A zero-width cell that passes the checks above gives an infinite or NaN fraction; only
        // the absolute-overlap and edge tests still behave.
        final float overlapfract = overlap /
                                   (cell0.end - cell0.start);    // Fraction of the cell width that is overlapping

        // Example: a 40-unit cell overlapping by 22 gives 0.55, accepted with margin 0 but not
        // with a positive margin unless another rule holds.
        if (margin == 0 && overlapfract > 0.5) {
            return true;
        }
        if (overlapfract > 0.7 || overlap > 10 * this.charWidth) {
            return true;
        }

        // Within spacewidth and overlap over 66%?
        if (Math.abs(this.left - cell0.start) <= this.spaceWidth ||
            Math.abs(this.right - cell0.end) <= this.spaceWidth) {
            if (overlapfract > 0.66) {
                return true;
            }
        }
        return false;
    }

    // Returns true if this column overlaps the Xposition of another column.
    public final boolean overlapsColumn(final Column other) {
        if (this.right < other.left || other.right < this.left) {
            return false;
        }
        final float overlap = this.overlapWithColumn(other);
        if (this.isDate || this.isCurrency) {
            // Two currency columns whose decimal points lie within 2.5 characters overlap
            // regardless of width.
            if (this.isCurrency && Math.abs(this.decimalX - other.decimalX) < 2.5 * this.charWidth) {
                return true;
            }
            // For dates and amounts the overlap must cover 85% of the narrower column; example
            // widths 40 and 60 with overlap 35 give 0.875.
            final float fraction = overlap / Math.min(this.right - this.left, other.right - other.left);
            return fraction > 0.85;
        }
        // Other columns overlap once they share more than one character width.
        return overlap > this.charWidth;
    }

    // Returns true if the other column has a similar height and the horizontal gap
    // between the two columns is below a threshold
    public final boolean isAdjacentTo(final Column other, boolean doubleWidth) {

        if (!this.similarHeight(other.height)) {
            return false;
        }
        // Overlapping columns are not neighbours, except currency columns with decimals within 3
        // characters, which count as one split column.
        if (this.overlapsColumn(other)) {
            if (this.isCurrency && Math.abs(this.decimalX - other.decimalX) < 3 * this.charWidth) {
                return true;
            }
            return false;
        }
        // The gap limit is 14 characters for dates; otherwise 25 characters scaled by page width
        // over 560, so a 560-wide page allows 25 and a 1120-wide page 50.
        float threshold = this.charWidth * (isDate ? 14F : this.context.fallbackPageWidth / 560F * 25F);
        if (doubleWidth) {
            threshold *= 1.5;
        }
        if (Math.abs(this.left - other.right) < threshold) {
            return true;
        }
        if (Math.abs(other.left - this.right) < threshold) {
            return true;
        }
        return false;
    }

    /// Return true if the font height is similar. The difference may be no more than 25%
    private boolean similarHeight(final float otherHeight) {
        final float diff = Math.abs(this.height - otherHeight);
        final float reference = Math.max(this.height, otherHeight);
        // Example: heights 8 and 10 differ by 2, under 2.5 (25% of 10), so they are similar; 7 and
        // 10 are not.
        return diff < 0.25 * reference;
    }


    // Returns true if the this column's position encloses that of the input column.
    public final boolean encloses(final Column other) {
        // Strict comparison: columns sharing an edge do not enclose each other.
        if (this.left < other.left && this.right > other.right) {
            return true;
        }
        return false;
    }

    // Width of the horizontal overlap with another column
    public final float overlapWithColumn(final Column other) {
        // Negative when the columns do not overlap; callers check disjointness first or treat
        // negatives as no overlap.
        return Math.min(this.right, other.right) - Math.max(this.left, other.left);
    }

    public final float overlapWithCell(final TextCell other) {
        return Math.min(this.right, other.end) - Math.max(this.left, other.start);
    }

    // Returns the overlap with the cell if the date and currency flags match this column, else 0
    public final float overlapIfMatch(final TextCell cell, boolean isDate, boolean isCurrency) {
        // Both flags must equal this column's flags; otherwise the overlap counts as 0.
        if (!(isDate ^ this.isDate)) {
            if (!(isCurrency ^ this.isCurrency)) {
                return this.overlapWithCell(cell);
            }
        }
        return 0F;
    }

    // Combine this and the other column into a single data column.
    public final void merge(final Column other1) {
        this.context.conversionLog.loga("Merging column " + this.toString() + " with " + other1.toString());
        for (final Integer pageNo : other1.pages) {
            this.pages.add(pageNo);
        }
        this.height     = Math.max(this.height, other1.height);
        this.spaceWidth = Math.max(this.spaceWidth, other1.spaceWidth);
        this.charWidth  = Math.max(this.charWidth, other1.charWidth);

        for (final Row2 acell : other1.rows) {
            // contains() keeps a row from being counted twice when it was already in both columns.
            if (!this.rows.contains(acell)) {
                this.rows.add(acell);
            }
        }
        this.left = Math.min(this.left, other1.left);
        this.right = Math.max(this.right, other1.right);
        other1.rows = new ArrayList<Row2>();

        this.headerCount += other1.headerCount;
        this.amountCount += other1.amountCount;
        this.hasPositive |= other1.hasPositive;
        this.hasNegative |= other1.hasNegative;
        this.hasCredit |= other1.hasCredit;
        // The merged density is the lower of the two, so merging never makes a column look denser.
        this.density = Math.min(this.density, other1.density);
    }

    // Number of rows in the column
    public final int rowCount() {
        return this.rows.size();
    }

    // Width of the column
    public final float width() {
        return this.right - this.left;
    }


    // Identifies a column by the flag of its data type.
    // Used for comparing columns.
    public final int dataType() {
        // The order decides the type of a column with several flags: date wins over currency, then
        // description, quantity, refno.
        if (this.isDate) {
            return +StatementParser.FLAG_ONE;
        }
        if (this.isCurrency) {
            return +StatementParser.FLAG_TWO;
        }
        if (this.isDescription) {
            return +StatementParser.FLAG_FOUR;
        }
        if (this.isQuantity) {
            return +StatementParser.FLAG_EIGHT;
        }
        if (this.isRefno) {
            return +StatementParser.FLAG_THIRTYTWO;
        }
        return 0;
    }

    // Column density is a measure for continuity over an interval, measured in table rows.
    // Rows on pages that are not adjacent start a new block. Columns with more than 25 rows get a density of 1.
    public final float computeDensity(final ArrayList<Row2> rows1) {

        // Example: rows at table indexes 3, 4, 7 on one page give span 1+1+3 = 5, density 5/3; a
        // page gap of two or more adds 1 and restarts the interval.
        if (this.rows.size() <= 25) {
            int span = 1, start = -1, prevPage = -1;
            for (Row2 row1 : this.rows) {
                // Rows not in rows1 yield index -1 and distort the span.
                final int rowindex = rows1.indexOf(row1);
                if (row1.pageNo != prevPage && row1.pageNo != prevPage + 1) {
                    start = -1;
                    span++;
                }
                prevPage = row1.pageNo;
                if (start >= 0) {
                    span += rowindex - start;
                } // Sum of the row intervals where the column is set
                start = rowindex;
            }
            // An empty column gives 0/0, which is NaN.
            this.density = (float) span / (float) this.rows.size();
        } else {
            this.density = 1F;
        }
        return this.density;
    }


    // Report whether at least one of the column's rows is in the range
    public final boolean rowsInRange(final ArrayList<Row2> rows0, final int first, final int last) {
        for (final Row2 row1 : this.rows) {
            if (rows0.indexOf(row1) >= first && rows0.indexOf(row1) <= last) {
                return true;
            }
        }
        return false;
    }


    // Log a summary of the column properties
    @Override
    public final String toString() {
        String out = "";
        String label = "none";

        if (this.isDate) {
            label = "Date";
        } else if (this.isCurrency) {
            label = "Currency";
        } else if (this.isDescription) {
            label = "Description";
        } else if (this.isRefno) {
            label = "Refno";
        }

        String pages1 = "";
        for (final Integer pageNo : this.pages) {
            pages1 = pages1 + pageNo + ",";
        }

        out = "Col [ " + this.rows.size() + ":" + this.headerCount + "]  " + label + " @ " +
              StatementParser.oneDecimalFormat.format(this.left) + "->" +
              StatementParser.oneDecimalFormat.format(this.right) +
              (this.isCurrency ?
               ", xdec " + StatementParser.oneDecimalFormat.format(this.decimalX) : "") +
              ", Height:" + StatementParser.oneDecimalFormat.format(this.height) +
              " Char Width:" + StatementParser.oneDecimalFormat.format(this.charWidth) +
              " Space width:" + StatementParser.oneDecimalFormat.format(this.spaceWidth) +
              ", Just: " + this.justify + ", Pages:" + pages1 + ", Density:" +
              StatementParser.oneDecimalFormat.format(this.density) + "\n";
        return out;
    }

    // Implements Comparator() to give columns a left-to-right sort order
    @Override
    public final int compare(final Object c1, final Object c2) {
        final Column col1 = (Column)c1;
        final Column col2 = (Column)c2;
        // Order is left edge, then right edge, then type (date, currency, description, refno);
        // equal columns compare as 0.
        if (col1.left != col2.left) {
            return Float.compare(col1.left, col2.left);
        }
        if (col1.right != col2.right) {
            return Float.compare(col1.right, col2.right);
        }
        if (col1.isDate ^ col2.isDate) {
            return (col1.isDate) ? -1 : 1;
        }
        if (col1.isCurrency ^ col2.isCurrency) {
            return (col1.isCurrency) ? -1 : 1;
        }
        if (col1.isDescription ^ col2.isDescription) {
            return (col1.isDescription) ? -1 : 1;
        }
        if (col1.isRefno ^ col2.isRefno) {
            return (col1.isRefno) ? -1 : 1;
        }
        return 0;
    }

    // Implements Comparable to sort columns
    @Override
    public final int compareTo(final Object other) {
        return this.compare(this, other);
    }


    // _____________________________________ DATA MEMBERS __________________________________


    private StatementParser context;

    float left;
    float right;
    /**
     * A sorted set, so each page appears once and toString lists them in ascending order.
     */
    TreeSet<Integer> pages; // Pagenumbers on which this column has cells

    /**
     * 0 means unknown, +1 amounts aligned on the decimal point, -1 aligned on the left edge and
     * currency symbol.
     */
    private int justify; // Alignment for the numbers
    private float height; // The largest font size seen for the column
    float spaceWidth; // The largest space width of this column
    float charWidth; // The largest character width of this column
    float density; // The density of data of this column in the table

    // Data characteristics
    boolean isDate; // Data are all dates
    boolean isCurrency; // Data are all currency amounts
    boolean isDescription; // Data are all text
    boolean isQuantity; // Data are all quantities
    boolean isRefno; // Data are all reference numbers

    boolean hasPositive; // Contains a positive number
    boolean hasNegative;    // Contains a negative number
    boolean hasCredit; // Contains a credit amount
    boolean hasOther;

    ArrayList<Row2> rows; // The rows this column is assigned to.
    float lastScore; // Last score, NaN until set
    float decimalX; // If a numeric column, this is the X position of the decimal point.
    private float decimalPos; // If a numeric column, this is the X position of the currency identifier.
    int headerCount; // How many rows were added from a 'debits', 'credits' or 'trans' source
    int amountCount; // How many cells contain a type word
    Pattern format;
    private int prevLength;
}
