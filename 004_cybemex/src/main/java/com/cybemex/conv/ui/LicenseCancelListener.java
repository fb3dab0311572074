package com.cybemex.conv.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Cancel of the licence key dialog: closes it without saving.
 */
final class LicenseCancelListener implements ActionListener {
	private final LicenseDialog dialog;

	LicenseCancelListener(LicenseDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// Whatever was typed into the field is dropped.
		dialog.dispose();
	}
}
