/*
 * Runs CSV2OFXConverter directly on CSV text written to a temp folder and reads back the QBO file
 * written beside it. The convert helpers fix the account and check the output name. The amounts
 * helper pulls out each transaction's TRNAMT, so the tests can check counts and signs. The cases
 * cover a single amount column, a .txt input, a Debits/Credits template with a bad date, and the
 * trial entry limit under titles that are not treated as licensed.
 */
package com.cybemex.csv2ofx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybemex.conv.ui.LogTextPane;
import com.cybemex.conv.util.AccountSettings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CSV2OFXConverterTest {
    // Treated as licensed by the code's TO_UNTIL rule (a lowercase word of i-u letters and a space),
    // longer than 32 characters so FITIDs get no trial marker.
    static final String TITLE = "CSV2QBO Convert - run for Example Tester";

    @TempDir
    Path dir;

    private String convert(String csv, String template, LogTextPane log) throws Exception {
        return convert(TITLE, csv, template, log);
    }

    /**
     * Each call writes bank.csv anew and expects bank.qbo beside it, so calls within one test
     * overwrite the same files.
     */
    private String convert(String title, String csv, String template, LogTextPane log) throws Exception {
        File in = dir.resolve("bank.csv").toFile();
        Files.writeString(in.toPath(), csv);
        AccountSettings account = new AccountSettings("QBO");
        account.setFid("10898");
        account.setAccountId("123456789");
        account.setBankId("111000025");
        account.setAccountType("Bank");
        CSV2OFXConverter converter = new CSV2OFXConverter(title, null, "qbo", "csv2qbo Convert", "csv2qbo", null, log);
        File out = converter.convertPath(in.getPath(), ',', true, false, false, account, new ArrayList(), template, true);
        assertEquals(dir.resolve("bank.qbo").toFile(), out);
        return Files.readString(out.toPath());
    }

    private static ArrayList<String> amounts(String ofx) {
        ArrayList<String> list = new ArrayList<>();
        // A lazy DOTALL match of each STMTTRN block across lines; the group stops at the first
        // less-than sign or whitespace.
        Matcher m = Pattern.compile("<STMTTRN>.*?<TRNAMT>([^<\\s]+).*?</STMTTRN>", Pattern.DOTALL).matcher(ofx);
        while (m.find()) list.add(m.group(1));
        return list;
    }

    @Test
    void headerRowWithAmountColumnGivesOneTransactionPerRow() throws Exception {
        String ofx = convert("Date,Description,Amount\n"
                + "01/05/2016,\"Smith, John\",-12.50\n"
                + "01/06/2016,Payroll,100.00\n", null, new LogTextPane());
        assertEquals(2, amounts(ofx).size(), ofx);
        // Only the leading characters are checked, so -12.5 and -12.50 both pass.
        assertTrue(amounts(ofx).get(0).startsWith("-12.5"), ofx);
        assertTrue(amounts(ofx).get(1).startsWith("100"), ofx);
        assertTrue(ofx.contains("Smith, John"), ofx);
    }

    @Test
    void exportNamedTxtIsConvertedBesideItUnderItsWholeName() throws Exception {
        File in = dir.resolve("bank.txt").toFile();
        Files.writeString(in.toPath(), "Date,Description,Amount\n01/05/2016,Shop,-12.50\n");
        AccountSettings account = new AccountSettings("QBO");
        account.setFid("10898");
        File out = new CSV2OFXConverter(TITLE, null, "qbo", "csv2qbo Convert", "csv2qbo", null, new LogTextPane())
                .convertPath(in.getPath(), ',', true, false, false, account, new ArrayList(), null, true);
        // The .txt extension is kept and .qbo is appended to the whole name.
        assertEquals(dir.resolve("bank.txt.qbo").toFile(), out);
        assertEquals(1, amounts(Files.readString(out.toPath())).size());
    }

    @Test
    void templateWithDebitCreditColumnsSignsAndReportsBadDate() throws Exception {
        LogTextPane log = new LogTextPane();
        String ofx = convert("Posted,Who,Out,In\n"
                + "01/05/2016,\"Smith, John\",12.50,\n"
                + "13/45/2016,Bad date,5.00,\n"
                + "01/06/2016,Payroll,,100.00\n", "Bank,Date,Payee,Debits,Credits", log);
        // There are three data rows, but the 13/45 row is dropped and logged, which leaves two:
        // Out 12.50 written negative and In 100.00 written positive.
        assertEquals(2, amounts(ofx).size(), ofx);
        assertTrue(amounts(ofx).get(0).startsWith("-12.5"), ofx);
        assertTrue(amounts(ofx).get(1).startsWith("100"), ofx);
        assertTrue(log.getText().contains("Invalid date"), log.getText());
    }

    @Test
    void unlicensedTitleKeepsTheTrialEntryLimit() throws Exception {
        StringBuilder csv = new StringBuilder("Date,Description,Amount\n");
        // Twelve rows dated 01/11 to 01/22, with amounts -1.00 to -12.00.
        for (int i = 1; i <= 12; i++) csv.append("01/").append(10 + i).append("/2016,Row ").append(i).append(",-").append(i).append(".00\n");
        // No licensed word in the title: csv products stop after 5 entries, the others after 10.
        assertEquals(5, amounts(convert("csv2qbo Convert", csv.toString(), null, new LogTextPane())).size());
        // Both calls write the same bank.csv and bank.qbo; only the title differs.
        assertEquals(10, amounts(convert("qif2qbo Convert", csv.toString(), null, new LogTextPane())).size());
    }
}
