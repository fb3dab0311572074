/*
 * Builds qif2csv ConverterWindow instances on the event dispatch thread. It checks what a new
 * window shows, what closing a window stores and where a log is saved. Each test creates the
 * config data file only if it is absent and deletes only what it created. The close test uses a
 * product name of its own, so its preferences node can be removed afterwards. The open helper
 * builds a window without the -console argument, and collectButtons gathers the button texts from
 * the whole component tree.
 */
package com.cybemex.conv.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybemex.conv.ColumnSpec;
import com.cybemex.conv.util.UiSettings;
import com.cybemex.qif2csv.Qif2csvVersion;
import com.cybemex.util.TextUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import java.util.prefs.Preferences;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConverterWindowTest {

	/**
	 * Depth-first walk: the text of every AbstractButton is added, and every child Container, a
	 * button included, is searched in turn, so buttons nested in panels at any depth are found.
	 */
	private static void collectButtons(Container c, List<String> texts) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton)
				texts.add(((AbstractButton) child).getText());
			if (child instanceof Container)
				collectButtons((Container) child, texts);
		}
	}

	@Test
	void qif2csvWindowOpensWithItsButtonsAndTheComputedTitle() throws Exception {
		// The installation's config data file, made by the code's own call as the README says.
		File config = ColumnSpec.locateDataFile("config", true);
		boolean made = config.createNewFile();
		try {
			// The one-element array lets the lambda run by invokeAndWait hand the window back to
			// the test thread.
			ConverterWindow[] window = new ConverterWindow[1];
			SwingUtilities.invokeAndWait(() -> window[0] = new ConverterWindow(new String[] {"-console"},
					"qif2csv Convert", "qif2csv", Qif2csvVersion.version, "qif", "csv", false, true, true,
					null, UiSettings.openPreferences("qif2csv"), null));
			List<String> texts = new ArrayList<>();
			collectButtons(window[0].getFrame().getContentPane(), texts);
			for (String b : new String[] {"Convert", "Settings", "Save Log", "Clear Log", "License", "Help", "About"})
				assertTrue(texts.contains(b), b + " in " + texts);
			// Either of these two buttons satisfies the check.
			assertTrue(texts.contains("Web Site") || texts.contains("Purchase"), texts.toString());
			// No licence file: released 10/18/16, so by the code's own date rule the copy is expired.
			assertTrue(window[0].getFrame().getTitle().endsWith(TextUtil.capitalize(TextUtil.seventhLabel)),
					window[0].getFrame().getTitle());
			SwingUtilities.invokeAndWait(() -> window[0].getFrame().dispose());
		} finally {
			if (made)
				config.delete();
		}
	}

	private static ConverterWindow open(String product) throws Exception {
		ConverterWindow[] window = new ConverterWindow[1];
		SwingUtilities.invokeAndWait(() -> window[0] = new ConverterWindow(new String[0], product + " Convert", product,
				Qif2csvVersion.version, "qif", "csv", false, true, true, null, UiSettings.openPreferences(product), null));
		return window[0];
	}

	@Test
	void closingSavesBoundsAndLastFileAndTheNextStartRestoresThem(@TempDir File dir) throws Exception {
		File config = ColumnSpec.locateDataFile("config", true);
		boolean made = config.createNewFile();
		// A product name of its own gives this test a separate preferences node, which the finally
		// block removes.
		String product = "qif2csvclosetest";
		try {
			ConverterWindow first = open(product);
			File last = new File(dir, "in.qif");
			Files.write(last.toPath(), "!Type:Bank\n".getBytes());
			SwingUtilities.invokeAndWait(() -> {
				first.getFrame().setBounds(5, 10, 630, 400);
				first.setLastFile(last);
				// Each windowClosing listener is called directly inside the same invokeAndWait, so
				// the close handling runs before dispose and before the second window is built.
				WindowEvent closing = new WindowEvent(first.getFrame(), WindowEvent.WINDOW_CLOSING);
				for (WindowListener l : first.getFrame().getWindowListeners())
					l.windowClosing(closing);
				first.getFrame().dispose();
			});
			ConverterWindow second = open(product);
			// Built on the same node, the second window must show the stored bounds, the last file
			// and the chooser folder.
			assertEquals(new Rectangle(5, 10, 630, 400), second.getFrame().getBounds());
			assertEquals(last.getAbsolutePath(), second.getLastFile().getAbsolutePath());
			// The folders are compared canonically, so two spellings of the temp folder's path
			// still match.
			assertEquals(dir.getCanonicalFile(), second.getInputChooser().getCurrentDirectory().getCanonicalFile());
			SwingUtilities.invokeAndWait(() -> second.getFrame().dispose());
		} finally {
			Preferences.userRoot().node("com/cybemex/" + product).removeNode();
			if (made)
				config.delete();
		}
	}

	@Test
	void theLogOfAnUnnamedRunStaysInAFolderWhoseNameHoldsADot(@TempDir File dir) throws Exception {
		File config = ColumnSpec.locateDataFile("config", true);
		boolean made = config.createNewFile();
		try {
			ConverterWindow window = open("qif2csv");
			File folder = new File(dir, "my.folder");
			folder.mkdir();
			// The expected ERROR.log shows .log added to the last name element; the dot in
			// my.folder is not taken as the start of an extension.
			window.saveLog(new File(folder, "ERROR"), true);
			assertTrue(new File(folder, "ERROR.log").exists());
			SwingUtilities.invokeAndWait(() -> window.getFrame().dispose());
		} finally {
			if (made)
				config.delete();
		}
	}
}
