/*
 * Runs QIF text through Qif2ofxConverter and checks the OFX it writes. Most tests use convert,
 * which writes the text to bank.qif in a fresh temporary directory and converts it with a fixed
 * bank account and no preferences. The tests cover a stock split, bank transactions with a
 * transfer, a split and a check number, a file with no type header, and empty input. The last test
 * builds a ConverterWindow and converts through convertFile, checking that the Import button
 * becomes enabled afterwards.
 */
package com.cybemex.qif2ofx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybemex.conv.ColumnSpec;
import com.cybemex.conv.ui.ConverterWindow;
import com.cybemex.conv.ui.LogTextPane;
import com.cybemex.conv.ui.WindowDriver;
import com.cybemex.conv.util.AccountSettings;
import com.cybemex.conv.util.UiSettings;
import com.cybemex.util.Settings;
import com.cybemex.util.TextUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** QIF to OFX through Qif2ofxConverter, as the command line runs it (behind the licence check). */
class Qif2ofxConverterTest {

	/** Licensed by the code's own rule (a lowercase [i-u]{2,5} word), longer than 32 characters. */
	static final String LICENSED = "qif2ofx Convert " + TextUtil.secondLabel + TextUtil.wrapWithSpaces(TextUtil.firstLabel) + "Test Runner Example";

	/**
	 * JUnit gives each test method a new instance, so each test gets its own empty directory here.
	 */
	@TempDir
	Path dir;

	private String convert(String qif, LogTextPane log) throws Exception {
		Path in = dir.resolve("bank.qif");
		Files.writeString(in, qif);
		AccountSettings account = new AccountSettings("OFX");
		account.setFid("1234");
		account.setBankId("021000021");
		account.setAccountId("987654");
		account.setAccountType("Bank");
		// The preferences argument is null, so the result rests only on the QIF text and the
		// account set above.
		File out = new Qif2ofxConverter(LICENSED, null, "ofx", null, log).convertPath(in.toString(), true, account);
		// The output goes beside the input with the extension swapped: bank.qif becomes bank.ofx.
		assertEquals(dir.resolve("bank.ofx").toFile(), out);
		return Files.readString(out.toPath());
	}

	@Test
	void stockSplitOfFourForThreeIsWrittenAsAFraction() throws Exception {
		String ofx = convert("!Type:Security\nNExample Corp\nSEXC\nTStock\n^\n"
				+ "!Type:Invst\nD03/01/2016\nNStkSplit\nYExample Corp\nQ1.33333333333333\n^\n", new LogTextPane());
		// These are the values the converter writes for a quantity of 1.33333333333333 on a
		// StkSplit line.
		assertTrue(ofx.contains("<OLDUNITS>100") && ofx.contains("<NUMERATOR>133333333333333")
				&& ofx.contains("<DENOMINATOR>1000000000000000"), ofx);
	}

	@Test
	void bankTransactionsWithTransferAndSplit() throws Exception {
		String ofx = convert("!Type:Bank\n"
				+ "D01/05/2016\nPCoffee Shop\nT-4.25\nLDining\n^\n"
				+ "D01/06/2016\nPTransfer to savings\nT-500.00\nL[Savings]\n^\n"
				+ "D01/07/2016\nPSuper Mart\nT-100.00\nSFood\n$-60.00\nSHousehold\n$-40.00\n^\n"
				+ "D01/08/2016\nPEmployer Inc\nN2001\nT1,250.00\nLSalary\n^\n", new LogTextPane());
		// The output must open with the SGML header lines separated by CRLF.
		assertTrue(ofx.startsWith("OFXHEADER:100\r\nDATA:OFXSGML\r\nVERSION:102\r\n"), ofx);
		// The account type Bank is expected to come out as CHECKING.
		assertTrue(ofx.contains("<FID>1234") && ofx.contains("<BANKID>021000021") && ofx.contains("<ACCTID>987654")
				&& ofx.contains("<ACCTTYPE>CHECKING"), ofx);
		List<String> trn = new ArrayList<>();
		// The pattern needs the tags in exactly this order with nothing between them, so any
		// transaction with another tag in that run would drop out of the list. Group 5 is the
		// optional check number.
		Matcher m = Pattern.compile("<STMTTRN>\\s*<TRNTYPE>(\\w+)\\s*<DTPOSTED>(\\d+)\\s*<TRNAMT>(\\S+)\\s*<FITID>(\\S+)\\s*"
				+ "(?:<CHECKNUM>(\\S+)\\s*)?<NAME>([^\\r\\n]+)\\s*</STMTTRN>").matcher(ofx);
		HashSet<String> fitids = new HashSet<>();
		while (m.find()) {
			// Concatenating a null group gives the text null, which is why the expected lines hold
			// null where no check number was written.
			trn.add(m.group(1) + " " + m.group(2) + " " + m.group(3) + " " + m.group(5) + " " + m.group(6));
			fitids.add(m.group(4));
		}
		// The expected lines give a negative amount as DEBIT and a positive one as CREDIT, and
		// 1,250.00 comes out as 1250.00. The transfer and the two-part split each remain one
		// transaction, and the split carries its -100.00 total.
		assertEquals(List.of("DEBIT 20160105 -4.25 null Coffee Shop", "DEBIT 20160106 -500.00 null Transfer to savings",
				"DEBIT 20160107 -100.00 null Super Mart", "CREDIT 20160108 1250.00 2001 Employer Inc"), trn);
		// The set removes duplicates, so a size of 4 means each of the four FITIDs is distinct.
		assertEquals(4, fitids.size());
		assertTrue(ofx.trim().endsWith("</OFX>"), ofx);
	}

	@Test
	void fileWithoutHeaderTakesTheAccountTypeAndKeepsItsFirstLine() throws Exception {
		String ofx = convert("D01/05/2016\nPCoffee Shop\nT-4.25\n^\nD01/06/2016\nPBakery\nT-3.00\n^\n", new LogTextPane());
		// Both dates appear, so the first D line of a file without a header is read as a
		// transaction rather than lost.
		assertTrue(ofx.contains("<DTPOSTED>20160105") && ofx.contains("<DTPOSTED>20160106"), ofx);
	}

	@Test
	void emptyQifGivesTheCodesMessage() throws Exception {
		LogTextPane log = new LogTextPane();
		String ofx = convert("", log);
		// The output file is still written and read back by convert, but the log carries the
		// warning and the file holds no transactions.
		assertTrue(log.getText().contains("No transactions written.  Output file will not be valid."), log.getText());
		assertTrue(!ofx.contains("<STMTTRN>"), ofx);
	}

	@Test
	void windowConversionOffersTheOutputToImport() throws Exception {
		File config = ColumnSpec.locateDataFile("config", true);
		// As in the other window tests, the config file is deleted in finally only if this test
		// created it.
		boolean made = config.createNewFile();
		String node = "qif2qfximporttest";
		Settings prefs = UiSettings.openPreferences(node);
		try {
			prefs.getStringOrDefault("FID", "10898");
			ConverterWindow[] window = new ConverterWindow[1];
			SwingUtilities.invokeAndWait(() -> window[0] = new ConverterWindow(new String[] {"-console"}, "qif2qfx Convert",
					node, Qif2ofxVersion.version, "qif", "qfx", false, true, false, "Quicken Account Info", prefs, null));
			window[0].getOptions().load(prefs);
			AbstractButton importButton = WindowDriver.button(window[0].getFrame().getContentPane(), "Import");
			// Before any conversion there is nothing to import, so the button starts out disabled.
			assertFalse(importButton.isEnabled());
			Path in = dir.resolve("bank.qif");
			Files.writeString(in, "!Type:Bank\nD01/05/2016\nPCoffee Shop\nT-4.25\n^\n");
			// convertFile receives the window and returns the output beside the input with the qfx
			// extension, and afterwards the same Import button must be enabled.
			File out = new Qif2ofxConverter(LICENSED, window[0].getFrame(), "qfx", prefs, new LogTextPane())
					.convertFile(window[0], in.toFile(), true);
			assertEquals(dir.resolve("bank.qfx").toFile(), out);
			assertTrue(importButton.isEnabled());
			// The frame is disposed before the preferences node and any config file are removed in
			// finally.
			SwingUtilities.invokeAndWait(() -> window[0].getFrame().dispose());
		} finally {
			Preferences.userRoot().node("com/cybemex/" + node).removeNode();
			if (made)
				config.delete();
		}
	}
}
