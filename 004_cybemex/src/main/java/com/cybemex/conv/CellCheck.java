/*
 * Groups a target cell, a reference cell, an optional header cell and a Row2 of columns. When the
 * header text yields a positive count, it prebuilds a regex for that count; toString prints the
 * three cells' formatted values.
 */
package com.cybemex.conv;

import com.cybemex.util.ImportUtil;

import java.util.regex.Pattern;

final class CellCheck {
    TextCell target;
    TextCell reference;
    TextCell header;
    boolean flagged;
    Row2 columns;
    Pattern rowPattern;

    public CellCheck( StatementParser parser, Row2 columns, TextCell header, TextCell reference, TextCell target ) {
        this.target = target;
        this.reference = reference;
        this.header = header;
        this.columns = columns;
        int count;
        if ( header != null && (count = ImportUtil.parseCount( header.text )) > 0 ) {
            // For a count of 7 the pattern is \s0*7\s, so " 7 " and " 007 " match but " 17 " does
            // not. rowPattern stays null when there is no header or the count is not positive.
            this.rowPattern = Pattern.compile( "\\s0*" + count + "\\s" );
        }

    }

    @Override
    public final String toString() {
        String beg = this.header != null ? this.header.formatValue( null ) : "";
        String ref = this.reference.formatValue( null );
        String out = "Check: " + beg + " on " + ref + " for " + this.target.formatValue( null );
        return out;
    }
}
