package com.cybemex.conv.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Paste of the licence key dialog: copies the key from the clipboard into the field.
 */
final class LicensePasteListener implements ActionListener {
	private final LicenseDialog dialog;

	LicensePasteListener(LicenseDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// The dialog stays open, so the pasted key can be checked before OK.
		dialog.pasteFromClipboard();
	}
}
