/*
 * Sets the dialog options' caseMode to 1 when the positive radio button is selected. The dialog is
 * notified of a change on every action, whether or not the button is selected.
 */
package com.cybemex.conv.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JRadioButton;

final class PositiveRadioListener implements ActionListener {
	private PayeeCleanupDialog d;
	private final JRadioButton positiveRadio;

	PositiveRadioListener(PayeeCleanupDialog d, JRadioButton positiveRadio) {
		this.d = d;
		this.positiveRadio = positiveRadio;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if (positiveRadio.isSelected()) {
			d.options.caseMode = 1;
		}
		d.notifyChanged();
	}
}
