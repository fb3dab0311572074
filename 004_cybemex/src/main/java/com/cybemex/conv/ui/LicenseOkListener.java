package com.cybemex.conv.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * OK of the licence key dialog: saves and checks the key, then closes the dialog.
 */
final class LicenseOkListener implements ActionListener {
	private final LicenseDialog dialog;

	LicenseOkListener(LicenseDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// confirm runs before dispose, while the field contents are still available.
		dialog.confirm(e);
		dialog.dispose();
	}
}
