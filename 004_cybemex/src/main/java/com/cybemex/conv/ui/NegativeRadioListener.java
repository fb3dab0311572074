/*
 * Sets the dialog options' caseMode to -1 when the negative radio button is selected. The dialog
 * is notified of a change on every action, whether or not the button is selected.
 */
package com.cybemex.conv.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JRadioButton;

final class NegativeRadioListener implements ActionListener {
	private PayeeCleanupDialog d;
	private final JRadioButton negativeRadio;

	NegativeRadioListener(PayeeCleanupDialog d, JRadioButton negativeRadio) {
		this.d = d;
		this.negativeRadio = negativeRadio;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if (negativeRadio.isSelected()) {
			d.options.caseMode = -1;
		}
		d.notifyChanged();
	}
}
