/*
 * Collects words placed on a page (PDF glyph positions or OCR results) into one horizontal text
 * run, tracking its bounding box, font size and baseline, and classifies the run as a date,
 * currency amount, quantity, reference number or description. The owning PageBuilder supplies the
 * scale, parsers, patterns and shared counters. canJoin, canPrepend and alignsWith decide whether
 * a word may enter the cell, addWord and appendCell grow it, and analyze sets the type flags and
 * records results in the owner. formatText normalises the text for its type, and the overlap,
 * isWithin and shift methods compare and move cells against each other and against TextColumn
 * bounds.
 */
package com.cybemex.conv;

import com.cybemex.nicomsoft.WordOCR$CharOCR;
import com.cybemex.util.QDate;
import com.cybemex.util.ValueParser;
import com.cybemex.conv.util.DateParser;
import com.cybemex.conv.util.ParsedDate;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.pdfbox.text.TextPosition;

/**
 * Both compareTo and compare order cells by left x alone, so two cells starting at the same x
 * compare as equal.
 */
final class Cell2 implements Cloneable, Comparable, Comparator {

    /**
     * Set once addWord has split a word; canJoin then refuses every further word.
     */
    private boolean splitOff;
    float left;
    float top;
    float bottom;
    float fontSize;
    float height;
    float charWidth;
    float middle;
    float right;
    float baseline;
    boolean description;
    boolean isDate;
    boolean isDeposit;
    boolean hasDate;
    boolean hasCurrency;
    boolean hasQuantity;
    boolean isCurrency;
    boolean isQuantity;
    boolean hasDigit;
    boolean isRefno;
    /**
     * x of the last word that starts with a currency symbol, or NaN when analyze finds none;
     * shiftX leaves NaN untouched.
     */
    float currencyX;
    /**
     * x of the decimal separator, or an estimate of three character widths in from the right edge
     * when no separator glyph is found.
     */
    float decimalX;
    String text;
    String lowerText;
    String label;
    float offset;
    float maxHeight;
    boolean special;
    public int index;
    /**
     * Taken from the first word's pageNum; canJoin accepts only words with the same pageNum.
     */
    public int column;
    QDate date;
    Pattern datePattern;
    double amount;
    /**
     * Word set in Word's natural order; first() is treated as the leading word for OCR line checks
     * and the leading-dash test.
     */
    TreeSet words;
    public int kind;
    private PageBuilder owner;

    Cell2(final PageBuilder parent) {
        owner = parent;
        text = "";
        lowerText = "";
        label = "";
        words = new TreeSet<>();
        // The bounds start inverted, so the first min/max in updateBounds simply takes the first
        // word's edges.
        top = Float.MAX_VALUE;
        bottom = -Float.MAX_VALUE;
        left = Float.MAX_VALUE;
        right = -Float.MAX_VALUE;
        maxHeight = 0.0F;
        fontSize = 0.0F;
        baseline = 0.0F;
    }

    /**
     * Appends the word's text and returns the tail split off at a slash or asterisk, or null when
     * nothing was split.
     */
    public final Word addWord(Word word) {
        Word splitWord = null;
        if(text.length() > 0) {
            // A word starting left of the cell is glued in front without a space, and the event is
            // logged.
            if(word.left < left) {
                owner.logger.log("Out of sequence word'" + word.text + "'. Starts at " + word.left + " while cell starts at " + left);
                text = word.text + text;
            }
            else {
                // A gap of at least 0.51 × maxHeight × scale inserts a space; with maxHeight 10
                // and scale 1, a gap of 5.1 or more gives "a b" and a smaller one gives "ab".
                float distanceRatio = 0.51F;
                // Cents after a quantity or three digits use twice the threshold, so "1234" then
                // ".56" with a gap of 8 (height 10) still become "1234.56".
                if((isQuantity || text.matches(".*\\d\\d\\d$")) && word.text.matches("\\.\\d\\d")) {
                    distanceRatio = 1.02F;
                }
                else if(text.matches("[1-3]") && word.text.matches("[0-9]")) {
                    distanceRatio = 1.02F;
                }
                if(word.left - right >= maxHeight * owner.scale * distanceRatio) {
                    text += " ";
                }
                else {
                    owner.pageCount--;
                }
                text += word.text;
            }
        }
        else {
            // The first word sets the text and fixes the cell's column.
            text = word.text;
            column = word.pageNum;
        }
        int splitPosition = 0;
        // A day/month-abbreviation date already in the cell followed by a month/day slash word is
        // split at the word's first slash.
        if(DateParser.dayMonthAbbrevSlashPattern.matcher(text.toLowerCase()).find() && DateParser.monthAbbrevDaySlashPattern.matcher(word.lowerText).find()) {
            splitPosition = word.text.indexOf("/");
        }
        if(PageBuilder.asteriskPattern.matcher(word.text).find()) {
            splitPosition = word.text.indexOf("*");
        }
        // A separator at index 0 leaves the word whole; only a split point after the first
        // character triggers a split.
        if(splitPosition > 0) {
            splitWord = word.splitAt(splitPosition, false);
            // Removes the tail's text plus one character from the end of the cell text.
            text = text.substring(0, text.length() - (splitWord.text.length() + 1));
            splitOff = true;
        }
        words.add(word);
        updateBounds(word);
        // A trailing percent sign means the value is not an amount.
        if(hasCurrency && text.endsWith("%")) {
            hasCurrency = false;
        }
        String marker;
        // When parseCurrency recognises the text, its return value replaces the text.
        if((marker = owner.parseCurrency(text)) != null) {
            hasCurrency = true;
            text = marker;
        }
        // Dates are only looked for in non-currency cells of at most five words; a leading "-"
        // word is dropped, so "- 12/05" is parsed as "12/05".
        if(!hasCurrency) {
            if(words.size() <= 5) {
                detectDate(((Word) words.first()).text.equals("-") ? text.substring(1).trim() : text);
            }
        }
        return splitWord;
    }

    /**
     * Grows the box to cover the word. The flags are ORed, so once set they stay set; baseline
     * takes the latest word's value, not the maximum.
     */
    private void updateBounds(Word word) {
        maxHeight = Math.max(maxHeight, word.height);
        fontSize = Math.max(fontSize, word.fontSize);
        top = Math.min(top, word.top);
        bottom = Math.max(bottom, word.bottom);
        middle = top + (bottom - top) / 2.0F;
        left = Math.min(left, word.left);
        right = Math.max(right, word.right);
        hasCurrency |= word.hasCurrency;
        hasQuantity |= word.hasQuantity;
        description |= word.description;
        baseline = word.baseline;
    }

    /**
     * On a successful parse, stores the date and its pattern and clears description; a failed
     * parse leaves the earlier state as it was.
     */
    private void detectDate(String candidate) {
        ParsedDate parsed;
        if((parsed = owner.parseDate(candidate)) != null) {
            date = parsed.date;
            datePattern = parsed.pattern;
            hasDate = true;
            description = false;
        }
    }

    /**
     * An explicit separator wins. Otherwise the gap decides: with charWidth 4 and maxHeight 10 on
     * the appended cell, a gap of 12 adds two spaces, 6 adds one and 4 adds none. left is kept and
     * is only logged when the appended cell starts further left.
     */
    public final void appendCell(Cell2 singlecell, String separator) {
        if(separator != null) {
            text += separator;
        }
        else if(singlecell.left - right >= singlecell.charWidth * 2.5) {
            text += "  ";
        }
        else if(singlecell.left - right >= singlecell.maxHeight * 0.52) {
            text += " ";
        }
        text += singlecell.text;
        maxHeight = Math.max(maxHeight, singlecell.maxHeight);
        fontSize = Math.max(fontSize, singlecell.fontSize);
        top = Math.min(top, singlecell.top);
        bottom = Math.max(bottom, singlecell.bottom);
        middle = top + (bottom - top) / 2.0F;
        if(singlecell.left < left) {
            owner.logger.log("Out of sequence joined cell '" + singlecell.text + "'. Starts at " + singlecell.left + " while cell starts at " + left);
        }
        right = Math.max(right, singlecell.right);
        baseline = Math.max(baseline, singlecell.baseline);
        fontSize = Math.max(fontSize, singlecell.fontSize);
        // Date detection and analysis rerun on the combined text.
        detectDate(text);
        analyze();
    }

    /**
     * Sets the type flags from the current text and flags. charWidth is the mean glyph width; on
     * empty text the float division gives infinity or NaN.
     */
    public final void analyze() {
        charWidth = (right - left) / text.length();
        // More than three words with more than two spaces, or a code such as "REF# 12345" (two or
        // more letters, up to two of "#", "-" or space, then three or more digits), marks a
        // description.
        if((words.size() > 3 && text.length() - text.replaceAll(" ", "").length() > 2)
                || text.matches("[a-zA-Z]{2,}[#\\- ]{0,2}\\d{3,}.*")) {
            description = true;
        }
        // Priority is date, then currency, then quantity, and each needs the competing flags to be
        // absent. special is sticky, and every analyze call on a special cell notifies
        // owner.onNewLine again.
        if(!description) {
            if(hasDate && !hasCurrency && datePattern != null) {
                isDate = true;
            }
            else if(hasCurrency && !hasDate && owner.currencyPattern.matcher(text).find()) {
                isCurrency = true;
            }
            else if(hasQuantity && !hasDate && !hasCurrency) {
                isQuantity = true;
            }
            special |= owner.acceptsText(text);
            if(special) {
                owner.onNewLine(this);
            }
        }
        if(!isDate && !isCurrency) {
            String numberless = text.replaceAll("[^a-zA-Z]", "");
            String wordless = text.replaceAll("[^0-9]", "");
            // A single word with at least eight digits and at most twenty characters, such as
            // "INV00012345", is a reference number.
            if(words.size() == 1 && wordless.length() >= 8 && text.length() <= 20) {
                isRefno = true;
            }
            // Three or more letters, or two or more words longer than ten characters, make it a
            // description even when a quantity flag was set.
            if(numberless.length() >= 3 || (words.size() >= 2 && text.length() > 10)) {
                description = true;
            }
        }
        else {
            // Date and currency cells drop any quantity flags and count their font size in
            // owner.fontSizeCounts.
            isQuantity = false;
            hasQuantity = false;
            if(!owner.fontSizeCounts.containsKey(fontSize)) {
                owner.fontSizeCounts.put(fontSize, 1);
            }
            else {
                owner.fontSizeCounts.put(fontSize, owner.fontSizeCounts.get(fontSize) + 1);
            }
        }
        if(isCurrency) {
            // With right 200 and charWidth 5 the default is 185, where a two-decimal separator
            // would sit; any separator glyph found below overrides it, and the last match wins.
            decimalX = right - 3.0F * charWidth;
            currencyX = Float.NaN;
            // Only a nonzero digit counts, so "0.00" leaves hasDigit false and matchesType rejects
            // it for FLAG_2.
            if(text.matches(".*[1-9].*")) {
                hasDigit = true;
            }
            for(Word word : (TreeSet<Word>) words) {
                if((null != word.positions) && (word.positions.size() > 0)) {
                    for(TextPosition pos : (ArrayList<TextPosition>) word.positions) {
                        TextPosition tp;
                        // PDF glyphs look for "," under the EU pattern and "." otherwise, while
                        // OCR characters below accept either.
                        if ((tp = pos).getUnicode().equals(owner.currencyPattern == PageBuilder.currencyPatternEU ? "," : ".")) {
                            decimalX = tp.getX();
                        }
                    }
                }
                else {
                    if(null != word.ocrWord) {
                        for (WordOCR$CharOCR chr : (ArrayList< WordOCR$CharOCR >)(ArrayList)(word.ocrWord.chars)) {
                            if(".".equals(chr.str) | ",".equals(chr.str)) {
                                decimalX = chr.x;
                            }
                        }
                    }
                }
                // Matches an optional minus followed by one of the listed currency characters.
                if(word.text.matches("^[-]?[$\u0080\u00A3\u00A4\u00A5].*")) {
                    currencyX = word.left;
                }
            }
        }
        if(isDate) {
            // Each date cell records its pattern in the owner's pending and seenKeys collections.
            owner.pending.add(datePattern);
            owner.seenKeys.add(datePattern);
        }
        if(description) {
            // Letters spaced out as in "T O T A L" (five or more) collapse to "TOTAL", and
            // baseline is set to 800.
            if(text.matches("^([a-zA-Z] ){4,}[a-zA-Z]$")) {
                text = text.replaceAll(" ", "");
                baseline = 800.0F;
            }
            // Four or more underscores are stripped, and baseline is likewise set to 800.
            if(text.replaceAll("[^_]", "").length() >= 4) {
                baseline = 800.0F;
                text = text.replaceAll("_", "");
            }
        }
        // Refreshed here because the text may have changed above.
        lowerText = text.toLowerCase();
        // Deposit wording is matched after prefix words and punctuation are removed.
        if(description && TransactionExtractor.depositPattern
                              .matcher(lowerText.replaceAll(TransactionExtractor.prefixWordsRegex, "")
                                                .replaceAll(TransactionExtractor.punctuationRegex, "").trim()).find()) {
            isDeposit = true;
        }
    }

    /**
     * Rejection checks run in order: split-off cells and other pages first, then an empty cell
     * accepts anything, while a special cell accepts nothing.
     */
    final boolean canJoin(final Word word) {
        if(splitOff) {
            return false;
        }
        else if(column != word.pageNum) {
            return false;
        }
        String currentWord = word.text;
        if(words.size() == 0) {
            return true;
        }
        else if(special) {
            return false;
        }
        else {
            // A numeric word joins a quantity only when it is at most five characters and the
            // combined text forms a date pattern, and it joins other text only when that text is
            // longer than two characters and is not "POS".
            if(word.numeric) {
                if(hasQuantity) {
                    if(word.text.length() <= 5 && owner.dateParser.findPattern(text + word.text, owner.dayFirst) != null) {
                        ;
                    }
                    else {
                        return false;
                    }
                }
                else if(text.length() > 2 && !text.equals("POS")) {
                    ;
                }
                else {
                    return false;
                }
            }
            // A date cell grows only while its text is at most six characters, and only by a year,
            // a day-month-year or a single digit.
            if(hasDate && (text.length() > 6 || (!DateParser.yearOnlyPattern.matcher(currentWord).find()
                                                          && !DateParser.dayMonthYearPattern.matcher(currentWord).find()
                                                          && !currentWord.matches("\\d")))) {
                return false;
            }
            else {
                boolean isIndicator;
                // Indicator tokens (C, D, Cr, CR, DB, DR, -, +) skip the alignment check; a
                // currency cell accepts them and words without letters, digits or ".,;".
                boolean isInline = (isIndicator = currentWord.matches("(C|D|Cr|CR|DB|DR|\\-|\\+)"));
                if(hasCurrency && !isIndicator && currentWord.matches(".*[a-zA-Z0-9.,;].*")) {
                    return false;
                }
                else if(!isInline && !alignsWith(word)) {
                    return false;
                }
                else if(word.left >= right) {
                    lowerText = text.toLowerCase();
                    float distanceRatio;
                    // The gap limit is maxHeight × scale × ratio; with maxHeight 10, scale 1 and
                    // an OCR word that is not an indicator it is 10 × 2.1 × 1.5 = 31.5.
                    if(hasCurrency && isIndicator) {
                        distanceRatio = 2.5F;
                    }
                    else {
                        distanceRatio = 2.1F;
                    }
                    if(null != word.ocrWord) {
                        distanceRatio *= 1.5;
                    }
                    if(word.left - right < (maxHeight * owner.scale) * distanceRatio) {
                        return true;
                    }
                    else {
                        // For wider gaps, a month abbreviation and a day number within 7 ×
                        // maxHeight (unscaled) may still join; monthFirst decides whether the
                        // month is the cell text or the word.
                        String subjectText = (owner.pdfOptions.monthFirst ? text : word.text);
                        String objectText = (owner.pdfOptions.monthFirst ? word.text : text);
                        if(subjectText.length() >= 3 && subjectText.toLowerCase()
                                .matches('^' + DateParser.monthAbbrevLower + ".*") && objectText.matches(
                                "^(([0-2]?\\d{1})|([3][0,1]{1}))$") && word.left - right < maxHeight * 7.0) {
                            return true;
                        }
                        else if(text.equals("$") && (word.left - right < maxHeight * 10.0) && owner.parseCurrency(currentWord) != null) {
                            return true;
                        }
                        else {
                            return false;
                        }
                    }
                }
                else {
                    return false;
                }
            }
        }
    }

    final boolean isNear(Cell2 another) {
        // True when the other cell starts within five scaled heights of this right edge, and also
        // whenever it starts left of it, since the gap is then negative.
        if(another.left - right < maxHeight * owner.scale * 5.0F) {
            return true;
        }
        else {
            return false;
        }
    }

    final boolean canPrepend(final Word word) {
        // Only cells that are neither date nor currency accept a word in front, and only one that
        // aligns and ends at or before left, less than two scaled heights away.
        if(!hasDate && !hasCurrency) {
            if(!alignsWith(word)) {
                return false;
            }
            else if(left >= word.right && left - word.right < maxHeight * owner.scale * 2.0) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    // Same OCR line, or matching style with vertical overlap of the cell's upper or lower half.
    private boolean alignsWith(Word word) {
        boolean canJoin;
        // Words on the same OCR line as the cell's first word align at once, whatever their
        // geometry.
        if(null != word.ocrWord) {
            if(words.size() > 0) {
                if(null != ((Word) words.first()).ocrWord) {
                    if(word.ocrWord.linenum == ((Word) words.first()).ocrWord.linenum) {
                        return true;
                    }
                }
            }
        }
        // A baseline difference over 10 or a font size difference over 0.05 rejects the word
        // unless it is a lone "-".
        if(((Math.abs(baseline - word.baseline) > 10.0F) || (Math.abs(fontSize - word.fontSize) > 0.05)) && !word.text.equals("-")) {
            canJoin = false;
        }
        else if((word.top >= top && word.top < middle) || (word.bottom >= middle && word.bottom <= bottom)) {
            canJoin = true;
        }
        else {
            canJoin = false;
        }
        return canJoin;
    }

    public final boolean overlaps(Cell2 sterncell) {
        // Needs at least one line height (maxHeight) of horizontal overlap.
        if(overlapWidth(sterncell) < maxHeight) {
            return false;
        }
        else {
            return true;
        }
    }

    public final boolean mostlyOverlaps(final Cell2 foreignCell) {
        boolean overlap = false;
        float currentWidth = (right - left);
        float foreignWidth = (foreignCell.right - foreignCell.left);
        float minWidth = Math.min(currentWidth, foreignWidth);
        float common;
        // With widths 40 and 20, an overlap of 18 exceeds 0.85 × 20 = 17 and counts.
        if((common = overlapWidth(foreignCell)) > minWidth * 0.85) {
            overlap = true;
        }
        return overlap;
    }

    public final boolean overlapsByChars(Cell2 another, int minCharWidth) {
        // The threshold is measured in this cell's mean character width.
        if(overlapWidth(another) < minCharWidth * charWidth) {
            return false;
        }
        else {
            return true;
        }
    }

    public final float overlapWidth(Cell2 another) {
        // For spans 0–50 and 30–80 the result is min(20, 80) = 20; spans that only touch give 0.
        if(!(right < another.left) && !(another.right < left)) {
            return Math.min(right - another.left, another.right - left);
        }
        else {
            return 0.0F;
        }
    }

    public final String textFor(int column, TextColumn tc) {
        String theText;
        // The cell's own column code follows the priority date, currency, description, quantity,
        // else 0; the text is formatted only when the requested column equals it, and the raw text
        // is returned otherwise.
        if(column == (isDate ? PageBuilder.FLAG_1 : (isCurrency ? PageBuilder.FLAG_2 : (description
                                                                                                 ? PageBuilder.FLAG_4 : (isQuantity
                                                                                                                                 ? PageBuilder.FLAG_8
                                                                                                                                 : 0))))) {
            theText = formatText(tc);
        }
        else {
            theText = this.text;
        }
        return theText;
    }

    public final String getText() {
        // Without a TextColumn, the debit-only column rule in formatText never applies.
        return formatText((TextColumn) null);
    }

    public final String getNegativeText() {
        String formatted = formatText((TextColumn) null);
        // "5.00" becomes "-5.00", while "-5.00" is kept as it is.
        return (formatted.startsWith("-") ? "" : "-") + formatted;
    }

    /**
     * Returns the normalised text for the cell's type; for currency it also stores the parsed
     * amount as a side effect.
     */
    public final String formatText(TextColumn tc) {
        String formatted = text.trim();
        if(isDate) {
            if(formatted.startsWith("-")) {
                formatted = formatted.substring(1).trim();
            }
            int year;
            // A year below 1900 is replaced by owner.pairCounts[0], plus one when owner.verbose is
            // set and the month is below 5, and the rebuilt date is stored back into the field.
            if((year = date.getYear()) < 1900) {
                int month = date.getMonth();
                date = new QDate(month, date.getDay(), owner.pairCounts[0] + (owner.verbose && month < 5 ? 1 : 0));
                return date.print(owner.monthCounts);
            }
            else {
                return date.print(owner.monthCounts);
            }
        }
        else if(isCurrency) {
            // The EU pattern removes dots and other marks and keeps the comma; otherwise commas
            // and the listed currency characters go, so "$1,234.50" becomes "1234.50".
            formatted = formatted
                                .replaceAll((owner.currencyPattern == PageBuilder.currencyPatternEU
                                                     ? "[ \\.\\+\\?\\$']"
                                                     : "[ \\?,\\+\\$'\u0080\u00a3\u00a4\u00a5]"), "");
            // A trailing minus moves to the front, and parentheses mean negative: "(1234.50)"
            // becomes "-1234.50".
            if(formatted.endsWith("-")) {
                formatted = formatted.substring(0, formatted.length() - 1);
                if(!formatted.startsWith("-")) {
                    formatted = "-" + formatted;
                }
            }
            else if(formatted.startsWith("(")) {
                formatted = formatted.replaceAll("[()]", "");
                formatted = "-" + formatted;
            }
            else if(formatted.endsWith("CR") || formatted.endsWith("Cr")) {
                formatted = formatted.substring(0, formatted.length() - 2);
            }
            else if(formatted.endsWith("C")) {
                formatted = formatted.substring(0, formatted.length() - 1);
            }
            else if(!text.contains("+") && (formatted.endsWith("DB") || formatted.endsWith("D") || (tc != null && tc.debit
                    && !tc.credit))) {
                if(formatted.endsWith("DB")) {
                    formatted = formatted.substring(0, formatted.length() - 2);
                }
                else if(formatted.endsWith("D")) {
                    formatted = formatted.substring(0, formatted.length() - 1);
                }
                if(!formatted.startsWith("-")) {
                    formatted = "-" + formatted;
                }
            }
            // Commas become dots before parsing, so EU "1.234,50", stripped to "1234,50", parses
            // as 1234.5.
            amount = ValueParser.parse(formatted.replaceAll(",", "."));
        }
        else if(isQuantity) {
            // EU quantities lose "*" and dots; the others lose "*", commas and "i".
            formatted = formatted.replaceAll((owner.currencyPattern == PageBuilder.currencyPatternEU ? "[\\*\\.]" : "[\\*,i]"), "");
        }
        if((isCurrency || isQuantity) && owner.monthCounts && owner.currencyPattern == PageBuilder.currencyPatternEU) {
            formatted = formatted.replaceAll(",", ".");
        }
        return formatted;
    }

    public final double getValue() {
        // amount is filled only by formatText, so a currency cell still at zero is formatted
        // first; a genuine zero amount is reparsed on every call.
        if(isCurrency && amount == 0) {
            String ignore = formatText((TextColumn) null);
        }
        return amount;
    }

    public final boolean isWithin(TextColumn tc) {
        // With tc.left 100 and margin 5, a cell starting at 92 fails the strict test but passes
        // the lenient one (at least 90), provided its right edge is below tc.right + rightSlack.
        if(left >= tc.left - tc.margin && right < tc.right + tc.margin) {
            return true;
        }
        else {
            if(!tc.lenient || !(left >= tc.left - tc.margin * 2.0F)) {
                return false;
            }
            else {
                if(right < tc.right + tc.rightSlack) {
                    return true;
                }
                else {
                    return false;
                }
            }
        }
    }

    /**
     * Moves the words and the cell together; offset and each word's offsetX hold the latest delta,
     * not a running total.
     */
    public final void shiftX(float deltaX) {
        for(Word blob : (TreeSet<Word>) words) {
            blob.left += deltaX;
            blob.right += deltaX;
            blob.offsetX = deltaX;
        }
        left += deltaX;
        right += deltaX;
        decimalX += deltaX;
        if(!Float.isNaN(currencyX)) {
            currencyX += deltaX;
        }
        offset = deltaX;
    }

    /**
     * Moves the words and the cell vertically; each word's offsetY holds the latest delta.
     */
    public final void shiftY(float deltaY) {
        for(Word blob : (TreeSet<Word>) words) {
            blob.top += deltaY;
            blob.textTop += deltaY;
            blob.textBottom += deltaY;
            blob.bottom += deltaY;
            blob.offsetY = deltaY;
        }
        top += deltaY;
        middle += deltaY;
        bottom += deltaY;
        height += deltaY;
    }

    /**
     * Keeps every word's pageNum in step with column, which canJoin compares against.
     */
    public final void setColumn(int pageNum) {
        column = pageNum;
        for(final Iterator iterator = words.iterator(); iterator.hasNext(); ) {
            Word current;
            (current = (Word) iterator.next()).pageNum = pageNum;
        }
    }

    public final boolean matchesType(int tableKind) {
        // FLAG_2 tests hasDigit rather than isCurrency, and FLAG_16 takes only quantities without
        // a dot that are not reference numbers.
        if(tableKind == PageBuilder.FLAG_1 && isDate) {
            return true;
        }
        else if(tableKind == PageBuilder.FLAG_2 && hasDigit) {
            return true;
        }
        else if(tableKind == PageBuilder.FLAG_4 && description) {
            return true;
        }
        else if(tableKind == PageBuilder.FLAG_16 && isQuantity && !text.contains(".") && !isRefno) {
            return true;
        }
        else if(tableKind == PageBuilder.FLAG_8 && isQuantity) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public final String toString() {
        return "Cell: \"" + text + "\"  @  " + PageBuilder.oneDecimalFormat.format(left) + "->" + PageBuilder.oneDecimalFormat
                                                                                                           .format(right) + ","
                       + PageBuilder.oneDecimalFormat.format(top) + " Fontsize " + PageBuilder.oneDecimalFormat.format(fontSize)
                       + ", Description:" + (description ? "has" : "-") + ", Date:" + (hasDate ? "has" : "-") + (isDate
                                                                                                                         ? ".is"
                                                                                                                         : "")
                       + ", Currency:" + (hasCurrency ? "has" : "-") + (isCurrency ? ".is" : "")
                       + ", Quantity:" + (hasQuantity ? "has" : "-") + (isQuantity ? ".is" : "")
                       + ", Refno:" + (isRefno ? "is" : "-");
    }

    /**
     * Moves the words up to and including the given word into a new head cell, rebuilt through
     * addWord. This cell keeps the text after that word's first occurrence, and its flags and
     * horizontal bounds are rebuilt from the remaining words. If the word is absent, every word
     * has been moved out and null is returned.
     */
    public final Cell2 splitAt(Word word) {
        Cell2 head = new Cell2(owner);
        for(Iterator iterator = words.iterator(); iterator.hasNext(); ) {
            Word current = (Word) iterator.next();
            head.addWord(current);
            iterator.remove();
            if(current.equals(word)) {
                text = text.substring(text.indexOf(word.text) + word.text.length()).trim();
                // The head is analysed before this cell's own flags are reset and recomputed.
                head.analyze();
                hasCurrency = (false);
                hasQuantity = (false);
                description = (false);
                hasDate = (false);
                left = Float.MAX_VALUE;
                right = -Float.MAX_VALUE;
                for(Word w : (TreeSet<Word>) words) {
                    left = Math.min(left, w.left);
                    updateBounds(w);
                }
                analyze();
                if(words.size() > 0) {
                }
                return head;
            }
        }
        return null;
    }

    /**
     * Object.clone makes a shallow copy, so the copy shares the words set and the owner with the
     * original.
     */
    public final Cell2 copy() {
        Cell2 copy;
        try {
            copy = (Cell2) super.clone();
        }
        catch(CloneNotSupportedException cnse) {
            cnse.printStackTrace();
            return null;
        }
        return copy;
    }

    @Override
    public final int compareTo(Object other) {
        return Float.compare(left, ((Cell2) other).left);
    }

    @Override
    public final int compare(Object other1, Object other2) {
        return Float.compare(((Cell2) other1).left, ((Cell2) other2).left);
    }

    @Override
    public final Object clone() {
        return copy();
    }

}
