/*
 * Handles the dialog's apply button: saves the settings, passes the options to the listener if one
 * is set, then disposes the dialog.
 */
package com.cybemex.conv.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ApplyActionListener implements ActionListener {
	private PayeeCleanupDialog d;

	ApplyActionListener(PayeeCleanupDialog d) {
		this.d = d;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		d.saveSettings();
		if (d.listener != null)
			d.listener.applyFrom(d.options);
		d.dispose();
	}
}
