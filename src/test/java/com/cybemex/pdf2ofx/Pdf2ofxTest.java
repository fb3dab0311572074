/*
 * Writes the sample PDF statement and converts it with account settings holding a bank ID, an
 * account ID and the type Bank. It checks that the OFX carries both account numbers and one
 * STMTTRN per statement row, in row order, with matching posting dates and amounts.
 */
package com.cybemex.pdf2ofx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybemex.conv.ui.LogTextPane;
import com.cybemex.conv.util.AccountSettings;
import com.cybemex.conv.util.OptionsPDF;
import com.cybemex.pdf2csv.SampleStatement;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** pdf2ofx: a text PDF statement becomes <base>.ofx, one STMTTRN per transaction, for the set account. */
class Pdf2ofxTest {

    @TempDir
    File dir;

    @Test
    void pdfStatementGivesOfxTransactionsForTheAccountInTheSettings() throws Exception {
        File pdf = SampleStatement.write(dir, "statement.pdf");
        AccountSettings account = new AccountSettings("ofx");
        account.setAccountId("987654321");
        account.setBankId("011000015");
        account.setAccountType("Bank");
        File ofx = new PdfStatementConverter(SampleStatement.TITLE, null, "ofx", "pdf2ofx Convert", "pdf2ofx", null, new LogTextPane())
                .convertPath(pdf.getPath(), new OptionsPDF(), null, false, account, null);
        String text = Files.readString(ofx.toPath());
        assertTrue(text.contains("<BANKID>011000015") && text.contains("<ACCTID>987654321"), text);
        // Piece 0 is everything before the first transaction, so piece i+1 holds row i and the
        // length is the row count plus one.
        String[] trns = text.split("<STMTTRN>");
        assertEquals(SampleStatement.ROWS.length + 1, trns.length, text);
        for (int i = 0; i < SampleStatement.ROWS.length; i++) {
            String[] r = SampleStatement.ROWS[i];
            // "01/04" becomes 20160104 once the slash is removed and the statement year is put in
            // front.
            assertTrue(trns[i + 1].contains("<DTPOSTED>2016" + r[0].replace("/", "")), trns[i + 1]);
            // \s* allows whitespace or a line break after the tag; the group takes the sign,
            // digits and point of the amount.
            Matcher amount = Pattern.compile("<TRNAMT>\\s*([-0-9.]+)").matcher(trns[i + 1]);
            assertTrue(amount.find(), trns[i + 1]);
            assertEquals(SampleStatement.amount(r), Double.parseDouble(amount.group(1)), 0.001, trns[i + 1]);
        }
    }
}
