/*
 * Loads a CSV header file as a preset through the csv2qbo Settings dialog, then checks the column
 * names it fills and the template that OK saves. The account type is chosen before the preset is
 * loaded, and the test thread drives the file chooser. The saved template is read from the test's
 * own preferences node, which the finally block removes.
 */
package com.cybemex.conv.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.cybemex.conv.ColumnSpec;
import com.cybemex.conv.util.UiSettings;
import com.cybemex.util.Settings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Settings → Load Preset: a CSV header file fills the column names, OK keeps them as the template. */
class PresetTest {

	@Test
	void aPresetFileFillsTheColumnNames(@TempDir Path dir) throws Exception {
		File config = ColumnSpec.locateDataFile("config", true);
		boolean made = config.createNewFile();
		String node = "csv2qbopresettest";
		Settings prefs = UiSettings.openPreferences(node);
		try {
			Path preset = dir.resolve("bank preset.csv");
			Files.writeString(preset, "Date,Reference Number,Amount\n");
			ConverterWindow[] window = new ConverterWindow[1];
			SwingUtilities.invokeAndWait(() -> window[0] = new ConverterWindow(new String[0], "csv2qbo Convert", "csv2qbo",
					"8.2.01 10/18/16", "csv", "qbo", true, true, true, "QuickBooks Account Info", prefs, null));
			AccountSettingsDialog d = WindowDriver.openSettings(window[0]);
			assertNotNull(d);
			// The account type first: changing it afterwards clears the column names.
			SwingUtilities.invokeAndWait(() -> d.accountTypeCombo.setSelectedItem("Bank"));
			// invokeLater keeps the test thread free while the modal chooser is open, so the test
			// can find the chooser and approve a file.
			SwingUtilities.invokeLater(() -> WindowDriver.button(d, "Load Preset").doClick());
			JFileChooser chooser = WindowDriver.showing(JFileChooser.class);
			assertNotNull(chooser);
			SwingUtilities.invokeAndWait(() -> {
				chooser.setSelectedFile(preset.toFile());
				chooser.approveSelection();
			});
			SwingUtilities.invokeAndWait(() -> { });
			// Reference Number comes back as Transaction Id, while Date and Amount keep their
			// names.
			assertEquals("Date,Transaction Id,Amount", d.columnNamesField.getText());
			SwingUtilities.invokeAndWait(() -> WindowDriver.button(d, "OK").doClick());
			SwingUtilities.invokeAndWait(() -> window[0].getFrame().dispose());
			// The saved template is the account type followed by the column names.
			assertEquals("Bank,Date,Transaction Id,Amount", prefs.getString("Template", ""));
		} finally {
			Preferences.userRoot().node("com/cybemex/" + node).removeNode();
			if (made)
				config.delete();
		}
	}
}
