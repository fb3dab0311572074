/*
 * When the upper case radio button is selected, sets the owner's caseMode to 2, which the dialog
 * reads as upper case, and in every case has the owner apply its options.
 */
package com.cybemex.conv.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JRadioButton;

final class UpperCaseListener implements ActionListener {
	
	private PayeeCleanupDialog owner;
	private final JRadioButton upperButton;

	UpperCaseListener(PayeeCleanupDialog owner, JRadioButton button) {
		this.owner = owner;
		this.upperButton = button;
	}
	@Override
	public final void actionPerformed(ActionEvent e) {

		if (upperButton.isSelected()) {
			owner.options.caseMode = 2;
		}
		owner.notifyChanged();
	}
}
