/*
 * Groups positioned words from a statement PDF into text cells (TextCell) and rows (Row2), and
 * gathers evidence about dates, years, fonts and currency format along the way. Each word passed
 * to assembleRows either joins the current cell or closes it; the closed cell is then filed into a
 * recent row picked by findBestColumn, or into a new row. The current cell and row persist between
 * calls, so the order of calls decides the grouping. Years, month counts and date patterns
 * gathered during assembly feed chooseYears and preferredDatePattern. After finishParsing closes
 * and sorts the rows, pruneSpecialPages and dropHeadersAndFooters thin the same shared row list.
 */
package com.cybemex.conv;

import com.cybemex.conv.util.DateParser;
import com.cybemex.conv.util.OptionsPDF;
import com.cybemex.conv.util.ParsedDate;
import com.cybemex.util.ImportUtil;
import com.cybemex.util.QDate;
import com.cybemex.util.QTStatusText;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.joda.time.LocalDate;

/**
 * Collects words into text cells and rows.
 */
public final class StatementParser {

    /**
     * Used to print a row's height on the page as a percentage with one decimal in the
     * header/footer log.
     */
    public static DecimalFormat oneDecimalFormat = new DecimalFormat("##0.0");
    static DecimalFormat threeDecimalFormat = new DecimalFormat("##0.000");

    /**
     * Starts with one empty row and one empty cell, already registered in columns and blocks, so
     * assembleRows always has a current cell and row to work with.
     */
    public StatementParser(boolean dayFirstDate, boolean strictMode, BaseConverter conversionLog, float docScale, OptionsPDF pdfOptions, QTStatusText statusText) {
        this.dayFirst = dayFirstDate;
        this.strictMode = strictMode;
        this.conversionLog = conversionLog;
        options = pdfOptions;
        currentColumn = new Row2(this);
        currentBlock = new TextCell(this);
        columns = new ArrayList();
        blocks = new ArrayList();
        columns.add(currentColumn);
        blocks.add(currentBlock);
        fontSizeCounts = new HashMap();
        scale = docScale;
        // The date parser gets the day-first choice and the no-space-dates option up front;
        // parseDateToken also passes dayFirst on each call.
        this.dateMatcher = new DateParser(dayFirstDate, pdfOptions.noSpaceDates);
    }

    public final int finishParsing() {
        if (currentBlock != null) {
            // The open cell is analyzed but not placed into a row here; it stays wherever
            // assembleRows last put it.
            currentBlock.analyze();
        }
        if (currentColumn != null) {
            currentColumn.finishRow();
            // A row that never received a cell, such as the one made in the constructor when no
            // word ever landed in it, is dropped so later passes see no empty rows.
            if (currentColumn.cells.size() == 0) {
                columns.remove(currentColumn);
            }
        }
        // Rows are ordered by Row2's natural ordering before any pruning or header detection runs.
        Collections.sort(columns);
        return outputCount;

    }

    /**
     * Returns the words that appendWord handed back and that were reprocessed in later loop
     * passes; the word passed in is not itself in the list.
     */
    public final ArrayList assembleRows(Word word) {
        ArrayList actions;
        actions = new ArrayList();
        int yearHit = 0;
        // A word with a negative right edge is ignored entirely, and an empty list is returned.
        if (word.right < 0) {
            return actions;
        }
        Row2 column;
        Word nextWord = null;
        /*
         * First deal with any previous words
         */
        do {
            if (nextWord != null) {
                actions.add(nextWord);
                // A word returned by appendWord goes through the whole loop again, including the
                // year and date checks, as if it had been passed in.
                word = nextWord;
                nextWord = null;
            }

            final Matcher yearMatcher = DateParser.yearWordPattern.matcher(word.text);
            int yearVal;
            // Bare year words count only from 1980 up to the current year, both inclusive; with a
            // current year of 2024, "2019" is kept and "1975" is not.
            if (yearMatcher.find() && (yearVal = ImportUtil.parseCount(yearMatcher.group())) >= 1980 && yearVal <= currentYear) {
                yearCandidates.add(yearVal);
            }

            /*
             * Check for date info in any token
             */
            if (DateParser.dateRangePattern.matcher(word.text).find()) {
                /*
                 * Split on range symbols and parse both ends as dates.
                 */
                final String[] parts = word.text.split("[\\-\\:]");
                // Only the first two pieces are parsed. For "01/02-01/31" the pieces "01/02" and
                // "01/31" each go to parseDateToken, which updates the month and year counts.
                for (int d = 0; d < 2; d++) {
                    if (parts[d] != null) {
                        this.parseDateToken(parts[d]);
                    }
                }
            }

            /*
             * Dot-leadered words end the processing here.
             */
            final Matcher dotLeadered = dotLeaderPattern.matcher(word.text);
            // A run of five or more dots or dashes ends processing: the word is added to no cell,
            // and only the words gathered so far are returned.
            if (dotLeadered.find()) {
                return actions;
            }

            /*
             * Now deal with current word.
             *
             * First, current block is already occupied?
             */
            if (!currentBlock.acceptsWord(word)) {
                /*
                 * Current cell filled. Find the best column to drop it in. This takes the current one if level.
                 */
                currentBlock.analyze();
                // The closed cell is scored against the last four rows; null means none of them
                // scored above zero.
                column = this.findBestColumn();

                if (column != null) {
                    column.addCell(currentBlock);
                    // Only finish the row if we're leaving it.
                    if (column != currentColumn) {
                        column.finishRow();
                    }
                } else {
                    //  New cell line merits new row.
                    currentColumn.finishRow();
                    currentColumn = new Row2(this);
                    columns.add(currentColumn);
                    currentColumn.addCell(currentBlock);
                }
                currentBlock = new TextCell(this);

                // From here on yearHit means only that the word was attached to an existing cell.
                yearHit = 0;
                /*
                 * Try to attach the word to a cell in one of the last few rows.
                 */
                for (int c = 1; c <= 3; c++) {
                    if (columns.size() > c) {
                        column = (Row2) columns.get(columns.size() - c);
                        for (final TextCell tcell : (TreeSet<TextCell>) column.cells) {
                            /*
                             * Either the cell takes the word, or a plain cell on the same row lies just to its right
                             */
                            if (tcell.acceptsWord(word)
                                    || ((!tcell.isDate && !tcell.hasCurrency) && (tcell.isSameRow(word) && tcell.start >= word.right && tcell.start - word.right < tcell.height * this.scale
                                    * 2.0))) {
                                // The found cell and its row become current, so the next words
                                // continue there instead of in the new empty cell.
                                nextWord = tcell.appendWord(word);
                                tcell.analyze();
                                column.updateBounds(tcell);
                                column.finishRow();
                                yearHit = 1;
                                currentColumn.finishRow();
                                currentColumn = column;
                                currentBlock = tcell;
                                break;
                            }
                        }
                        if (yearHit == 1) {
                            break;
                        }
                    }
                }
                // No earlier cell took the word, so it starts the fresh cell. If a row scores, the
                // cell is placed at once and that row becomes current.
                if (yearHit == 0) {
                    nextWord = currentBlock.appendWord(word);
                    column = this.findBestColumn();
                    if (column != null) {
                        currentBlock.analyze();
                        column.addCell(currentBlock);
                        if (column != currentColumn) {
                            currentColumn.finishRow();
                            currentColumn = column;
                        }
                    }
                }
            } else {
                // Text appendWord cannot fit is returned as nextWord and goes through the loop
                // again.
                nextWord = currentBlock.appendWord(word);
            }
        } while (nextWord != null);
        return actions;
    }

    /**
     * Scores at most the last four rows against currentBlock. Only a strictly higher score
     * replaces the pick, so on a tie the more recent row, checked first, wins. All-zero scores
     * return null.
     */
    private Row2 findBestColumn() {
        Row2 column = null,
                tmpColumn;

        TextCell cell = this.currentBlock;

        int match = 0, tmpMatch = 0;
        float delta;

        /*
         * Score the last few rows against the current cell.
         */
        for (int c = 1; c <= 4; c++) {
            // Uses >= here, unlike the three-row loop in assembleRows, so with exactly four rows
            // the first row is scored too.
            if (columns.size() >= c) {
                tmpColumn = (Row2) columns.get(columns.size() - c);

                /*
                 * Same line number
                 */
                if (((Word) cell.words.first()).ocrWord != null) {
                    // For OCR words the line number alone decides: 10 on a match, otherwise 0,
                    // with no geometry check.
                    tmpMatch = (((Word) cell.words.first()).ocrWord.linenum == tmpColumn.lineNumber) ? 10 : 0;
                } /*
                 * If the column is empty, then its the lead row. No need to compare.
                 */ else if (tmpColumn.cells.size() == 0) {
                    // An empty row scores 5, above the most that geometry can give (3), but below
                    // an OCR line match.
                    tmpMatch = 5;
                } /*
                 * Row to well above or well below ignored
                 */ else if (cell.bottom < tmpColumn.topY || cell.top > tmpColumn.bottomY) {
                    tmpMatch = 0;
                } else {
                    tmpMatch = 1;
                    /*
                     * Top and bottom must both be near.
                     */
                    if ((Math.abs(cell.top - tmpColumn.topY) > 3.5) || (Math.abs(cell.bottom - tmpColumn.bottomY) > 3.5)) {
                        tmpMatch = 0;
                    }
                    /*
                     * Both edges shifted, but same height: another line.
                     */
                    if ((Math.abs(cell.top - tmpColumn.topY) > 2.6) && (Math.abs(cell.bottom - tmpColumn.bottomY) > 3.0)
                            && Math.abs((cell.bottom - cell.top) - (tmpColumn.bottomY - tmpColumn.topY)) < 2.0) {
                        tmpMatch = 0;
                    }
                    if (tmpMatch > 0) {
                        // Matching font size and an almost identical top each add one point, for a
                        // best geometric score of 3.
                        delta = cell.fontSize - tmpColumn.fontSize;
                        if (Math.abs(delta) < 0.1F) {
                            tmpMatch++;
                        }

                        delta = cell.top - tmpColumn.topY;
                        if (Math.abs(delta) < 0.1) {
                            tmpMatch++;
                        }
                    }
                }

                if (tmpMatch > match) {
                    match = tmpMatch;
                    column = tmpColumn;
                }
            }
        }
        return column;
    }

    /**
     * Picks the most likely statement year and whether the statement spans a calendar year end.
     */
    public final void chooseYears(int yearFromPage) {

        // popularYears[0] starts at the current year and keeps it if no year at all was seen.
        // finalYear keeps that value as the reference for the closeness test below.
        int finalYear = popularYears[0] = currentYear;
        Integer potentialYear;
        // When parsed dates gave years, the most frequent one (the earliest wins ties) filters the
        // bare year words. Example: yearsFound [2022, 2022, 2023] and candidates [2022, 2015] give
        // a dominant 2022, so 2022 is added and 2015 dropped.
        if (yearsFound.size() > 0) {
            // To remove outlier years, we'll first determine most popular year
            int dominantCount = 0;
            int dominantYear = 0,
                    yCount;
            for (int year = 1980; year < 2099; year++) {
                yCount = Collections.frequency(yearsFound.size() > 0 ? yearsFound : yearCandidates, year);
                if (yCount > dominantCount) {
                    dominantYear = year;
                    dominantCount = yCount;
                }

            }
            // And then keep candidate years no more than 1 away from most popular
            Iterator years = yearCandidates.iterator();
            while (years.hasNext()) {
                potentialYear = (Integer) years.next();
                if (Math.abs(potentialYear - dominantYear) <= 1) {
                    yearsFound.add(potentialYear);
                }
            }
        } else {
            // With no date years, the candidate list itself becomes yearsFound; the same list
            // object is shared from then on.
            yearsFound = yearCandidates;
        }
        // Now count years again, excluding outliers
        final int yCounts[] = new int[]{0, 0};
        int year;
        // Rank 0 is the most frequent year; rank 1 is the most frequent year other than the rank-0
        // winner.
        for (int rnk = 0; rnk < 2; rnk++) {
            for (year = 1980; year < 2099; year++) {
                if (rnk == 1 && year == popularYears[0]) {
                    continue;
                }
                final int yFreq = Collections.frequency(yearsFound.size() > 0 ? yearsFound : yearCandidates, year);
                if (yFreq > yCounts[rnk]) {
                    yCounts[rnk] = yFreq;
                    popularYears[rnk] = year;
                }
                // allow for total tie
                if (rnk == 1 && yFreq > 0 && yFreq == yCounts[rnk]) {
                    // On a tie for second place the year nearer the first wins. Example: first
                    // 2022, with 2020 and 2023 both counted twice; 2023 replaces 2020 because it
                    // is 1 away instead of 2.
                    if (Math.abs(year - popularYears[0]) < Math.abs(popularYears[rnk] - popularYears[0])) {
                        popularYears[rnk] = year;
                    }
                }

            }
        }
        /*
         * If first statement is some misread year, the second can win.
         */
        if (yCounts[1] > 0 && Math.abs(popularYears[0] - popularYears[1]) > 1) {
            // Example: counts 2 and 10 give 10 >= 10, so the second year wins. Counts 10 and 3 (10
            // < 15) go to whichever year is closer to the current year. Counts 20 and 3 keep the
            // first.
            if (yCounts[1] >= 5 * yCounts[0]) {
                popularYears[0] = popularYears[1];
            } else if (yCounts[0] < 5 * yCounts[1]) {
                popularYears[0] = Math.abs(popularYears[0] - finalYear) < Math.abs(popularYears[1] - finalYear) ? popularYears[0] : popularYears[1];
            }
            // Zeroing the second count means two years more than one apart can never trigger the
            // two-year case of the split test.
            yCounts[1] = 0;
        }

        /*
         * Check the month distributions
         */
        int mostCommonMonth = 0;
        int mostCommonAmount = 0;
        // Months are 0-based; on equal counts the earlier month is kept.
        for (int m = 0; m < 12; m++) {
            if (monthCounts[m] > mostCommonAmount) {
                mostCommonAmount = monthCounts[m];
                mostCommonMonth = m;
            }
        }

        int jan = 0,
                decem = 0,
                mid = 0;

        for (int m = 0; m < 3; m++) {
            jan += monthCounts[m];
        }
        for (int m = 9; m < 12; m++) {
            decem += monthCounts[m];
        }
        for (int m = 3; m < 9; m++) {
            mid += monthCounts[m];
        }
        // A split is chosen when a second year is present and the Jan–Mar plus Oct–Dec counts
        // exceed five times Apr–Sep, or all dates fall in January, or January (at least 2) and
        // December (more than 2) make over 90% of dates. Example: January 3, December 4, no others
        // gives 7 > 6.3.
        yearsSplitAcrossCalendarYear = ((yCounts[1] > 0 && jan > 0 && decem > 0 && jan + decem > mid * 5))
                || (monthCounts[0] > 0 && monthCounts[0] == jan + decem + mid) // all dates in January
                || (monthCounts[0] >= 2 && monthCounts[11] > 2 && monthCounts[0] + monthCounts[11] > (mid + jan + decem) * 0.9);

        conversionLog.log("Popular years " + popularYears[0] + ", " + popularYears[1] + ", split over calendar year " + yearsSplitAcrossCalendarYear);

        if (yearsSplitAcrossCalendarYear) {
            // if first-second years 1 apart, then earlier year must be start of range. Otherwise one mentioned date means one less year.
            if (Math.abs(popularYears[0] - popularYears[1]) == 1) {
                // For adjacent years such as 2022 and 2023, the start year becomes 2022. Otherwise
                // the top year minus one is used.
                popularYears[0] = Math.min(popularYears[0], popularYears[1]);
            } else {
                popularYears[0] = popularYears[0] - 1;
            }
        }

        // The start year is capped at the current year, or the previous year when the dates cross
        // a year end.
        popularYears[0] = Math.min(popularYears[0], currentYear - (yearsSplitAcrossCalendarYear ? 1 : 0));

        // Most common month still ahead this year: the dates are from last year
        if (popularYears[0] == currentYear) {
            // mostCommonMonth is 0-based and getMonthOfYear is 1-based, so one is added before
            // comparing. Example: June (5 + 1) is greater than May (5).
            if (mostCommonMonth + 1 > new LocalDate().getMonthOfYear()) {
                popularYears[0] = currentYear - 1;
            }
        }

        /*
         * A plausible year given by the caller overrides the guess.
         */
        if (yearFromPage > 1960 && yearFromPage < 2050) {
            // A page year strictly between 1960 and 2050 overrides every guess above; values such
            // as 0 or -1 leave the guess in place.
            popularYears[0] = yearFromPage;
        }

    }

    /**
     * Read once when the class loads, and used as the upper bound for every year check.
     */
    private static int currentYear = new QDate().getYear();

    static float RATIO_SMALL = 0.2f,
            RATIO_MEDIUM = 0.4f,
            RATIO_LARGE = 1.5f;

    /**
     * An asterisk between digits or digit-like letters.
     */
    static Pattern starredNumberPattern = Pattern.compile("(?<=[\\dlSO])\\*(?=[\\dlSO])");

    /**
     * Drops pages with too few special characters, or outside the given page range, and renumbers the remaining pages.
     * Returns the new page count.
     */
    public final int pruneSpecialPages(int pocketStart, int pocketEnd) {
        Iterator iterator;
        Row2 row2;

        // no counts the pages kept so far. Rows are matched against it rather than p, because rows
        // on later pages are moved up by 1000 each time a page is dropped.
        int no = 0;
        for (int p = 0; p < pageCount; p++) {
            conversionLog.log("Specials density on Page " + p + ": " + (specialTotals[p] == 0 ? "zero" : ((float) specialHits[p] / specialTotals[p])));
            // A page is dropped when it has no counted characters, when its hit ratio is below
            // 0.004 (3 in 1000 fails, 4 in 1000 passes), or when it lies outside the pocket range.
            // A negative bound switches that limit off.
            if (specialTotals[p] == 0
                    || ((float) specialHits[p] / specialTotals[p] < 0.004)
                    || (pocketStart >= 0 && p < pocketStart)
                    || (pocketEnd >= 0 && p > pocketEnd)) {

                iterator = columns.iterator();
                while (iterator.hasNext()) {
                    row2 = (Row2) iterator.next();
                    if (row2.pageNo == no) {
                        iterator.remove();
                    }
                    if (row2.pageNo > no) {
                        /*
                         * Dropping page. Move everything up one page.
                         */
                        row2.shiftVertical(-1000.0F);
                    }
                }
            } else {
                no++;
            }
        }
        pageCount = no;
        return pageCount;
    }

    public final Pattern preferredDatePattern() {
        int maxFreq = 0,
                freq = 0;
        Pattern bestPattern = null;
        // Identify most popular
        for (final Pattern pattern : (HashSet<Pattern>) datePatternSet) {
            freq = Collections.frequency(datePatternsSeen, pattern);
            if (freq > maxFreq) {
                bestPattern = pattern;
                maxFreq = freq;
            }
        }
        conversionLog.log("Preferred date pattern" + (bestPattern == null ? "null" : bestPattern.toString()));

        return bestPattern;
    }

    public final float pageWidth() {
        if (options.pageWidth > 5) {
            // A setting above 5 is taken as inches and turned into PDF points at 72 per inch; for
            // example, 8.5 gives 612. Otherwise the fallback width is used.
            return options.pageWidth * 72;
        } else {
            return fallbackPageWidth;
        }
    }

    public final float getPageHeight() {
        return pageHeight;
    }

    /**
     * Removes rows with too little text and marks rows repeated as page headers or footers.
     */
    public final ArrayList dropHeadersAndFooters() {
        Iterator iterator;
        Row2 row2;

        // pleasantlyLikeASummaryPage goes back to 1 at each new page and is cleared by a credit,
        // debit or activity label or by a failed comparison. After that, only bottom-of-page rows
        // are tested.
        int pageStartIdx = 0,
                pleasantlyLikeASummaryPage = 1;

        iterator = columns.iterator();
        while (iterator.hasNext()) {
            row2 = (Row2) iterator.next();
            /*
             * Drop rows with few letters or digits that aren't descriptions, and rows with tiny fonts.
             */
            if (row2.hasDescription == false
                    && row2.text.length() - row2.text.replaceAll("[a-zA-Z0-9]", "").length() < 4
                    || row2.fontSize <= 1) {
                iterator.remove();
            }
            /*
             * New page: reset the flag.
             */
            if (row2.pageNo != pageStartIdx) {
                pleasantlyLikeASummaryPage = 1;
                pageStartIdx = row2.pageNo;
            }
            if (StatementExtractor.creditRowPattern.matcher(row2.label).find()
                    || StatementExtractor.debitRowPattern.matcher(row2.label).find()
                    || StatementExtractor.activityPattern.matcher(row2.label).find()) {
                pleasantlyLikeASummaryPage = 0;
            }

            /*
             * Rows near the top or bottom of the page may be headers or footers.
             */
            if (row2.hasSign == false
                    && ((pleasantlyLikeASummaryPage == 1 && row2.topY % 1000.0F < pageHeight * 0.25f) || row2.bottomY % 1000.0F > pageHeight - pageHeight * 0.12f)) {
                /*
                 * A nearly identical row at the same height elsewhere marks both as header/footer.
                 */
                for (final Row2 otherRow : (ArrayList<Row2>) columns) {
                    // Only other rows whose bottom lies within one unit at the same height on
                    // their own page are compared.
                    if (row2.equals(otherRow) || Math.abs((row2.bottomY % 1000.0F) - (otherRow.bottomY % 1000.0F)) > 1) {
                        continue;
                    }
                    // A different cell count, or currency in this row, means the row is not a
                    // repeat, and top-of-page testing stops for the rest of the page.
                    if (row2.cells.size() != otherRow.cells.size() || row2.hasCurrency) {
                        pleasantlyLikeASummaryPage = 0;
                        continue;
                    }
                    final int diff = StringUtils.getLevenshteinDistance(row2.text, otherRow.text);
                    // An edit distance of 3 or less allows for changing page numbers; "Page 1 of
                    // 5" against "Page 2 of 5" differs by 1. Both rows get hasSign as the
                    // header/footer mark.
                    if (diff <= 3) {
                        row2.hasSign = true;
                        otherRow.hasSign = true;
                        conversionLog.log("Header/Footer diff " + diff + ", on page " + pageStartIdx + " " + oneDecimalFormat.format((row2.bottomY % 1000.0F) / pageHeight * 100.0) + "% : " + row2.text);
                    } else {
                        pleasantlyLikeASummaryPage = 0;
                    }
                }
            }
        }
        // Returns the parser's own row list after the removals and marking, not a copy.
        return columns;
    }

    public final float preferredFontSize() {
        float size = 0.0f, fontSize;
        int maxFreq = 0, freq;
        List fontSizes = new ArrayList(fontSizeCounts.keySet());
        // Identify most popular
        for (final Iterator fIterator = fontSizes.iterator(); fIterator.hasNext();) {
            // The most frequent font size wins; a tie goes to whichever key comes first from the
            // HashMap, and 0.0 is returned when no sizes were counted.
            fontSize = (Float) fIterator.next();
            freq = (Integer) (fontSizeCounts.get(fontSize));
            if (freq > maxFreq) {
                size = fontSize;
                maxFreq = freq;
            }
        }
        conversionLog.log("Preferred fontsize " + size);

        return size;
    }

    // Glyph width, or 0 when it can't be read
    static float charWidth(PDFont font, int ci) {
        float fc = 0;
        try {
            fc = font.getWidth(ci);
        } catch (IOException e) {
        }
        return fc;
    }
    private boolean dayFirst;
    boolean strictMode,
            yearsSplitAcrossCalendarYear;
    /**
     * Stays -1 until set outside this class; pruneSpecialPages loops over it and replaces it with
     * the number of pages kept.
     */
    int pageCount = -1;
    private TextCell currentBlock;
    private ArrayList blocks;
    Row2 currentColumn;
    private ArrayList columns;
    int outputCount;
    /**
     * Years from fully parsed dates and month-name dates. chooseYears may add filtered candidates
     * to it or swap it for yearCandidates.
     */
    private ArrayList yearsFound = new ArrayList();
    /**
     * Years from bare year words, used only after chooseYears filters them against the dominant
     * date year.
     */
    private ArrayList yearCandidates = new ArrayList();
    ArrayList datePatternsSeen = new ArrayList();
    HashSet datePatternSet = new HashSet();
    /**
     * Date counts per month, January at index 0, filled by parseDateToken and read by chooseYears.
     */
    private int[] monthCounts = new int[12];
    /**
     * After chooseYears, index 0 is the chosen start year and index 1 the runner-up year.
     */
    int[] popularYears = new int[2];
    /**
     * Per-page counts read by pruneSpecialPages; the arrays hold 1000 pages.
     */
    int[] specialTotals = new int[1000],
            specialHits = new int[1000];
    long startTime;
    HashMap fontSizeCounts;
    BaseConverter conversionLog;
    float pageHeight,
            scale,
            fallbackPageWidth;
    /**
     * Single-bit values, so they can be combined with | and tested with &.
     */
    public static int FLAG_ONE = 1,
            FLAG_TWO = 2,
            FLAG_FOUR = 4,
            FLAG_EIGHT = 8,
            FLAG_SIXTEEN = 16,
            FLAG_THIRTYTWO = 32;
    // Detected currency amount format
    public Pattern currencyFormatPattern;
    // Detected currency symbol
    public String currencySymbol = "";

    OptionsPDF options;
    // Set when words come from OCR data
    boolean underlines;

    final void collectUnderlines(boolean on) {
        underlines = on;
    }

    private DateParser dateMatcher;
    /*
     * Runs of dots or dashes (dot leaders)
     */
    private static Pattern dotLeaderPattern = Pattern.compile("[\\.-]{5,}>?");

    ArrayList pendingLines = new ArrayList();

    static {
        Pattern.compile("^(Cr|CR|DB|DR|\\-|\\+)$");
    }

    /**
     * Plain numbers: optional minus and asterisk, up to nine digits, comma groups of three and up
     * to three decimals, or a bare fraction, then an optional asterisk and "i". "1,234.56", "-*12"
     * and ".5" all match.
     */
    static Pattern amountPattern = Pattern.compile("^(-?\\*?\\d{1,9}(,\\d{3})*(\\.[0-9]{0,3})?|\\d?(\\.[0-9]{0,3}))\\*?i?$");

    /**
     * Amounts may end in a credit/debit marker or a sign; the US and generic forms also accept a
     * trailing "OD", while the EU form does not.
     */
    static Pattern currencyMatchPattern = Pattern.compile("^" + BaseConverter.CURRENCYREGEX + " ?(Cr|CR|DB|DR|\\-|\\+)?(OD)?$");
    static Pattern currencyUsPattern = Pattern.compile("^" + BaseConverter.CURRENCYREGEXUS + " ?(Cr|CR|DB|DR|\\-|\\+)?(OD)?$");
    static Pattern currencyEuPattern = Pattern.compile("^" + BaseConverter.CURRENCYREGEXEU + " ?(Cr|CR|DB|DR|\\-|\\+)?$");

    ParsedDate parseDateToken(String dateCand) {
        // Month and year are recorded only when a real date comes back. A match without a date is
        // just logged.
        ParsedDate dresult = dateMatcher.parseDate(dateCand, dayFirst);
        if (dresult != null && dresult.date != null) {
            try {
                // A month outside 1–12 would index outside the array; the exception is swallowed,
                // and only that month count is lost.
                monthCounts[dresult.date.getMonth() - 1]++;
            } catch (Exception ee) {
            }

            int y = dresult.date.getYear();
            // Unlike the other year checks, this one excludes 1980 itself.
            if (y > 1980 && y <= currentYear) {
                yearsFound.add(y);
            }

        } else if (dresult != null) {
            conversionLog.log("Got date match, but not date: " + dateCand);
        }
        if (dresult != null && dresult.date != null) {
            return dresult;
        }

        /*
         * A month name with a year only counts toward the year.
         */
        Matcher monthNameYearMatch = DateParser.monthNameDayYearWordPattern.matcher(dateCand);
        LocalDate monthNameYearDateGuess;
        int y;
        // The month-name match adds only a year, from 1980 to the current year, never a month
        // count, and the method still returns null.
        if (monthNameYearMatch.find() && (monthNameYearDateGuess = com.cybemex.util.DateParser.parse(monthNameYearMatch.group())) != null && (y = monthNameYearDateGuess.getYear()) >= 1980 && y <= currentYear) {
            yearsFound.add(y);
        }

        return null;
    }

    /**
     * Rewrites a currency amount with the separators of the detected format, or returns null when it is not an amount.
     */
    String normalizeAmount(String amount) {
        if (currencyMatchPattern.matcher(amount).find()) {
            if (currencyFormatPattern == null) {
                // The first matching amount fixes the format for the whole run: EU if the EU form
                // matches, US otherwise.
                currencyFormatPattern = currencyEuPattern.matcher(amount).find() ? currencyEuPattern : currencyUsPattern;
            }
            // The symbol is taken from the first amount that contains one of the four characters
            // tested; amounts with none leave it empty.
            if (currencySymbol == "") {
                if (amount.contains("$")) {
                    currencySymbol = "$";
                } else if (amount.contains("\u0080")) {
                    currencySymbol = "\u0080";
                } else if (amount.contains("\u00a3")) {
                    currencySymbol = "\u00a3";
                } else if (amount.contains("\u00a5")) {
                    currencySymbol = "\u00a5";
                }
            }
            final String separator = currencyFormatPattern.equals(currencyUsPattern) ? "," : ".";
            // Every dot and comma becomes the format's group separator, then the last one becomes
            // the decimal mark. In the US format "1,234.56" becomes "1,234,56" and then
            // "1,234.56"; in the EU format "1.234,56" becomes "1.234.56" and then "1.234,56".
            String normalized = amount.replaceAll("[\\.,]", separator);
            final int lastSeparator = normalized.lastIndexOf(separator);
            if (lastSeparator >= 0) {
                normalized = normalized.substring(0, lastSeparator) + (currencyFormatPattern.equals(currencyUsPattern) ? "." : ",")
                        + normalized.substring(lastSeparator + 1);
            }
            return normalized;
        }
        return null;
    }
}
