package com.cybemex.conv.gui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.plaf.FileChooserUI;

/**
 * Keystroke handler to match input text to the files in the current directory.
 * Attempts internally to make a matching file visible in the JFileChooser
 */
final class FileNameKeyListener extends KeyAdapter {
	private com.cybemex.conv.ui.ButtonFileChooser chooser;
	
	FileNameKeyListener(com.cybemex.conv.ui.ButtonFileChooser parent) {
		super();
		chooser = parent;
	}

	@Override
	public final void keyReleased(KeyEvent e) {
		String fName;
		// Case-insensitive prefix match; the first file in list order whose name starts with the
		// typed text is scrolled into view.
		if (chooser.fileNameField != null && (fName = chooser.fileNameField.getText().toLowerCase()).length() > 0) {
			// listFiles returns null if the directory cannot be read, which would throw here.
			for (File f : chooser.getCurrentDirectory().listFiles()) {
				if (f.getName().toLowerCase().startsWith(fName)) {
					FileChooserUI ui = chooser.getUI();
					ui.ensureFileIsVisible(chooser, f);
					return;
				}
			}
		}
    }
}
