package com.cybemex.conv.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

/**
 * Listener of the added approve button.
 * Records the choice and closes the dialog through the cancel button.
 */
final class ApproveListener implements ActionListener {
	private ConvertFileChooser chooser;

	ApproveListener (ConvertFileChooser parent) {
		chooser = parent;
	}
	
	@Override
	public final void actionPerformed(ActionEvent e) {
		File f;
		// With no file selected the click is ignored and the dialog stays open.
		if ((f = chooser.getSelectedFile()) != null) {
			chooser.alternateApproved = true;
			chooser.filterEnabled = true;
			// The flags must be set before the click, because clicking cancel ends showOpenDialog,
			// which then reads them.
			chooser.cancelButton.doClick();
		}
	}
}
