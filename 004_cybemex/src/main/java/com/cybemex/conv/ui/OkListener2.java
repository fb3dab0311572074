/*
 * OK handler for the license dialog: builds a LicenseInfo from the current user and password text,
 * stores it as the dialog's result, then disposes the dialog.
 */
package com.cybemex.conv.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OkListener2 implements ActionListener {
	private LicenseDialog2 dialog;

	OkListener2(LicenseDialog2 dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		dialog.result = new LicenseInfo(dialog);
		dialog.result.userName = dialog.userField.getText();
		dialog.result.password = dialog.passwordField.getText();
		dialog.dispose();
	}
}
