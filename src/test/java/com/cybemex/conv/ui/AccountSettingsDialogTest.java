/*
 * Tests the account settings dialog and the saving of PDF options, each against its own
 * preferences node. The first test opens the settings dialog of a ConverterWindow on the Swing
 * event thread. It checks that OK stores the FID and that a later Cancel leaves it alone, then
 * loads an AccountSettings from the same preferences and converts a one-transaction QIF to see the
 * FID, bank ID and account number in the output. The second test saves three OptionsPDF fields and
 * reads them back through a fresh instance. Each test removes its node in finally, and the first
 * deletes the config data file only when it created that file.
 */
package com.cybemex.conv.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybemex.conv.ColumnSpec;
import com.cybemex.conv.util.AccountSettings;
import com.cybemex.conv.util.OptionsPDF;
import com.cybemex.conv.util.UiSettings;
import com.cybemex.qif2ofx.Qif2ofxConverter;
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

/**
 * Settings → account info: OK saves it to the preferences, the next conversion writes it; Cancel saves nothing.
 * The PDF options saved beside it come back each under its own key.
 */
class AccountSettingsDialogTest {

	@Test
	void okSavesTheAccountAndTheNextConversionWritesItIntoTheHeader(@TempDir Path dir) throws Exception {
		File config = ColumnSpec.locateDataFile("config", true);
		// createNewFile returns false when the file already exists, so made is true only when this
		// test created it, and finally deletes the file only in that case.
		boolean made = config.createNewFile();
		String node = "qif2qbosettingstest";
		Settings prefs = UiSettings.openPreferences(node);
		try {
			// A lambda can capture only effectively final locals, so the window built on the event
			// thread is handed back through this one-element array.
			ConverterWindow[] window = new ConverterWindow[1];
			SwingUtilities.invokeAndWait(() -> window[0] = new ConverterWindow(new String[0], "qif2qbo Convert", "qif2qbo",
					"8.1.05 10/18/16", "qif", "qbo", false, true, false, "QuickBooks Account Info", prefs, null));

			AccountSettingsDialog d = WindowDriver.openSettings(window[0]);
			assertNotNull(d);
			SwingUtilities.invokeAndWait(() -> {
				d.accountTypeCombo.setSelectedItem("Bank");
				d.fidField.setText("10003");
				d.routingNumberField.setText("021000021");
				d.accountNumberField.setText("123456789");
				WindowDriver.button(d, "OK").doClick();
			});
			// invokeAndWait runs after every event queued before it, so this empty task lets
			// anything the OK click posted finish before the preference is read.
			SwingUtilities.invokeAndWait(() -> { });
			assertEquals("10003", prefs.getString("FID", ""));

			AccountSettingsDialog again = WindowDriver.openSettings(window[0]);
			SwingUtilities.invokeAndWait(() -> {
				again.fidField.setText("99999");
				// The typed 99999 is thrown away by Cancel, so the FID read below must still be
				// 10003.
				WindowDriver.button(again, "Cancel").doClick();
			});
			SwingUtilities.invokeAndWait(() -> window[0].getFrame().dispose());
			assertEquals("10003", prefs.getString("FID", ""));

			// The next start loads the account from the preferences; the title is one the code's own
			// rule reads as licensed.
			AccountSettings next = new AccountSettings("qbo");
			// The account comes from the preferences alone, not from the dialog, which shows the
			// OK path persisted all three fields.
			next.load(prefs);
			Path in = dir.resolve("bank.qif");
			Files.writeString(in, "!Type:Bank\nD01/05/2016\nPCoffee Shop\nT-4.25\n^\n");
			// This title is one the converter accepts as licensed, so convertPath performs the
			// conversion.
			String title = "qif2qbo Convert " + TextUtil.secondLabel + TextUtil.wrapWithSpaces(TextUtil.firstLabel)
					+ "Test Runner Example";
			File out = new Qif2ofxConverter(title, null, "qbo", prefs, new LogTextPane()).convertPath(in.toString(), true, next);
			String ofx = Files.readString(out.toPath());
			// Passing the whole OFX text as the message prints it when any of the three tags is
			// missing.
			assertTrue(ofx.contains("<FID>10003") && ofx.contains("<BANKID>021000021") && ofx.contains("<ACCTID>123456789"), ofx);
		} finally {
			// removeNode drops the node with all its keys, so a rerun starts from empty
			// preferences.
			Preferences.userRoot().node("com/cybemex/" + node).removeNode();
			if (made)
				config.delete();
		}
	}

	@Test
	void theChecksPatternBalanceEntryAndSpacingFactorComeBackApart() throws Exception {
		String node = "pdf2qbooptionstest";
		Settings prefs = UiSettings.openPreferences(node);
		try {
			OptionsPDF saved = new OptionsPDF();
			saved.load(prefs);
			saved.checksPattern = "Checks Paid";
			saved.checksOther = "Ending Balance";
			saved.checksRatio = 1.5f;
			saved.save(prefs);
			OptionsPDF next = new OptionsPDF();
			next.load(prefs);
			// The second instance sees the values only if save wrote each field and load read it
			// back under its own key. The 1.5f literal boxes to a Float, so List.equals can
			// compare it with the loaded field.
			assertEquals(List.of("Checks Paid", "Ending Balance", 1.5f), List.of(next.checksPattern, next.checksOther, next.checksRatio));
		} finally {
			Preferences.userRoot().node("com/cybemex/" + node).removeNode();
		}
	}
}
