/*
 * Holds one re-read request: the page and rectangle given to the OCR engine, the characters and
 * pattern it may use, the row and words being replaced, their current text, and the column pattern
 * a new reading must match to count as a correction. toString prints the rectangle as its two
 * corners.
 */
package com.cybemex.conv;

import java.awt.geom.Rectangle2D;
import java.util.TreeSet;
import java.util.regex.Pattern;

final class PinPoint
{
    int pageNumber;
    Rectangle2D.Float bounds;
    TextRow line;
    TreeSet words;
    String text;
    String allowChars;
    String fixPattern;
    Pattern pattern;

    PinPoint(PinPointCorrector op, TextRow textrow, TreeSet set, String s, Pattern pattern1, int j,
        Rectangle2D.Float rectangle, String s1, String s2)
    {
        line = textrow;
        words = set;
        text = s;
        pattern = pattern1;
        pageNumber = j;
        bounds = rectangle;
        allowChars = s1;
        fixPattern = s2;
    }

    public String toString()
    {
        StringBuilder s = new StringBuilder("PinPoint on '");
        s.append(text).append("' inside ").append(bounds.x).append(", ").append(bounds.y).append(" : ").append(
            bounds.x + bounds.width).append(",").append(bounds.y + bounds.height).append(" in row ").append(
            line.toString());
        return s.toString();
    }
}
