/*
 * Holds the X limits for a row's cells: a minimum for date cells, and a minimum-to-maximum range
 * each for description and currency cells. All values are set once by the constructor.
 */
package com.cybemex.conv;

final class RowDef {

    // X limits for the date, currency and description cells of a row.
    public RowDef(final StatementParser parent, final float dateCellMinX, final float currencyMinX, final float descriptionMinX,
           final float descriptionMaxX, final float currencyMaxX) {

        this.dateMin     = dateCellMinX;
        this.currencyMin = currencyMinX;
        this.descMin     = descriptionMinX;
        this.descMax     = descriptionMaxX;
        this.currencyMax = currencyMaxX;
    }

    @Override
    public final String toString() {
        // The summary leaves out currencyMin, so two RowDefs that differ only there print the
        // same.
        return "RowDef - Datemin: " + this.dateMin + ", Desc: " + this.descMin + " - " + this.descMax + ", Currmax: "  + this.currencyMax;
    }

    float dateMin, descMax, currencyMin, currencyMax;
    float descMin;
}
