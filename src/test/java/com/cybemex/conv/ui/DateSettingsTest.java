/*
 * Turns on both European date options through the qif2csv Settings dialog, then converts a QIF
 * file and checks the CSV. The window and the converter share one Settings object on a node of the
 * test's own, so what OK stores is what the conversion reads. The finally block removes that node
 * and the config file, if the test made it.
 */
package com.cybemex.conv.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybemex.conv.ColumnSpec;
import com.cybemex.conv.util.UiSettings;
import com.cybemex.qif2csv.Qif2csvConverter;
import com.cybemex.qif2csv.Qif2csvVersion;
import com.cybemex.util.Settings;
import com.cybemex.util.TextUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Settings → European dates in and out: the next qif2csv conversion reads and writes day-month. */
class DateSettingsTest {

	@Test
	void europeanDatesAreReadAndWrittenAsSet(@TempDir Path dir) throws Exception {
		File config = ColumnSpec.locateDataFile("config", true);
		boolean made = config.createNewFile();
		String node = "qif2csvdatestest";
		Settings prefs = UiSettings.openPreferences(node);
		try {
			ConverterWindow[] window = new ConverterWindow[1];
			SwingUtilities.invokeAndWait(() -> window[0] = new ConverterWindow(new String[0], "qif2csv Convert", "qif2csv",
					Qif2csvVersion.version, "qif", "csv", false, true, true, null, prefs, null));
			// openSettings presses Settings with invokeLater and polls for up to ten seconds, so a
			// null dialog means it never showed.
			AccountSettingsDialog dialog = WindowDriver.openSettings(window[0]);
			assertNotNull(dialog);
			SwingUtilities.invokeAndWait(() -> {
				WindowDriver.button(dialog, "Read dates in Euro format (day-month)").doClick();
				WindowDriver.button(dialog, "Write dates in Euro format (day-month)").doClick();
				WindowDriver.button(dialog, "OK").doClick();
			});
			// An empty task returns only after the events queued ahead of it by the OK click have
			// run, so the preferences are read after they are stored.
			SwingUtilities.invokeAndWait(() -> { });
			// The default true makes a missing key fail the check, so false shows that the dialog
			// wrote the key.
			assertFalse(prefs.getBoolean("readusdates", true));
			assertFalse(prefs.getBoolean("writeusdates", true));

			Path in = dir.resolve("bank.qif");
			// Day 13 parses only as day-month, so this row tests the read option; the expected
			// 13/1/2016, with no leading zero on the month, tests the write option.
			Files.writeString(in, "!Type:Bank\nD13/01/2016\nPCoffee Shop\nT-4.25\n^\n");
			String title = "qif2csv Convert " + TextUtil.secondLabel + TextUtil.wrapWithSpaces(TextUtil.firstLabel)
					+ "Test Runner Example";
			File out = new Qif2csvConverter(title, window[0].getFrame(), prefs, new LogTextPane())
					.convertFile(window[0], in.toFile(), true);
			SwingUtilities.invokeAndWait(() -> window[0].getFrame().dispose());
			String csv = Files.readString(out.toPath());
			assertTrue(csv.contains("\n13/1/2016,Coffee Shop,"), csv);
		} finally {
			Preferences.userRoot().node("com/cybemex/" + node).removeNode();
			if (made)
				config.delete();
		}
	}
}
