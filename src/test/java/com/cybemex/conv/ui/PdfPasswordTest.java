/*
 * Sets a PDF password through the pdf2csv Settings dialog and uses it to convert a
 * password-protected sample statement. The window loads its PDF options from preferences before
 * the dialog opens. After the dialog closes, getTemplate holds the password and getPdfOptions
 * holds the options, and both are passed to FileConverter.convertPath.
 */
package com.cybemex.conv.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybemex.conv.ColumnSpec;
import com.cybemex.conv.util.OptionsPDF;
import com.cybemex.conv.util.UiSettings;
import com.cybemex.pdf2csv.FileConverter;
import com.cybemex.pdf2csv.SampleStatement;
import com.cybemex.util.Settings;
import com.cybemex.util.TextUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Settings → PDF Password: the password set there opens a protected statement in the next pdf2csv conversion. */
class PdfPasswordTest {

	@Test
	void thePasswordOpensAProtectedStatement(@TempDir File dir) throws Exception {
		File config = ColumnSpec.locateDataFile("config", true);
		boolean made = config.createNewFile();
		String node = "pdf2csvpasswordtest";
		Settings prefs = UiSettings.openPreferences(node);
		try {
			ConverterWindow[] window = new ConverterWindow[1];
			SwingUtilities.invokeAndWait(() -> {
				window[0] = new ConverterWindow(new String[0], "pdf2csv Convert", "pdf2csv", "10.1.01 04/22/17", "pdf", "csv",
						false, true, true, null, prefs, null);
				OptionsPDF pdfOptions = new OptionsPDF();
				pdfOptions.load(prefs);
				window[0].applyOptions(pdfOptions, null);
			});
			AccountSettingsDialog d = WindowDriver.openSettings(window[0]);
			assertNotNull(d);
			// invokeLater, not invokeAndWait: the click opens a modal prompt that would hold the
			// task until the prompt closes, so the test thread must stay free to find it.
			SwingUtilities.invokeLater(() -> WindowDriver.button(d, "PDF Password").doClick());
			JOptionPane prompt = WindowDriver.showing(JOptionPane.class);
			assertNotNull(prompt);
			SwingUtilities.invokeAndWait(() -> {
				// The prompt's first text field takes the password before the prompt's OK is
				// pressed.
				WindowDriver.component(prompt, JTextField.class).setText("s3cret");
				WindowDriver.button(prompt, "OK").doClick();
			});
			SwingUtilities.invokeAndWait(() -> WindowDriver.button(d, "OK").doClick());
			SwingUtilities.invokeAndWait(() -> window[0].getFrame().dispose());
			// For pdf2csv the template value carries the password set in the dialog.
			assertEquals("s3cret", window[0].getTemplate());

			// The sample statement is encrypted with that same password.
			File pdf = SampleStatement.write(dir, "locked.pdf", "s3cret");
			String title = "PDF2CSV Converter " + TextUtil.secondLabel + TextUtil.wrapWithSpaces(TextUtil.firstLabel)
					+ "Example Tester";
			LogTextPane log = new LogTextPane();
			File csv = new FileConverter(title, null, null, log)
					.convertPath(pdf.getPath(), window[0].getPdfOptions(), true, window[0].getTemplate(), true);
			String text = Files.readString(csv.toPath());
			// Both payees appear only if the PDF was opened; the log text is added to the failure
			// message.
			assertTrue(text.contains("Grocery Store Main St") && text.contains("Transfer from Savings"), text + log.getText());
		} finally {
			Preferences.userRoot().node("com/cybemex/" + node).removeNode();
			if (made)
				config.delete();
		}
	}
}
