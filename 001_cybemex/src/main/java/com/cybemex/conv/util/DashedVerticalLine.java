/*
 * A Line2D segment carrying a dashed/solid flag. Its toString reports x1 and the y1-to-y2 span
 * using StatementParser's one-decimal format, and does not print x2.
 */
package com.cybemex.conv.util;

import java.awt.geom.Line2D;

public final class DashedVerticalLine extends Line2D.Float {

    public boolean dashed = false;

    public DashedVerticalLine(float x1, float y1, float x2, float y2, boolean dashed) {
        super(x1, y1, x2, y2);
        this.dashed = dashed;
    }

    @Override
    public final String toString() {
        return "Vertical line at x "
                + com.cybemex.conv.StatementParser.oneDecimalFormat.format(x1)
                + " y from " + com.cybemex.conv.StatementParser.oneDecimalFormat.format(y1)
                + " to " + com.cybemex.conv.StatementParser.oneDecimalFormat.format(y2)
                + ((dashed) ? " dashed" : " solid");
    }
}
