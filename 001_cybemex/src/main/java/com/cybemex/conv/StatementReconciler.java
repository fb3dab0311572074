/*
 * Checks a converted statement's credit and debit totals against figures printed on the statement
 * and reports how well they agree. reconcile flags the rows of sections and checks with hasOther
 * and works on the other rows in sorted order. It first seeks starting and ending balances and
 * tests them against the totals, then seeks rows whose amounts equal the totals and reads the
 * labels near them. The result is 1 when the totals line up as given, -1 when they appear swapped
 * and 0 when undecided, and a balance match takes precedence. The counts, totals and ambiguousC
 * fields are set on each call and read by the line-formatting helpers.
 */
package com.cybemex.conv;

import com.cybemex.conv.util.AccountInfo;
import com.cybemex.util.QTStatusText;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Analyzes a bank/credit card statement and reconciles totals and beginning/ending balances.
 */
public final class StatementReconciler {
    private static Pattern feesPattern = Pattern.compile("\\b(fees|fees and interest charged)\\b");
    /**
     * Looked up by side index k or pos, where 0 is the credit side and 1 the debit side, and 1 - k
     * gives the opposite side's pattern.
     */
    private static Pattern[] desPatterns = {ConvConstants.creditPattern, ConvConstants.debitPattern, feesPattern};
    /**
     * The lookbehind rejects a label preceded by "interim ", and the optional whitespace lets
     * "beginningbalance" still match; the patterns are lowercase and compiled without a case flag.
     */
    private static Pattern startBalancePattern = Pattern.compile("\\b(?<!interim\\s)(starting\\s*balance|beginning\\s*balance|previous\\s*balance|balance\\s*brought\\s*forward|balance\\s*last\\s*statement)\\b");
    private static Pattern endBalancePattern = Pattern.compile("\\b(?<!interim\\s)(ending\\s*balance|new\\s*balance|current\\s*balance|balance\\s*carried\\s*forward|balance\\s*this\\s*statement)\\b");
    /**
     * Indexed like the balance arrays in reconcile: 0 for the starting balance, 1 for the ending
     * balance.
     */
    private static Pattern desBPatterns[] = {startBalancePattern, endBalancePattern};
    /**
     * Single words used to spot a header row that puts the starting and ending words in separate
     * columns above a row of "balance" labels.
     */
    private static Pattern sWordPattern = Pattern.compile("\\b(starting|beginning|previous)\\b");
    private static Pattern eWordPattern = Pattern.compile("\\b(ending|new|current)\\b");
    private static String[] desWords = {"credit", "debit"};
    private static String[] ambWords = {"addition", "subtraction"};
    private static String bWord = "balance";
    /**
     * Empty means no summary yet; later branches test for emptiness so an earlier, more specific
     * message is kept.
     */
    private String summary = "";
    /**
     * Set only when the balances reconcile, and then it replaces summary at the end of reconcile.
     */
    private String matchNote = "";
    private String assumedDes = "an amount but the description needs to be verified";
    private NumberFormat nNumberFormat = ConvConstants.currencyFormat;
    /**
     * Alias the caller's b and d arrays; the formatting helpers read index 0 as the credit side
     * and 1 as the debit side.
     */
    private int counts[];
    private double totals[];
    private boolean ambiguousC;

    public StatementReconciler() {

    }

    /**
     * Returns the direction and the two balances found, 0 each if none. b and d must hold at least
     * two entries, and e, l and lines must be non-null unless the account type is "Invst". Sets
     * hasOther on the rows of e and l, writes the summary to t and swaps b and d in place when it
     * settles on -1.
     */
    public final ReconcileResult reconcile(QTStatusText t, ArrayList lines, Classifier e, ArrayList l, TextColumn lx[], int b[], double d[],
                                           String theAccountTypeCode, boolean assumeAmbig, Converter c) {

        double[] emptyBal = {0, 0};
        int checkMatch = 0;
        // Investment statements return at once with direction 0 and zero balances, before any row
        // is flagged or any status line written.
        if ("Invst".equalsIgnoreCase(theAccountTypeCode)) {
            return new ReconcileResult(this, checkMatch, emptyBal);
        }

        ReconcileResult rt = null;
        // Get reconciler stats.
        counts = b;
        totals = d;
        ambiguousC = assumeAmbig;
        String summaryHis = "Statement reconciliation: ";
        // Codes longer than three characters get a display name in the prefix, so "CCard" does
        // while a three-character code keeps the generic text.
        if (theAccountTypeCode != null && theAccountTypeCode.length() > 3) {
            summaryHis = "Reconciled as a " + AccountInfo.toDisplayAccountType(theAccountTypeCode) + " statement. ";
        }

        double balances[] = {0, 0};
        // Rows belonging to a section or a check are flagged so the sorted list below leaves them
        // out of every search.
        for (Iterator sections = e.iterator(); sections.hasNext(); ) {
            Section sn = (Section) sections.next();
            sn.row.hasOther = true;
        }
        for (Check certain : (ArrayList<Check>) l) {
            certain.page.hasOther = true;
        }

        // A TreeSet orders rows by their natural ordering and drops any row that compares equal to
        // one already added; positions in sl are what "above" and "next" mean below.
        TreeSet sorted = new TreeSet();
        for (TextRow res : (ArrayList<TextRow>) lines) {
            if (res.hasOther) {
                continue;
            }
            sorted.add(res);
        }
        ArrayList sl = new ArrayList(sorted);

        // Slot 0 is the starting balance, slot 1 the ending one: its row, label cell, header word
        // cell above a "balance" label, and amount cell.
        TextRow placeBalanceLines[] = new TextRow[2];
        Cell2[] balanceCellLabels = new Cell2[2];
        Cell2[] balanceCellWords = new Cell2[2];
        Cell2[] balanceCellValues = new Cell2[2];
        // Look for beginning and ending balances.
        find_balances:
        for (TextRow row : (ArrayList<TextRow>) sl) {
            for (int ybox = 0; ybox < 2; ybox++) {
                if (balanceCellValues[ybox] != null) {
                    continue;
                }
                // Both header words were set on an earlier row, so this row must carry exact
                // "balance" cells overlapping them; if it does, both sides use this row and the
                // search ends, otherwise the words are dropped and a new header must be found.
                if (balanceCellWords[0] != null && balanceCellWords[1] != null) {
                    // Match the "balance" cells below the starting and ending words of the previous row.
                    for (Cell2 cell : (TreeSet<Cell2>) row.cells) {
                        if (!cell.t.equals(bWord)) {
                            continue;
                        }
                        if (cell.hasLargeOverlap(balanceCellWords[0])) {
                            balanceCellLabels[0] = cell;
                        }
                        if (cell.hasLargeOverlap(balanceCellWords[1])) {
                            balanceCellLabels[1] = cell;
                        }
                    }
                    if (balanceCellLabels[0] != null && balanceCellLabels[1] != null) {
                        placeBalanceLines[1] = (placeBalanceLines[0] = row);
                        break find_balances;
                    }
                    balanceCellWords[1] = (balanceCellWords[0] = null);
                }
                if (!desBPatterns[ybox].matcher(row.t).find()) {
                    continue;
                }
                // An ending balance counts only after a starting balance row is known, so an
                // ending label above the starting one is skipped.
                if (ybox == 1 && placeBalanceLines[0] == null) {
                    continue;
                }
                // In the row's cell order, a description cell under 40 characters naming the
                // balance becomes the label, and the first currency cell after a label becomes its
                // amount; a side keeps its first amount.
                for (Cell2 cell : (TreeSet<Cell2>) row.cells) {
                    if (cell.description && cell.t.length() < 40 && desBPatterns[ybox].matcher(cell.t).find()) {
                        placeBalanceLines[ybox] = row;
                        balanceCellLabels[ybox] = cell;
                    } else {
                        if (balanceCellLabels[ybox] == null || !cell.isCurrency || balanceCellValues[ybox] != null) {
                            continue;
                        }
                        balanceCellValues[ybox] = cell;
                    }
                }
            }
            // A row naming both the starting and ending words may head a row of "balance" labels.
            if (balanceCellLabels[0] == null && balanceCellLabels[1] == null && sWordPattern.matcher(row.t).find()
                    && eWordPattern.matcher(row.t).find()) {
                for (Cell2 cell : (TreeSet<Cell2>) row.cells) {
                    // Multi-word cells are skipped, so each header word must sit in its own cell.
                    if (cell.words.size() > 1) {
                        continue;
                    }
                    if (sWordPattern.matcher(cell.t).find()) {
                        balanceCellWords[0] = cell;
                    }
                    if (eWordPattern.matcher(cell.t).find()) {
                        balanceCellWords[1] = cell;
                    }
                }
                if (balanceCellWords[0] == null || balanceCellWords[1] == null) {
                    balanceCellWords[1] = (balanceCellWords[0] = null);
                }
            }
        }
        if (placeBalanceLines[0] != null && placeBalanceLines[1] != null) {
            // With both labels on one row, the amounts may sit beside or just below them: labels
            // on sl row 10 search rows 10, 11 and 12 for the cell nearest each label.
            if (placeBalanceLines[0].equals(placeBalanceLines[1]) && (balanceCellValues[0] == null || balanceCellValues[1] == null)) {
                // Start and ending balance labels share one line; look for their amounts in the next rows.
                int pos = sl.indexOf(placeBalanceLines[0]);
                for (int loop = pos; loop < sl.size() && loop < pos + 3; loop++) {
                    for (int k = 0; k < 2; k++) {
                        if (balanceCellValues[k] != null) {
                            continue;
                        }
                        balanceCellValues[k] = ((TextRow) sl.get(loop)).findNearestCell(balanceCellLabels[k], Proximity.NEAR);
                    }
                }
            }
            if (balanceCellValues[0] != null && balanceCellValues[1] != null) {
                for (int k = 0; k < 2; k++) {
                    balanceCellValues[k].getText();
                    balances[k] = balanceCellValues[k].amount;
                }
                c.log("Found balances " + balances[0] + ", " + balances[1]);
                // srcx flips the balance terms for credit cards, whose balance falls as d[0] grows
                // and rises with d[1].
                int srcx = 1;
                if ("CCard".equalsIgnoreCase(theAccountTypeCode)) {
                    srcx = -1;
                }
                // Bank example: start 1000, d = {500, 200}, end 1300 gives 1000 + 500 - 200 - 1300
                // = 0. Card example: start 300, d = {250, 50}, end 100 gives -300 + 250 - 50 + 100
                // = 0.
                double effdiff = srcx * balances[0] + Math.abs(d[0]) - Math.abs(d[1]) - srcx * balances[1];
                if (amountsMatch(effdiff, 0)) {
                    checkMatch = 1;
                } else // Reverse matching for statements that subtract the other way.
                if (amountsMatch(srcx * balances[0] - Math.abs(d[0]) + Math.abs(d[1]) - srcx * balances[1], 0)) {
                    checkMatch = -1;
                }
                if (checkMatch != 0) {
                    String percent = summaryHis + "\n Starting Balance of " + nNumberFormat.format(balances[0]) + "\n"
                            + describeTotals(checkMatch) + " matched statement Ending Balance of " + nNumberFormat.format(balances[1])
                            + ".  OK!";
                    this.matchNote = percent;
                }
            }
        }

        // attachedLabelCells[k] and atLines[k] hold the cell and row whose amount equals d[k];
        // dateWon records whether foundAtTotal names the found total's own side (1) or the other
        // (-1).
        Cell2 attachedLabelCells[] = new Cell2[2];
        TextRow atLines[] = new TextRow[2];
        Cell2 foundAtTotal = null;
        int destination = 0;
        int dateWon = 0;
        // Zero amounts are skipped, so a zero total is never located; for each side the first cell
        // in row and cell order whose magnitude equals d[k] within 0.005 is kept, and if d[0]
        // equals d[1] one cell serves both.
        for (TextRow row : (ArrayList<TextRow>) sl) {
            if (!row.hasCurrency && !row.hasQuantity) {
                continue;
            }
            for (Cell2 cell : (TreeSet<Cell2>) row.cells) {
                if (!cell.isCurrency && !cell.isQuantity) {
                    continue;
                }
                cell.getText();
                for (int k = 0; k < 2; k++) {
                    if (atLines[k] != null) {
                        continue;
                    }
                    if (amountsMatch(cell.amount, 0)) {
                        continue;
                    }
                    if (amountsMatch(cell.amount, d[k])) {
                        atLines[k] = row;
                        attachedLabelCells[k] = cell;
                    }
                }
            }
        }
        for (int k = 0; k < 2; k++) {
            if (attachedLabelCells[k] == null) {
                continue;
            }
            c.log("Found crdb total " + attachedLabelCells[k] + " on " + atLines[k]);
        }
        Cell2 labels[] = new Cell2[2];
        if (atLines[0] != null && atLines[0].equals(atLines[1])) { // Case 1 - Credit Debit columns are together in the same line.

            // Both totals must be positive and both columns known; each total fitting its own
            // side's column gives 1, fitting the crossed columns gives -1.
            if (d[0] > 0 && d[1] > 0 && lx[0] != null && lx[1] != null) {
                if (lx[0].fitsRow(attachedLabelCells[0], 1) && lx[1].fitsRow(attachedLabelCells[1], 1)) {
                    destination = 1;
                } else if (lx[1].fitsRow(attachedLabelCells[0], 1) && lx[0].fitsRow(attachedLabelCells[1], 1)) {
                    destination = -1;
                }
            }

            // eventTitleIndexes[k] becomes 1 when side k's label names its own side and -1 when it
            // names the other; attachedListIndexes[k] marks a transaction keyword above. prevT,
            // cleared by any currency, date or quantity cell, makes only a description directly
            // before the total count as its label.
            if (destination == 0) {
                int[] eventTitleIndexes = new int[2];
                int[] attachedListIndexes = new int[2];
                Cell2 eventTitleCell = null;
                Cell2 prevT = null;
                for (Cell2 cell : (TreeSet<Cell2>) atLines[0].cells) {

                    for (int k = 0; k < 2; k++) {
                        if (!cell.equals(attachedLabelCells[k]) || prevT == null) {
                            continue;
                        }
                        if (desPatterns[k].matcher(prevT.t).find()) {
                            eventTitleIndexes[k] = 1;
                            labels[k] = prevT;
                        } else if (desPatterns[1 - k].matcher(prevT.t).find()) {
                            eventTitleIndexes[k] = -1;
                            labels[1 - k] = prevT;
                        }
                    }
                    if (cell.isCurrency || cell.isDate || cell.isQuantity) {
                        prevT = null;
                    }
                    if (cell.description) {
                        prevT = cell;
                    }
                }
                // Two own-side labels decide 1 at once; any other in-row result, including two
                // crossed labels, is refined by the row above.
                if (eventTitleIndexes[0] > 0 && eventTitleIndexes[1] > 0) {
                    destination = 1;
                } else // If not matched in line, check the lines above.
                {
                    // Walks up to the nearest row with at least three cells, stopping at the first
                    // row of sl even if it has fewer; a total on the first row gets no row above.
                    int pos = sl.indexOf(atLines[0]);
                    if (pos > 0) {
                        TextRow above;
                        do {
                            pos--;
                            above = (TextRow) sl.get(pos);
                        } while (pos > 0 && above.cells.size() < 3);
                        for (Cell2 cell : (TreeSet<Cell2>) above.cells) {
                            for (int k = 0; k < 2; k++) {
                                // A later overlapping cell overwrites the result an earlier one
                                // gave for the same side.
                                if (cell.overlapsByChars(attachedLabelCells[k], 3)) {
                                    if (desPatterns[k].matcher(cell.t).find()) {
                                        eventTitleIndexes[k] = 1;
                                        labels[k] = cell;
                                    } else if (desPatterns[1 - k].matcher(cell.t).find()) {
                                        eventTitleIndexes[k] = -1;
                                        labels[1 - k] = cell;
                                    } else // try to find a transaction keyword if the columns are otherwise empty.
                                    {
                                        // eventTitleCell keeps the last keyword cell found, and
                                        // that one cell may become the label of either side.
                                        if (ConvConstants.transactionPattern.matcher(cell.t).find()) {
                                            attachedListIndexes[k] = 1;
                                            eventTitleCell = cell;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Own-side labels or keywords on both sides give 1; -1 needs each side to
                    // carry the other side's word or a keyword: e = {-1, -1}, a = {0, 0} gives -1,
                    // while e = {-1, 0}, a = {0, 0} stays 0.
                    if ((eventTitleIndexes[0] > 0 || attachedListIndexes[0] > 0) && (eventTitleIndexes[1] > 0 || attachedListIndexes[1] > 0)) {
                        destination = 1;
                    } else if (eventTitleIndexes[0] >= 0 && attachedListIndexes[0] <= 0 || eventTitleIndexes[1] >= 0 && attachedListIndexes[1] <= 0) {
                        // Do nothing.
                    } else {
                        destination = -1;
                    }
                }
                // A side with only a keyword gets the keyword cell as label, placed in the slot
                // its crossed partner left free: a crossed side 1 has already filled labels[0],
                // and a crossed side 0 has filled labels[1].
                if (eventTitleIndexes[0] != 0 || attachedListIndexes[0] != 1) {
                } else {
                    labels[eventTitleIndexes[1] < 0 ? 1 : 0] = eventTitleCell;
                }
                if (eventTitleIndexes[1] != 0 || attachedListIndexes[1] != 1) {
                } else {
                    labels[eventTitleIndexes[0] < 0 ? 0 : 1] = eventTitleCell;
                }
            } else {
                summary = summaryHis + "Credit and Debit column totals matched \n"
                        + describeTotals(destination) + " OK!";
            }
            if (summary.length() != 0) {
            } else {
                summary = summaryHis + "\n" + creditLine(destination) + " matched " + (labels[0] == null ? assumedDes : "'" + labels[0].text + "'") + "\n"
                        + debitLine(destination) + " matched " + (labels[1] == null ? assumedDes : "'" + labels[1].text + "'") + "\n "
                        + (destination != 0 ? "OK!" : "Descriptions need verification");
            }
        } else if (atLines[0] != null && atLines[1] != null) { // Case #2 - The credit and debit total are on separate lines.
            // Look for a credit or debit description on each matched line.
            for (Cell2 cell : (TreeSet<Cell2>) atLines[0].cells) {
                // The last cell on each row naming that row's own side becomes its label; both
                // found means the totals appear in the given order.
                if (!desPatterns[0].matcher(cell.t).find()) {
                    continue;
                }
                labels[0] = cell;
            }
            for (Cell2 cell : (TreeSet<Cell2>) atLines[1].cells) {
                if (!desPatterns[1].matcher(cell.t).find()) {
                    continue;
                }
                labels[1] = cell;
            }
            if (labels[0] != null && labels[1] != null) {
                destination = 1;
            } else {
                // Partial hits are cleared first, so a crossed result needs both crossed words and
                // never mixes with a straight one.
                labels[1] = (labels[0] = null);
                for (Cell2 cell : (TreeSet<Cell2>) atLines[0].cells) {
                    if (!desPatterns[1].matcher(cell.t).find()) {
                        continue;
                    }
                    labels[1] = cell;
                }
                for (Cell2 cell : (TreeSet<Cell2>) atLines[1].cells) {
                    if (!desPatterns[0].matcher(cell.t).find()) {
                        continue;
                    }
                    labels[0] = cell;
                }
                if (labels[0] != null && labels[1] != null) {
                    destination = -1;
                }
            }
            String caseSummary;
            if (destination != 0) {
                caseSummary = summaryHis + "\n" + creditLine(destination) + " matched '" + labels[0].text + "'\n"
                        + debitLine(destination) + " matched '" + labels[1].text + "'\n"
                        + " OK!";
            } else // No match; use the label cell of each line.
            {
                // With no side words, each row's findLabelCell result is quoted for manual
                // checking; a null one is left out of the text.
                labels[0] = atLines[0].findLabelCell();
                labels[1] = atLines[1].findLabelCell();
                caseSummary = summaryHis + "\n" + creditLine(destination) + " need verification"
                        + (labels[0] == null ? "" : " with '" + labels[0].text + "'") + "\n"
                        + debitLine(destination) + " need verification"
                        + (labels[1] == null ? "" : " with '" + labels[1].text + "'") + "\n";
            }
            summary = caseSummary;
        } else if (atLines[0] != null || atLines[1] != null) { // Case #3 - Only one of the credit/debit totals was found.
            // pos is the side whose total was found and ybox its row; the missing total d[1 - pos]
            // is sought as the sum of two other amounts.
            int pos = atLines[0] != null ? 0 : 1;
            TextRow ybox = atLines[pos];
            int lineIndex = sl.indexOf(ybox);
            if (lineIndex > 0) { // Look for two other amounts on this line that add up to the other total.
                ArrayList totalSourceCellsByPos = new ArrayList();
                ArrayList sourceCellsPositions = new ArrayList();
                // Steps up past rows with fewer than two cells, at most four rows: for lineIndex
                // 10 it may read rows 9, 8, 7 and 6, keeping the last read even if still short.
                int lineIndexDiff = 1;
                TextRow pw = (TextRow) sl.get(lineIndex - lineIndexDiff);
                while (pw.cells.size() < 2) {
                    if (lineIndexDiff++ <= 3 && lineIndex - lineIndexDiff >= 0) {
                        pw = (TextRow) sl.get(lineIndex - lineIndexDiff);
                    } else {
                        break;
                    }
                }
                // The header row must name a side; only then are the magnitudes of the total row's
                // other currency cells collected, with their cells in a parallel list.
                if (desPatterns[pos].matcher(pw.t).find() || desPatterns[1 - pos].matcher(pw.t).find()) {
                    for (Cell2 cell : (TreeSet<Cell2>) ybox.cells) {
                        if (!cell.isCurrency || cell.equals(attachedLabelCells[pos])) {
                            continue;
                        }
                        cell.getText();
                        Double estD = Math.abs(cell.amount);
                        totalSourceCellsByPos.add(estD);
                        sourceCellsPositions.add(cell);
                    }
                } else {
                    pw = null;
                }
                if (pw != null && totalSourceCellsByPos.size() >= 2) {
                    boolean paired = false;
                    find_pair:
                    for (Double estD1 : (ArrayList<Double>) totalSourceCellsByPos) {
                        // Each value is paired with every other; equal values are skipped, so 250
                        // + 250 never explains 500. The first pair matching d[1 - pos] ends the
                        // search whether or not labels are found.
                        Iterator cellpos = totalSourceCellsByPos.iterator();
                        while (cellpos.hasNext()) {
                            Double estD2 = (Double) cellpos.next();
                            if (estD1.equals(estD2)) {
                                continue;
                            }
                            if (!amountsMatch(estD1 + estD2, d[1 - pos])) {
                                continue; // No match.
                            }
                            paired = true;
                            // Find a transaction word in the prior row.
                            foundAtTotal = pw.findNearestCell(attachedLabelCells[pos], Proximity.WIDE);
                            if (foundAtTotal != null) {
                                // dateWon comes from the header cell nearest the found total; a
                                // summary is written only when that cell names a side, and
                                // destination is not changed here.
                                if (desPatterns[pos].matcher(foundAtTotal.t).find()) {
                                    dateWon = 1;
                                } else if (desPatterns[1 - pos].matcher(foundAtTotal.t).find()) {
                                    dateWon = -1;
                                }
                                labels[0] = pw.findNearestCell((Cell2) sourceCellsPositions.get(totalSourceCellsByPos.indexOf(estD1)), Proximity.WIDE);
                                labels[1] = pw.findNearestCell((Cell2) sourceCellsPositions.get(totalSourceCellsByPos.indexOf(estD2)), Proximity.WIDE);
                                if (dateWon != 0) {
                                    summary = summaryHis + "\n" + describeSide(pos, 0) + " match statement total for '" + (foundAtTotal != null ? foundAtTotal.text
                                            : "")
                                            + "'.\n" + describeSide(1 - pos, 0)
                                            + " match sum of " + (labels[0] == null ? assumedDes : "'" + labels[0].text + "'")
                                            + " and " + (labels[1] == null ? assumedDes : "'" + labels[1].text + "'")
                                            + " - likely OK!";
                                }
                            }
                            break find_pair;
                        }
                    }
                    // A pair that matched without a side word leaves summary empty, so the checks
                    // on the total's own row below may still write one.
                    if (!paired && summary.length() == 0) {
                        summary = summaryHis + "\n" + describeSide(pos, 0) + " match statement total for " + assumedDes + "\n"
                                + describeSide(1 - pos, 0) + " needs manual verification.\n";
                    }
                }
            }
            // Runs even when the total is on the first row; the last cell naming a side wins and
            // overrides a foundAtTotal from the header row.
            for (Cell2 cell : (TreeSet<Cell2>) ybox.cells) {
                if (desPatterns[pos].matcher(cell.t).find()) {
                    foundAtTotal = cell;
                    dateWon = 1;
                } else if (desPatterns[1 - pos].matcher(cell.t).find()) {
                    foundAtTotal = cell;
                    dateWon = -1;
                }
            }
            if (foundAtTotal != null) {
                ArrayList total2Vector = new ArrayList();
                ArrayList total2Cells = new ArrayList();

                ArrayList total3Vector = new ArrayList();
                // Rows lineIndex - 5 to lineIndex + 4, clipped to sl, are searched: for lineIndex
                // 3 that is rows 0 to 7, skipping row 3 and rows without currency.
                int startRow = Math.max(0, lineIndex - 5);
                int endRow = Math.min(sl.size(), lineIndex + 5);
                for (int g = startRow; g < endRow; g++) {
                    TextRow nearRow = (TextRow) sl.get(g);
                    if (!nearRow.hasCurrency) {
                        continue;
                    }
                    if (nearRow.equals(atLines[pos])) {
                        continue;
                    }
                    Cell2 cce = nearRow.findNearestCell(attachedLabelCells[pos], Proximity.NEAR);
                    if (cce == null) {
                        continue;
                    }
                    cce.getText();
                    Double estD = Math.abs(cce.amount);
                    total2Vector.add(estD);
                    total2Cells.add(cce);
                    total3Vector.add(nearRow);
                }
                // Same pairing rule as above; a matching pair sets destination to dateWon, the
                // only place this case decides a direction.
                if (total2Vector.size() >= 2) {
                    find_sum:
                    for (Double estD1 : (ArrayList<Double>) total2Vector) {
                        Iterator cellpos = total2Vector.iterator();
                        while (cellpos.hasNext()) {
                            Double estD2 = (Double) cellpos.next();
                            if (estD1.equals(estD2)) {
                                continue;
                            }
                            if (!amountsMatch(estD1 + estD2, d[1 - pos])) {
                                continue; // No match.
                            }

                            // We have a confirmed match of 2 items = aggregate total.
                            int index1 = total2Vector.indexOf(estD1);
                            int index2 = total2Vector.indexOf(estD2);

                            labels[0] = ((TextRow) total3Vector.get(index1)).findNearestCell(foundAtTotal, Proximity.WIDE);
                            labels[1] = ((TextRow) total3Vector.get(index2)).findNearestCell(foundAtTotal, Proximity.WIDE);

                            if (dateWon != 0) {
                                summary = summaryHis + "\n" + describeSide(pos, 0) + " match statement total for '" + foundAtTotal.text + "'.\n"
                                        + describeSide(1 - pos, 0) + " match sum of " + (labels[0] == null ? assumedDes : "'" + labels[0].text + "'")
                                        + " and " + (labels[1] == null ? assumedDes : "'" + labels[1].text + "'") + "\n  "
                                        + (labels[0] == null || labels[1] == null ? "needs verification." : "Likely OK!") + "\n";
                                destination = dateWon;
                            }
                            break find_sum;
                        }
                    }
                }
                if (summary.length() == 0) {
                    summary = summaryHis + "\n" + describeSide(pos, 0) + " match statement total for '" + foundAtTotal.text + "'\n"
                            + describeSide(1 - pos, 0) + " need manual verification.\n";
                }
            }
        }

        if (checkMatch != 0 && destination != 0 && checkMatch + destination == 0) {
            destination = 0; // Eliminate a row verified conflict with starting/ending balance.
            summary = "Conflicting reconcile information found.";
        }
        // A balance match outranks anything found from total rows: its direction and note replace
        // destination and summary.
        if (checkMatch != 0) {
            destination = checkMatch;
            summary = matchNote;
        }
        // Swaps entries 0 and 1 of the caller's b and d in place; counts and totals alias them, so
        // helpers called after this read the swapped values.
        if (destination < 0) // Flip stats to match.
        {
            int bx = b[0];
            b[0] = b[1];
            b[1] = bx;
            double[] dx = {d[0], d[1]};
            d[0] = dx[1];
            d[1] = dx[0];
        }
        if (summary.length() == 0) {
            summary = describeTotals(destination) + "Account totals need to be manually reconciled.";
        }
        // Lines mentioning verification or manual work go out as warnings, the rest as important
        // messages.
        String summaryLines[] = summary.split("\n");
        for (String line : summaryLines) {
            if (line.contains("verif") || line.contains("manual")) {
                t.appendlnWarnEvenIfBlocked(line);
            } else {
                t.appendlnImptEvenIfBlocked(line);
            }
        }
        rt = new ReconcileResult(this, destination, balances);
        return rt;
    }

    /**
     * Compares magnitudes, so signs never matter, within 0.005: 12.345 and -12.349 differ by 0.004
     * and match, 12.34 and 12.35 do not.
     */
    private static boolean amountsMatch(double d1, double d2) {
        d1 = Math.abs(d1);
        d2 = Math.abs(d2);
        if (Math.abs(d1 - d2) < 0.005) {
            return true;
        }
        return false;
    }

    private String describeSide(int cr, int direction) {
        if (cr == 0) {
            return creditLine(direction);
        }
        return debitLine(direction);
    }

    private String describeTotals(int direction) {
        String s = creditLine(direction) + "\n"
                + debitLine(direction) + "\n";
        return s;
    }

    /**
     * A negative direction reads entry 1 instead of 0. With counts {3, 1}, totals {150, 20} and
     * direction 1 it gives "   3 credits totaling" plus 150 in currency format; a count of 1 drops
     * the plural, a count of 0 the total.
     */
    private String creditLine(int direction) {
        int i = direction < 0 ? 1 : 0;
        String s = "   " + counts[i] + " " + (this.ambiguousC ? ambWords[0] : desWords[0])
                + (counts[i] == 1 ? "" : "s") + (counts[i] > 0 ? " totaling " + nNumberFormat.format(totals[i]) : "");
        return s;
    }

    /**
     * Mirror of creditLine using entry 1 - i, so the two lines always show opposite entries.
     */
    private String debitLine(int direction) {
        int i = direction < 0 ? 1 : 0;
        String s2 = "   " + counts[1 - i] + " " + (this.ambiguousC ? ambWords[1] : desWords[1])
                + (counts[1 - i] == 1 ? "" : "s") + (counts[1 - i] > 0 ? " totaling " + nNumberFormat.format(totals[1 - i]) : "");
        return s2;
    }


}
