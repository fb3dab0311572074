/*
 * Drives a ConverterWindow on the Swing event thread through WindowDriver: it opens the account
 * settings, picks Credit Card and opens Lookup. It then narrows the bank list by text, picks the
 * single match and checks that its FID reaches the field and, after OK, the stored preferences.
 * The finally block removes the preference node, and the config file if the test created it.
 */
package com.cybemex.conv.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.cybemex.conv.ColumnSpec;
import com.cybemex.conv.util.UiSettings;
import com.cybemex.util.Settings;

import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Settings → Lookup: fidir.txt filtered by account type and search text; the chosen institution fills the FID. */
class BankListTest {

	@Test
	void theChosenInstitutionFillsTheFid() throws Exception {
		File config = ColumnSpec.locateDataFile("config", true);
		// made is true only if the file did not exist yet, so that only a file made here is
		// deleted.
		boolean made = config.createNewFile();
		String node = "qif2qbolookuptest";
		Settings prefs = UiSettings.openPreferences(node);
		try {
			// A one-element array lets the lambda hand the window back to the test thread.
			ConverterWindow[] window = new ConverterWindow[1];
			SwingUtilities.invokeAndWait(() -> window[0] = new ConverterWindow(new String[0], "qif2qbo Convert", "qif2qbo",
					"8.1.05 10/18/16", "qif", "qbo", false, true, false, "QuickBooks Account Info", prefs, null));
			AccountSettingsDialog d = WindowDriver.openSettings(window[0]);
			assertNotNull(d);
			SwingUtilities.invokeAndWait(() -> d.accountTypeCombo.setSelectedItem("Credit Card"));
			// Queued with invokeLater rather than waited for, so the test thread can go on to find
			// the dialog while the click runs.
			SwingUtilities.invokeLater(() -> WindowDriver.button(d, "Lookup...").doClick());
			BankListDialog banks = WindowDriver.showing(BankListDialog.class);
			assertNotNull(banks);
			JList[] list = new JList[1];
			SwingUtilities.invokeAndWait(() -> {
				// Credit card institutions only: the two whose services name credit cards.
				assertEquals(2, WindowDriver.component(banks, JList.class).getModel().getSize());
				WindowDriver.component(banks, JTextField.class).setText("services");
				list[0] = WindowDriver.component(banks, JList.class);
			});
			// The filtered count is read in a later event task, after the setText task has
			// finished.
			SwingUtilities.invokeAndWait(() -> {
				assertEquals(1, list[0].getModel().getSize());
				list[0].setSelectedIndex(0);
				WindowDriver.button(banks, "OK").doClick();
			});
			SwingUtilities.invokeAndWait(() -> {
				assertEquals("10003", d.fidField.getText());
				WindowDriver.button(d, "OK").doClick();
			});
			// The FID is read from the preferences only after the frame is disposed.
			SwingUtilities.invokeAndWait(() -> window[0].getFrame().dispose());
			assertEquals("10003", prefs.getString("FID", ""));
		} finally {
			// Removes the whole test node, so later runs start without a stored FID.
			Preferences.userRoot().node("com/cybemex/" + node).removeNode();
			if (made)
				config.delete();
		}
	}
}
