package com.cybemex.conv;

/**
 * A plain holder; the parser and row arguments are not stored.
 */
final class Fee {

    // A fee entry: the cell it is on, the cell it is for, and a description.

    public Fee(final StatementParser parent, final Row2 row0, final TextCell cellup, final TextCell cell0,
               final String mydescription) {

        this.forCell = cell0;
        this.onCell = cellup;
        this.description = mydescription;
    }


    @Override
    public final String toString() {
        // Both cells must be non-null, or toString fails.
        return "Fee: on " + this.onCell.formatValue(null) + " for " + this.forCell.formatValue(null) + "  " +
               this.description;
    }

    TextCell forCell;  // Cell the fee is for
    TextCell onCell;   // Cell the fee is on

    String description;    // Description or category, if that was found.
}
