package com.cybemex.qxf2xxx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybemex.conv.ui.LogTextPane;
import com.cybemex.util.TextUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** qxf2xxx converts a plaintext QXF export (accounts, categories, bank transactions) to QIF. */
class QxfConvertTest {

    // A licensed-looking title (the code's TO_UNTIL rule: a lowercase "to " word), longer than 32 characters.
    static final String TITLE = "qxf2qif Convert - " + TextUtil.secondLabel + TextUtil.wrapWithSpaces(TextUtil.firstLabel) + "Example Tester";

    @TempDir
    File dir;

    /** A SID as QXFRecords reads it: record type (1 account, 2 category, 3 split), sequence number last. */
    static String sid(int type, int seq) {
        // Four decimal digits of type, then hex fields, with seq in the last 16 hex digits. sid(1,
        // 2) gives 0001, 0000, 00000000, 00000000, 0000000000000002 run together.
        return String.format("<SID>%04d%04x%08x%08x%016x</SID>", type, 0, 0, 0, seq);
    }

    static String ref(String tag, int type, int seq) {
        // Same value under another tag, used to point at an account or category by type and seq.
        return sid(type, seq).replace("SID>", tag + ">");
    }

    /**
     * Bank transactions use type 4. acct is the seq of the owning account.
     */
    static String bank(int seq, int acct, String date, String amount, String payee, String rest) {
        return "<BANKTXV2>" + sid(4, seq) + ref("ACCTSID", 1, acct) + "<DATE>" + date + "</DATE><AMOUNT>" + amount
            + "</AMOUNT><PAYEE>" + payee + "</PAYEE>" + rest + "</BANKTXV2>\n";
    }

    File qxf() throws Exception {
        // Transactions 3 and 4 point at each other's accounts through XFERSID, and each must come
        // out as a transfer under its own account.
        String xml = "<?xml version=\"1.0\"?>\n<QUICKENCLOUDV1>\n<ACCTINFOV2>\n"
            + "<ACCOUNTV2>" + sid(1, 1) + "<NAME>Checking</NAME><ACCTTYPE>1</ACCTTYPE><CURRENCY>USD</CURRENCY></ACCOUNTV2>\n"
            + "<ACCOUNTV2>" + sid(1, 2) + "<NAME>Savings</NAME><ACCTTYPE>2</ACCTTYPE><CURRENCY>USD</CURRENCY></ACCOUNTV2>\n"
            + "</ACCTINFOV2>\n<CATINFOV2>\n"
            + "<CATEGORYV2>" + sid(2, 1) + "<NAME>Salary</NAME><TYPE>1</TYPE><TAX>1</TAX></CATEGORYV2>\n"
            + "<CATEGORYV2>" + sid(2, 2) + "<NAME>Groceries</NAME><TYPE>2</TYPE></CATEGORYV2>\n"
            + "<CATEGORYV2>" + sid(2, 3) + "<NAME>Household</NAME><TYPE>2</TYPE></CATEGORYV2>\n"
            + "</CATINFOV2>\n<BANKTXINFOV2>\n"
            + bank(1, 1, "20240105", "2,500.00", "Employer", ref("CATSID", 2, 1))
            + bank(2, 1, "20240110", "-80.50", "Market", "<NUM>101</NUM><SPLITDETAIL>"
                + "<SPLIT>" + sid(3, 1) + "<AMOUNT>-50.50</AMOUNT>" + ref("CATSID", 2, 2) + "<DESC>food</DESC></SPLIT>"
                + "<SPLIT>" + sid(3, 2) + "<AMOUNT>-30.00</AMOUNT>" + ref("CATSID", 2, 3) + "<DESC>soap</DESC></SPLIT>"
                + "</SPLITDETAIL>")
            + bank(3, 1, "20240115", "-500.00", "To savings", ref("XFERSID", 1, 2))
            + bank(4, 2, "20240115", "500.00", "From checking", ref("XFERSID", 1, 1))
            + "</BANKTXINFOV2>\n</QUICKENCLOUDV1>";
        File f = new File(dir, "export.qxf");
        Files.write(f.toPath(), xml.getBytes("US-ASCII"));
        return f;
    }

    String convert(String title) throws Exception {
        LogTextPane log = new LogTextPane();
        // convertFile returns the output path without its extension.
        String base = new FileConverter(title, null, "qif", log).convertFile(qxf(), true, true, true);
        SwingUtilities.invokeAndWait(() -> { }); // the worker's done() closes the output on the event thread
        assertEquals(new File(dir, "export").getPath(), base);
        return new String(Files.readAllBytes(new File(dir, "export.qif").toPath()), "US-ASCII");
    }

    @Test
    void licensedTitleWritesAccountsCategoriesAndTransactions() throws Exception {
        String qif = convert(TITLE);
        // Dates drop leading zeros and amounts lose the comma. An empty NUM is written as "N "
        // with a space. TAX 1 adds the bare T line, and XFERSID becomes [Savings] or [Checking].
        String[] expected = {
            "!Option:AutoSwitch\n!Account\nNChecking\nTBank\nDChecking\n^\nNSavings\nTBank\nDSavings\n^\n!Clear:AutoSwitch\n",
            "!Type:Cat\nNSalary\nI\nT\nR0\n^\nNGroceries\nE\nR0\n^\nNHousehold\nE\nR0\n^\n",
            "!Account\nNChecking\nTBank\n^\n!Type:Bank\n",
            "D1/5/2024\nT2500.00\nN \nPEmployer\nLSalary\n^\n",
            "D1/10/2024\nT-80.50\nN101\nPMarket\nSGroceries\nEfood\n$-50.50\nSHousehold\nEsoap\n$-30.00\n^\n",
            "D1/15/2024\nT-500.00\nN \nPTo savings\nL[Savings]\n^\n",
            "!Account\nNSavings\nTBank\n^\n!Type:Bank\nD1/15/2024\nT500.00\nN \nPFrom checking\nL[Checking]\n^\n",
        };
        // Each part is checked with contains, so their order in the file is not checked.
        for (String part : expected)
            assertTrue(qif.contains(part), part + " not in:\n" + qif);
    }

    @Test
    void urlInputGoesToTheTextArea() throws Exception {
        byte[] body = Files.readAllBytes(qxf().toPath());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", x -> { x.sendResponseHeaders(200, body.length); x.getResponseBody().write(body); x.close(); });
        server.start();
        JTextArea area = new JTextArea();
        try {
            new FileConverter(TITLE, null, "qif", new LogTextPane())
                .convertUrl("http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/export.qxf", area);
            // Drains the queue so the converted text has reached the area before the server stops.
            SwingUtilities.invokeAndWait(() -> { });
        } finally {
            server.stop(0);
        }
        assertTrue(area.getText().contains("!Type:Bank\nD1/5/2024\nT2500.00\nN \nPEmployer\nLSalary\n^\n"), area.getText());
    }

    @Test
    void expiredTitleWritesNothing() throws Exception {
        // The expired title leaves export.qif empty.
        assertEquals("", convert("qxf2qif Convert " + TextUtil.capitalize(TextUtil.seventhLabel)));
    }
}
