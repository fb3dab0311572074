/*
 * Handles the second extra button: when a file is selected, it sets extraPressed and clicks the
 * chooser's cancel button, so showOpenDialog returns 3.
 */
package com.cybemex.conv.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

final class CheckListener implements ActionListener {
	private ButtonFileChooser fc;

	CheckListener(ButtonFileChooser form) {
		fc = form;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		
		File f = fc.getSelectedFile();
		if (f == null)
			return;
		
		fc.extraPressed = true;
		fc.cancelButton.doClick();
	}
}
