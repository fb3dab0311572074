/*
 * Cancel handler for the license dialog: clears its result, then disposes it, so getResult returns
 * null.
 */
package com.cybemex.conv.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelListener3 implements ActionListener {
	private LicenseDialog2 dialog;

	CancelListener3(LicenseDialog2 dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		dialog.result = null;
		dialog.dispose();
	}
}
