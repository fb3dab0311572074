package com.cybemex.conv.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Handles the Cancel button of the settings dialog: closes it and leaves the options unedited.
 */
final class CancelButtonListener implements ActionListener {
	private ProductDialog dialog;

	CancelButtonListener(ProductDialog productDialog) {
		this.dialog = productDialog;
	}

	@Override
	public final void actionPerformed(ActionEvent actionEvent) {
		// edited is left untouched, so the frame falls back to original.
		this.dialog.dispose();
	}
}
