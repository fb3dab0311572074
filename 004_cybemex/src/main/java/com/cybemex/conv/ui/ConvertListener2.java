/*
 * Handles the convert button: when a file is selected, it sets convertPressed and
 * requireFileSelection, then clicks the cancel button so that showOpenDialog returns 2.
 */
package com.cybemex.conv.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

final class ConvertListener2 implements ActionListener {
	private ButtonFileChooser fc;

	ConvertListener2(ButtonFileChooser form) {
		fc = form;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		
		File f = fc.getSelectedFile();
		if (f == null)
			return;
		
		fc.convertPressed = true;
		fc.requireFileSelection = true;
		fc.cancelButton.doClick();
	}
}
