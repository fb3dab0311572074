/*
 * Handles cancel: calls restoreOptions with null, clears the listener if one is set, then disposes
 * the dialog.
 */
package com.cybemex.conv.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelActionListener implements ActionListener {
	private PayeeCleanupDialog d;

	CancelActionListener(PayeeCleanupDialog d) {
		this.d = d;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		d.restoreOptions(null);
		if (d.listener != null)
			d.listener.clear();
		d.dispose();
	}
}
