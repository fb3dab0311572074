package com.cybemex.pdf2qif;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybemex.conv.ui.LogTextPane;
import com.cybemex.conv.util.AccountSettings;
import com.cybemex.conv.util.OptionsPDF;
import com.cybemex.pdf2csv.SampleStatement;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** pdf2qif: a text PDF statement becomes <base>.qif, the account header and one record per transaction. */
class PDF2QIFConverterTest {

    @TempDir
    File dir;

    @Test
    void pdfStatementGivesQifRecordsUnderTheAccountHeader() throws Exception {
        File pdf = SampleStatement.write(dir, "statement.pdf");
        AccountSettings account = new AccountSettings("qif");
        account.setAccountId("Everyday Checking");
        account.setAccountType("Bank");
        OptionsPDF options = new OptionsPDF();
        options.accountType = "Bank";   // as the window sets it from the saved account type
        File qif = new PDF2QIFConverter(SampleStatement.TITLE, null, "pdf2qif Convert", "pdf2qif", null, new LogTextPane())
                .convertPath(pdf.getPath(), options, null, true, true, false, account, null);
        // Carriage returns are removed so the checks hold for CRLF and LF line ends alike.
        String text = Files.readString(qif.toPath()).replace("\r", "");
        // account name from the settings; the type is the one the CSV stage reads from the columns
        assertTrue(text.matches("(?s)!Account\nNEveryday Checking\nT(\\w+)\n\\^\n!Type:\\1\n.*"), text);
        // Records start at the first line beginning with D. Splitting on "^" line ends gives one
        // piece per record, because split drops the trailing empty piece.
        String[] records = text.substring(text.indexOf("\nD") + 1).split("\\^\n");
        assertEquals(SampleStatement.ROWS.length, records.length, text);
        for (int i = 0; i < SampleStatement.ROWS.length; i++) {
            String[] r = SampleStatement.ROWS[i];
            // Leading zeros are dropped for the comparison: 01/04 is expected as D1/4.
            String date = r[0].replaceAll("^0|(?<=/)0", "");
            assertTrue(records[i].startsWith("D" + date) && records[i].contains("\nP" + r[1] + "\n"), records[i]);
            // The amount may carry thousands separators, which number() strips.
            String amount = records[i].replaceAll("(?s).*\nT([-0-9.,]+)\n.*", "$1");
            assertEquals(SampleStatement.amount(r), SampleStatement.number(amount), 0.001, records[i]);
        }
    }
}
