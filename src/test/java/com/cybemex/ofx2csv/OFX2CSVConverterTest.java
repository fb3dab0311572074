/*
 * Converts OFX statements to CSV with OFX2CSVConverter and compares the lines written. The cases
 * cover bank, credit card and investment statements in both the SGML and XML forms. They also
 * cover a mixed file, a trial title's row limit, input that is not OFX, and a run through a
 * ConverterWindow whose preferences ask for day-month dates. The convert helper writes stmt.ofx
 * under the licensed title and expects stmt.csv beside it.
 */
package com.cybemex.ofx2csv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybemex.conv.ColumnSpec;
import com.cybemex.conv.ui.ConverterWindow;
import com.cybemex.conv.ui.LogTextPane;
import com.cybemex.conv.util.UiSettings;
import com.cybemex.util.Settings;
import com.cybemex.util.TextUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** OFX to CSV through OFX2CSVConverter, as the command line runs it (behind the licence check). */
class OFX2CSVConverterTest {

	/**
	 * A title in the same form as the window tests use for a licensed copy, so these runs are not
	 * cut short the way the trial run below is.
	 */
	static final String LICENSED = "ofx2csv Convert " + TextUtil.secondLabel + TextUtil.wrapWithSpaces(TextUtil.firstLabel) + "Test Runner Example";

	/**
	 * An OFX 1 SGML header, a blank line and the sign-on response; most elements are left
	 * unclosed, as SGML allows.
	 */
	static final String SGML_HEAD = "OFXHEADER:100\nDATA:OFXSGML\nVERSION:102\nSECURITY:NONE\nENCODING:USASCII\n"
			+ "CHARSET:1252\nCOMPRESSION:NONE\nOLDFILEUID:NONE\nNEWFILEUID:NONE\n\n<OFX>\n"
			+ "<SIGNONMSGSRSV1><SONRS><STATUS><CODE>0<SEVERITY>INFO</STATUS><DTSERVER>20160310<LANGUAGE>ENG</SONRS></SIGNONMSGSRSV1>\n";

	@TempDir
	Path dir;

	/**
	 * readAllLines returns an empty list for an empty file, which the non-OFX test relies on.
	 */
	private List<String> convert(String ofx, LogTextPane log) throws Exception {
		Path in = dir.resolve("stmt.ofx");
		Files.writeString(in, ofx);
		File out = new OFX2CSVConverter(LICENSED, null, "ofx", null, log).convertPath(in.toString(), true, true);
		assertEquals(dir.resolve("stmt.csv").toFile(), out);
		return Files.readAllLines(out.toPath());
	}

	@Test
	void ofx1BankStatement() throws Exception {
		List<String> rows = convert(SGML_HEAD + "<BANKMSGSRSV1><STMTTRNRS><TRNUID>1<STATUS><CODE>0<SEVERITY>INFO</STATUS>\n"
				+ "<STMTRS><CURDEF>USD<BANKACCTFROM><BANKID>021000021<ACCTID>12345678<ACCTTYPE>CHECKING</BANKACCTFROM>\n"
				+ "<BANKTRANLIST><DTSTART>20160101<DTEND>20160110\n"
				+ "<STMTTRN><TRNTYPE>DEBIT<DTPOSTED>20160104<TRNAMT>-42.10<FITID>A1<NAME>Gas Station<MEMO>pump 4</STMTTRN>\n"
				+ "<STMTTRN><TRNTYPE>CHECK<DTPOSTED>20160105<TRNAMT>-300.00<FITID>A2<CHECKNUM>1001<NAME>Landlord</STMTTRN>\n"
				+ "<STMTTRN><TRNTYPE>CREDIT<DTPOSTED>20160108120000<TRNAMT>1500.00<FITID>A3<NAME>Payroll & Co</STMTTRN>\n"
				+ "</BANKTRANLIST><LEDGERBAL><BALAMT>1157.90<DTASOF>20160110</LEDGERBAL>\n"
				+ "</STMTRS></STMTTRNRS></BANKMSGSRSV1>\n</OFX>\n", new LogTextPane());
		// Dates go from YYYYMMDD to M/D/YYYY without leading zeros, and the time part of
		// 20160108120000 is dropped. Memo takes MEMO when present and otherwise the FITID (A2,
		// A3). Number takes CHECKNUM when present and otherwise the TRNTYPE. The final empty
		// string is an empty line written after the rows.
		assertEquals(List.of("Date,Payee,Amount,Memo,Number", "1/4/2016,Gas Station,-42.10,pump 4,DEBIT",
				"1/5/2016,Landlord,-300.00,A2,1001", "1/8/2016,Payroll & Co,1500.00,A3,CREDIT", ""), rows);
	}

	@Test
	void ofx2CreditCardStatement() throws Exception {
		List<String> rows = convert("<?xml version=\"1.0\" encoding=\"US-ASCII\"?>\n"
				+ "<?OFX OFXHEADER=\"200\" VERSION=\"211\" SECURITY=\"NONE\" OLDFILEUID=\"NONE\" NEWFILEUID=\"NONE\"?>\n<OFX>\n"
				+ "<CREDITCARDMSGSRSV1><CCSTMTTRNRS><TRNUID>1</TRNUID><CCSTMTRS><CURDEF>USD</CURDEF>\n"
				+ "<CCACCTFROM><ACCTID>4111222233334444</ACCTID></CCACCTFROM>\n"
				+ "<BANKTRANLIST><DTSTART>20160201</DTSTART><DTEND>20160210</DTEND>\n"
				+ "<STMTTRN><TRNTYPE>DEBIT</TRNTYPE><DTPOSTED>20160202</DTPOSTED><TRNAMT>-19.99</TRNAMT><FITID>C1</FITID><NAME>Book Store</NAME></STMTTRN>\n"
				+ "<STMTTRN><TRNTYPE>DEBIT</TRNTYPE><DTPOSTED>20160203</DTPOSTED><TRNAMT>-65.40</TRNAMT><FITID>C2</FITID><NAME>Restaurant</NAME><MEMO>dinner</MEMO></STMTTRN>\n"
				+ "<STMTTRN><TRNTYPE>CREDIT</TRNTYPE><DTPOSTED>20160205</DTPOSTED><TRNAMT>100.00</TRNAMT><FITID>C3</FITID><NAME>Payment Thank You</NAME></STMTTRN>\n"
				+ "</BANKTRANLIST></CCSTMTRS></CCSTMTTRNRS></CREDITCARDMSGSRSV1>\n</OFX>\n", new LogTextPane());
		// The XML form gives the same columns: C1 has no MEMO, so its memo is the FITID, while
		// C2's memo is dinner.
		assertEquals(List.of("Date,Payee,Amount,Memo,Number", "2/2/2016,Book Store,-19.99,C1,DEBIT",
				"2/3/2016,Restaurant,-65.40,dinner,DEBIT", "2/5/2016,Payment Thank You,100.00,C3,CREDIT", ""), rows);
	}

	@Test
	void investmentStatementBuySellDividend() throws Exception {
		String secid = "<SECID><UNIQUEID>123456789<UNIQUEIDTYPE>CUSIP</SECID>";
		List<String> rows = convert(SGML_HEAD + "<INVSTMTMSGSRSV1><INVSTMTTRNRS><TRNUID>1<STATUS><CODE>0<SEVERITY>INFO</STATUS>\n"
				+ "<INVSTMTRS><DTASOF>20160310<CURDEF>USD<INVACCTFROM><BROKERID>broker.example<ACCTID>BRK-1</INVACCTFROM>\n"
				+ "<INVTRANLIST><DTSTART>20160301<DTEND>20160310\n"
				+ "<BUYSTOCK><INVBUY><INVTRAN><FITID>I1<DTTRADE>20160302</INVTRAN>" + secid
				+ "<UNITS>10<UNITPRICE>25.00<COMMISSION>5.00<TOTAL>-255.00<SUBACCTSEC>CASH<SUBACCTFUND>CASH</INVBUY><BUYTYPE>BUY</BUYSTOCK>\n"
				+ "<SELLSTOCK><INVSELL><INVTRAN><FITID>I2<DTTRADE>20160305</INVTRAN>" + secid
				+ "<UNITS>-4<UNITPRICE>30.00<COMMISSION>5.00<TOTAL>115.00<SUBACCTSEC>CASH<SUBACCTFUND>CASH</INVSELL><SELLTYPE>SELL</SELLSTOCK>\n"
				+ "<INCOME><INVTRAN><FITID>I3<DTTRADE>20160308</INVTRAN>" + secid
				+ "<INCOMETYPE>DIV<TOTAL>12.34<SUBACCTSEC>CASH<SUBACCTFUND>CASH</INCOME>\n"
				+ "</INVTRANLIST><INVBAL><AVAILCASH>100.00<MARGINBALANCE>0<SHORTBALANCE>0</INVBAL>\n"
				+ "</INVSTMTRS></INVSTMTTRNRS></INVSTMTMSGSRSV1>\n<SECLISTMSGSRSV1><SECLIST>\n"
				+ "<STOCKINFO><SECINFO>" + secid + "<SECNAME>Example Corp<TICKER>EXC</SECINFO></STOCKINFO>\n"
				+ "</SECLIST></SECLISTMSGSRSV1>\n</OFX>\n", new LogTextPane());
		// The security list comes first as a section of its own, then a blank line, then the
		// account section named after ACCTID BRK-1. The buy's TOTAL of -255.00 is written without
		// its sign as 255.00, and its units and price as 10.0 and 25.0. The sell leaves units
		// empty, and the dividend fills only date, action, security, cleared and total. Each row
		// is marked C, and the security name is matched through the shared CUSIP.
		assertEquals(List.of("!Type:Security", "Security Name,Symbol,Type,Cusip", "Example Corp,EXC,Stock,123456789", "",
				"!Type:Invst;BRK-1", "Date,Action,Security Name,Cleared,Units,Price,Total,Commission,Category,Memo",
				"3/2/2016,Buy,Example Corp,C,10.0,25.0,255.00,5.00,,", "3/5/2016,Sell,Example Corp,C,,30.0,115.00,5.00,,",
				"3/8/2016,Div,Example Corp,C,,,12.34,,,", ""), rows);
	}

	@Test
	void bankAccountBesideAnInvestmentAccountEndsOnce() throws Exception {
		String secid = "<SECID><UNIQUEID>123456789<UNIQUEIDTYPE>CUSIP</SECID>";
		LogTextPane log = new LogTextPane();
		List<String> rows = convert(SGML_HEAD + "<BANKMSGSRSV1><STMTTRNRS><TRNUID>1<STATUS><CODE>0<SEVERITY>INFO</STATUS>\n"
				+ "<STMTRS><CURDEF>USD<BANKACCTFROM><BANKID>021000021<ACCTID>12345678<ACCTTYPE>CHECKING</BANKACCTFROM>\n"
				+ "<BANKTRANLIST><DTSTART>20160101<DTEND>20160110\n"
				+ "<STMTTRN><TRNTYPE>DEBIT<DTPOSTED>20160104<TRNAMT>-42.10<FITID>A1<NAME>Gas Station</STMTTRN>\n"
				+ "</BANKTRANLIST></STMTRS></STMTTRNRS></BANKMSGSRSV1>\n"
				+ "<INVSTMTMSGSRSV1><INVSTMTTRNRS><TRNUID>1<STATUS><CODE>0<SEVERITY>INFO</STATUS>\n"
				+ "<INVSTMTRS><DTASOF>20160310<CURDEF>USD<INVACCTFROM><BROKERID>broker.example<ACCTID>BRK-1</INVACCTFROM>\n"
				+ "<INVTRANLIST><DTSTART>20160301<DTEND>20160310\n"
				+ "<INCOME><INVTRAN><FITID>I3<DTTRADE>20160308</INVTRAN>" + secid
				+ "<INCOMETYPE>DIV<TOTAL>12.34<SUBACCTSEC>CASH<SUBACCTFUND>CASH</INCOME>\n"
				+ "</INVTRANLIST></INVSTMTRS></INVSTMTTRNRS></INVSTMTMSGSRSV1>\n<SECLISTMSGSRSV1><SECLIST>\n"
				+ "<STOCKINFO><SECINFO>" + secid + "<SECNAME>Example Corp<TICKER>EXC</SECINFO></STOCKINFO>\n"
				+ "</SECLIST></SECLISTMSGSRSV1>\n</OFX>\n", log);
		// The bank section comes first and is closed by a blank line; with no MEMO, the FITID A1
		// fills the memo.
		assertEquals(List.of("Date,Payee,Amount,Memo,Number", "1/4/2016,Gas Station,-42.10,A1,DEBIT", ""), rows.subList(0, 3));
		assertEquals("3/8/2016,Div,Example Corp,C,,,12.34,,,", rows.get(rows.size() - 2));
		// split with limit -1 keeps trailing empty parts, so the part count minus one counts every
		// occurrence; the account's summary must appear exactly once.
		assertEquals(1, log.getText().split("Account 12345678: 1 ", -1).length - 1, log.getText());
	}

	@Test
	void trialTitleStopsAfterItsCount() throws Exception {
		StringBuilder ofx = new StringBuilder(SGML_HEAD + "<BANKMSGSRSV1><STMTTRNRS><TRNUID>1<STMTRS><CURDEF>USD\n"
				+ "<BANKACCTFROM><BANKID>1<ACCTID>42<ACCTTYPE>CHECKING</BANKACCTFROM><BANKTRANLIST>\n");
		// Fifteen debits dated 20160311 to 20160325, with amounts -1.00 to -15.00.
		for (int i = 1; i <= 15; i++)
			ofx.append("<STMTTRN><TRNTYPE>DEBIT<DTPOSTED>201603" + (10 + i) + "<TRNAMT>-" + i + ".00<FITID>F" + i
					+ "<NAME>Shop " + i + "</STMTTRN>\n");
		Path in = dir.resolve("trial.ofx");
		Files.writeString(in, ofx + "</BANKTRANLIST></STMTRS></STMTTRNRS></BANKMSGSRSV1>\n</OFX>\n");
		// Under this trial title only the first ten transactions are written.
		File out = new OFX2CSVConverter("qbo2csv Convert Trial", null, "ofx", null, new LogTextPane())
				.convertPath(in.toString(), true, true);
		List<String> rows = Files.readAllLines(out.toPath());
		assertEquals("3/20/2016,Shop 10,-10.00,F10,DEBIT", rows.get(rows.size() - 1));
		// The header plus ten rows; the last row is the tenth transaction, dated 3/20/2016, and no
		// empty line follows it.
		assertEquals(11, rows.size());
	}

	@Test
	void fileThatIsNotOfxIsReportedInTheLog() throws Exception {
		LogTextPane log = new LogTextPane();
		// The output file still exists, since the helper checks its path and reads it, but it
		// holds no lines; the parse error goes to the log.
		assertEquals(List.of(), convert("Date,Payee,Amount\n1/4/2016,Shop,-1.00\n", log));
		assertTrue(log.getText().contains("Unexpected OFX Parse Exception\nInvalid OFX: no root <OFX> element!"), log.getText());
	}

	@Test
	void windowRunWritesDatesAsTheSettingsDateChoiceSays() throws Exception {
		File config = ColumnSpec.locateDataFile("config", true);
		boolean made = config.createNewFile();
		String node = "ofx2csvdatetest";
		Settings prefs = UiSettings.openPreferences(node);
		try {
			// Euro dates, under the key the Settings dialog writes for ofx2csv.
			prefs.getBooleanOrDefault("readusdates", false);
			ConverterWindow[] window = new ConverterWindow[1];
			// The node name also serves as the product name, so the window works on the test's own
			// preferences.
			SwingUtilities.invokeAndWait(() -> window[0] = new ConverterWindow(new String[] {"-console"}, "ofx2csv Convert",
					node, OFX2CSVVersion.version, "ofx", "csv", false, true, false, null, prefs, null));
			Path in = dir.resolve("stmt.ofx");
			Files.writeString(in, SGML_HEAD + "<BANKMSGSRSV1><STMTTRNRS><TRNUID>1<STMTRS><CURDEF>USD\n"
					+ "<BANKACCTFROM><BANKID>1<ACCTID>42<ACCTTYPE>CHECKING</BANKACCTFROM><BANKTRANLIST>\n"
					+ "<STMTTRN><TRNTYPE>DEBIT<DTPOSTED>20160104<TRNAMT>-42.10<FITID>A1<NAME>Gas Station</STMTTRN>\n"
					+ "</BANKTRANLIST></STMTRS></STMTTRNRS></BANKMSGSRSV1>\n</OFX>\n");
			// convertFile receives the window, so the date choice in its preferences applies.
			File out = new OFX2CSVConverter(LICENSED, window[0].getFrame(), "ofx", prefs, new LogTextPane())
					.convertFile(window[0], in.toFile(), true);
			// 20160104 is 4 January: written day-month it reads 4/1/2016, against 1/4/2016 in the
			// bank test above.
			assertEquals("4/1/2016,Gas Station,-42.10,A1,DEBIT", Files.readAllLines(out.toPath()).get(1));
			SwingUtilities.invokeAndWait(() -> window[0].getFrame().dispose());
		} finally {
			Preferences.userRoot().node("com/cybemex/" + node).removeNode();
			if (made)
				config.delete();
		}
	}
}

