/*
 * Finds values in a parsed bank statement that failed to read as dates or amounts, and re-reads
 * each one with the OCR engine, restricted to the column's characters and pattern.
 * runPinPointRecognition relies on the date, amount and table columns, rows and check entries
 * filled in by TransactionExtractor, so it must run after extraction has produced finalRows. Each
 * suspect area becomes a PinPoint through addPinPointCandidates or addPinPointCandidate. The OCR
 * results then replace the old words in the caller's word list, and the numbers of the lines tried
 * are returned.
 */
package com.cybemex.conv;

import com.cybemex.conv.util.BKProgressUpdate;
import com.cybemex.conv.util.DateParser;
import com.cybemex.conv.util.OptionsPDF;
import com.cybemex.nicomsoft.NicomOCR;
import com.cybemex.nicomsoft.WordOCR;
import com.cybemex.util.QTStatusText;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NavigableSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

public final class PinPointCorrector extends TransactionExtractor
{
    /**
     * OCR engine used to re-read each candidate rectangle.
     */
    private NicomOCR ocr;

    public PinPointCorrector(Converter converter, BKProgressUpdate progress, QTStatusText status, OptionsPDF op,
        Pattern[] monthPatterns, String[] weekdayNames, String statementName, boolean bankType, boolean debugMode,
        NicomOCR nocr)
    {
        super(converter, progress, status, op, monthPatterns, weekdayNames, statementName, bankType, debugMode, true);
        ocr = nocr;
    }

    /**
     * Returns null when the extractor found no date column, amount column or final row. Otherwise
     * it returns every line tried, including lines whose re-read gave nothing or changed nothing.
     * ocrwords is edited in place: replaced words are removed and new ones appended.
     */
    public ArrayList runPinPointRecognition(ArrayList ocrwords)
    {
        ArrayList candidates = new ArrayList();
        ArrayList<Integer> linesCorrected = new ArrayList<Integer>();
        if (dateColumns == null || dateColumns.size() <= 0 || amountColumns == null || amountColumns.size() <= 0
            || finalRows == null || finalRows.size() == 0)
            return null;
        // Characters allowed when re-reading dates: digits plus those seen in recognised date cells
        HashSet sdateAvailable = new HashSet(Arrays.asList(
            new Character[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' }));

        for (Iterator<TextRow> i = finalRows.iterator(); i.hasNext();)
        {
            TextRow thisrow = (TextRow) i.next();
            // Only rows already recognised as dated contribute to the date character set.
            if (thisrow.hasDate)
            {
                for (Iterator<Cell2> j = thisrow.textCells.iterator(); j.hasNext();)
                {
                    Cell2 cell = (Cell2) j.next();
                    if (cell.isDate)
                    {
                        char[] chars = cell.text.toCharArray();

                        for (int n = 0; n < chars.length; n++)
                        {
                            char ch;

                            if ((ch = chars[n]) != ' ')
                            {
                                // Lowercase c, o, l, p, s, u, v, w and y also allow their
                                // capitals, while other characters are added only as seen; e.g. a
                                // date cell "oct 05" allows o, c, t, O and C besides the digits.
                                if (ch == 'c')
                                    sdateAvailable.add(Character.valueOf('C'));
                                if (ch == 'o')
                                    sdateAvailable.add(Character.valueOf('O'));
                                if (ch == 'l')
                                    sdateAvailable.add(Character.valueOf('L'));
                                if (ch == 'p')
                                    sdateAvailable.add(Character.valueOf('P'));
                                if (ch == 's')
                                    sdateAvailable.add(Character.valueOf('S'));
                                if (ch == 'u')
                                    sdateAvailable.add(Character.valueOf('U'));
                                if (ch == 'v')
                                    sdateAvailable.add(Character.valueOf('V'));
                                if (ch == 'w')
                                    sdateAvailable.add(Character.valueOf('W'));
                                if (ch == 'y')
                                    sdateAvailable.add(Character.valueOf('Y'));
                                sdateAvailable.add(Character.valueOf(ch));
                            }
                        }
                    }
                }
            }
        }

        StringBuilder sb = new StringBuilder(sdateAvailable.size());

        for (Iterator<Character> i = sdateAvailable.iterator(); i.hasNext();)
            sb.append(((Character) i.next()).charValue());

        String allowchars = sb.toString();
        // The date column's regex source loses its first and last character, e.g. "^\d\d/\d\d$"
        // becomes "\d\d/\d\d".
        String fixPattern = ((TextColumn) dateColumns.get(0)).pattern.pattern();
        fixPattern = fixPattern.substring(1, fixPattern.length() - 1);
        // Month names in the OCR pattern follow the cases seen. "oct" adds O and C, so both cases
        // appear and the mixed-case abbreviations are used; "jan" adds no capital, so the pattern
        // stays lowercase; capitals alone give the uppercase form.
        boolean onecaps = allowchars.matches(".*[A-Z].*");
        boolean onlower = allowchars.matches(".*[a-z].*");
        if (onecaps && onlower)
            fixPattern = fixPattern.replace(DateParser.monthAbbrevLower, DateParser.monthAbbrev);
        else if (onecaps)
            fixPattern = fixPattern.replace(DateParser.monthAbbrevLower, DateParser.monthAbbrevUpper);
        // Amount re-reads may use the digits, minus, point, comma and the page's separator
        // character.
        sb = new StringBuilder("-01234567890.,");
        sb.append(pageContent.separator);
        String allowpchars = sb.toString();
        String fixPatternP = ((TextColumn) amountColumns.get(0)).pattern.pattern();
        fixPatternP = fixPatternP.substring(1, fixPatternP.length() - 1);
        // minleft and maxright span the first through last table column; cells outside that span
        // are ignored by the order check.
        float minleft = ((TextColumn) columns.get(0)).left;
        float maxright = ((TextColumn) columns.get(columns.size() - 1)).right;
        boolean foundstart = false;
        // All rows are scanned, not only the final rows, and the scan stops at the first row
        // matching the end pattern; rows that are notes or contain no digit are skipped.
        for (Iterator<TextRow> k = rows.iterator(); k.hasNext();)
        {
            TextRow row1 = (TextRow) k.next();
            if (!foundstart && row1.normalizedText.matches(options.start))
                foundstart = true;
            if (row1.normalizedText.matches(options.end))
                break;
            if (row1.hasNote || row1.text.replaceAll("\\D", "").length() == 0)
                continue;
            // Rows outside the transaction, debit and credit sections get no table check; among
            // them only check sections are examined, and then against the check entries.
            String sectionName = sections.getSection("trans", row1);
            if (!sectionName.equals("trans") && !sectionName.equals("debits") && !sectionName.equals("credits"))
            {
                if (sectionName.equals("checks"))
                {
                    Cell2 checkcell;
                    for (Iterator<Cell2> ci = row1.textCells.iterator(); ci.hasNext();)
                        if (!(checkcell = (Cell2) ci.next()).isDate && !checkcell.isCurrency
                            && checkcell.text.length() >= 4)
                        {
                            // At most ten check entries are examined, because the tenth sees the
                            // counter at 9, which passes 8. An entry whose found area fits the
                            // cell queues a date re-read, and one whose expected area fits queues
                            // an amount re-read.
                            int foundCheckum = 0;
                            Iterator<Check> ki = checkEntries.iterator();
                            Check kh;
                            // Stop at the check whose source cell this is, or after a handful of tries
                            while (ki.hasNext()
                                && ((kh = (Check) ki.next()).source == null || !kh.source.fitsRow(checkcell, 3)))
                            {
                                if (kh.found != null && kh.found.fitsRow(checkcell, 4))
                                {
                                    addPinPointCandidate(candidates, row1, checkcell, (TextColumn) dateColumns.get(0),
                                        allowchars, fixPattern);
                                    break;
                                }
                                if (kh.expected != null && kh.expected.fitsRow(checkcell, 4))
                                {
                                    addPinPointCandidate(candidates, row1, checkcell, (TextColumn) amountColumns.get(0),
                                        allowpchars, fixPatternP);
                                    break;
                                }
                                if (foundCheckum++ > 8)
                                    break;
                            }
                        }
                }
                continue;
            }
            // Rows carrying other content are left alone.
            if (row1.hasOther)
                continue;
            // Every cell inside the table must fall into the columns in left-to-right order
            NavigableSet checkcols = new TreeSet(columns);
            boolean ok = true;
            rowcheck:
            for (Iterator<Cell2> ci = row1.textCells.iterator(); ci.hasNext();)
            {
                Cell2 checkcell = (Cell2) ci.next();
                if (checkcell.right < minleft || checkcell.left > maxright)
                    continue;
                // Each cell must land in the current column or a later one. A column counts when
                // the cell lies within it or any of its words overlaps it, and the remaining
                // columns are then cut to that column onwards. A cell fitting no remaining column
                // rejects the whole row.
                Iterator<TextColumn> ti = checkcols.iterator();
                columncheck:
                while (true)
                {
                    if (!ti.hasNext())
                    {
                        ok = false;
                        break rowcheck;
                    }
                    TextColumn table = (TextColumn) ti.next();
                    if (checkcell.isWithin(table))
                    {
                        checkcols = checkcols.tailSet(table, true);
                        break;
                    }
                    for (Iterator<Word> wordIterator = checkcell.words.iterator(); wordIterator.hasNext();)
                    {
                        Word checkword;
                        if ((checkword = (Word) wordIterator.next()).overlaps(table))
                        {
                            checkcols = checkcols.tailSet(table, true);
                            break columncheck;
                        }
                    }
                }
            }
            // A row passing the check queues candidates against every date column and every amount
            // column.
            if (ok)
            {
                for (Iterator<TextColumn> ci = dateColumns.iterator(); ci.hasNext(); addPinPointCandidates(
                    candidates, row1, (TextColumn) ci.next(), allowchars, fixPattern));
                for (Iterator<TextColumn> ci = amountColumns.iterator(); ci.hasNext(); addPinPointCandidates(
                    candidates, row1, (TextColumn) ci.next(), allowpchars, fixPatternP));
            }
        }

        // No candidates gives an empty list, not null.
        if (candidates.size() <= 0)
            return linesCorrected;
        status.appendln((new StringBuilder("Running pin-point recognition on ")).append(candidates.size()).append(
            " value").append(candidates.size() <= 1 ? "" : "s").append(".").toString());
        int chcount = 0;
        for (Iterator<PinPoint> j = candidates.iterator(); j.hasNext();)
        {
            PinPoint candidate = (PinPoint) j.next();
            // A line is recorded before its OCR result is known.
            if (!linesCorrected.contains(candidate.line.lineNumber))
                linesCorrected.add(Integer.valueOf(candidate.line.lineNumber));
            statement.loga((new StringBuilder("Trying for ")).append(candidate.toString()).toString());
            ArrayList<WordOCR> newwords = null;
            // When doOCR returns null, the candidate is skipped and its words are left untouched.
            if ((newwords = ocr.doOCR(candidate.pageNumber, candidate.bounds, candidate.allowChars,
                candidate.fixPattern)) == null)
                continue;
            String checkval = "";
            for (Iterator<WordOCR> i = newwords.iterator(); i.hasNext();)
                checkval = (new StringBuilder(String.valueOf(checkval))).append(((WordOCR) i.next()).str)
                    .append(" ").toString();

            String str1 = checkval.trim();
            statement.log((new StringBuilder("Got back ")).append(str1).toString());
            // An amount read without its decimal point gets one before the last two digits
            if (candidate.fixPattern.equals(fixPatternP) && str1.matches((
                new StringBuilder("^-?\\")).append(pageContent.separator).append(".*").toString())
                && !str1.contains(".") && str1.length() >= 3)
            {
                // Applies only to amount candidates whose text starts with the separator,
                // optionally after a minus, has no point and has at least three characters. With
                // two words the second must be exactly two characters; they are joined with a
                // point and the second word is dropped, so only one new word is stored.
                if (newwords.size() == 1)
                    str1 = ((WordOCR) newwords.get(0)).insertchar(2, ".");
                else
                if (newwords.size() == 2
                    && ((WordOCR) newwords.get(1)).str.length() == 2)
                {
                    str1 = ((WordOCR) newwords.get(0)).join((WordOCR) newwords.get(1), ".");
                    newwords.remove(1);
                }
            }
            // A changed reading is kept when it matches the column pattern, and then it counts as
            // a correction. A non-matching reading is dropped only when the old first word was a
            // dictionary word with quality above 60; otherwise it still replaces the old text
            // without being counted.
            if (!str1.equals(candidate.text))
            {
                if (candidate.pattern.matcher(str1.trim().toLowerCase()).find())
                    chcount++;
                else
                if (((Word) candidate.words.first()).ocrWord.dict && ((Word) candidate.words.first()).ocrWord.quality > 60)
                    continue;
                statement.log((new StringBuilder("Changed ")).append(candidate.text).append(" to ").append(
                    str1).toString());
                // The old words' OCR entries leave the caller's list before the new words join it,
                // so the value is not present twice.
                for (Iterator<Word> i = candidate.words.iterator(); i.hasNext();)
                {
                    Word w;
                    if ((w = (Word) i.next()).ocrWord != null)
                        ocrwords.remove(w.ocrWord);
                }

                for (Iterator<WordOCR> i = newwords.iterator(); i.hasNext();)
                {
                    WordOCR w = (WordOCR) i.next();
                    // New words take the candidate's line number, and their font size is capped at
                    // the line's maxFontSize.
                    w.linenum = candidate.line.lineNumber;
                    if (w.fontsize > candidate.line.maxFontSize)
                        w.fontsize = candidate.line.maxFontSize;
                    ocrwords.add(w);
                }
            }
        }

        if (chcount > 0)
            status.appendlnImpt((new StringBuilder("Corrected ")).append(chcount).append(" value").append(
                chcount <= 1 ? "" : "s").append(" with pin-point recognition.").toString());
        return linesCorrected;
    }

    /**
     * Only cells not already read as a date or currency, and at least three characters long,
     * become candidates. A cell wholly inside the column is queued as one candidate. Otherwise
     * each run of consecutive words overlapping the column becomes one candidate, and a word
     * outside the column ends the run.
     */
    private void addPinPointCandidates(ArrayList arraylist, TextRow textrow, TextColumn textcolumn,
        String normalchars, String datePattern)
    {
        Cell2 cell;
        for (Iterator<Cell2> i = textrow.textCells.iterator(); i.hasNext();)
            if (!(cell = (Cell2) i.next()).isDate && !cell.isCurrency && cell.text.length() >= 3)
            {
                PinPoint lastcandidate = null;
                if (cell.isWithin(textcolumn))
                    addPinPointCandidate(arraylist, textrow, cell, textcolumn, normalchars, datePattern);
                else
                {
                    for (Iterator<Word> wi = cell.words.iterator(); wi.hasNext();)
                    {
                        Word word;
                        if (!(word = (Word) wi.next()).overlaps(textcolumn))
                            lastcandidate = null;
                        else
                        if (lastcandidate != null && word.overlaps(textcolumn))
                        {
                            lastcandidate.words.add(word);
                            lastcandidate.text = (new StringBuilder(String.valueOf(lastcandidate.text))).append(
                                " ").append(word.text).toString();
                        }
                        else
                        {
                            TreeSet wordset;
                            (wordset = new TreeSet()).add(word);
                            // Bounds come from the run's first word only: minX 100, maxX 130,
                            // spaceWidth 4, lineSpacing 2 and column 90..150 give x = min(98, 90)
                            // - 2 = 88 and width = max(132, 150) - 90 = 60. Later words of the run
                            // extend the word set and text but not the rectangle.
                            PinPoint pinpoint = new PinPoint(this, textrow, wordset, word.text, textcolumn.pattern,
                                word.ocrWord.pagenum, new Rectangle2D.Float(Math.min(word.minX
                                - word.spaceWidth / 2.0F, textcolumn.left) - word.lineSpacing, word.minTop
                                - word.pageOffset - word.spaceWidth / 2.0F, Math.max(word.maxX + word.spaceWidth / 2.0F,
                                textcolumn.right)
                                - Math.min(word.minX - word.spaceWidth / 2.0F, textcolumn.left), word.maxBottom
                                + word.spaceWidth / 2.0F - word.minTop), normalchars, datePattern);
                            arraylist.add(pinpoint);
                            lastcandidate = pinpoint;
                        }
                    }

                }
            }

    }

    /**
     * The rectangle takes half the cell's maximum height as margin and widens to cover the column:
     * with maxHeight 10, cell 100..140, column 95..150 and offset 0, x = min(95, 95) = 95 and
     * width = max(145, 150) - 95 = 55. The page comes from the first word's OCR word, and the
     * method returns true in every case.
     */
    private boolean addPinPointCandidate(ArrayList arraylist, TextRow textrow, Cell2 cell, TextColumn textcolumn,
        String normalchars, String datePattern)
    {
        float margin = cell.maxHeight / 2.0F;
        PinPoint pinpoint = new PinPoint(this, textrow, cell.words, cell.text, textcolumn.pattern, ((Word) cell.words
            .first()).ocrWord.pagenum, new Rectangle2D.Float(Math.min(cell.left - margin, textcolumn.left)
            - cell.offset, cell.top - cell.height - margin, Math.max(cell.right + margin, textcolumn.right)
            - Math.min(cell.left - margin, textcolumn.left), margin + cell.bottom - cell.top), normalchars, datePattern);
        arraylist.add(pinpoint);
        return true;
    }
}
