/*
 * Runs the QIF-to-CSV converter on QIF text written to bank.qif and reads the CSV back line by
 * line. The title decides how much is written: the licensed title writes every transaction, an
 * expired title writes nothing, and the trial title stops after a count. The tests cover two-digit
 * and apostrophe years, check numbers, splits, an !Account block, a memorized list, and log
 * messages for a broken date.
 */
package com.cybemex.qif2csv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybemex.conv.ui.LogTextPane;
import com.cybemex.util.TextUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** QIF to CSV through Qif2csvConverter, as the command line runs it (behind the licence check). */
class Qif2csvConverterTest {

	/** A title the code's own rule treats as licensed: a lowercase [i-u]{2,5} word and a space. */
	static final String LICENSED = "qif2csv Convert " + TextUtil.secondLabel + TextUtil.wrapWithSpaces(TextUtil.firstLabel) + "Test Runner";

	@TempDir
	Path dir;

	/**
	 * Every test writes the same input name. The assertion fixes the output path as bank..csv,
	 * double dot included, exactly as convertPath returns it with these flags.
	 */
	private List<String> convert(String title, String qif, LogTextPane log) throws Exception {
		Path in = dir.resolve("bank.qif");
		Files.writeString(in, qif);
		File out = new Qif2csvConverter(title, null, null, log).convertPath(in.toString(), true, false, true, true);
		assertEquals(dir.resolve("bank..csv").toFile(), out);
		return Files.readAllLines(out.toPath());
	}

	@Test
	void bankAccountWithSplitAndCheckNumber() throws Exception {
		LogTextPane log = new LogTextPane();
		List<String> rows = convert(LICENSED, "!Type:Bank\n"
				+ "D12/31/99\nPOpening Store\nT-10.50\nLGroceries\n^\n"
				+ "D1/ 2'05\nPCity Water\nN1042\nT-45.00\nLUtilities\nMJanuary bill\n^\n"
				+ "D12/30/2015\nPSuper Mart\nT-100.00\nSFood\nEweekly\n$-60.00\nSHousehold\n$-40.00\n^\n"
				+ "D01/03/2016\nPEmployer Inc\nT1,250.00\nLSalary\n^\n", log);
		// The first line pairs the type with an account name; with no !Account block, the name is
		// the input's base name "bank".
		assertEquals("!Type:Bank;bank", rows.get(0));
		assertTrue(rows.get(1).startsWith("Date,Payee,Cleared,Amount,Category,Tag,Memo,Number,Split1C"));
		// "12/31/99" is expected as 1999, and "1/ 2'05" as 1/2/2005 with the space dropped and the
		// apostrophe year read as 2005.
		assertEquals("12/31/1999,Opening Store,,-10.50,Groceries,,,", rows.get(2));
		assertEquals("1/2/2005,City Water,,-45.00,Utilities,,January bill,1042", rows.get(3));
		// A split row leaves Category empty and appends each split's category, memo and amount
		// after the main columns: Food, weekly, -60.00, then Household, an empty memo, -40.00.
		assertEquals("12/30/2015,Super Mart,,-100.00,,,,,Food,weekly,-60.00,Household,,-40.00", rows.get(4));
		assertEquals("1/3/2016,Employer Inc,,1250.00,Salary,,,", rows.get(5));
		// After the four rows the file has exactly one blank line.
		assertEquals(List.of(""), rows.subList(6, rows.size()));
		assertTrue(log.getText().contains("4 transactions were processed"), log.getText());
	}

	@Test
	void brokenDateIsReportedInTheLog() throws Exception {
		LogTextPane log = new LogTextPane();
		List<String> rows = convert(LICENSED, "!Type:Bank\nD13/45/2016\nPNo Date\nT-1.00\n^\n"
				+ "D3/4/2016\nPGood Row\nT-2.00\n^\n", log);
		assertEquals(List.of("3/4/2016,Good Row,,-2.00,,,,", ""), rows.subList(2, rows.size()));
		assertTrue(log.getText().contains("2: Invalid date.") && log.getText().contains("5: Skipping invalid transaction"),
				log.getText());
	}

	@Test
	void accountBlockNamesItsAccountAndAnEmptyClassOrMemorizedListIsWritten() throws Exception {
		LogTextPane log = new LogTextPane();
		List<String> rows = convert(LICENSED, "!Account\nNChecking\nTBank\n^\n!Type:Bank\n"
				+ "D3/4/2016\nPShop\nT-2.00\nLFood/\n^\n"
				+ "!Type:Memorized\nKP\nPCoffee\nT-5.00\n^\nKD\nPRefund\nT20.00\n^\n", log);
		// The N field of the !Account block replaces the file name as the account name.
		assertEquals("!Type:Bank;Checking", rows.get(0));
		// "Food/" has an empty class after the slash, and the expected category is just Food.
		assertEquals("3/4/2016,Shop,,-2.00,Food,,,", rows.get(2));
		assertTrue(rows.get(5).contains(",Split6C,Split6M,Split6,Split7C,"), rows.get(5));
		// Memorized records start with an empty column and then the K type (P or D), and they are
		// padded to the wider memorized header.
		assertEquals(List.of(",P,Coffee,,-5.00,,,,,,,,,,", ",D,Refund,,20.00,,,,,,,,,,", ""), rows.subList(6, rows.size()));
	}

	@Test
	void expiredTitleWritesNoTransactions() throws Exception {
		LogTextPane log = new LogTextPane();
		List<String> rows = convert("qif2csv Convert " + TextUtil.capitalize(TextUtil.seventhLabel), "!Type:Bank\nD3/4/2016\nPShop\nT-2.00\n^\n", log);
		// The output file exists but has no lines at all.
		assertEquals(List.of(), rows);
		assertTrue(log.getText().contains("No transactions written"), log.getText());
	}

	@Test
	void trialTitleStopsAtItsCount() throws Exception {
		StringBuilder qif = new StringBuilder("!Type:Bank\n");
		for (int i = 1; i <= 20; i++)
			qif.append("D3/" + i + "/2016\nPShop " + i + "\nT-" + i + ".00\n^\n");
		List<String> rows = convert("qif2csv Convert Trial", qif.toString(), new LogTextPane());
		assertEquals("3/10/2016,Shop 10,,-10.00,,,,", rows.get(11));
		assertEquals(12, rows.size());
	}
}
