package com.cybemex.conv;

import java.util.ArrayList;

/**
 * The page tracks its extreme rows so setRowIndexes can later map them into the full row list.
 */
final class Page {

    // Page data: width, the top and bottom rows of the page and their indexes in the row list.
    //

    public Page(final StatementParser parent, final int pageNo) {
        this.pageNumber = pageNo;
    }


    @Override
    public final String toString() {
        return "Page " + this.pageNumber + " - width: " + StatementParser.oneDecimalFormat.format(this.width) +
               ",  row indexes: " + this.firstRowIndex + ", " + this.lastRowIndex;
    }


    public final void addRow(final Row2 row0) {
        // The first row seen always becomes both top and bottom; later rows replace them only when
        // strictly higher or lower.
        if (this.topRow == null || row0.topY < this.topRow.topY) {
            this.topRow = row0;
        }

        if (this.bottomRow == null || row0.bottomY > this.bottomRow.bottomY) {
            this.bottomRow = row0;
        }
        // Despite its name, minY holds the smallest row start X on the page; isNearPageStart
        // relies on that.
        this.minY = Math.min(this.minY, row0.startX);
    }


    // Map the first and last row of the page to their indexes in the row list.
    public final void setRowIndexes(final ArrayList<Row2> rowlist) {
        // A page that never received a row keeps both indexes at 0.
        if (this.topRow == null || this.bottomRow == null) {
            return;
        }

        // indexOf returns -1 if the row is not in the list.
        this.firstRowIndex = rowlist.indexOf(this.topRow);
        this.lastRowIndex = rowlist.indexOf(this.bottomRow);
    }


    private int    firstRowIndex, lastRowIndex;  // Map array index of first and last row to the page.
    private Row2   topRow, bottomRow;            // The first and last row of the page


    float   width;
    int     pageNumber;
    float   minTop = Float.MAX_VALUE;
    float   minY = Float.MAX_VALUE;
}
