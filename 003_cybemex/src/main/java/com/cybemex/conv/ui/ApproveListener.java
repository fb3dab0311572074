/*
 * Handles clicks on the chooser's primary custom button. When a file is selected, it flags an
 * approve request and clicks the chooser's cancel button, which closes the dialog so that
 * showOpenDialog reports 2.
 */
package com.cybemex.conv.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

final class ApproveListener implements ActionListener {
	private ConvertFileChooser chooser;

	ApproveListener(ConvertFileChooser fileChooser) {
		this.chooser = fileChooser;
	}

	@Override
	public final void actionPerformed(ActionEvent actionEvent) {
		File file;

		// With no file selected, the click does nothing and the dialog stays open.
		if ((file = this.chooser.getSelectedFile()) != null) {
			this.chooser.approveRequested = true;
			this.chooser.useFileFilter = true;
			this.chooser.cancelButton.doClick();
		}
	}
}
