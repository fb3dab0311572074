/*
 * Sets a payee cleanup phrase through the dialogs and checks that the next CSV conversion takes it
 * out of the written payee name. setPhrase opens account settings, then Payee Cleanup from that
 * dialog, fills the first phrase field and clicks OK in the cleanup dialog before the settings
 * dialog. convert writes the same one-row CSV each time and converts it with the shared
 * preferences, so the phrase reaches the output only through those preferences. The test needs the
 * window built first, and it removes the preferences node and any config file it created in
 * finally.
 */
package com.cybemex.conv.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybemex.conv.ColumnSpec;
import com.cybemex.conv.util.AccountSettings;
import com.cybemex.conv.util.OptionsPDF;
import com.cybemex.conv.util.UiSettings;
import com.cybemex.csv2ofx.CSV2OFXConverter;
import com.cybemex.util.Settings;
import com.cybemex.util.TextUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Settings → Payee Cleanup Settings: a removal phrase is saved and taken out of the next written descriptions. */
class PayeeCleanupTest {

	@Test
	void aSavedPhraseIsRemovedFromTheWrittenDescription(@TempDir Path dir) throws Exception {
		File config = ColumnSpec.locateDataFile("config", true);
		boolean made = config.createNewFile();
		String node = "2qboprocleanuptest";
		Settings prefs = UiSettings.openPreferences(node);
		try {
			ConverterWindow[] window = new ConverterWindow[1];
			SwingUtilities.invokeAndWait(() -> {
				window[0] = new ConverterWindow(new String[0], "2qbo Convert Pro", "2qbopro", "9.0.24 10/18/16", "xxx", "qbo",
						true, true, true, "QuickBooks Account Info", prefs, null);
				window[0].applyOptions(new OptionsPDF(), null);
			});
			// With the phrase POS PURCHASE, the description POS PURCHASE Coffee Shop should come
			// out as the name Coffee Shop.
			setPhrase(window[0], "POS PURCHASE");
			String ofx = convert(dir, prefs);
			assertTrue(ofx.contains("<NAME>Coffee Shop"), ofx);
			assertFalse(ofx.contains("POS PURCHASE"), ofx);

			// A phrase deleted later is not read back from the earlier save.
			setPhrase(window[0], "");
			SwingUtilities.invokeAndWait(() -> window[0].getFrame().dispose());
			ofx = convert(dir, prefs);
			// With no phrase saved, the full CSV description is written unchanged.
			assertTrue(ofx.contains("<NAME>POS PURCHASE Coffee Shop"), ofx);
		} finally {
			Preferences.userRoot().node("com/cybemex/" + node).removeNode();
			if (made)
				config.delete();
		}
	}

	private static void setPhrase(ConverterWindow window, String phrase) throws Exception {
		AccountSettingsDialog settings = WindowDriver.openSettings(window);
		assertNotNull(settings);
		// invokeLater lets the test thread go on without waiting for the click's handler to
		// return, and the opened dialog is then fetched with WindowDriver.showing.
		SwingUtilities.invokeLater(() -> WindowDriver.button(settings, "Payee Cleanup Settings").doClick());
		PayeeCleanupDialog cleanup = WindowDriver.showing(PayeeCleanupDialog.class);
		assertNotNull(cleanup);
		SwingUtilities.invokeAndWait(() -> {
			// Only the first phrase slot is used, so the other slots keep whatever they held.
			cleanup.phraseFields[0].setText(phrase);
			WindowDriver.button(cleanup, "OK").doClick();
		});
		// The settings dialog is confirmed only after the cleanup dialog's OK has run, which keeps
		// the order a user would follow.
		SwingUtilities.invokeAndWait(() -> WindowDriver.button(settings, "OK").doClick());
	}

	private static String convert(Path dir, Settings prefs) throws Exception {
		Path in = dir.resolve("bank.csv");
		Files.writeString(in, "Date,Description,Amount\n01/05/2016,POS PURCHASE Coffee Shop,-4.25\n");
		// The account is set directly on the object, so from the preferences the conversion draws
		// only the cleanup phrases.
		AccountSettings account = new AccountSettings("QBO");
		account.setFid("10898");
		account.setAccountId("123456789");
		account.setAccountType("Bank");
		String title = "2qbo Convert Pro " + TextUtil.secondLabel + TextUtil.wrapWithSpaces(TextUtil.firstLabel)
				+ "Test Runner Example";
		File out = new CSV2OFXConverter(title, null, "qbo", "csv2qbo Convert", "csv2qbo", prefs, new LogTextPane())
				.convertPath(in.toString(), ',', true, false, false, account, new ArrayList(), null, true);
		return Files.readString(out.toPath());
	}
}
