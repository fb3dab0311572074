package com.cybemex.conv.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybemex.conv.ColumnSpec;
import com.cybemex.conv.util.UiSettings;
import com.cybemex.qif2csv.Qif2csvVersion;
import com.cybemex.util.TextUtil;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ConverterWindowTest {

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
			ConverterWindow[] window = new ConverterWindow[1];
			SwingUtilities.invokeAndWait(() -> window[0] = new ConverterWindow(new String[] {"-console"},
					"qif2csv Convert", "qif2csv", Qif2csvVersion.version, "qif", "csv", false, true, true,
					null, UiSettings.openPreferences("qif2csv"), null));
			List<String> texts = new ArrayList<>();
			collectButtons(window[0].getFrame().getContentPane(), texts);
			for (String b : new String[] {"Convert", "Settings", "Save Log", "Clear Log", "License", "Help", "About"})
				assertTrue(texts.contains(b), b + " in " + texts);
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
}
