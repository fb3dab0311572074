/*
 * Builds one cell of a statement page from words on the same row, tracking its bounding box, font
 * size and text, then classifies it as a date, currency amount, quantity, reference number or
 * description. acceptsWord and isSameRow decide whether a word joins the cell, appendWord adds it
 * and may split off a tail, and joinCell merges a neighbouring cell. analyze derives the final
 * kind flags and records font sizes and date patterns in the shared parser. formatValue yields
 * normalized output text, and the overlap and shift methods support column alignment.
 */
package com.cybemex.conv;

import com.cybemex.conv.util.DateParser;
import com.cybemex.conv.util.ParsedDate;
import com.cybemex.nicomsoft.WordOCR;
import com.cybemex.util.MultipartPost;
import com.cybemex.util.QDate;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.pdfbox.text.TextPosition;

/**
 * Both compareTo and compare order cells only by start, so two cells with the same left edge
 * compare as equal.
 */
final class TextCell implements Cloneable, Comparable, Comparator {
    float top;
    float start;
    float end;
    // x position of the decimal separator in a currency cell
    float value;
    // x position of a leading currency sign, NaN if there is none
    float currency;
    boolean hasCurrency;
    boolean isTotal;
    boolean hasDigit;
    boolean isDate;
    boolean isDescription;
    boolean hasQuantity;
    boolean isRefno;
    boolean isCurrencyCell;
    boolean isQuantityCell;
    boolean isDateCell;
    float fontSize;
    float baseline;
    float bottom;
    float middle;
    float endY;
    String text;
    TreeSet<Word> words;
    float charWidth;
    QDate date;
    float height;
    float shiftAmount;
    public int columnIndex;
    String lowerText;
    final StatementParser parser;
    Pattern keyPattern;
    double amount;
    private boolean wasSplit;

    /**
     * Bounds start inverted, with top and start at the largest float and bottom and end at its
     * negative, so the first min/max in appendWord replaces them with the word's own edges.
     */
    TextCell(StatementParser parseiInst) {
        this.parser = parseiInst;
        this.text = "";
        this.lowerText = "";
        this.words = new TreeSet();
        this.top = Float.MAX_VALUE;
        this.bottom = -3.4028235E+38F;
        this.start = Float.MAX_VALUE;
        this.end = -3.4028235E+38F;
        this.height = 0.0F;
        this.fontSize = 0.0F;
        this.baseline = 0.0F;
    }

    public final Word appendWord(Word word) {
        Word split = null;
        if (this.text.length() > 0) {
            // A word left of the cell is prepended with no separating space.
            if (word.left < this.start) {
                this.parser.conversionLog.log("Out of sequence word'" + word.text + "'. Starts at " + word.left + " while cell starts at " + this.start);
                this.text = word.text + this.text;
            } else {
                // The gap needed for a space is about half the cell height times parser.scale. It
                // doubles for a ".dd" fragment after a quantity or a three-digit run, and for a
                // digit after a lone 1-3, so such fragments are glued unless clearly apart.
                float spaceFactor = 0.51F;
                if ((this.isQuantityCell || this.text.matches(".*\\d\\d\\d$")) && word.text.matches("\\.\\d\\d")) {
                    spaceFactor = 1.02F;
                } else if (this.text.matches("[1-3]") && word.text.matches("[0-9]")) {
                    spaceFactor = 1.02F;
                }
                // Example: height 10, scale 1, factor 0.51 means a gap of 5.1 or more inserts a
                // space.
                if (word.left - this.end >= this.height * this.parser.scale * spaceFactor) {
                    this.text += " ";
                } else {
                    this.parser.outputCount--;
                }
                this.text += word.text;
            }
        } else {
            this.text = word.text;
        }
        int splitAt = 0;
        // Cuts the word at its first slash when the text holds a day/month-abbrev form and the
        // word a month-abbrev/day form. A starred number is cut at its star instead, overriding
        // the slash. An index of 0 or -1 means no split.
        if (DateParser.dayMonthAbbrevSlashPattern.matcher(this.text.toLowerCase()).find() && DateParser.monthAbbrevDaySlashPattern.matcher(word.lowerCaseText).find()) {
            splitAt = word.text.indexOf("/");
        }

        if (StatementParser.starredNumberPattern.matcher(word.text).find()) {
            splitAt = word.text.indexOf("*");
        }

        if (splitAt > 0) {
            split = word.splitAt(splitAt);
            // Trims the returned tail's length plus one character from the text. wasSplit then
            // makes acceptsWord refuse every further word.
            this.text = this.text.substring(0, this.text.length() - (split.text.length() + 1));
            this.wasSplit = true;
        }

        this.words.add(word);
        this.height = Math.max(this.height, word.spaceWidth);
        this.fontSize = Math.max(this.fontSize, word.fontSize);
        this.top = Math.min(this.top, word.minBaseline);
        this.bottom = Math.max(this.bottom, word.maxBottom);
        this.middle = this.top + (this.bottom - this.top) / 2.0F;
        this.start = Math.min(this.start, word.left);
        this.end = Math.max(this.end, word.right);
        // These flags are OR-ed, so once set they stay set; a trailing % is the only thing that
        // clears hasCurrency.
        this.hasCurrency |= word.isKnown;
        this.hasQuantity |= word.hasPunctuation;
        this.isDescription |= word.isSuspicious;
        this.baseline = word.weight;
        if (this.hasCurrency && this.text.endsWith("%")) {
            this.hasCurrency = false;
        }

        String suffix;
        // A non-null result from normalizeAmount marks the cell as currency and replaces its text
        // with that result.
        if ((suffix = this.parser.normalizeAmount(this.text)) != null) {
            this.hasCurrency = true;
            this.text = suffix;
        }

        // Date parsing is tried only for non-currency cells of at most five words. A leading "-"
        // word is dropped, and trim handles both "-05/12" and "- 05/12".
        if (!this.hasCurrency && this.words.size() <= 5) {
            boolean negative = ((Word) this.words.first()).text.equals("-");
            this.applyFormat(negative ? this.text.substring(1).trim() : this.text);
        }

        return split;
    }

    /**
     * A successful parse stores the date and its pattern, sets isDate and clears isDescription. A
     * failed parse changes nothing.
     */
    private void applyFormat(String text) {
        ParsedDate result;
        if ((result = this.parser.parseDateToken(text)) != null) {
            this.date = result.date;
            this.keyPattern = result.pattern;
            this.isDate = true;
            this.isDescription = false;
        }

    }

    /**
     * An explicit sep wins. Otherwise a gap of at least 2.5 of other's char widths adds two spaces
     * and one of at least 0.52 of its height adds one. Example: charWidth 4 and height 10 give two
     * spaces at gap 12, one at 6 and none at 3.
     */
    public final void joinCell(TextCell other, String sep) {
        if (sep != null) {
            this.text += sep;
        } else if (other.start - this.end >= other.charWidth * 2.5D) {
            this.text += "  ";
        } else if (other.start - this.end >= other.height * 0.52D) {
            this.text += " ";
        }

        this.text += other.text;
        this.height = Math.max(this.height, other.height);
        this.fontSize = Math.max(this.fontSize, other.fontSize);
        this.top = Math.min(this.top, other.top);
        this.bottom = Math.max(this.bottom, other.bottom);
        this.middle = this.top + (this.bottom - this.top) / 2.0F;
        if (other.start < this.start) {
            this.parser.conversionLog.log("Out of sequence joined cell '" + other.text + "'. Starts at " + other.start + " while cell starts at " + this.start);
        }

        this.end = Math.max(this.end, other.end);
        this.baseline = Math.max(this.baseline, other.baseline);
        this.fontSize = Math.max(this.fontSize, other.fontSize);
        // Re-parses the combined text as a date and re-runs analyze. Neither resets flags set
        // earlier, so the kinds only accumulate.
        this.applyFormat(this.text);
        this.analyze();
    }

    public final void analyze() {
        // charWidth is the average width per character; on empty text the float division yields
        // Infinity or NaN rather than throwing.
        this.charWidth = (this.end - this.start) / this.text.length();
        // A cell is a description if it has more than three words and more than two spaces, or at
        // least two words with letters, optional '#', '-' or space, then three or more digits,
        // e.g. "INV# 12345".
        if (this.words.size() > 3 && this.text.length() - this.text.replaceAll(" ", "").length() > 2 || this.words.size() >= 2 && this.text.matches("[a-zA-Z]{2,}[#\\- ]{0,2}\\d{3,}.*")) {
            this.isDescription = true;
        }

        if (!this.isDescription) {
            // The kinds are tried in order (date, then currency, then quantity), and each excludes
            // the others. Currency also needs the text to match the parser's currency format.
            if (this.isDate && !this.hasCurrency) {
                this.isDateCell = true;
            } else if (this.hasCurrency && !this.isDate && this.parser.currencyFormatPattern.matcher(this.text).find()) {
                this.isCurrencyCell = true;
            } else if (this.hasQuantity && !this.isDate && !this.hasCurrency) {
                this.isQuantityCell = true;
            }
        }

        if (!this.isDateCell && !this.isCurrencyCell) {
            String letters = this.text.replaceAll("[^a-zA-Z]", "");
            String digits = this.text.replaceAll("[^0-9]", "");
            // A reference number is one word of at most 20 characters with at least 9 digits, e.g.
            // "123456789012".
            if (this.words.size() == 1 && digits.length() >= 9 && this.text.length() <= 20) {
                this.isRefno = true;
            }

            // Three or more letters, or two or more words over 10 characters, mark a description
            // even when the cell is already a quantity.
            if (letters.length() >= 3 || this.words.size() >= 2 && this.text.length() > 10) {
                this.isDescription = true;
            }
        } else {
            // Date and currency cells drop any quantity flag, and their font size is tallied in
            // parser.fontSizeCounts.
            this.isQuantityCell = false;
            this.hasQuantity = false;
            if (!this.parser.fontSizeCounts.containsKey(this.fontSize)) {
                this.parser.fontSizeCounts.put(this.fontSize, 1);
            } else {
                this.parser.fontSizeCounts.put(this.fontSize, (Integer) this.parser.fontSizeCounts.get(this.fontSize) + 1);
            }
        }

        if (this.isCurrencyCell) {
            // Estimates the decimal point three char widths before the end: end 100 with charWidth
            // 5 gives 85. The x of the last matching glyph then replaces it ("," for the EU
            // format, "." otherwise; OCR words take either).
            this.value = this.end - 3.0F * this.charWidth;
            this.currency = Float.NaN;
            if (this.text.matches(".*[1-9].*")) {
                this.hasDigit = true;
            }

            for (Word w : (TreeSet<Word>) this.words) {
                if (w.positions != null && w.positions.size() > 0) {
                    for (TextPosition pos : (ArrayList<TextPosition>) w.positions) {
                        if (pos.getUnicode().equals(this.parser.currencyFormatPattern == StatementParser.currencyEuPattern ? "," : ".")) {
                            this.value = pos.getX();
                        }
                    }
                } else if (w.ocrWord != null) {
                    for (WordOCR.CharOCR ch : (ArrayList<WordOCR.CharOCR>) (ArrayList) w.ocrWord.chars) {
                        if (".".equals(ch.str) | ",".equals(ch.str)) {
                            this.value = ch.x;
                        }
                    }
                }

                // currency takes the left edge of the last word that starts with an optional minus
                // and a currency sign.
                if (w.text.matches("^[-]?[$\u0080\u00A3\u00A4\u00A5].*")) {
                    this.currency = w.left;
                }
            }
        }

        if (this.isDateCell) {
            this.parser.datePatternsSeen.add(this.keyPattern);
            this.parser.datePatternSet.add(this.keyPattern);
        }

        // Letter-spaced text of five or more single letters, such as "T O T A L", is collapsed to
        // one word and its baseline forced to 800.
        if (this.text.matches("^([a-zA-Z] ){4,}[a-zA-Z]$")) {
            this.text = this.text.replaceAll(" ", "");
            this.baseline = 800.0F;
        }

        this.lowerText = this.text.toLowerCase();
        // Totals are found by stripping prefix words and noise punctuation from the lowercased
        // description and matching the deposit header pattern.
        if (this.isDescription && StatementExtractor.depositHeaderPattern.matcher(this.lowerText.replaceAll(StatementExtractor.prefixWords, "").replaceAll(StatementExtractor.noisePunctuation, "").trim()).find()) {
            this.isTotal = true;
        }

    }

    final boolean acceptsWord(Word word) {
        // Checks run in order and the first that applies decides. A cell closed by a split accepts
        // nothing, and an empty cell accepts anything.
        if (this.wasSplit) {
            return false;
        } else {
            String text = word.text;
            if (this.words.size() == 0) {
                return true;
            } else if (word.isWildcard && (this.text.length() <= 1 || this.text.equals("POS"))) {
                return false;
            } else if (word.isWildcard && this.hasQuantity) {
                return false;
            } else if (this.isDate && (this.text.length() > 6 || !DateParser.yearOnlyPattern.matcher(text).find() && !DateParser.dayMonthYearPattern.matcher(text).find() && !text.matches("\\d"))) {
                return false;
            } else {
                // Sign words (Cr, CR, DB, DR, -, +) skip the currency-content and same-row checks.
                boolean sign = text.matches("(Cr|CR|DB|DR|\\-|\\+)");
                if (this.hasCurrency && !sign && text.matches(".*[a-zA-Z0-9.,;].*")) {
                    return false;
                } else if (!sign && !this.isSameRow(word)) {
                    return false;
                } else {
                    // Only words starting at or right of the cell's end can be accepted;
                    // overlapping or left-lying words fall through to false.
                    if (word.left >= this.end) {
                        this.lowerText = this.text.toLowerCase();
                        // The gap limit is height times scale times 2.1, or 2.5 for a sign after a
                        // currency cell, and 1.5 times that for OCR words. With height 10, scale
                        // 1, a currency cell and an OCR sign word, the limit is 37.5.
                        float spaceFactor = 2.1F;
                        if (this.hasCurrency && sign) {
                            spaceFactor = 2.5F;
                        }

                        if (word.ocrWord != null) {
                            spaceFactor = (float) ((double) spaceFactor * 1.5D);
                        }

                        if (word.left - this.end < this.height * this.parser.scale * spaceFactor) {
                            return true;
                        }

                        // month name followed by a day number, in the order the statement uses
                        String s = this.parser.options.readUsDates ? this.text : word.text;
                        String next = this.parser.options.readUsDates ? word.text : this.text;
                        // The month text must be at least three characters and the other part a
                        // day number, within seven heights.
                        if (s.length() >= 3 && s.toLowerCase().matches("^" + DateParser.monthAbbrevLower + ".*") && next.matches("^(([0-2]?\\d{1})|([3][0,1]{1}))$") && word.left - this.end < this.height * 7.0D) {
                            return true;
                        }

                        // A lone "$" accepts an amount word up to ten heights away.
                        if (this.text.equals("$") && word.left - this.end < this.height * 10.0D && this.parser.normalizeAmount(text) != null) {
                            return true;
                        }
                    }

                    return false;
                }
            }
        }
    }

    final boolean isSameRow(Word word) {
        // OCR words on the same OCR line number as the cell's first word are always the same row.
        if (word.ocrWord != null && this.words.size() > 0 && ((Word) this.words.first()).ocrWord != null && word.ocrWord.linenum == ((Word) this.words.first()).ocrWord.linenum) {
            return true;
        } else if ((Math.abs(this.baseline - word.weight) > 10.0F || Math.abs(this.fontSize - word.fontSize) > 0.05D) && !word.text.equals("-")) {
            return false;
        } else {
            return word.minBaseline >= this.top && word.minBaseline < this.middle || word.maxBottom >= this.middle && word.maxBottom <= this.bottom;
        }
    }

    public final boolean overlapsEnough(TextCell other) {
        return !(this.overlapWidth(other) < this.height);
    }

    public final boolean overlapsMostly(TextCell other) {
        // Needs more than 85% of the narrower width, e.g. widths 40 and 20 need an overlap above
        // 17.
        float shortest = Math.min(this.end - this.start, other.end - other.start);
        float overlap;
        return (overlap = this.overlapWidth(other)) > shortest * 0.85D;
    }

    public final boolean overlapsBy(TextCell other, int charDiff) {
        return !(this.overlapWidth(other) < (float) charDiff * this.charWidth);
    }

    public final float overlapWidth(TextCell other) {
        // Disjoint cells give 0, and cells that only touch also give 0.
        return !(this.end < other.start) && !(other.end < this.start) ? Math.min(this.end, other.end) - Math.max(this.start, other.start) : 0.0F;
    }

    public final String signedValue() {
        String val = this.formatValue((Column) null);
        // Negates by prefixing "-" unless the value is already negative; "-5" stays "-5".
        return (val.startsWith("-") ? "" : "-") + val;
    }

    public final String formatValue(Column column) {
        String s = this.text.trim();
        if (this.isDateCell) {
            if (s.startsWith("-")) {
                s.substring(1).trim();
            }

            int year;
            // A year below 1900 is filled from popularYears[0], plus one for months below 5 when
            // yearsSplitAcrossCalendarYear is set. The rebuilt date is stored back into this.date.
            if ((year = this.date.getYear()) < 1900) {
                int month = this.date.getMonth();
                String yearStr = "";
                if (this.parser.yearsSplitAcrossCalendarYear && month < 5) {
                    yearStr = "" + (this.parser.popularYears[0] + 1);
                } else {
                    yearStr = "" + this.parser.popularYears[0];
                }

                this.date = new QDate(month, this.date.getDay(), Integer.parseInt(yearStr));
                return this.date.print(this.parser.strictMode);
            }

            return this.date.print(this.parser.strictMode);
        } else {
            if (this.isCurrencyCell) {
                // EU format strips spaces, dots, plus, '?', '$' and apostrophes and keeps the
                // comma. Otherwise commas and the currency signs go too.
                s = s.replaceAll(this.parser.currencyFormatPattern == StatementParser.currencyEuPattern ? "[ \\.\\+\\?\\$']" : "[ \\?,\\+\\$'\u0080\u00A3\u00A4\u00A5]", "");
                // Trailing minus or parentheses make the value negative, and a CR suffix is
                // removed leaving it positive. A DB suffix, or a credit column without negatives,
                // makes it negative unless the text holds "+". Example: "(12.00)" becomes
                // "-12.00".
                if (s.endsWith("-")) {
                    s = s.substring(0, s.length() - 1);
                    if (!s.startsWith("-")) {
                        s = "-" + s;
                    }
                } else if (s.startsWith("(")) {
                    s = s.replaceAll("[()]", "");
                    s = "-" + s;
                } else if (s.endsWith("CR") || s.endsWith("Cr")) {
                    s = s.substring(0, s.length() - 2);
                } else if (!this.text.contains("+") && (s.endsWith("DB") || column != null && column.hasCredit && !column.hasNegative)) {
                    if (s.endsWith("DB")) {
                        s = s.substring(0, s.length() - 2);
                    }

                    if (!s.startsWith("-")) {
                        s = "-" + s;
                    }
                }

                // Commas become dots only for this parse, so the returned string keeps the EU
                // comma unless strict mode converts it below.
                this.amount = MultipartPost.parseMoneyOrZero(s.replaceAll(",", "."));
            } else if (this.isQuantityCell) {
                s = s.replaceAll(this.parser.currencyFormatPattern == StatementParser.currencyEuPattern ? "[\\*\\.]" : "[\\*,i]", "");
            }

            if ((this.isCurrencyCell || this.isQuantityCell) && this.parser.strictMode && this.parser.currencyFormatPattern == StatementParser.currencyEuPattern) {
                s = s.replaceAll(",", ".");
            }

            return s;
        }
    }

    public final boolean isWithin(Column col) {
        // A cell fits a column within one char width of its edges. Currency columns allow two char
        // widths on the left and spaceWidth on the right.
        if (this.start >= col.left - col.charWidth && this.end < col.right + col.charWidth) {
            return true;
        } else {
            return col.isCurrency && this.start >= col.left - 2.0F * col.charWidth && this.end < col.right + col.spaceWidth;
        }
    }

    /**
     * Moves the words, the edges, the decimal x and a non-NaN currency x. shiftAmount holds only
     * the last amount, not a running total.
     */
    public final void shiftX(float amount) {
        for (Word w : (TreeSet<Word>) this.words) {
            w.left += amount;
            w.right += amount;
            w.padding = amount;
        }

        this.start += amount;
        this.end += amount;
        this.value += amount;
        if (!Float.isNaN(this.currency)) {
            this.currency += amount;
        }

        this.shiftAmount = amount;
    }

    /**
     * baseline is not moved, so isSameRow keeps comparing against the unshifted value.
     */
    public final void shiftY(float amount) {
        for (Word w : (TreeSet<Word>) this.words) {
            w.minBaseline += amount;
            w.maxBaseline += amount;
            w.minBottom += amount;
            w.maxBottom += amount;
            w.gap = amount;
        }

        this.top += amount;
        this.middle += amount;
        this.bottom += amount;
        this.endY += amount;
    }

    public final boolean isKind(int which) {
        if (which == StatementParser.FLAG_ONE && this.isDateCell) {
            return true;
        } else if (which == StatementParser.FLAG_TWO && this.hasDigit) {
            return true;
        } else if (which == StatementParser.FLAG_FOUR && this.isDescription) {
            return true;
        } else if (which == StatementParser.FLAG_SIXTEEN && this.isQuantityCell && !this.text.contains(".") && !this.isRefno) {
            return true;
        } else {
            return which == StatementParser.FLAG_EIGHT && this.isQuantityCell;
        }
    }

    @Override
    public final String toString() {
        return "Cell: \"" + this.text + "\"  @  " + StatementParser.oneDecimalFormat.format(this.start) + "->" + StatementParser.oneDecimalFormat.format(this.end) + "," + StatementParser.oneDecimalFormat.format(this.top) + " Fontsize " + StatementParser.oneDecimalFormat.format(this.fontSize) + ", Description:" + (this.isDescription ? "has" : "-") + ", Date:" + (this.isDate ? "has" : "-") + (this.isDateCell ? ".is" : "") + ", Currency:" + (this.hasCurrency ? "has" : "-") + (this.isCurrencyCell ? ".is" : "") + ", Quantity:" + (this.hasQuantity ? "has" : "-") + (this.isQuantityCell ? ".is" : "") + ", Refno:" + (this.isRefno ? "is" : "-");
    }

    public final TextCell copy() {
        TextCell result = null;

        try {
            // Object.clone is shallow, so the copy shares the words set and date with the
            // original. The class implements Cloneable, so the catch does not fire.
            result = (TextCell) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    @Override
    public final int compareTo(Object o) {
        return Float.compare(this.start, ((TextCell) o).start);
    }

    @Override
    public final int compare(Object o1, Object o2) {
        return Float.compare(((TextCell) o1).start, ((TextCell) o2).start);
    }

    @Override
    public final Object clone() {
        return this.copy();
    }
}
