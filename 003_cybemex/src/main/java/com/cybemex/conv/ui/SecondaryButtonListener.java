/*
 * Second-button counterpart of the primary handler: with a file selected, it sets
 * secondaryRequested and closes the dialog through its cancel button, so showOpenDialog returns 3.
 */
package com.cybemex.conv.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

final class SecondaryButtonListener implements ActionListener {
	private ConvertFileChooser chooser;

	SecondaryButtonListener(ConvertFileChooser fileChooser) {
		this.chooser = fileChooser;
	}

	@Override
	public final void actionPerformed(ActionEvent actionEvent) {
		File file;

		if ((file = this.chooser.getSelectedFile()) != null) {
			this.chooser.secondaryRequested = true;
			this.chooser.cancelButton.doClick();
		}
	}
}
