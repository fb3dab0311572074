package com.cybemex.pdf2csv;

import com.cybemex.conv.StatementPdf;
import com.cybemex.util.TextUtil;

import java.io.File;
import java.io.IOException;

/**
 * Test helper for the PDF programs: a one-page text PDF bank statement (the layout of the engine's
 * test) with the rows below, January 2016, beginning balance 1,000.00.
 */
public final class SampleStatement {

    // A licensed-looking title (the code's TO_UNTIL rule: a lowercase "to " word), longer than 32 characters.
    public static final String TITLE = "PDF2CSV Converter - " + TextUtil.secondLabel + TextUtil.wrapWithSpaces(TextUtil.firstLabel) + "Example Tester";

    /** date, description, withdrawal, deposit, balance[, second description line] */
    public static final String[][] ROWS = {
        {"01/04", "Payroll Deposit ACME Corp", "", "2,500.00", "3,500.00"},
        {"01/06", "Grocery Store Main St", "123.45", "", "3,376.55"},
        {"01/08", "Electric Company Bill", "89.10", "", "3,287.45"},
        {"01/12", "Transfer from Savings", "", "300.00", "3,587.45"},
        {"01/15", "Rent Payment January", "1,200.00", "", "2,387.45", "Confirmation 7731902"},
        {"01/20", "Coffee Shop Downtown", "12.75", "", "2,374.70"},
        {"01/27", "Interest Payment", "", "1.25", "2,375.95"},
    };

    /** Writes the statement as dir/name and returns the file. */
    public static File write(File dir, String name) throws IOException {
        return write(dir, name, null);
    }

    /** Writes the statement as dir/name, encrypted with the password unless it is null. */
    public static File write(File dir, String name, String password) throws IOException {
        StatementPdf pdf = new StatementPdf().page();
        // The balances agree with ROWS: 1,000.00 + 2,801.25 deposits - 1,425.30 withdrawals =
        // 2,375.95.
        pdf.size(14).text(50, 50, "First Example Bank").size(9)
           .text(50, 80, "Statement Period: 01/01/2016 to 01/31/2016")
           .text(50, 95, "Account Number: 1234-5678-90")
           .text(50, 120, "Your beginning balance on 01/01/2016").right(560, 120, "$1,000.00")
           .text(50, 135, "Your ending balance on 01/31/2016").right(560, 135, "$2,375.95")
           .text(50, 170, "Date").text(100, 170, "Description").right(400, 170, "Withdrawals")
           .right(480, 170, "Deposits").right(560, 170, "Balance");
        // Rows start at y 190 and are 18 points apart. A second description line sits 10 below its
        // row, inside the gap before the next row.
        float y = 190;
        for (String[] r : ROWS) {
            // Amounts and balance are right-aligned at the x of their column heading so they line
            // up under it.
            pdf.text(50, y, r[0]).text(100, y, r[1]).right(560, y, r[4]);
            // An empty withdrawal or deposit is not drawn at all, so that column stays blank on
            // that row.
            if (!r[2].isEmpty()) pdf.right(400, y, r[2]);
            if (!r[3].isEmpty()) pdf.right(480, y, r[3]);
            if (r.length > 5) pdf.text(100, y + 10, r[5]);
            y += 18;
        }
        File file = new File(dir, name);
        pdf.text(250, 740, "Page 1 of 1").save(file, password);
        return file;
    }

    /** Signed amount of a row: deposit minus withdrawal. */
    public static double amount(String[] row) {
        return number(row[3]) - number(row[2]);
    }

    public static double number(String s) {
        // Empty means zero, and thousands separators are stripped: "2,500.00" gives 2500.0.
        return s.isEmpty() ? 0 : Double.parseDouble(s.replace(",", ""));
    }
}
