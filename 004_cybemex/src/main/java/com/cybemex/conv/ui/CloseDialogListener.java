package com.cybemex.conv.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

/**
 * Closes the About dialog when its OK button is pressed.
 */
final class CloseDialogListener implements ActionListener {
	private final JDialog dialog;

	CloseDialogListener(JDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// Only closes the dialog; no state is read or changed.
		dialog.dispose();
	}
}
