/*
 * Builds small bank-statement PDFs with StatementPdf, runs PdfStatementConverter on them into a
 * CsvWriter with a StatusTextWriter log, and checks each CSV row against ROWS and the log's
 * reconciliation lines. statement() lays out a balance block, a table and an optional second page
 * from ROWS and a date array. convert() returns the CSV and log text, and assertTransactions
 * compares them row by row. The tests vary encryption, a page break, a year boundary, day-first
 * dates and a PDF with no text.
 */
package com.cybemex.conv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybemex.conv.util.OptionsPDF;
import com.cybemex.conv.util.QTInput;
import com.cybemex.conv.util.StatusTextWriter;
import com.cybemex.util.TextUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PdfStatementConverter reads a text PDF bank statement into CSV transactions and reconciles them. */
class PdfStatementConverterTest {

    // A licensed-looking title (the code's TO_UNTIL rule: a lowercase "to " word), longer than 32 characters.
    static final String TITLE = "PDF2CSV Converter - " + TextUtil.secondLabel + TextUtil.wrapWithSpaces(TextUtil.firstLabel) + "Example Tester";

    // description, second description line, debit, credit, balance (dates below)
    static final String[][] ROWS = {
        {"Payroll Deposit ACME Corp", null, "", "2,500.00", "3,500.00"},
        {"Grocery Store Main St", "Purchase #4411", "123.45", "", "3,376.55"},
        {"Electric Company Bill", null, "89.10", "", "3,287.45"},
        {"Transfer from Savings", null, "", "300.00", "3,587.45"},
        {"Rent Payment January", null, "1,200.00", "", "2,387.45"},
        {"Coffee Shop Downtown", "Card ending 9876", "12.75", "", "2,374.70"},
        {"Interest Payment", null, "", "1.25", "2,375.95"},
    };

    /**
     * Index 0 is the period start, 1 to 7 the dates of the seven rows, and 8 the period end.
     */
    static final String[] JANUARY = {"01/01", "01/04", "01/06", "01/08", "01/12", "01/15", "01/20", "01/27", "01/31"};
    /**
     * The same days as JANUARY written day first; the expected CSV dates still come from JANUARY.
     */
    static final String[] DAY_FIRST = {"01/01", "04/01", "06/01", "08/01", "12/01", "15/01", "20/01", "27/01", "31/01"};
    /**
     * Starts in December, so the period start and the first four rows fall in 2015 and the rest in
     * 2016.
     */
    static final String[] NEW_YEAR = {"12/15", "12/18", "12/22", "12/29", "12/31", "01/04", "01/08", "01/12", "01/14"};

    /**
     * JUnit gives each test its own empty directory, so statement.pdf and statement.log never
     * carry over between tests.
     */
    @TempDir
    File dir;

    /**
     * A new test instance per method means readUsDates = false in one test does not reach the
     * others.
     */
    OptionsPDF options = new OptionsPDF();

    /** Writes the statement (period start, row dates, period end in dates); with pageBreak the rows
     * from that index go on a second page. */
    File statement(String[] dates, int pageBreak, String password) throws Exception {
        // The start year follows the first date, so "12/15" gives "12/15/2015"; the end is always
        // 2016.
        String start = dates[0] + (dates[0].startsWith("12") ? "/2015" : "/2016"), end = dates[8] + "/2016";
        StatementPdf pdf = new StatementPdf().page();
        // The balances reconcile: 1,000.00 + credits 2,801.25 − debits 1,425.30 = 2,375.95.
        pdf.size(14).text(50, 50, "First Example Bank").size(9)
           .text(50, 80, "Statement Period: " + start + " to " + end)
           .text(50, 95, "Account Number: 1234-5678-90")
           .text(50, 120, "Beginning Balance on " + start).right(560, 120, "$1,000.00")
           .text(50, 135, "Ending Balance on " + end).right(560, 135, "$2,375.95");
        // The header sits at y 170, and the first row goes at 190.
        float y = tableHeader(pdf, 170);
        for (int i = 0; i < ROWS.length; i++) {
            String[] r = ROWS[i];
            // A pageBreak of ROWS.length never matches; 4 puts Rent and the later rows on page 2
            // under a repeated header.
            if (i == pageBreak) {
                pdf.text(250, 740, "Page 1 of 2").page().text(50, 50, "First Example Bank  Account Number: 1234-5678-90");
                y = tableHeader(pdf, 70);
            }
            // Amounts end at the header's x positions: 400 for withdrawals, 480 for deposits and
            // 560 for balance. An empty amount is not drawn at all.
            pdf.text(50, y, dates[i + 1]).text(100, y, r[0]).right(560, y, r[4]);
            if (!r[2].isEmpty()) pdf.right(400, y, r[2]);
            if (!r[3].isEmpty()) pdf.right(480, y, r[3]);
            // y moves down 12 for the second line, so the next row's 18-point gap counts from that
            // line.
            if (r[1] != null) pdf.text(100, y += 12, r[1]);
            y += 18;
        }
        File file = new File(dir, "statement.pdf");
        pdf.text(250, 740, "Page " + (pageBreak < ROWS.length ? "2 of 2" : "1 of 1")).save(file, password);
        return file;
    }

    static float tableHeader(StatementPdf pdf, float y) throws Exception {
        pdf.text(50, y, "Date").text(100, y, "Description").right(400, y, "Withdrawals").right(480, y, "Deposits").right(560, y, "Balance");
        return y + 20;
    }

    /** Runs the engine as the PDF converters do; returns the CSV and the log. */
    String[] convert(File pdf, String password) throws Exception {
        // The status writer is closed before the log is read back.
        File log = new File(dir, "statement.log");
        StatusTextWriter status = new StatusTextWriter(log);
        ByteArrayOutputStream csv = new ByteArrayOutputStream();
        new PdfStatementConverter(new QTInput(pdf, status), TITLE, options, true, null, password)
            .Convert(new CsvWriter(TITLE, csv, true, "statement", false, false, false), null);
        status.close();
        return new String[] {csv.toString(StandardCharsets.UTF_8), Files.readString(log.toPath())};
    }

    static void assertTransactions(String[] dates, String[] result) {
        // Either line ending is accepted.
        List<String> lines = Arrays.asList(result[0].trim().split("\r?\n"));
        List<String> head = Arrays.asList(lines.get(0).split(","));
        assertEquals(ROWS.length + 1, lines.size(), result[0]);
        for (int i = 0; i < ROWS.length; i++) {
            // ",end" keeps trailing empty cells, which String.split would drop, such as an empty
            // Memo at the end of a line.
            String[] cells = (lines.get(i + 1) + ",end").split(",");
            String[] r = ROWS[i];
            String date = dates[i + 1];
            // Leading zeros go: "01/04" becomes "1/4/2016", and "12/15" becomes "12/15/2015".
            assertEquals(date.replaceAll("^0|(?<=/)0", "") + (date.startsWith("12") ? "/2015" : "/2016"), cells[head.indexOf("Date")]);
            assertEquals(r[0], cells[head.indexOf("Payee")]);
            assertEquals(r[1] == null ? "" : r[1], cells[head.indexOf("Memo")]);
            // The signed amount is credits minus debits. For Grocery, 0 − 123.45 = −123.45.
            double signed = amount(cells[head.indexOf("Credits")]) - amount(cells[head.indexOf("Debits")]);
            assertEquals(amount(r[3]) - amount(r[2]), signed, 0.001, lines.get(i + 1));
        }
        assertTrue(result[1].contains(" Entries found.\n") && result[1].contains("Starting Balance of $1,000.00")
                && result[1].contains("matched statement Ending Balance of $2,375.95.  OK!"), result[1]);
    }

    static double amount(String s) {
        // An empty cell counts as 0; commas are removed, so "2,500.00" is 2500.0.
        return s.isEmpty() ? 0 : Double.parseDouble(s.replace(",", ""));
    }

    @Test
    void textStatementGivesTransactionsThatReconcile() throws Exception {
        // A single page with no password.
        assertTransactions(JANUARY, convert(statement(JANUARY, ROWS.length, null), ""));
    }

    @Test
    void encryptedTwoPageStatementOpensWithItsPassword() throws Exception {
        // Four rows on page 1; the file opens only with "secret".
        assertTransactions(JANUARY, convert(statement(JANUARY, 4, "secret"), "secret"));
    }

    @Test
    void statementAcrossNewYearDatesDecemberInTheEarlierYear() throws Exception {
        assertTransactions(NEW_YEAR, convert(statement(NEW_YEAR, ROWS.length, null), ""));
    }

    @Test
    void dayFirstDatesWhenTheStatementIsNotUs() throws Exception {
        options.readUsDates = false;
        assertTransactions(JANUARY, convert(statement(DAY_FIRST, ROWS.length, null), ""));
    }

    @Test
    void pdfWithoutTextReportsNoText() throws Exception {
        File blank = new File(dir, "blank.pdf");
        new StatementPdf().page().save(blank);
        String[] result = convert(blank, "");
        // No CSV at all, not even a header line.
        assertEquals("", result[0]);
        assertTrue(result[1].contains("No text was found in the PDF file"), result[1]);
    }
}
