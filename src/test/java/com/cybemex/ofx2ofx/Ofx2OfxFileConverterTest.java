/*
 * Drives the OFX-to-QBO file converter end to end through its command-line path. The first test
 * writes a twelve-transaction SGML OFX statement into a temporary directory and stores bank,
 * account and FID values in a throwaway Preferences node. It loads those values into an
 * AccountSettings, converts the statement, and reads the .qbo written beside the input. The second
 * test checks that a missing input returns no base name and logs the reason. The output is closed
 * on the Swing event thread, so the first test drains that queue before reading the file.
 */
package com.cybemex.ofx2ofx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybemex.conv.ui.LogTextPane;
import com.cybemex.conv.util.AccountSettings;
import com.cybemex.util.Settings;
import com.cybemex.util.TextUtil;
import com.cybemex.util.store.PreferencesStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Ofx2OfxFileConverterTest {
    /** A title the trial rule treats as licensed ("to " matches its word pattern). */
    static final String TITLE = "ofx2qbo Convert 8.1.03 " + TextUtil.secondLabel + TextUtil.wrapWithSpaces(TextUtil.firstLabel) + "Test User";

    @Test
    void commandLinePathRewritesTheStatementWithTheStoredAccountInfo(@TempDir Path dir) throws Exception {
        StringBuilder trans = new StringBuilder();
        // Each pass builds one DEBIT dated 2023-01-(10+i) with amount -i.25 and FITID IDi. For
        // i=12 that gives 20230122, -12.25 and "Shop 12", which the last assertion looks for.
        for (int i = 1; i <= 12; i++)
            trans.append("<STMTTRN><TRNTYPE>DEBIT<DTPOSTED>202301").append(10 + i)
                    .append("<TRNAMT>-").append(i).append(".25<FITID>ID").append(i)
                    .append("<NAME>Shop ").append(i).append("</STMTTRN>\n");
        Path in = dir.resolve("Bank.ofx");
        // The input carries a different ORG and FID (Old, 5555) and a BANKACCTFROM with only an
        // account type, so the FID and account numbers checked later can only come from the stored
        // preferences.
        Files.writeString(in, "OFXHEADER:100\nDATA:OFXSGML\nVERSION:102\nSECURITY:NONE\nENCODING:USASCII\n"
                + "CHARSET:1252\nCOMPRESSION:NONE\nOLDFILEUID:NONE\nNEWFILEUID:NONE\n\n"
                + "<OFX><SIGNONMSGSRSV1><SONRS><STATUS><CODE>0<SEVERITY>INFO</STATUS><DTSERVER>20230131"
                + "<LANGUAGE>ENG<FI><ORG>Old<FID>5555</FI></SONRS></SIGNONMSGSRSV1>\n"
                + "<BANKMSGSRSV1><STMTTRNRS><TRNUID>1<STATUS><CODE>0<SEVERITY>INFO</STATUS><STMTRS><CURDEF>USD\n"
                + "<BANKACCTFROM><ACCTTYPE>CHECKING</BANKACCTFROM>\n"
                + "<BANKTRANLIST><DTSTART>20230101<DTEND>20230131\n" + trans
                + "</BANKTRANLIST><LEDGERBAL><BALAMT>100.00<DTASOF>20230131</LEDGERBAL>"
                + "</STMTRS></STMTTRNRS></BANKMSGSRSV1></OFX>\n");

        // A separate test node under the user root keeps these keys apart from the application's
        // own settings; the finally block removes the node even when an assertion fails.
        Preferences node = Preferences.userRoot().node("com/cybemex/test/ofx2ofx");
        node.put("FID", "10898");
        node.put("AccountID", "9876543210");
        node.put("BankID", "123456789");
        node.put("AccountType", "Bank");
        try {
            Settings prefs = new PreferencesStore(node);
            AccountSettings account = new AccountSettings("QBO");
            account.load(prefs);
            FileConverter fc = new FileConverter(TITLE, null, "qbo", prefs, new LogTextPane());
            String base = fc.convertPath(in.toString(), account, "ofx");
            // the worker closes the output on the event thread
            SwingUtilities.invokeAndWait(() -> { });
            // Two empty tasks are queued in turn: the first waits for work already queued, and the
            // second waits for anything that work queued in its turn.
            SwingUtilities.invokeAndWait(() -> { });

            // convertPath returns the output path without its extension; the expected value is the
            // input's directory plus "Bank".
            assertEquals(dir.resolve("Bank").toString(), base);
            String out = Files.readString(dir.resolve("Bank.qbo"));
            assertTrue(out.startsWith("OFXHEADER:100"), out);
            assertTrue(out.contains("<FID>10898"), out);
            // an account number in the input would win (QTWriter.startAccount); this one has none
            assertTrue(out.contains("<BANKID>123456789") && out.contains("<ACCTID>9876543210"), out);
            // split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
            // exact number of "<STMTTRN>" occurrences, here one per generated transaction.
            assertEquals(12, out.split("<STMTTRN>", -1).length - 1, out);
            assertTrue(out.contains("<TRNAMT>-12.25") && out.contains("Shop 12"), out);
        } finally {
            node.removeNode();
        }
    }

    @Test
    void missingInputIsReportedAndGivesNoOutputName(@TempDir Path dir) {
        LogTextPane log = new LogTextPane();
        String missing = dir.resolve("none.ofx").toString();
        // A null return, with no settings store at all, is what marks that no output was produced.
        assertEquals(null, new FileConverter(TITLE, null, "qbo", null, log)
                .convertPath(missing, new AccountSettings("QBO"), "ofx"));
        assertTrue(log.getText().contains("Input file " + missing + " not found"), log.getText());
    }
}
